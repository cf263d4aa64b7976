/*
 * Fetches a server's TLS certificate chain and adds its first certificate to the client trust
 * store, so later connections to that server can succeed. Both download methods first try a normal
 * request and fall back to fetching the chain only when that request fails with an SSL error.
 * getServerCertificates opens its own TLS socket, either directly or through a CONNECT tunnel on
 * the configured proxy. A SavingTrustManager records the chain the server presents during the
 * handshake. importServerCertificateToClientKeystore writes the certificate into the trust store
 * file and then asks the registered SSL handler to reload it. Collaborators are looked up from the
 * shared ComponentsManager on each call, so they must be registered before these methods run.
 */
package cct.lucas.client.manager;

import cct.lucas.client.LucasClientConfiguration;
import cct.lucas.client.LucasClientInternal;
import cct.lucas.client.error.LucasSSLException;
import cct.lucas.client.error.LucasSystemRestError;
import cct.lucas.client.handlers.LucasRetrofitClientSSLHandler;
import cct.lucas.client.util.LucasClientConstants;
import cct.lucas.client.util.LucasClientUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.net.www.protocol.http.HttpURLConnection;

public class LucasCertificateManager {

    private static final Logger logger =
        LoggerFactory.getLogger(LucasCertificateManager.class);

    private final ComponentsManager componentsManager;

    public LucasCertificateManager(ComponentsManager componentsManager) {
        this.componentsManager = componentsManager;
        // Registers under the runtime class, so an instance of a subclass is stored under the
        // subclass key, while LucasLoginManager looks it up under LucasCertificateManager.class.
        this.componentsManager.addComponent(getClass(), this);
    }

