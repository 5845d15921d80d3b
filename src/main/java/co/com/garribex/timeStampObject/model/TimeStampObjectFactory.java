package co.com.garribex.timeStampObject.model;

import co.com.garribex.kronos.TimeStampProvider;
import co.com.garribex.kronos.TimeStampProviderFactory;
import co.com.garribex.timeStampObject.exception.TimeStampObjectException;

import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates one TimeStampProvider when it is constructed. Every constructor wraps any failure from
 * TimeStampProviderFactory in a TimeStampObjectException with code "T102", so callers see one code
 * whatever the cause.
 */
public class TimeStampObjectFactory
{
	/**
	 * Path of the PKCS12 file. <b>Default:</b> null.
	 */
	private String pkcs12Path;
	private byte[] pkcs12;
	private KeyStore keyStore;

	/**
	 * Password to open the PKCS12 file. <b>Default:</b> null.
	 */
	private String pkcs12password;

	/**
	 * URL to TSA it.
	 */
	private String tsaURL;

	/**
	 * Algorithm used on hash generation.
	 */
	private String hashAlgorithm;

	/**
	 * TimeStamp provider instance created using TimeStampProviderFactory.
	 */
	private TimeStampProvider currentTSPProvider;
	
	/**
	 * IP proxy server.
	 */
	private String proxy;
	
	/**
	 * Proxy server port.
	 */
	private int port;
	
	private String userTsa;
	
	private String passTsa;

	/**
	 * Builds a new TimeStampObjectFactory with the data passed by parameters.
	 * @param pkcs12Path Path of the PKCS12 file to be used as signer identity
	 * @param pkcs12password Password to open the PKCS12 file
	 * @param tsaURL URL to TSA it
	 * @param hashAlgorithm Algorithm used on hash generation
	 * @throws TimeStampObjectException If a problem opening the keystore
	 */
	public TimeStampObjectFactory(String pkcs12Path,
			String pkcs12password, String tsaURL, String hashAlgorithm, 
			String userTsa, String passTsa)  throws TimeStampObjectException		
	{
		this.pkcs12Path = pkcs12Path;
		this.pkcs12password = pkcs12password;
		this.tsaURL = tsaURL;
		this.hashAlgorithm = hashAlgorithm;
		this.proxy = null;
		// With no proxy given, the port is set to -1 alongside a null proxy.
		this.port = -1;
		this.userTsa = userTsa;
		this.passTsa = passTsa;
		
		// Keystore data travels under the keys "path", "bytes", "password" and "keyStore". This
		// constructor never assigns pkcs12 or keyStore, so those two entries hold null here. A
		// null pkcs12Path leaves the map empty.
		Map<String, Object> keystoreInfo = new HashMap<String, Object>();
		
		if (this.pkcs12Path != null) {
			keystoreInfo.put("path", this.pkcs12Path);
			keystoreInfo.put("bytes", this.pkcs12);
			keystoreInfo.put("password", this.pkcs12password);
			keystoreInfo.put("keyStore", this.keyStore);
		}			
		
		try
		{
			// This overload passes the TSA user and password. No proxy or port is passed.
			this.currentTSPProvider = TimeStampProviderFactory
					.createInstance(keystoreInfo, this.tsaURL, this.hashAlgorithm, this.userTsa, this.passTsa);
		} 
		catch (Exception e)
		{
			throw new TimeStampObjectException(e.getMessage(), "T102");
		}
	}
	
	
	/**
	 * Builds a new TimeStampObjectFactory with the data passed by parameters.
	 * @param pkcs12 byte[] of the PKCS12 file to be used as signer identity
	 * @param pkcs12password Password to open the PKCS12 file
	 * @param tsaURL URL to TSA it
	 * @param hashAlgorithm Algorithm used on hash generation
	 * @throws TimeStampObjectException If a problem opening the keystore
	 */
	public TimeStampObjectFactory(byte[] pkcs12,
			String pkcs12password, String tsaURL, String hashAlgorithm,
			String userTsa, String passTsa) throws TimeStampObjectException {
		
		this.pkcs12 = pkcs12;
		this.pkcs12password = pkcs12password;
		this.tsaURL = tsaURL;
		this.hashAlgorithm = hashAlgorithm;
		this.proxy = null;
		this.port = -1;
		this.userTsa = userTsa;
		this.passTsa = passTsa;
		
		Map<String, Object> keystoreInfo = new HashMap<String, Object>();
		
		// The map is filled only when pkcs12 is non-null. pkcs12Path is not assigned in this
		// constructor, so "path" holds null.
		if (this.pkcs12 != null) {
			keystoreInfo.put("path", pkcs12Path);
			keystoreInfo.put("bytes", this.pkcs12);
			keystoreInfo.put("password", this.pkcs12password);
			keystoreInfo.put("keyStore", this.keyStore);
		}	
		
		try {
			this.currentTSPProvider = TimeStampProviderFactory
					.createInstance(keystoreInfo, this.tsaURL, this.hashAlgorithm, this.userTsa, this.passTsa);
		} catch (Exception e) {
			throw new TimeStampObjectException(e.getMessage(), "T102");
		}
	}
	
