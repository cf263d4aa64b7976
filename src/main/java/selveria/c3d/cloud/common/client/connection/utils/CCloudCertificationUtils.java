/*
 * Loads a client keystore from the certificate resources and builds an SSL context from it. The
 * keystore serves as both key store and trust store. init must run first: it stores the resource
 * manager in a static field that readKeyStore reads, so reading the keystore before init would
 * dereference null. initSSL drives the flow by reading the keystore, building the key and trust
 * managers, and initializing the context, and it prints and swallows any failure.
 * SavingTrustManager wraps another trust manager and remembers the last server chain it was asked
 * to check.
 */
package selveria.c3d.cloud.common.client.connection.utils;

import com.selveria.c3d.core.context.IContextManager;
import com.selveria.c3d.core.context.IContextObject;
import com.selveria.c3d.core.resource.IFile;
import com.selveria.c3d.core.resource.IResourceManager;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import retrofit.client.ApacheClient;

/**
 * Simple security utils class for the client certificate.
 */
public class CCloudCertificationUtils {
	
	private static final String RESOURCES_CERT_DIR = "/resources/cloud/.certs/";
	/**
	 * Static, so every caller shares it, and each init call replaces it; readKeyStore casts its
	 * object to IResourceManager.
	 */
	private static IContextObject resourceManager;

	/**
	 * Looks up the resource manager used to read the certificate resources.
	 * 
	 * @param bundleContext
	 * @param apacheClient
	 * @param serverUrl
	 * @param port
	 * @throws Exception
	 */
	public static void init(final IContextManager bundleContext,
			final ApacheClient apacheClient, String serverUrl,
			final int port) throws Exception {
		// The context object is looked up by this key and stored as-is; the cast to
		// IResourceManager happens only later, when the keystore is read.
		resourceManager = bundleContext
				.getContextObject("RESOURCE_MANAGER");
	}

	private static void initSSL(ApacheClient apacheClient) {

		try {
			// The one keystore feeds both factories below, so it must hold the client key entry as
			// well as the certificates used to check the server.
			KeyStore ks = readKeyStore();
			SSLContext ctx = SSLContext.getInstance("SSL");

			TrustManagerFactory tmf = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks); // ks is our trust store

			KeyManagerFactory kmf = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			char[] password = "KEYSTORE_PASSWORD".toCharArray();
			// This password must match the one readKeyStore loads with, since key entries are
			// unlocked with it.
			kmf.init(ks, password);

			// Key managers present the client certificate, trust managers check the server chain
			// against ks, and SecureRandom seeds the session.
			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(),
					new SecureRandom());

		} catch (Exception e) {
			// Any failure here, from reading resources to context setup, is printed and the method
			// returns normally with nothing thrown.
			e.printStackTrace();
		}
	}

	private static class SavingTrustManager implements X509TrustManager {

		private final X509TrustManager tm;
		private X509Certificate[] chain;

		SavingTrustManager(X509TrustManager tm) {
			this.tm = tm;
		}

		public X509Certificate[] getAcceptedIssuers() {
			throw new UnsupportedOperationException();
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			throw new UnsupportedOperationException();
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
			// The chain is stored before delegating, so it is kept even when the delegate rejects
			// it with CertificateException.
			this.chain = chain;
			tm.checkServerTrusted(chain, authType);
		}
	}

	/**
	 * Reads the client keystore from the certificate resources.
	 * 
	 * @return the loaded keystore
	 * @throws Exception
	 */
	private static KeyStore readKeyStore() throws Exception {
		// init keystore
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		final char[] password = "KEYSTORE_PASSWORD".toCharArray();

		InputStream stream = null;
		try {
			// The directory is resolved first, and the entry "c3dclientca" is then opened inside
			// it.
			IFile file = ((IResourceManager) resourceManager.getObject())
					.getFile(RESOURCES_CERT_DIR);
			stream = ((IResourceManager) resourceManager.getObject())
					.getInputStream(file, "c3dclientca");
			// Loads in the platform default keystore type, so the resource must be in that format.
			ks.load(stream, password);
		} finally {
			// stream is still null if getFile or getInputStream threw; closing in finally releases
			// it even when load fails.
			if (stream != null) {
				stream.close();
			}

		}
		return ks;
	}
}