    /**
     * Pings the configured server, and only a LucasSSLException triggers fetching and importing
     * the certificate; a successful ping leaves the trust store untouched. LucasSystemRestError is
     * logged and rethrown, any Error is wrapped as LucasSystemRestError with status 0, and other
     * exceptions propagate unchanged.
     */
    public void downloadAndImportLucasServerCertificate() throws Exception {
        LucasClientInternal lucasClientInternal =
            componentsManager.getComponent(LucasClientInternal.class);
        LucasClientConfiguration lucasClientConfiguration =
            componentsManager.getComponent(LucasClientConfiguration.class);
        try {
            lucasClientInternal.pingServer();
        }
        catch (LucasSSLException e) {
            X509Certificate[] chain
                = getServerCertificates(lucasClientConfiguration.getLucasServerUrl());
            // Only the first element of the chain, the server's own certificate, is imported; a
            // null or empty chain imports nothing and raises no error.
            if ((chain != null) && (chain.length > 0)) {
                importServerCertificateToClientKeystore(chain[0],
                    lucasClientConfiguration.getLucasServerUrl());
            }
        }
        catch (LucasSystemRestError e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
        catch (Error e) {
            logger.error(e.getMessage(), e);
            throw new LucasSystemRestError(e.getMessage(), 0, e);
        }
    }

    /**
     * Probes url with a GET through the HttpClient registered for serviceId and closes the
     * response without reading its body.
     */
    public void downloadAndImportServerCertificate(String serviceId, String url)
        throws Exception {
        try {
            LucasClientInternal lucasClientInternal =
                componentsManager.getComponent(LucasClientInternal.class);
            HttpClient httpClient = lucasClientInternal.getHttpClient(serviceId);
            HttpResponse response = httpClient.execute(new HttpGet(url));
            ((CloseableHttpResponse) response).close();
        }
        catch (SSLException e) {
            // An SSLException from the probe leads to fetching the chain of the same url and
            // importing its first certificate; other exceptions propagate, and an Error is wrapped
            // with status 0.
            X509Certificate[] chain = getServerCertificates(url);
            if ((chain != null) && (chain.length > 0)) {
                importServerCertificateToClientKeystore(chain[0], url);
            }
        }
        catch (Error e) {
            logger.error(e.getMessage(), e);
            throw new LucasSystemRestError(e.getMessage(), 0, e);
        }
    }

    /**
     * Returns the chain the server sent during a handshake, whether or not it is trusted, or null
     * if the handshake never reached certificate checking.
     */
    public X509Certificate[] getServerCertificates(String url) throws Exception {
        LucasClientConfiguration lucasClientConfiguration =
            componentsManager.getComponent(LucasClientConfiguration.class);
        URL serverUrl = new URL(url);
        SSLSocketFactory sslSocketFactory;

        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        SSLContext context = SSLContext.getInstance("TLS");
        TrustManagerFactory tmf =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        X509TrustManager defaultTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        // The factory's first trust manager is wrapped so the presented chain is captured before
        // the trust decision is made.
        SavingTrustManager tm = new SavingTrustManager(defaultTrustManager);
        context.init(null, new TrustManager[]{tm}, null);
        sslSocketFactory = context.getSocketFactory();

        int port = serverUrl.getPort();
        if ((port < 0) && serverUrl.getProtocol().equals("http")) {
            port = LucasClientConstants.DEFAULT_HTTP_PORT;
        } else if ((port < 0) && serverUrl.getProtocol().equals("https")) {
            port = LucasClientConstants.DEFAULT_HTTPs_PORT;
        }

        //open connection
        SSLSocket socket;
        if (LucasClientUtil.useProxyByUrl(componentsManager, url)) {
            logger.info("Opening connection to " + serverUrl.getHost() + ":" + port + " via proxy " + lucasClientConfiguration.getProxyHost() + ":" + lucasClientConfiguration.getProxyPort() + "...");
            String host = lucasClientConfiguration.getProxyHost();
            int proxyPort = lucasClientConfiguration.getProxyPort();
            // A plain socket to the proxy carries the CONNECT tunnel first. TLS is then layered on
            // that socket with autoClose true, so closing the SSL socket also closes the tunnel.
            Socket tmpSocket = new Socket(host, proxyPort);
            try {
                doTunnelHandshake(tmpSocket, serverUrl.getHost(), port);
                socket =
                    (SSLSocket) sslSocketFactory.createSocket(tmpSocket, serverUrl.getHost(), port, true);
            }
            catch (IOException e) {
                // No SSL socket exists yet to close the raw proxy socket, so it is closed here
                // before the exception is rethrown.
                tmpSocket.close();
                throw e;
            }
        } else {
            logger.info("Opening connection to " + serverUrl.getHost() + ":" + port + "...");
            socket = (SSLSocket) sslSocketFactory.createSocket(serverUrl.getHost(), port);
        }
        // Reads, including those during the handshake, time out after 10000 ms.
        socket.setSoTimeout(10000);

        //start handshake
        try {
            logger.info("Starting SSL handshake...");
            socket.startHandshake();
            // On success the default trust manager has accepted the chain; the chain is still
            // recorded and returned below.
            logger.info("No errors, certificate is already trusted");
        }
        catch (SSLException e) {
            // an untrusted certificate fails here; the chain is still captured by the trust manager
        }
        finally {
            socket.close();
        }

        // tm.chain is set inside checkServerTrusted, so it is filled even when the handshake
        // failed on an untrusted certificate.
        X509Certificate[] chain = tm.chain;
        if (chain == null) {
            logger.error("Could not obtain server certificate chain");
        }
        return chain;
    }

    /**
     * Sends an HTTP CONNECT for host:port to the proxy and reads the reply up to its blank line.
     * It throws IOException unless the first reply line contains "200 connection established",
     * compared in lower case.
     */
    private void doTunnelHandshake(Socket tunnel, String host, int port)
        throws IOException {
        OutputStream outputStream = tunnel.getOutputStream();
        String msg = "CONNECT " + host + ":" + port + " HTTP/1.0\n"
            + "User-Agent: "
            + HttpURLConnection.userAgent
            + "\r\n\r\n";
        byte b[];
        try {
            /**
             * We really do want ASCII7 -- the http protocol doesn't change
             * with locale.
             */
            b = msg.getBytes("ASCII7");
        }
        catch (UnsupportedEncodingException ignored) {
            /**
             * If ASCII7 isn't there, fall back to the default encoding.
             */
            b = msg.getBytes();
        }
        outputStream.write(b);
        outputStream.flush();

        /**
         * We need to store the reply so we can create a detailed
         * error message to the user.
         */
        byte reply[] = new byte[200];
        // Only the first reply line is kept, capped at 200 bytes; later header lines are read and
        // discarded.
        int replyLen = 0;
        int newlinesSeen = 0;
        boolean headerDone = false;    /* Done on first newline */

        InputStream inputStream = tunnel.getInputStream();

        // The loop ends on two line feeds with only carriage returns between them, which is the
        // blank line that closes the reply. For example, "HTTP/1.0 200 Connection
        // established\r\n\r\n" counts 1 at the first \n, skips the \r, and stops at 2.
        while (newlinesSeen < 2) {
            int i = inputStream.read();
            // EOF before that blank line means the proxy closed the connection partway through its
            // reply.
            if (i < 0) {
                throw new IOException("Unexpected EOF from proxy");
            }
            if (i == '\n') {
                headerDone = true;
                ++newlinesSeen;
            } else if (i != '\r') {
                newlinesSeen = 0;
                if (!headerDone && replyLen < reply.length) {
                    reply[replyLen++] = (byte) i;
                }
            }
        }

        String replyStr;
        try {
            replyStr = new String(reply, 0, replyLen, "ASCII7");
        }
        catch (UnsupportedEncodingException ignored) {
            replyStr = new String(reply, 0, replyLen);
        }

        if (replyStr.toLowerCase().indexOf("200 connection established") < 0) {
            LucasClientConfiguration lucasClientConfiguration =
                componentsManager.getComponent(LucasClientConfiguration.class);
            throw new IOException("Unable to tunnel through "
                + lucasClientConfiguration.getProxyHost()
                + ":" + lucasClientConfiguration.getProxyPort()
                + ".  Proxy returns \"" + replyStr + "\"");
        }
    }

    /**
     * Adds cert to the trust store at the configured path, using the URL's host name as alias, so
     * a later import for the same host replaces the earlier entry; the file is created if it is
     * absent.
     */
    public void importServerCertificateToClientKeystore(X509Certificate cert,
        String serverUrl)
        throws Exception {

        logger.info("Importing Server certificate (" + serverUrl + ") to the client trustedstore. Certificate: " + cert.getIssuerDN() + " ...");
        LucasClientConfiguration lucasClientConfiguration =
            componentsManager.getComponent(LucasClientConfiguration.class);

        KeyStore trustStore;
        URL url = new URL(serverUrl);
        String host = url.getHost();
        char[] trustPassphrase = lucasClientConfiguration.getTrustedStorePassword().toCharArray();

        // BKS is used on Android and JKS elsewhere, so an existing store file must be in the
        // matching format to load.
        if (LucasClientUtil.isAndroidOS()) {
            trustStore = KeyStore.getInstance("BKS");
        } else {
            trustStore = KeyStore.getInstance("JKS");
        }

        File trustedStore = new File(lucasClientConfiguration.getTrustedStorePath());
        if (trustedStore.exists()) {
            InputStream is = new FileInputStream(trustedStore);
            try {
                // The store is loaded with a null password, while the store call below writes it
                // with the configured trusted-store password.
                trustStore.load(is, null);
            }
            finally {
                is.close();
            }
        }
        else {
            // With no file yet, load(null, null) initialises an empty store, which is required
            // before entries can be set.
            trustStore.load(null, null);
        }

        trustStore.setCertificateEntry ( host, cert );

        // FileUtils.openOutputStream creates any missing parent directories, and the whole file is
        // overwritten with the updated store.
        OutputStream output = FileUtils.openOutputStream(trustedStore);
        try {
            trustStore.store(output, trustPassphrase);
        }
        finally {
            if (output != null) {
                output.close();
            }
        }

        //reload client trust manager keystore so the new certificate is used
        LucasRetrofitClientSSLHandler clientSSLHandler =
            componentsManager.getComponent(LucasRetrofitClientSSLHandler.class);
        // A LucasRetrofitClientSSLHandler must be registered in the ComponentsManager, otherwise
        // this call throws NullPointerException after the file has already been written.
        clientSSLHandler.reloadClientTrustManager();

        logger.debug("Server certificate is imported to the client trustedstore");
    }

    /**
     * Wraps the default trust manager only to remember the chain passed to checkServerTrusted; it
     * serves as a client-side trust manager only, and the other two methods throw
     * UnsupportedOperationException.
     */
    private class SavingTrustManager implements X509TrustManager {

        private final X509TrustManager delegate;
        private X509Certificate[] chain;

        SavingTrustManager(X509TrustManager delegate) {
            this.delegate = delegate;
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain,
            String authType) throws CertificateException {
            throw new UnsupportedOperationException();
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain,
            String authType) throws CertificateException {
            // The chain is stored before delegating, so it is kept even when the delegate rejects
            // it with CertificateException.
            this.chain = chain;
            delegate.checkServerTrusted(chain, authType);
        }
    }

}