	/**
	 * Builds a new TimeStampObjectFactory with the data passed by parameters.
	 * @param pkcs12Path Path of the PKCS12 file to be used as signer identity
	 * @param pkcs12password Password to open the PKCS12 file
	 * @param tsaURL URL to TSA it
	 * @param hashAlgorithm Algorithm used on hash generation
	 * @param proxy IP proxy server.
	 * @param port Proxy server port.
	 * @throws TimeStampObjectException If a problem opening the keystore
	 */
	public TimeStampObjectFactory(String pkcs12Path,
			String pkcs12password, String tsaURL, String hashAlgorithm, 
			String proxy, int port)  throws TimeStampObjectException
	{
		this.pkcs12Path = pkcs12Path;
		this.pkcs12password = pkcs12password;
		this.tsaURL = tsaURL;
		this.hashAlgorithm = hashAlgorithm;
		this.proxy = proxy;
		this.port = port;
		
		Map<String, Object> keystoreInfo = new HashMap<String, Object>();
		
		// Unlike the user/password constructors, the map is always filled. A null pkcs12Path still
		// produces all four keys, with "bytes" and "keyStore" null.
		keystoreInfo.put("path", this.pkcs12Path);
		keystoreInfo.put("bytes", pkcs12);
		keystoreInfo.put("password", this.pkcs12password);
		keystoreInfo.put("keyStore", this.keyStore);
		
		try
		{
			// This overload passes proxy and port instead of a TSA user and password.
			this.currentTSPProvider = TimeStampProviderFactory
					.createInstance(keystoreInfo, this.tsaURL, this.hashAlgorithm, this.proxy, this.port);
		} 
		catch (Exception e)
		{
			throw new TimeStampObjectException(e.getMessage(), "T102");
		}
		
	}
	
	
	/**
	 * Builds a new TimeStampObjectFactory with the data passed by parameters.
	 * @param keyStore keyStore
	 * @param pkcs12password Password to open the PKCS12 file
	 * @param tsaURL URL to TSA it
	 * @param hashAlgorithm Algorithm used on hash generation
	 * @throws TimeStampObjectException If a problem opening the keystore
	 */
	public TimeStampObjectFactory(KeyStore keyStore,
			String pkcs12password, String tsaURL, String hashAlgorithm,
			String userTsa, String passTsa) throws TimeStampObjectException {

		// This constructor leaves proxy and port unassigned, so they keep the field defaults null
		// and 0.
		this.keyStore = keyStore;
		this.pkcs12password = pkcs12password;
		this.tsaURL = tsaURL;
		this.hashAlgorithm = hashAlgorithm;
		this.userTsa = userTsa;
		this.passTsa = passTsa;

		Map<String, Object> keystoreInfo = new HashMap<String, Object>();

		// All four keys are always present. Only "password" and "keyStore" come from the arguments
		// here.
		keystoreInfo.put("path", pkcs12Path);
		keystoreInfo.put("bytes", pkcs12);
		keystoreInfo.put("password", this.pkcs12password);
		keystoreInfo.put("keyStore",  this.keyStore);
		try {
			this.currentTSPProvider = TimeStampProviderFactory
					.createInstance(keystoreInfo, this.tsaURL, this.hashAlgorithm, this.userTsa, this.passTsa);
		} catch (Exception e) {
			throw new TimeStampObjectException(e.getMessage(), "T102");
		}
	}

