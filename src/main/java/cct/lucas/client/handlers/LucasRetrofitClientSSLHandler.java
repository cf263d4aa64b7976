/*
 * Builds the SSLContext for Retrofit connections, using a single trust manager that combines a
 * trust store file from the configuration with the platform's default trust store. The client
 * store can be reloaded at runtime without rebuilding the context, because the context keeps the
 * same manager object and only that manager's inner client delegate is swapped.
 */
package cct.lucas.client.handlers;

import cct.lucas.client.LucasClientConfiguration;
import cct.lucas.client.error.LucasSSLException;
import cct.lucas.client.util.LucasClientUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class LucasRetrofitClientSSLHandler {

	/**
	 * Built once in the constructor and kept for the life of this handler.
	 */
	private final SSLContext sslContext;
	/**
	 * Kept so reloadClientTrustManager can refresh its client store in place.
	 */
	private final ClientTrustManager clientTrustManager;

	public LucasRetrofitClientSSLHandler(LucasClientConfiguration configuration) {
		try {
			clientTrustManager = new ClientTrustManager(configuration.getTrustedStorePath());
			sslContext = SSLContext.getInstance("SSL");		
			// No key managers are supplied, and a null random source leaves the choice to the JSSE
			// provider.
			sslContext.init(null, new TrustManager[] { clientTrustManager }, null);
		} catch (Exception e) {
			// Any setup failure, such as an unreadable or corrupt store file, is rethrown
			// unchecked as LucasSSLException.
			throw new LucasSSLException(e.getMessage(), e);
		}
	}

	public SSLContext getSSLContext() {
		return sslContext;
	}
	/**
	 * Re-reads the trust store file so added or removed certificates take effect on later
	 * handshakes; load failures are wrapped as LucasSSLException.
	 */
	public void reloadClientTrustManager() throws LucasSSLException {
		try {
			if (clientTrustManager != null) {
				clientTrustManager.reloadClientTrustManager();
			}
		} catch (Exception e) {
			throw new LucasSSLException(e.getMessage(), e);
		}
	}

	// Trusts certificates from the client trust store first, falling back to the platform defaults
	private static class ClientTrustManager implements X509TrustManager {
		/**
		 * File path read on every load of the client store.
		 */
		private String trustedStorePath;
		/**
		 * Trust manager over the platform's default trust store; it is fixed after construction.
		 */
		private X509TrustManager defaultTrustMgrs;
		/**
		 * Trust manager over the client store file; replaced on each reload.
		 */
		private X509TrustManager clientTrustMgrs;

		public ClientTrustManager(String trustedStorePath) throws Exception {
			this.trustedStorePath = trustedStorePath;
			this.defaultTrustMgrs = getDefaultTrustManager();
			this.clientTrustMgrs = getClientTrustManager();
		}

		private X509TrustManager getDefaultTrustManager() throws Exception {
			TrustManagerFactory defaultTrustMgrFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Initialising with a null KeyStore makes the factory use the platform's default trust
			// store.
			defaultTrustMgrFactory.init((KeyStore) null);
			return getX509TrustManager(defaultTrustMgrFactory.getTrustManagers());
		}

		private X509TrustManager getClientTrustManager() throws Exception {

			KeyStore keyStore = null;
			
			// Android needs the BKS keystore format, while other JVMs read the file as JKS.
			if (LucasClientUtil.isAndroidOS()) {
				keyStore = KeyStore.getInstance("BKS");
			} else {
				keyStore = KeyStore.getInstance("JKS");
			}
			
			try {
				InputStream inputStream = new FileInputStream(trustedStorePath);
				try {
					// A null password loads the entries without checking the store's integrity.
					keyStore.load(inputStream, null);
				} finally {
					inputStream.close();
				}
			} catch (FileNotFoundException e) {
				// A missing file gives an empty store, so this manager accepts no issuers and
				// trust checks go to the default manager.
				keyStore.load(null, null);			
			}

			TrustManagerFactory trustMgrFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustMgrFactory.init(keyStore);
			return getX509TrustManager(trustMgrFactory.getTrustManagers());
		}
		public void reloadClientTrustManager() throws Exception {
			this.clientTrustMgrs = getClientTrustManager();
		}
		@Override
		public X509Certificate[] getAcceptedIssuers() {

			List<X509Certificate> x509Certificates = new ArrayList<X509Certificate>();
			// Reports issuers from both stores, defaults first.
			x509Certificates.addAll(Arrays.asList(this.defaultTrustMgrs.getAcceptedIssuers()));
			x509Certificates.addAll(Arrays.asList(this.clientTrustMgrs.getAcceptedIssuers()));
			return x509Certificates.toArray(new X509Certificate[0]);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {

			// An empty client store means only the defaults are consulted. Otherwise the client
			// store is tried first, and on rejection the default store gets a second chance, whose
			// failure is thrown.
			if(this.clientTrustMgrs.getAcceptedIssuers().length > 0) {
				try {
					this.clientTrustMgrs.checkServerTrusted(certificates, authType);
				} catch (CertificateException e) {
					this.defaultTrustMgrs.checkServerTrusted(certificates, authType);
				}
			} else {
				this.defaultTrustMgrs.checkServerTrusted(certificates, authType);
			}

		}

		@Override
		public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException {

			// Same client-then-default order as server checks.
			if(this.clientTrustMgrs.getAcceptedIssuers().length > 0) {
				try {
					this.clientTrustMgrs.checkClientTrusted(certificates, authType);
				} catch (CertificateException e) {

					this.defaultTrustMgrs.checkClientTrusted(certificates, authType);
				}
			} else {

				this.defaultTrustMgrs.checkClientTrusted(certificates, authType);
			}

		}
		
		/**
		 * Returns the first X509TrustManager from the factory's list, or null if there is none.
		 */
		private X509TrustManager getX509TrustManager(TrustManager[] trustManagers) {
			for (TrustManager trustMgr : trustManagers) {
				if (trustMgr instanceof X509TrustManager) {
					return (X509TrustManager)trustMgr;
				}
			}
			return null;
		}
	}
}
