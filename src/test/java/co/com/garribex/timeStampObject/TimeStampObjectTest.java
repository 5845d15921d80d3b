/*
 * Runs the library's jobs against one local TSA server that is started before the first test and
 * stopped after the last. Stamping covers a file, raw bytes and a precomputed hash, signed or
 * unsigned, sent with HTTP Basic credentials or through an HTTP proxy, and is followed by parsing
 * and verification. The later tests trigger one failure at a time and compare the code it reports.
 * failureOf turns a thrown TimeStampObjectException into its code, or a TimeStampException into
 * its message, so each check is one assertEquals. Each test's data files live in a
 * TemporaryFolder, while the server and its URL are static and shared.
 */
package co.com.garribex.timeStampObject;

import co.com.garribex.commons.ProcessResponseSign;
import co.com.garribex.commons.messages.GetMessageFromResource;
import co.com.garribex.kronos.TimeStampException;
import co.com.garribex.kronos.TimeStampProvider;
import co.com.garribex.timeStampObject.exception.TimeStampObjectException;
import co.com.garribex.timeStampObject.model.TimeStampObjectFactory;
import co.com.garribex.timeStampObject.model.TimeStampParser;
import co.com.garribex.timeStampObject.model.TimeStampRequest;
import co.com.garribex.timeStampObject.model.TimeStampVerify;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tsa.TsaServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Each job of the library against the TSA stand-in, started on a free port, then the errors the
 * jobs report.
 */
public class TimeStampObjectTest
{
	/**
	 * Relative path, so it resolves against the working directory; setting it makes verification
	 * also check that the TSA certificate was issued by this root.
	 */
	private static final String ROOT_CERTIFICATE = "stubs/tsa/root.pem";

	private static HttpServer tsa;

