package co.com.garribex.timeStampObject.model;

import co.com.garribex.kronos.TimeStampConstants;
import co.com.garribex.kronos.TimeStampException;
import co.com.garribex.kronos.TimeStampProvider;
import co.com.garribex.kronos.asn1.TSQ;
import co.com.garribex.kronos.asn1.TSR;
import co.com.garribex.timeStampObject.exception.TimeStampObjectException;

import java.util.HashMap;
import java.util.Map;

/**
 * Rebuilds a TSQ from the stamped data and loads the TSR. The provider then verifies them, and the
 * numeric result becomes true or a TimeStampObjectException.
 */
public class TimeStampVerify
{
	/**
	 * TimeStamp provider created with the information of the TimeStampObjectFactory.
	 */
	private TimeStampProvider currentTSPProvider;
	
	/**
	 * TSQ with the request of time stamp.
	 */
	private TSQ request;
	
	/**
	 * TSR with the response of the TSA.
	 */
	private TSR response;
	
	/**
	 * Data used on the request of time stamp.
	 */
	private Map<String, Object> infoRequest;
	
	/**
	 * Data used on validation of the TimeStamp response.
	 */
	private Map<String, Object> infoResponse;
	
	/**
	 * Path to the TSA root certificate, if any.
	 */
	private String tsaTimeStampRootCertificatePath;
	
	
	/**
	 * Creates a new TimeStampVerify with the information passed by parameter.
	 * @param currentTSPProvider TSP to be used on the verification of the TimeStamp
	 */
	public TimeStampVerify(TimeStampProvider currentTSPProvider)
	{
		// tsaTimeStampRootCertificatePath starts null. No "certificate" entry is sent until its
		// setter is called.
		this.currentTSPProvider = currentTSPProvider;
	}
	
	/**
	 * Verify the TimeStamp stamped information. This method is intented to be used 
	 * when a file was time stamped completely (not only the hash).
	 * @param filePath Path of the time stamped file
	 * @param timeStampPath Path of the TSR
	 * @return True if the TimeStamp is valid
	 * @throws TimeStampObjectException If a problem verifying the TimeStamp or the TimeStamp is not valid.
	 */
	public boolean verifyTimeStamp(String filePath, String timeStampPath) throws TimeStampObjectException
	{
		try
		{
			// The TSQ must be built first. Its request is placed in infoResponse under
			// TIME_STAMP_REQ for the provider to check against the response.
			this.buildTSQ(filePath);
			this.buildTSR(timeStampPath);
			
			this.infoResponse = new HashMap<String, Object>();
			this.infoResponse.put(TimeStampConstants.TIME_STAMP_REQ, this.request);
			// The "certificate" key is added only when a root certificate path was set. Otherwise
			// the map holds only the request.
			if (this.tsaTimeStampRootCertificatePath != null)
				this.infoResponse.put("certificate", tsaTimeStampRootCertificatePath);
			int verifyResult = currentTSPProvider.verifyFileStamp(filePath, response, infoResponse);
			
			return processValidationResult(verifyResult);
		} catch (TimeStampException e){
			throw new TimeStampObjectException(e.getMessage(), "T109");
		}
		catch (TimeStampObjectException e){
			throw e;
		}
		catch (Exception e){
			throw new TimeStampObjectException(e.getMessage(), "T104");
		}
	}
	
	/**
	 * Verify the TimeStamp stamped information when the information and TimeStamp are in byte[] format.
	 * @param dataStamped byte[] containing the data time stamped.
	 * @param timeStamp byte[] containing the TSR. 
	 * @param esHash is dataStamped a hash?
	 * @return True if the TimeStamp is valid
	 * @throws TimeStampObjectException If a problem verifying the TimeStamp or the TimeStamp is not valid.
	 */
	public boolean verifyTimeStamp(byte[] dataStamped, byte[] timeStamp, boolean esHash) throws TimeStampObjectException
	{
		try
		{
			this.buildTSQ(dataStamped, esHash);
			this.buildTSR(timeStamp);
			
			this.infoResponse = new HashMap<String, Object>();
			this.infoResponse.put(TimeStampConstants.TIME_STAMP_REQ, this.request);
			if (this.tsaTimeStampRootCertificatePath != null)
				this.infoResponse.put("certificate", tsaTimeStampRootCertificatePath);
			
			// The initial 0 would mean "valid", but both branches below always overwrite it.
			int verifyResult = 0;
			
			// esHash picks verifyHashStamp for a digest and verifyFileStamp for raw bytes. This
			// must match how the data was stamped.
			if(esHash)
				verifyResult = this.currentTSPProvider.verifyHashStamp(dataStamped, response, infoResponse);
			else
				verifyResult = this.currentTSPProvider.verifyFileStamp(dataStamped, response, infoResponse);
			
			return processValidationResult(verifyResult);
		} catch (TimeStampException e){
			throw new TimeStampObjectException(e.getMessage(), "T109");
		}
		catch (TimeStampObjectException e){
			throw e;
		}
		catch (Exception e){
			throw new TimeStampObjectException(e.getMessage(), "T104");
		}
	}
	
