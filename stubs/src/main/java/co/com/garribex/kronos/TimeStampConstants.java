/*
 * Stand-in for the maker's kronos library (its map keys), which no registry serves.
 */
package co.com.garribex.kronos;

/**
 * Keys of the maps handed to the time-stamp provider.
 */
public class TimeStampConstants
{
	/**
	 * Key of the TSQ that a verification compares the response with.
	 */
	public static final String TIME_STAMP_REQ = "timeStampReq";
}
