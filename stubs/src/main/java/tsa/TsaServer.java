/*
 * Stand-in for a Time Stamping Authority: a small RFC 3161 server over HTTP, for the README and
 * the tests. Its identity is stubs/tsa/tsa.p12 (alias "tsa"), issued by stubs/tsa/root.pem.
 */
package tsa;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.io.Streams;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

/**
 * Answers each HTTP POST of a DER time-stamp request, plain or as the content of a CMS SignedData,
 * with a DER time-stamp response signed with its key.
 */
public class TsaServer
{
	/**
	 * PKCS12 with the TSA's key and certificate, relative to the project's folder.
	 */
	public static final String KEYSTORE = "stubs/tsa/tsa.p12";

	/**
	 * Password of the PKCS12.
	 */
	public static final String PASSWORD = "changeit";

	/**
	 * Policy of the stamps whose request names none.
	 */
	public static final String DEFAULT_POLICY = "1.2.3.4.1";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Starts the TSA until the process ends.
	 * @param args port, then optionally the user and password that HTTP Basic must carry
	 * @throws Exception If the identity cannot be loaded or the port cannot be bound
	 */
	public static void main(String[] args) throws Exception
	{
		HttpServer server = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null,
				args.length > 2 ? args[2] : null);
		System.out.println("TSA en http://localhost:" + server.getAddress().getPort() + "/");
	}

	/**
	 * Starts the TSA; server.stop(0) stops it.
	 * @param port Port to listen on, 0 for a free one
	 * @param user User that HTTP Basic must carry, or null to ask for none
	 * @param password Password that HTTP Basic must carry
	 * @return the running server
	 * @throws Exception If the identity cannot be loaded or the port cannot be bound
	 */
	public static HttpServer start(int port, String user, String password) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE))
		{
			keyStore.load(in, PASSWORD.toCharArray());
		}
		X509Certificate certificate = (X509Certificate) keyStore.getCertificate("tsa");
		TimeStampTokenGenerator tokenGenerator = new TimeStampTokenGenerator(
				new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA",
						(PrivateKey) keyStore.getKey("tsa", PASSWORD.toCharArray()), certificate),
				new JcaDigestCalculatorProviderBuilder().build()
						.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)),
				new ASN1ObjectIdentifier(DEFAULT_POLICY));
		tokenGenerator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
		tokenGenerator.setResolution(TimeStampTokenGenerator.R_MILLISECONDS);
		TimeStampResponseGenerator generator = new TimeStampResponseGenerator(tokenGenerator, TSPAlgorithms.ALLOWED);
		String credentials = user == null ? null : "Basic "
				+ Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));

		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> {
			int status = 200;
			byte[] reply = new byte[0];
			if (credentials != null && !credentials.equals(exchange.getRequestHeaders().getFirst("Authorization")))
			{
				status = 401;
			}
			else
			{
				try
				{
					reply = answer(generator, Streams.readAll(exchange.getRequestBody()));
					exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
				}
				catch (Exception e)
				{
					status = 400;
				}
			}
			exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		return server;
	}

	/**
	 * @return the DER response to a DER request, or to a CMS SignedData that holds one
	 */
	private static byte[] answer(TimeStampResponseGenerator generator, byte[] body) throws Exception
	{
		// A request starts with its version (an INTEGER), a CMS ContentInfo with its content type.
		if (ASN1Sequence.getInstance(body).getObjectAt(0) instanceof ASN1ObjectIdentifier)
		{
			CMSSignedData signed = new CMSSignedData(body);
			SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
			boolean valid = false;
			try
			{
				X509CertificateHolder signerCertificate = (X509CertificateHolder) signed.getCertificates()
						.getMatches(signer.getSID()).iterator().next();
				valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signerCertificate));
			}
			catch (Exception e)
			{
				// No certificate for the signer, or a signature that does not verify: rejected below.
			}
			if (!valid)
			{
				return generator.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badRequest,
						"La firma de la solicitud no es valida").getEncoded();
			}
			body = (byte[]) signed.getSignedContent().getContent();
		}
		return generator.generate(new TimeStampRequest(body), new BigInteger(64, RANDOM), new Date()).getEncoded();
	}
}
