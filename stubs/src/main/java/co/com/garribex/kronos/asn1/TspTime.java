/*
 * Stand-in for the maker's kronos library (time of a stamp), which no registry serves.
 */
package co.com.garribex.kronos.asn1;

/**
 * The parts of a token's GeneralizedTime, in UTC.
 */
public class TspTime
{
	private final int year, month, day, hour, minutes, seconds, millis, micros;

	/**
	 * @param generalizedTime Time as DER encodes it, such as "20261217162726.123Z"
	 */
	public TspTime(String generalizedTime)
	{
		year = Integer.parseInt(generalizedTime.substring(0, 4));
		month = Integer.parseInt(generalizedTime.substring(4, 6));
		day = Integer.parseInt(generalizedTime.substring(6, 8));
		hour = Integer.parseInt(generalizedTime.substring(8, 10));
		minutes = Integer.parseInt(generalizedTime.substring(10, 12));
		seconds = Integer.parseInt(generalizedTime.substring(12, 14));
		// The fraction, if any, runs from the dot to the "Z"; padded to six digits it holds the
		// milliseconds and then the microseconds.
		String fraction = generalizedTime.charAt(14) == '.'
				? generalizedTime.substring(15, generalizedTime.length() - 1) : "";
		fraction = (fraction + "000000").substring(0, 6);
		millis = Integer.parseInt(fraction.substring(0, 3));
		micros = Integer.parseInt(fraction.substring(3, 6));
	}

	/**
	 * @return the year
	 */
	public int getYear()
	{
		return year;
	}

	/**
	 * @return the month, 1 to 12
	 */
	public int getMonth()
	{
		return month;
	}

	/**
	 * @return the day of the month
	 */
	public int getDay()
	{
		return day;
	}

	/**
	 * @return the hour, 0 to 23
	 */
	public int getHour()
	{
		return hour;
	}

	/**
	 * @return the minutes
	 */
	public int getMinutes()
	{
		return minutes;
	}

	/**
	 * @return the seconds
	 */
	public int getSeconds()
	{
		return seconds;
	}

	/**
	 * @return the milliseconds
	 */
	public int getMillis()
	{
		return millis;
	}

	/**
	 * @return the microseconds beyond the milliseconds
	 */
	public int getMicros()
	{
		return micros;
	}
}
