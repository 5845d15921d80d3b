/*
 * Stand-in for the maker's commons library (result of a process), which no registry serves.
 */
package co.com.garribex.commons;

import co.com.garribex.commons.response.MessageResponse;

import java.util.List;

/**
 * Result of a process: whether it succeeded and the messages it reports.
 */
public class ProcessResponseSign
{
	/**
	 * True when the process succeeded.
	 */
	private boolean exito;

	/**
	 * Messages reported by the process, when it failed.
	 */
	private List<MessageResponse> messageResponse;

	/**
	 * @return true when the process succeeded
	 */
	public boolean isExito()
	{
		return exito;
	}

	/**
	 * @param exito whether the process succeeded
	 */
	public void setExito(boolean exito)
	{
		this.exito = exito;
	}

	/**
	 * @return the messages reported by the process
	 */
	public List<MessageResponse> getMessageResponse()
	{
		return messageResponse;
	}

	/**
	 * @param messageResponse the messages reported by the process
	 */
	public void setMessageResponse(List<MessageResponse> messageResponse)
	{
		this.messageResponse = messageResponse;
	}
}
