/*
 * Wraps a failure as a checked exception that carries an error code and a description. The
 * description is the message looked up for that code in the "timestamp" messages, followed by the
 * given text; if the lookup throws NullPointerException or MissingResourceException, a fixed
 * notice plus the text is used instead.
 */
package co.com.garribex.timeStampObject.exception;

import co.com.garribex.commons.messages.GetMessageFromResource;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TimeStampObjectException extends Exception {
	
	public String getCodigo() {
		return codigo;
	}

	public String getDescripcion() {
		return descripcion;
	}

	private static final long serialVersionUID = 1L;
	private String codigo;
	private static ResourceBundle configuracion;
	private String descripcion;
	
	public TimeStampObjectException(String texto, String codigo) 
	{	
		// getMessage() returns only the raw text; the looked-up message is only in
		// getDescripcion().
		super(texto);
		
		try
		{		
			this.codigo = codigo;
			// For code "T102" and text "x", the description is the T102 message, a space, then
			// "x".
			this.descripcion = GetMessageFromResource.consultarMensajeRespuesta(codigo, "timestamp") + " " + texto;
		} 
		catch (NullPointerException npe)
		{
			this.codigo = codigo;
			this.descripcion = "No se puede cargar el archivo de configuraciOn de errores (NullPointerException) : co.com.garribex.timeStampObject.exception.errores: "+ texto;	
		}		
		catch (MissingResourceException mre)
		{
			this.codigo = codigo;
			this.descripcion = "No se puede cargar el archivo de configuraciOn de errores (MissingResourceException) : co.com.garribex.timeStampObject.exception.errores: "+ texto;	
		}	
	}
}
