/*
 * Stand-in for the maker's kronos library (RFC 3161 provider), which no registry serves. It does
 * the work through BouncyCastle's TSP and CMS classes.
 */
package co.com.garribex.kronos;

import co.com.garribex.kronos.asn1.TSQ;
import co.com.garribex.kronos.asn1.TSR;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.util.io.Streams;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * Builds RFC 3161 requests, sends them to a TSA over HTTP and verifies the responses.
 */
public class TimeStampProvider
{
	private final PrivateKey signerKey;

	private final X509Certificate signerCertificate;

	private final String tsaURL;

	private final String hashAlgorithm;

	private final AlgorithmIdentifier hashAlgorithmId;

	private final String userTsa;

	private final String passTsa;

	private final String proxy;

	private final int port;

	private final SecureRandom random = new SecureRandom();

	/**
	 * Creates a provider; see TimeStampProviderFactory.
	 * @throws TimeStampException If the signer key cannot be read or the algorithm is unknown
	 */
	TimeStampProvider(KeyStore keyStore, String password, String tsaURL, String hashAlgorithm, String userTsa,
			String passTsa, String proxy, int port) throws TimeStampException
	{
		this.tsaURL = tsaURL;
		this.hashAlgorithm = hashAlgorithm;
		this.userTsa = userTsa;
		this.passTsa = passTsa;
		this.proxy = proxy;
		this.port = port;
		try
		{
			MessageDigest.getInstance(hashAlgorithm);
			this.hashAlgorithmId = new DefaultDigestAlgorithmIdentifierFinder().find(hashAlgorithm);
			// The signer is the keystore's key entry, if it has one.
			String alias = null;
			if (keyStore != null)
			{
				for (String name : Collections.list(keyStore.aliases()))
				{
					alias = keyStore.isKeyEntry(name) ? name : alias;
				}
			}
			this.signerKey = alias == null ? null
					: (PrivateKey) keyStore.getKey(alias, password == null ? null : password.toCharArray());
			this.signerCertificate = alias == null ? null : (X509Certificate) keyStore.getCertificate(alias);
		}
		catch (Exception e)
		{
			throw new TimeStampException("No se pudo crear el proveedor: " + e.getMessage());
		}
	}

	/**
	 * Builds a request for the hash of a file.
	 * @param filePath Path of the file
	 * @param infoRequest "certReq" (Boolean) and "reqPolicy" (OID)
	 * @return the request
	 * @throws TimeStampException If the file cannot be read or the policy is not an OID
	 */
	public TSQ generateStampRequest(String filePath, Map<String, Object> infoRequest) throws TimeStampException
	{
		try
		{
			return generateStampRequest(Files.readAllBytes(Paths.get(filePath)), infoRequest);
		}
		catch (IOException e)
		{
			throw new TimeStampException("No se pudo leer el archivo: " + e);
		}
	}

	/**
	 * Builds a request for the hash of some data.
	 * @param data Data to be stamped
	 * @param infoRequest "certReq" (Boolean) and "reqPolicy" (OID)
	 * @return the request
	 * @throws TimeStampException If the policy is not an OID
	 */
	public TSQ generateStampRequest(byte[] data, Map<String, Object> infoRequest) throws TimeStampException
	{
		try
		{
			return generateStampRequestHash(MessageDigest.getInstance(hashAlgorithm).digest(data), infoRequest);
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new TimeStampException(e.getMessage());
		}
	}

	/**
	 * Builds a request for a hash already computed with the configured algorithm.
	 * @param hash The hash
	 * @param infoRequest "certReq" (Boolean) and "reqPolicy" (OID)
	 * @return the request, with a random nonce
	 * @throws TimeStampException If the policy is not an OID
	 */
	public TSQ generateStampRequestHash(byte[] hash, Map<String, Object> infoRequest) throws TimeStampException
	{
		TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
		generator.setCertReq(Boolean.TRUE.equals(infoRequest.get("certReq")));
		try
		{
			if (infoRequest.get("reqPolicy") != null)
			{
				generator.setReqPolicy(new ASN1ObjectIdentifier((String) infoRequest.get("reqPolicy")));
			}
		}
		catch (IllegalArgumentException e)
		{
			throw new TimeStampException("PolItica no valida: " + e.getMessage());
		}
		return new TSQ(generator.generate(hashAlgorithmId, hash, new BigInteger(64, random)));
	}

