/*
 * Stand-in for the maker's commons library (one reported message), which no registry serves.
 */
package co.com.garribex.commons.response;

/**
 * One message reported by a process: its code, its text and the trace of its cause.
 */
public class MessageResponse
{
	private String codigo;

	private String mensaje;

	private String trace;

	/**
	 * @return the code of the message
	 */
	public String getCodigo()
	{
		return codigo;
	}

	/**
	 * @param codigo the code of the message
	 */
	public void setCodigo(String codigo)
	{
		this.codigo = codigo;
	}

	/**
	 * @return the text of the message
	 */
	public String getMensaje()
	{
		return mensaje;
	}

	/**
	 * @param mensaje the text of the message
	 */
	public void setMensaje(String mensaje)
	{
		this.mensaje = mensaje;
	}

	/**
	 * @return the trace of the cause
	 */
	public String getTrace()
	{
		return trace;
	}

	/**
	 * @param trace the trace of the cause
	 */
	public void setTrace(String trace)
	{
		this.trace = trace;
	}
}
