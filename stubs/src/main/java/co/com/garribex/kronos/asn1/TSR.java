/*
 * Stand-in for the maker's kronos library (RFC 3161 response), which no registry serves.
 */
package co.com.garribex.kronos.asn1;

import co.com.garribex.kronos.TimeStampException;

import org.bouncycastle.tsp.TimeStampResponse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

/**
 * An RFC 3161 time-stamp response (TimeStampResp) that holds a token.
 */
public class TSR
{
	private final TimeStampResponse response;

	private final byte[] encoded;

	/**
	 * Reads a response from a file.
	 * @param path Path of the DER response
	 * @throws TimeStampException If the file is not a response with a token
	 * @throws IOException If the file cannot be read
	 */
	public TSR(String path) throws TimeStampException, IOException
	{
		this(Files.readAllBytes(Paths.get(path)));
	}

	/**
	 * Reads a response from its bytes.
	 * @param encoded DER response
	 * @throws TimeStampException If the bytes are not a response with a token
	 */
	public TSR(byte[] encoded) throws TimeStampException
	{
		try
		{
			this.response = new TimeStampResponse(encoded);
		}
		catch (Exception e)
		{
			throw new TimeStampException("No es una respuesta de estampa de tiempo: " + e.getMessage());
		}
		if (response.getTimeStampToken() == null)
		{
			throw new TimeStampException("La TSA no entrego estampa (estado " + response.getStatus() + "): "
					+ response.getStatusString());
		}
		this.encoded = encoded;
	}

	/**
	 * @return the response
	 */
	public TimeStampResponse getResponse()
	{
		return response;
	}

	/**
	 * @return the DER response, as it can be saved to a .tsr file
	 */
	public byte[] getEncoded()
	{
		return encoded;
	}

	/**
	 * @return the parts of the token's time
	 */
	public TspTime getTspTime()
	{
		return new TspTime(response.getTimeStampToken().getTimeStampInfo().toASN1Structure().getGenTime()
				.getTimeString());
	}

	/**
	 * @return the token's time as text, such as "2026-12-17 16:27:26.123000 UTC"
	 */
	public String getTspTimeString()
	{
		TspTime t = getTspTime();
		return String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d%03d UTC", t.getYear(), t.getMonth(), t.getDay(),
				t.getHour(), t.getMinutes(), t.getSeconds(), t.getMillis(), t.getMicros());
	}

	/**
	 * @return the token's time
	 */
	public Date getTime()
	{
		return response.getTimeStampToken().getTimeStampInfo().getGenTime();
	}
}
