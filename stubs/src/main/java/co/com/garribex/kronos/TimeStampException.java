/*
 * Stand-in for the maker's kronos library (its error type), which no registry serves.
 */
package co.com.garribex.kronos;

/**
 * Error raised by the time-stamp provider and its ASN.1 types.
 */
public class TimeStampException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param message Description of the error
	 */
	public TimeStampException(String message)
	{
		super(message);
	}
}