	/**
	 * Builds a new TimeStampObjectFactory with the data passed by parameters.
	 * @param tsaURL URL to TSA it
	 * @param hashAlgorithm Algorithm used on hash generation
	 * @throws TimeStampObjectException If a problem creating the provider
	 */
	public TimeStampObjectFactory(String tsaURL, String hashAlgorithm)  throws TimeStampObjectException		
	{		
		this.pkcs12Path = null;

		this.pkcs12password = null;
		this.tsaURL = tsaURL;
		this.hashAlgorithm = hashAlgorithm;
		this.proxy = null;
		this.port = -1;
		
		try
		{
			// An empty map means no keystore information reaches the provider. The TSA user and
			// password are passed as null.
			this.currentTSPProvider = TimeStampProviderFactory
					.createInstance(new HashMap<String, Object>(), this.tsaURL, this.hashAlgorithm, null, null);
		} 
		catch (Exception e)
		{
			throw new TimeStampObjectException(e.getMessage(), "T102");
		}
	}
	
	/**
	 * Builds a new TimeStampObjectFactory with the data passed by parameters.
	 * @param tsaURL URL to TSA it
	 * @param hashAlgorithm Algorithm used on hash generation
	 * @param proxy IP proxy server.
	 * @param port Proxy server port.
	 * @throws TimeStampObjectException If a problem creating the provider
	 */
	public TimeStampObjectFactory(String tsaURL, String hashAlgorithm, String proxy, int port)  throws TimeStampObjectException		
	{		
		this.pkcs12Path = null;

		this.pkcs12password = null;
		this.tsaURL = tsaURL;
		this.hashAlgorithm = hashAlgorithm;
		this.proxy = proxy;
		this.port = port;

		try
		{
			// Same as the two-argument constructor, but the request goes through the given proxy
			// and port.
			this.currentTSPProvider = TimeStampProviderFactory
					.createInstance(new HashMap<String, Object>(), this.tsaURL, this.hashAlgorithm, this.proxy, this.port);
		} 
		catch (Exception e)
		{
			throw new TimeStampObjectException(e.getMessage(), "T102");
		}
	}
	
	/**
	 * @return the hashAlgorithm
	 */
	public String getHashAlgorithm()
	{
		return hashAlgorithm;
	}

	/**
	 * @return the pkcs12password
	 */
	public String getPkcs12password() 
	{
		return pkcs12password;
	}

	/**
	 * @return the pkcs12Path
	 */
	public String getPkcs12Path() 
	{
		return pkcs12Path;
	}

	/**
	 * @return the tsaURL
	 */
	public String getTsaURL()
	{
		return tsaURL;
	}

	/**
	 * @return the currentTSPProvider
	 */
	public TimeStampProvider getCurrentTSPProvider() 
	{
		return currentTSPProvider;
	}

	/**
	 * @return the proxy server port.
	 */
	public int getPort()
	{
		return port;
	}
	
	/**
	 * @return the IP proxy server
	 */
	public String getProxy()
	{
		return proxy;
	}

	/**
	 * @param hashAlgorithm the hashAlgorithm to set
	 */
	public void setHashAlgorithm(String hashAlgorithm)
	{
		// Only updates this field; currentTSPProvider is not recreated. The provider keeps the
		// algorithm, URL, keystore and proxy values it was created with.
		this.hashAlgorithm = hashAlgorithm;
	}

	/**
	 * @param pkcs12password the pkcs12password to set
	 */
	public void setPkcs12password(String pkcs12password)
	{
		this.pkcs12password = pkcs12password;
	}

	/**
	 * @param pkcs12Path the pkcs12Path to set
	 */
	public void setPkcs12Path(String pkcs12Path)
	{
		this.pkcs12Path = pkcs12Path;
	}

	/**
	 * @param tsaURL the tsaURL to set
	 */
	public void setTsaURL(String tsaURL)
	{
		// Does not affect the existing currentTSPProvider. Build a new factory to target another
		// TSA.
		this.tsaURL = tsaURL;
	}

	/**
	 * @param currentTSPProvider the currentTSPProvider to set
	 */
	public void setCurrentTSPProvider(TimeStampProvider currentTSPProvider)
	{
		this.currentTSPProvider = currentTSPProvider;
	}

	/**
	 * @param port the port to set.
	 */
	public void setPort(int port)
	{
		// Has no effect on the provider already created.
		this.port = port;
	}
	
	/**
	 * @param proxy the proxy to set
	 */
	public void setProxy(String proxy)
	{
		this.proxy = proxy;
	}

}
