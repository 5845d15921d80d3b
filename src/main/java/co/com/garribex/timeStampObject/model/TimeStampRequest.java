package co.com.garribex.timeStampObject.model;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.messages.GetMessageFromResource;
import co.com.garribex.commons.response.MessageResponse;
import co.com.garribex.kronos.TimeStampException;
import co.com.garribex.kronos.TimeStampProvider;
import co.com.garribex.kronos.asn1.TSQ;
import co.com.garribex.kronos.asn1.TSR;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * request and response are fields replaced on each getTimeStamp call. getRequest and getResponse
 * return the values from the latest call.
 */
public class TimeStampRequest {
	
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
	 * Flag telling whether the request is sent in signed mode.
	 */
	protected boolean sign = false;
	
	/**
	 * Creates a new unsigned TimeStampRequest without policy.
	 */
	public TimeStampRequest(TimeStampProvider currentTSPProvider)
	{
		this(currentTSPProvider, false);
	}
	
	/**
	 * Creates a new TimeStampRequest with the information passed by parameters.
	 * @param timeStampProvider TimeStamp Provider to be used on the request process
	 * @param policy OID TestPolicy
	 */
	public TimeStampRequest(TimeStampProvider timeStampProvider, String policy)	{
		this(timeStampProvider, policy, false);
	}
	
	/**
	 * Creates a new TimeStampRequest with the information passed by parameters.
	 * @param timeStampProvider TimeStamp Provider to be used on the request process
	 * @param sign Use the signed mode
	 */
	public TimeStampRequest(TimeStampProvider timeStampProvider, boolean sign)	{
		this.currentTSPProvider = timeStampProvider;		
		this.infoRequest = new HashMap<String, Object>();
		// certReq true asks the TSA to include its certificate in the response, as RFC 3161
		// defines that field.
		this.infoRequest.put("certReq", Boolean.TRUE);
		this.sign = sign;
	}
	
	/**
	 * Creates a new TimeStampRequest with the information passed by parameters.
	 * @param timeStampProvider TimeStamp Provider to be used on the request process
	 * @param policy OID TestPolicy
	 * @param sign Use the signed mode
	 */
	public TimeStampRequest(TimeStampProvider timeStampProvider, String policy, boolean sign) {
		// Delegating first puts certReq in place before the optional policy. A null policy leaves
		// "reqPolicy" absent.
		this(timeStampProvider, sign);		
		if (policy != null)
		{
			infoRequest.put("reqPolicy", policy);
		}
	}
	
	/**
	 * Complete the TimeStamp process:
	 * 1) Generates the hash of the given file using the configuration set in the TimeStamp Provider.
	 * 2) Creates the TimeStamp Request.
	 * 3) Sends the TimeStamp Request to the configured TSA.
	 * 4) The TimeStamp services creates the TimeStamp
	 * @param filePath Path to the file to be time stamped
	 * @return The result of the process; the TimeStamp is kept in the response
	 * @throws TimeStampException
	 */
	public ProcessResponseSign getTimeStamp(String filePath) throws TimeStampException {
		
		ProcessResponseSign prs = new ProcessResponseSign();
		LinkedList<MessageResponse> lmr = new LinkedList<MessageResponse>();	
			
		try
		{
			// request is assigned before sending. If sending fails, request holds the new TSQ
			// while response keeps the previous TSR.
			request = currentTSPProvider.generateStampRequest(filePath, infoRequest);			
			getTimeStampHelper();	
			prs.setExito(true);
			
		} catch (TimeStampException e){
			// A TimeStampException is not rethrown. It is reported in the result with exito false
			// and code "T106".
			MessageResponse mr=new MessageResponse();
			mr.setCodigo("T106");
			// The resource message and the exception message are joined with no separator.
			mr.setMensaje(GetMessageFromResource.consultarMensajeRespuesta("T106", "timestamp") + e.getMessage());
			mr.setTrace(e.toString());
			lmr.add(mr);
			prs.setExito(false);
			prs.setMessageResponse(lmr);
		}catch (MalformedURLException e){
			// MalformedURLException extends IOException, so its catch must come before the
			// IOException catch. That ordering is what yields the "T149" message instead of
			// "T137".
			throw new TimeStampException(GetMessageFromResource.consultarMensajeRespuesta("T149", "timestamp"));						
		}catch (IOException e){
			throw new TimeStampException(GetMessageFromResource.consultarMensajeRespuesta("T137","timestamp"));
		}
		
		return prs;
		
	}

    /**
	 * Complete the TimeStamp process:
	 * 1) Generates the hash of the given data using the algorithm configured in the Timestamp
	 * 2) Creates the TimeStamp Request.
	 * 3) Sends the TimeStamp Request to the configured TSA.
	 * 4) The TimeStamp services creates the TimeStamp
	 * @param data2stamp byte[] with the data to be time stamped
	 * @param esHash tells if the data2stamp is already a hash
	 * @return The result of the process; the TimeStamp is kept in the response
	 * @throws TimeStampException
	 */
	public ProcessResponseSign getTimeStamp(byte[] data2stamp, boolean esHash) throws TimeStampException
	{
		
		ProcessResponseSign prs = new ProcessResponseSign();
		LinkedList<MessageResponse> lmr= new LinkedList<MessageResponse>();
			
		try
		{
			// esHash selects generateStampRequestHash for data that is already a digest, as the
			// esHash parameter describes. Otherwise the data goes to generateStampRequest.
			if(!esHash){
				this.request = currentTSPProvider.generateStampRequest(data2stamp, infoRequest);
			}else{
				this.request = currentTSPProvider.generateStampRequestHash(data2stamp, infoRequest);
			}			
			getTimeStampHelper();			
			prs.setExito(true);
			
		} catch (TimeStampException e) {
			MessageResponse mr=new MessageResponse();
			// Byte input reports "T105"; the file-path variant reports "T106".
			mr.setCodigo("T105");
			mr.setMensaje(GetMessageFromResource.consultarMensajeRespuesta("T105", "timestamp") + e.getMessage());
			mr.setTrace(e.toString());
			lmr.add(mr);			
			prs.setExito(false);
			prs.setMessageResponse(lmr);
			
		} catch (MalformedURLException e) {			
			throw new TimeStampException(GetMessageFromResource.consultarMensajeRespuesta("T149", "timestamp"));			
		} catch (IOException e) {			
			throw new TimeStampException(GetMessageFromResource.consultarMensajeRespuesta("T137","timestamp"));
		}		
		return prs;
	}
	
	/**
	 * Helper method to send the TimeStamp Request and get the TimeStamp Response
	 * @throws TimeStampException
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	private void getTimeStampHelper() throws TimeStampException, MalformedURLException, IOException {
		// The sign flag fixed at construction decides whether the request is sent in signed mode.
		// response is replaced only when the send returns normally.
		this.response = this.currentTSPProvider.sendStampRequest(request, sign);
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
	public TSQ getRequest()
	{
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
}