	/**
	 * Process (converts) the result of the validation to and exception code
	 * @param validationResponse result code returned by the provider (0 means valid)
	 * @return true when the validation succeeded
	 * @throws TimeStampObjectException with the code matching any other result
	 */
	private boolean processValidationResult(int validationResponse) throws TimeStampObjectException
	{
		// 0 means valid. Results 1 to 21 map in order to codes T112 to T132, so the code is T(111
		// + result); for example, 5 gives "T116". Any other value, including negatives, gives
		// "T104". Every failure carries the same text, so only the code tells them apart.
		if (validationResponse == 0) {
		    return true;
		} else {
			switch(validationResponse)
			{
				case 1:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T112");
				case 2:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T113");
				case 3:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T114");
				case 4:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T115");
				case 5:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T116");
				case 6:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T117");
				case 7:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T118");
				case 8:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T119");
				case 9:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T120");
				case 10:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T121");
				case 11:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T122");
				case 12:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T123");
				case 13:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T124");
				case 14:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T125");
				case 15:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T126");
				case 16:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T127");
				case 17:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T128");
				case 18:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T129");
				case 19:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T130");
				case 20:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T131");
				case 21:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T132");
				default:
					throw new TimeStampObjectException("VerificaciOn de estampa no exitosa", "T104");
			}
		}
	}
	
	/**
	 * Generates the file TSQ with the time stamp request.
	 * @param data byte[] to be time stamped
	 * @param esHash tells if the data is already a hash
	 * @throws TimeStampObjectException
	 */
	private void buildTSQ(byte[] data, boolean esHash) throws TimeStampObjectException
	{
		try
		{
			// infoRequest is rebuilt on every call with only certReq set. Unlike TimeStampRequest,
			// no "reqPolicy" is ever added here.
			this.infoRequest = new HashMap<String, Object>();
			this.infoRequest.put("certReq", Boolean.TRUE);
			
			if(!esHash)
				this.request = this.currentTSPProvider.generateStampRequest(data, infoRequest);
			else
				this.request = this.currentTSPProvider.generateStampRequestHash(data, infoRequest);
		}catch (TimeStampException e) {
			// Each builder has its own code for provider errors: T105 for a byte TSQ, T106 for a
			// path TSQ, T107 for a byte TSR and T108 for a path TSR.
			throw new TimeStampObjectException(e.getMessage(), "T105");
		}catch (Exception e) {
			throw new TimeStampObjectException(e.getMessage(), "T104");			
		}			
	}
	
	/**
	 * Generates the TSQ with the TimeStamp request
	 * @param filePathData Path to the data file
	 * @throws TimeStampObjectException If a problem generating the TSQ.
	 */
	private void buildTSQ(String filePathData) throws TimeStampObjectException
	{
		try
		{
			this.infoRequest = new HashMap<String, Object>();
			this.infoRequest.put("certReq", Boolean.TRUE);
			this.request = this.currentTSPProvider.generateStampRequest(filePathData, infoRequest);
		} 
		catch (TimeStampException e){
			throw new TimeStampObjectException(e.getMessage(), "T106");			
		}
		catch (Exception e){
			throw new TimeStampObjectException(e.getMessage(), "T104");			
		}		
	}

	/**
	 * Generates the TSR with the TimeStamp Response
	 * @param data byte[] with the information of the TSR in ASN.1 format
	 * @throws TimeStampObjectException If a problem generating the TSR.
	 */
	private void buildTSR(byte[] data) throws TimeStampObjectException
	{
		try {
			this.response = new TSR(data);
		} 
		catch (TimeStampException e){
			throw new TimeStampObjectException(e.getMessage(), "T107");
		}
		catch (Exception e){
			throw new TimeStampObjectException(e.getMessage(), "T104");
		}
	}
	
	/**
	 * Generates the TSR with the TimeStamp Response
	 * @param filePathTimeStamp Path to the TSR
	 * @throws TimeStampObjectException If a problem generating the TSR.
	 */
	private void buildTSR(String filePathTimeStamp) throws TimeStampObjectException
	{
		try
		{
			this.response = new TSR(filePathTimeStamp);
		} 
		catch (TimeStampException e){
			throw new TimeStampObjectException(e.getMessage(), "T108");			
		}
		catch (Exception e){
			throw new TimeStampObjectException(e.getMessage(), "T104");			
		}	
	}

	/**
	 * @return the currentTSPProvider
	 */
	public TimeStampProvider getCurrentTSPProvider()
	{
		return currentTSPProvider;
	}

	/**
	 * @return the request
	 */
	public TSQ getRequest() {
		return request;
	}

	/**
	 * @return the response
	 */
	public TSR getResponse() 
	{
		return response;
	}

	/**
	 * @return the tsaTimeStampRootCertificatePath
	 */
	public String getTsaTimeStampRootCertificatePath()
	{
		return tsaTimeStampRootCertificatePath;
	}

	/**
	 * @param currentTSPProvider the currentTSPProvider to set
	 */
	public void setCurrentTSPProvider(TimeStampProvider currentTSPProvider)
	{
		this.currentTSPProvider = currentTSPProvider;
	}

	/**
	 * @param request the request to set
	 */
	public void setRequest(TSQ request)
	{
		this.request = request;
	}

	/**
	 * @param response the response to set
	 */
	public void setResponse(TSR response)
	{
		this.response = response;
	}

	/**
	 * @param tsaTimeStampRootCertificatePath the tsaTimeStampRootCertificatePath to set
	 */
	public void setTsaTimeStampRootCertificatePath(
			String tsaTimeStampRootCertificatePath)
	{
		// Must be called before verifyTimeStamp for the certificate path to be included in the
		// verification data. A null value removes it from later calls.
		this.tsaTimeStampRootCertificatePath = tsaTimeStampRootCertificatePath;
	}
}