	private static String url;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startTsa() throws Exception
	{
		// Port 0 lets the system pick a free port; no user or password is given, unlike the
		// guarded server started in sendsTsaCredentialsAndSignsWithKeyStoreOrBytes.
		tsa = TsaServer.start(0, null, null);
		// The real port is only known after binding, so the URL is built from the bound address.
		url = "http://localhost:" + tsa.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopTsa()
	{
		// A delay of 0 stops the server without waiting for open exchanges.
		tsa.stop(0);
	}

	@Test
	public void stampsSignedFileThenParsesAndVerifiesIt() throws Exception
	{
		File file = write("contrato.txt", "contrato firmado");
		TimeStampObjectFactory factory = new TimeStampObjectFactory(TsaServer.KEYSTORE, TsaServer.PASSWORD, url,
				"SHA-256", null, null);
		// Passing true makes the request signed, which needs the keystore given to the factory
		// above; the policy OID is sent so the assertion below can check that the TSA echoes it
		// into the token.
		TimeStampRequest request = new TimeStampRequest(factory.getCurrentTSPProvider(), "1.2.3.4.5", true);

		assertTrue(request.getTimeStamp(file.getPath()).isExito());
		assertEquals("1.2.3.4.5",
				request.getResponse().getResponse().getTimeStampToken().getTimeStampInfo().getPolicy().getId());
		String tsr = file.getPath() + ".tsr";
		Files.write(Paths.get(tsr), request.getResponse().getEncoded());

		TimeStampParser parser = new TimeStampParser(tsr);
		parser.processStamp();
		// The stamp must lie within 60000 ms of the local clock, which allows for the round trip
		// to the server.
		assertTrue(Math.abs(parser.getTimeStampDate().getTime() - System.currentTimeMillis()) < 60000);
		Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		utc.setTime(parser.getTimeStampDate());
		assertEquals(String.valueOf(utc.get(Calendar.YEAR)), parser.getYear());
		// Calendar months start at 0, so January is 0 and must be compared as "1"; every part is
		// unpadded decimal text.
		assertEquals(String.valueOf(utc.get(Calendar.MONTH) + 1), parser.getMonth());
		assertEquals(String.valueOf(utc.get(Calendar.DAY_OF_MONTH)), parser.getDay());
		assertEquals(String.valueOf(utc.get(Calendar.HOUR_OF_DAY)), parser.getHour());
		assertEquals(String.valueOf(utc.get(Calendar.MINUTE)), parser.getMinute());
		assertEquals(String.valueOf(utc.get(Calendar.SECOND)), parser.getSecond());
		assertEquals(String.valueOf(utc.get(Calendar.MILLISECOND)), parser.getMillisecond());
		assertEquals("0", parser.getMicrosecond());
		assertTrue(parser.getTimeStampInfo().startsWith(parser.getYear() + "-"));

		TimeStampVerify verify = new TimeStampVerify(factory.getCurrentTSPProvider());
		// With the root set, verification also checks the chain from the TSA certificate to the
		// root, not only the token's signature.
		verify.setTsaTimeStampRootCertificatePath(ROOT_CERTIFICATE);
		assertTrue(verify.verifyTimeStamp(file.getPath(), tsr));
	}

	@Test
	public void stampsBytesAndHashThroughProxyAndVerifiesThem() throws Exception
	{
		// The TSA's own host and port serve as the HTTP proxy, so this passes only if the server
		// also answers proxied requests.
		TimeStampObjectFactory factory = new TimeStampObjectFactory(url, "SHA-256", "localhost",
				tsa.getAddress().getPort());
		TimeStampRequest request = new TimeStampRequest(factory.getCurrentTSPProvider());
		TimeStampVerify verify = new TimeStampVerify(factory.getCurrentTSPProvider());
		byte[] data = "factura 1".getBytes(StandardCharsets.UTF_8);

		// false means the bytes are raw data that the provider hashes; with true, as below, they
		// are taken as a hash already made with the factory's algorithm.
		assertTrue(request.getTimeStamp(data, false).isExito());
		assertTrue(verify.verifyTimeStamp(data, request.getResponse().getEncoded(), false));

		// The hash must use the factory's algorithm, SHA-256, or its imprint would not match the
		// data's.
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
		assertTrue(request.getTimeStamp(hash, true).isExito());
		assertTrue(verify.verifyTimeStamp(hash, request.getResponse().getEncoded(), true));
		// The stamp of a hash is the stamp of the data it was taken from.
		assertTrue(verify.verifyTimeStamp(data, request.getResponse().getEncoded(), false));
	}

	@Test
	public void sendsTsaCredentialsAndSignsWithKeyStoreOrBytes() throws Exception
	{
		// This server requires this user and password, so the wrong password below fails while the
		// right one succeeds.
		HttpServer guarded = TsaServer.start(0, "usuario", "clave");
		try
		{
			String guardedUrl = "http://localhost:" + guarded.getAddress().getPort() + "/";
			KeyStore keyStore = tsaKeyStore();
			byte[] data = "orden 7".getBytes(StandardCharsets.UTF_8);

			TimeStampProvider withKeyStore = new TimeStampObjectFactory(keyStore, TsaServer.PASSWORD, guardedUrl,
					"SHA-256", "usuario", "clave").getCurrentTSPProvider();
			assertTrue(new TimeStampRequest(withKeyStore, true).getTimeStamp(data, false).isExito());
			// The same PKCS12 is passed as raw bytes instead of a loaded KeyStore, to cover both
			// ways of giving the factory a signer.
			TimeStampProvider withBytes = new TimeStampObjectFactory(Files.readAllBytes(Paths.get(TsaServer.KEYSTORE)),
					TsaServer.PASSWORD, guardedUrl, "SHA-256", "usuario", "clave").getCurrentTSPProvider();
			assertTrue(new TimeStampRequest(withBytes, true).getTimeStamp(data, false).isExito());

			TimeStampProvider wrongPassword = new TimeStampObjectFactory(TsaServer.KEYSTORE, TsaServer.PASSWORD,
					guardedUrl, "SHA-256", "usuario", "otra").getCurrentTSPProvider();
			// A rejected request surfaces as a TimeStampException whose message equals the bundle
			// text of T137.
			assertEquals(message("T137"), failureOf(() -> new TimeStampRequest(wrongPassword).getTimeStamp(data, false)));
		}
		finally
		{
			// The guarded server is stopped even when an assertion fails, so its port is not left
			// open.
			guarded.stop(0);
		}
	}

	@Test
	public void reportsConfigurationAndConnectionErrors() throws Exception
	{
		try
		{
			// A wrong keystore password fails in the factory constructor itself; the
			// AssertionError runs only if nothing was thrown.
			new TimeStampObjectFactory(TsaServer.KEYSTORE, "otra", url, "SHA-256", null, null);
			throw new AssertionError("no fallo");
		}
		catch (TimeStampObjectException e)
		{
			assertEquals("T102", e.getCodigo());
			// The description is the bundle text of the code, then a space and the cause.
			assertTrue(e.getDescripcion().startsWith(message("T102") + " "));
		}
		assertEquals("T102", failureOf(() -> new TimeStampObjectFactory(url, "SHA-999")));

		String file = write("nota.txt", "nota").getPath();
		// A URL without a scheme is accepted by the factory and fails only when the request is
		// sent.
		TimeStampProvider malformed = new TimeStampObjectFactory("sin esquema", "SHA-256").getCurrentTSPProvider();
		assertEquals(message("T149"), failureOf(() -> new TimeStampRequest(malformed).getTimeStamp(file)));
		int closedPort;
		// Binding port 0 and closing the socket at once yields a port with nothing listening, so
		// the proxy connection is refused.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		TimeStampProvider deadProxy = new TimeStampObjectFactory(url, "SHA-256", "localhost", closedPort)
				.getCurrentTSPProvider();
		assertEquals(message("T137"), failureOf(() -> new TimeStampRequest(deadProxy).getTimeStamp(file)));

		// Signed mode needs a keystore: the provider's error comes back in the result.
		TimeStampProvider noKeyStore = new TimeStampObjectFactory(url, "SHA-256").getCurrentTSPProvider();
		ProcessResponseSign result = new TimeStampRequest(noKeyStore, true).getTimeStamp(file);
		assertFalse(result.isExito());
		assertEquals("T106", result.getMessageResponse().get(0).getCodigo());
		// The same missing signer reports T105 for bytes but T106 for a file path.
		result = new TimeStampRequest(noKeyStore, true).getTimeStamp(new byte[] {1}, false);
		assertEquals("T105", result.getMessageResponse().get(0).getCodigo());
	}

	@Test
	public void reportsEachFailedVerification() throws Exception
	{
		File file = write("acta.txt", "acta original");
		TimeStampProvider provider = new TimeStampObjectFactory(url, "SHA-256").getCurrentTSPProvider();
		TimeStampRequest request = new TimeStampRequest(provider);
		assertTrue(request.getTimeStamp(file.getPath()).isExito());
		byte[] stamp = request.getResponse().getEncoded();
		String tsr = file.getPath() + ".tsr";
		Files.write(Paths.get(tsr), stamp);
		TimeStampVerify verify = new TimeStampVerify(provider);

		TimeStampProvider sha512 = new TimeStampObjectFactory(url, "SHA-512").getCurrentTSPProvider();
		// The stamp's imprint uses SHA-256 while this provider uses SHA-512, which gives T112.
		assertEquals("T112", failureOf(() -> new TimeStampVerify(sha512).verifyTimeStamp(file.getPath(), tsr)));
		byte[] forged = stamp.clone();
		// Flipping the lowest bit of the last byte changes the encoded stamp, and verification
		// reports T114.
		forged[forged.length - 1] ^= 1;
		byte[] data = Files.readAllBytes(file.toPath());
		assertEquals("T114", failureOf(() -> verify.verifyTimeStamp(data, forged, false)));

		// The TSA's own certificate did not issue itself; a text file is no certificate at all.
		File notRoot = folder.newFile("tsa.cer");
		Files.write(notRoot.toPath(), tsaKeyStore().getCertificate("tsa").getEncoded());
		verify.setTsaTimeStampRootCertificatePath(notRoot.getPath());
		assertEquals("T115", failureOf(() -> verify.verifyTimeStamp(file.getPath(), tsr)));
		// A text file given as the root is not read as a certificate and gives T109.
		verify.setTsaTimeStampRootCertificatePath(file.getPath());
		assertEquals("T109", failureOf(() -> verify.verifyTimeStamp(file.getPath(), tsr)));

		// The correct root is restored so that only the changed content can fail the check, giving
		// T113.
		verify.setTsaTimeStampRootCertificatePath(ROOT_CERTIFICATE);
		Files.write(file.toPath(), "acta cambiada".getBytes(StandardCharsets.UTF_8));
		assertEquals("T113", failureOf(() -> verify.verifyTimeStamp(file.getPath(), tsr)));
	}

	@Test
	public void reportsUnreadableResponses() throws Exception
	{
		String file = write("recibo.txt", "recibo").getPath();
		String missing = file + ".tsr";
		byte[] garbage = {1, 2, 3};
		TimeStampVerify verify = new TimeStampVerify(new TimeStampObjectFactory(url, "SHA-256").getCurrentTSPProvider());

		// Three arbitrary bytes are not a response (T110), the text file is not one either (T111),
		// and a missing .tsr path gives T104.
		assertEquals("T110", failureOf(() -> new TimeStampParser(garbage)));
		assertEquals("T111", failureOf(() -> new TimeStampParser(file)));
		assertEquals("T104", failureOf(() -> new TimeStampParser(missing)));
		assertEquals("T107", failureOf(() -> verify.verifyTimeStamp(garbage, garbage, false)));
		assertEquals("T108", failureOf(() -> verify.verifyTimeStamp(file, file)));
		assertEquals("T104", failureOf(() -> verify.verifyTimeStamp(file, missing)));
		// The data argument comes first, so here the data file is missing (T106), while on the
		// line above it is the stamp file (T104).
		assertEquals("T106", failureOf(() -> verify.verifyTimeStamp(missing, file)));
	}

	private File write(String name, String text) throws Exception
	{
		// newFile fails if the name already exists in this test's folder, so each test uses
		// distinct names.
		File file = folder.newFile(name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static KeyStore tsaKeyStore() throws Exception
	{
		// Loads the server's PKCS12 with its password on every call, so each caller gets its own
		// KeyStore.
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(TsaServer.KEYSTORE))
		{
			keyStore.load(in, TsaServer.PASSWORD.toCharArray());
		}
		return keyStore;
	}

	private static String message(String code)
	{
		// Throws MissingResourceException if the "timestamp" bundle or the code is absent, which
		// fails the test instead of comparing against null.
		return GetMessageFromResource.consultarMensajeRespuesta(code, "timestamp");
	}

	/**
	 * @return the code of the TimeStampObjectException, or the message of the TimeStampException, that the call throws
	 */
	private static String failureOf(Callable<?> call) throws Exception
	{
		try
		{
			call.call();
		}
		catch (TimeStampObjectException e)
		{
			return e.getCodigo();
		}
		catch (TimeStampException e)
		{
			return e.getMessage();
		}
		// Reached only when the call returned normally; other exception types propagate through
		// throws Exception.
		throw new AssertionError("no fallo");
	}
}
