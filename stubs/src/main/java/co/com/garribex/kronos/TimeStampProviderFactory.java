/*
 * Stand-in for the maker's kronos library (provider factory), which no registry serves.
 */
package co.com.garribex.kronos;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Map;

/**
 * Creates a TimeStampProvider for a TSA, with the signer identity of a PKCS12 keystore when one is
 * given.
 */
public class TimeStampProviderFactory
{
	/**
	 * Creates a provider that authenticates to the TSA with HTTP Basic when a user is given.
	 * @param keystoreInfo "keyStore", "bytes" or "path" of the PKCS12, and its "password"
	 * @param tsaURL URL of the TSA
	 * @param hashAlgorithm Algorithm used on hash generation
	 * @param userTsa TSA user, or null
	 * @param passTsa TSA password
	 * @return the provider
	 * @throws TimeStampException If the keystore cannot be loaded or the algorithm is unknown
	 */
	public static TimeStampProvider createInstance(Map<String, Object> keystoreInfo, String tsaURL,
			String hashAlgorithm, String userTsa, String passTsa) throws TimeStampException
	{
		return new TimeStampProvider(loadKeyStore(keystoreInfo), (String) keystoreInfo.get("password"), tsaURL,
				hashAlgorithm, userTsa, passTsa, null, -1);
	}

	/**
	 * Creates a provider that reaches the TSA through an HTTP proxy when one is given.
	 * @param keystoreInfo "keyStore", "bytes" or "path" of the PKCS12, and its "password"
	 * @param tsaURL URL of the TSA
	 * @param hashAlgorithm Algorithm used on hash generation
	 * @param proxy Host of the HTTP proxy, or null
	 * @param port Port of the HTTP proxy
	 * @return the provider
	 * @throws TimeStampException If the keystore cannot be loaded or the algorithm is unknown
	 */
	public static TimeStampProvider createInstance(Map<String, Object> keystoreInfo, String tsaURL,
			String hashAlgorithm, String proxy, int port) throws TimeStampException
	{
		return new TimeStampProvider(loadKeyStore(keystoreInfo), (String) keystoreInfo.get("password"), tsaURL,
				hashAlgorithm, null, null, proxy, port);
	}

	/**
	 * @return the keystore given, or loaded from its bytes or path; null when there is none
	 */
	private static KeyStore loadKeyStore(Map<String, Object> keystoreInfo) throws TimeStampException
	{
		if (keystoreInfo.get("keyStore") != null)
		{
			return (KeyStore) keystoreInfo.get("keyStore");
		}
		byte[] bytes = (byte[]) keystoreInfo.get("bytes");
		String path = (String) keystoreInfo.get("path");
		if (bytes == null && path == null)
		{
			return null;
		}
		String password = (String) keystoreInfo.get("password");
		try (InputStream in = bytes != null ? new ByteArrayInputStream(bytes) : new FileInputStream(path))
		{
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(in, password == null ? null : password.toCharArray());
			return keyStore;
		}
		catch (Exception e)
		{
			throw new TimeStampException("No se pudo cargar el almacen PKCS12: " + e.getMessage());
		}
	}
}
