/*
 * Stand-in for the maker's kronos library (RFC 3161 request), which no registry serves.
 */
package co.com.garribex.kronos.asn1;

import org.bouncycastle.tsp.TimeStampRequest;

/**
 * An RFC 3161 time-stamp request (TimeStampReq).
 */
public class TSQ
{
	private final TimeStampRequest request;

	/**
	 * @param request The request it holds
	 */
	public TSQ(TimeStampRequest request)
	{
		this.request = request;
	}

	/**
	 * @return the request
	 */
	public TimeStampRequest getRequest()
	{
		return request;
	}
}