	/**
	 * Sends a request to the TSA and checks its response against it.
	 * @param request The request
	 * @param sign Whether the request goes as the content of a CMS SignedData signed with the keystore's key
	 * @return the response
	 * @throws TimeStampException If the TSA refuses, the response does not match or there is no signer key
	 * @throws IOException If the TSA cannot be reached (MalformedURLException for a malformed URL)
	 */
	public TSR sendStampRequest(TSQ request, boolean sign) throws TimeStampException, IOException
	{
		byte[] body = request.getRequest().getEncoded();
		if (sign)
		{
			body = sign(body);
		}
		URL url = new URL(tsaURL);
		URLConnection connection = proxy == null ? url.openConnection()
				: url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy, port)));
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/timestamp-query");
		if (userTsa != null)
		{
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
					.encodeToString((userTsa + ":" + passTsa).getBytes(StandardCharsets.UTF_8)));
		}
		try (OutputStream out = connection.getOutputStream())
		{
			out.write(body);
		}
		TSR response;
		try (InputStream in = connection.getInputStream())
		{
			response = new TSR(Streams.readAll(in));
		}
		try
		{
			response.getResponse().validate(request.getRequest());
		}
		catch (TSPException e)
		{
			throw new TimeStampException(e.getMessage());
		}
		return response;
	}

	/**
	 * @return a CMS SignedData that holds the content, signed with the keystore's key
	 */
	private byte[] sign(byte[] content) throws TimeStampException
	{
		if (signerKey == null)
		{
			throw new TimeStampException("No hay llave para firmar la solicitud");
		}
		try
		{
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
					signerKey, signerCertificate));
			generator.addCertificates(new JcaCertStore(Collections.singletonList(signerCertificate)));
			return generator.generate(new CMSProcessableByteArray(content), true).getEncoded();
		}
		catch (Exception e)
		{
			throw new TimeStampException("No se pudo firmar la solicitud: " + e.getMessage());
		}
	}

	/**
	 * Verifies the stamp of a file; see verifyHashStamp.
	 */
	public int verifyFileStamp(String filePath, TSR response, Map<String, Object> infoResponse)
			throws TimeStampException
	{
		return verify(response, infoResponse);
	}

	/**
	 * Verifies the stamp of some data; see verifyHashStamp.
	 */
	public int verifyFileStamp(byte[] data, TSR response, Map<String, Object> infoResponse)
			throws TimeStampException
	{
		return verify(response, infoResponse);
	}

	/**
	 * Verifies a stamp against the request rebuilt from the stamped data.
	 * @param hash The stamped hash
	 * @param response The response
	 * @param infoResponse The rebuilt TSQ under TIME_STAMP_REQ, and the path of the root certificate
	 *        under "certificate", if any
	 * @return 0 when valid; 1 hash algorithm differs; 2 hash differs; 3 the token's signature or TSA
	 *         certificate does not verify; 4 the TSA certificate is not issued by the root certificate
	 * @throws TimeStampException If the root certificate cannot be read
	 */
	public int verifyHashStamp(byte[] hash, TSR response, Map<String, Object> infoResponse)
			throws TimeStampException
	{
		return verify(response, infoResponse);
	}

	private int verify(TSR response, Map<String, Object> infoResponse) throws TimeStampException
	{
		TimeStampRequest request = ((TSQ) infoResponse.get(TimeStampConstants.TIME_STAMP_REQ)).getRequest();
		TimeStampToken token = response.getResponse().getTimeStampToken();
		TimeStampTokenInfo tokenInfo = token.getTimeStampInfo();
		if (!tokenInfo.getMessageImprintAlgOID().equals(request.getMessageImprintAlgOID()))
		{
			return 1;
		}
		if (!Arrays.equals(tokenInfo.getMessageImprintDigest(), request.getMessageImprintDigest()))
		{
			return 2;
		}
		Iterator<X509CertificateHolder> certificates = token.getCertificates().getMatches(token.getSID()).iterator();
		if (!certificates.hasNext())
		{
			return 3;
		}
		X509CertificateHolder tsaCertificate = certificates.next();
		try
		{
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCertificate));
		}
		catch (Exception e)
		{
			return 3;
		}
		String rootPath = (String) infoResponse.get("certificate");
		if (rootPath == null)
		{
			return 0;
		}
		X509Certificate root;
		try (InputStream in = new FileInputStream(rootPath))
		{
			root = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		catch (Exception e)
		{
			throw new TimeStampException("No se pudo leer el certificado raiz: " + e.getMessage());
		}
		try
		{
			return tsaCertificate.isSignatureValid(new JcaContentVerifierProviderBuilder().build(root)) ? 0 : 4;
		}
		catch (Exception e)
		{
			return 4;
		}
	}
}
