package co.com.garribex.timeStampObject.model;

import co.com.garribex.kronos.TimeStampException;
import co.com.garribex.kronos.asn1.TSR;
import co.com.garribex.timeStampObject.exception.TimeStampObjectException;

import java.util.Date;

/**
 * Wraps a TSR and exposes its time fields as strings. The string fields stay null until
 * processStamp is called.
 */
public class TimeStampParser
{
	
	/**
	 * TSR with the data of the time stamp.
	 */
	private TSR response;
	
	private String year;
	
	private String month;
	
	private String day;
	
	private String hour;
	
	private String minute;
	
	private String second;
	
	private String millisecond;
	
	private String microsecond;
	
	/**
	 * Creates a new TimeStampParser.
	 * @param timeStampResponsePath File path to the TimeStamp Response in ASN.1 format
	 * @throws TimeStampObjectException If a problem builds the TSR
	 */
	public TimeStampParser(String timeStampResponsePath) throws TimeStampObjectException
	{
		try
		{
			this.response = new TSR(timeStampResponsePath);
		} 
		catch (TimeStampException e)
		{
			// Parse errors raised by TSR for a path map to "T111". Any other exception maps to
			// "T104".
			throw new TimeStampObjectException(e.getMessage(), "T111");
		}
		catch (Exception e)
		{
			throw new TimeStampObjectException(e.getMessage(), "T104");
		}
	}

	/**
	 * Creates a new TimeStampParser.
	 * @param timeStampResponseBytes Bytes of the TSR in ASN.1 format
	 * @throws TimeStampObjectException If a problem builds the TSR
	 */
	public TimeStampParser(byte[] timeStampResponseBytes) throws TimeStampObjectException
	{
		try
		{
			this.response = new TSR(timeStampResponseBytes);
		} 
		catch (TimeStampException e)
		{
			// "T110" covers parse errors raised by TSR for byte input, as distinct from "T111" for
			// a path.
			throw new TimeStampObjectException(e.getMessage(), "T110");
		}
		catch (Exception e)
		{
			throw new TimeStampObjectException(e.getMessage(), "T104");
		}		
	}
	
	/**
	 * No parsing or checks happen here. A null TSR fails only later, when processStamp or the date
	 * getters use it.
	 */
	public TimeStampParser(TSR timeStampResponse)
	{
		this.response = timeStampResponse;
	}
	
	/**
	 * Extract the data of the TSR.
	 */

	public void processStamp()
	{
		// Each part becomes its plain decimal text with no zero padding. For example, month 3
		// gives "3", not "03".
		this.year = Integer.toString(response.getTspTime().getYear());
		this.month = Integer.toString(response.getTspTime().getMonth());
		this.day = Integer.toString(response.getTspTime().getDay());
		this.hour = Integer.toString(response.getTspTime().getHour());
		this.minute = Integer.toString(response.getTspTime().getMinutes());
		this.second = Integer.toString(response.getTspTime().getSeconds());
		this.millisecond = Integer.toString(response.getTspTime().getMillis());
		this.microsecond = Integer.toString(response.getTspTime().getMicros());
	}

	
	public String getTimeStampInfo()
	{
		return this.response.getTspTimeString();
	}
	
	public Date getTimeStampDate()
	{
		return this.response.getTime();
	}
	/**
	 * @return the response
	 */
	public TSR getResponse() 
	{
		return response;
	}

	/**
	 * @return the day
	 */
	public String getDay() 
	{
		return day;
	}

	/**
	 * @return the hour
	 */
	public String getHour()
	{
		return hour;
	}

	/**
	 * @return the millisecond
	 */
	public String getMillisecond() 
	{
		return millisecond;
	}

	/**
	 * @return the minute
	 */
	public String getMinute()
	{
		return minute;
	}

	/**
	 * @return the month
	 */
	public String getMonth()
	{
		return month;
	}

	/**
	 * @return the second
	 */
	public String getSecond()
	{
		return second;
	}

	/**
	 * @return the year
	 */
	public String getYear()
	{
		return year;
	}

	/**
	 * @return the microsecond
	 */
	public String getMicrosecond()
	{
		return microsecond;
	}

	/**
	 * @param response the response to set
	 */
	public void setResponse(TSR response) 
	{
		this.response = response;
	}

}
