/*
 * Holds every setting the client needs as a mutable bean, with one getter and one setter per
 * field. The no-arg constructor is the base for file-based setup and sets only API version 2, a
 * 60-second timeout and 30 connections. The host-based constructors instead derive the server,
 * dashboard and trusted-key URLs from a host, an optional port and an SSL flag, and they also fix
 * a truststore path. Field initializers run before either constructor body, so the proxy auth
 * scheme "ALL", the empty non-proxy list and the TGT periods apply to both unless overwritten.
 */
package cct.lucas.client;

import java.util.ArrayList;
import java.util.List;

public class LucasClientConfiguration {

    /**
     * Parsed from the lucas.dashboard.auth.type property by exact constant name, so renaming a
     * constant breaks existing configuration files.
     */
    public enum LucasDashboardAuthType {
        SSO,
        Basic
    }

    /**
     * A primitive field is 0 until a constructor runs. Both constructor bodies set it to 2, and
     * the V1 demo lowers it to 1 afterwards.
     */
    private int lucasRestApiVersion;

    private String lucasDashboardServerUrl;
    private String lucasDashboardTrustedKey;

    private String lucasDashboardRestPrefix;

    private String lucasDashboardClientId;

    private int timeoutInSec;

    private int httpClientMaxConnections;

    private LucasDashboardAuthType lucasDashboardAuthType;
    private String lucasDashboardUsername;
    private String lucasDashboardPassword;

    private String lucasServerUrl;
    private String trustedStorePath;
    private String trustedStorePassword;

    private String proxyHost;
    /**
     * Boxed so that null can mean no port; the file parser leaves it null unless the key has a
     * value.
     */
    private Integer proxyPort;
    private String proxyUsername;
    private String proxyPassword;
    /**
     * The host-based constructor never touches this, so both construction paths keep this default.
     */
    private String proxyAuthScheme = "ALL";
    /**
     * Starts as an empty mutable list. The getter returns this same list, so changes made by
     * callers alter the configuration, while the setter replaces the reference.
     */
    private List<String> nonProxyHosts = new ArrayList<>();

    // Period after which the SSO TGT expiration time is extended
    private long extendTGTExpirationTimePeriodInSec = 60 * 60;

    // Recall period used when checking whether the TGT expiration time has to be extended
    private long extendTGTExpirationTimeRecallPeriodInSec = 60;

    /**
     * Leaves all URLs, credentials and the auth type null; callers must set them, as the file
     * parser does.
     */
    public LucasClientConfiguration() {
        lucasRestApiVersion = 2;
        timeoutInSec = 60;
        httpClientMaxConnections = 30;
    }

    public LucasClientConfiguration(String lucasHost, Integer lucasPort, boolean withSSL, boolean withClientId) {
        lucasRestApiVersion = 2;

        // A relative path, resolved against the process working directory.
        trustedStorePath = "./certs/truststore.jks";
        trustedStorePassword = "client";

        String protocol = withSSL ? "https://" : "http://";

        String defaultAddress = protocol + lucasHost + (lucasPort == null ? "" : ":" + lucasPort);
        lucasServerUrl = defaultAddress + "/lucas";

        lucasDashboardServerUrl = defaultAddress + "/lucas-dashboard";
        // Built from the dashboard URL, so it follows the host, port and protocol chosen above.
        lucasDashboardTrustedKey = lucasDashboardServerUrl + "/j_spring_cas_security_check";
        lucasDashboardRestPrefix = "/rest";
        // Without the flag the client id stays null.
        if (withClientId) lucasDashboardClientId = "lucas-dashboard";

        // The auth type stays null on this path, whereas the file-based path requires it.
        lucasDashboardAuthType = null;
        lucasDashboardUsername = null;
        lucasDashboardPassword = null;

        timeoutInSec = 60;
        proxyHost = null;
        proxyPort = null;

        httpClientMaxConnections = 30;

        // Halves the field's one-hour default to 1800 s for host-built configurations only; the
        // recall period keeps its 60 s default.
        extendTGTExpirationTimePeriodInSec = 3600/2;
    }

    public LucasClientConfiguration(String lucasHost, Integer lucasPort, boolean withSSL) {
        this(lucasHost, lucasPort, withSSL, false);
    }

    public int getLucasRestApiVersion() {
        return lucasRestApiVersion;
    }

    public void setLucasRestApiVersion(int lucasRestApiVersion) {
        this.lucasRestApiVersion = lucasRestApiVersion;
    }

    public String getTrustedStorePath() {
        return trustedStorePath;
    }

    public void setTrustedStorePath(String trustedStorePath) {
        this.trustedStorePath = trustedStorePath;
    }

    public String getTrustedStorePassword() {
        return trustedStorePassword;
    }

    public void setTrustedStorePassword(String trustedStorePassword) {
        this.trustedStorePassword = trustedStorePassword;
    }

    public String getLucasServerUrl() {
        return lucasServerUrl;
    }

    public void setLucasServerUrl(String lucasServerUrl) {
        this.lucasServerUrl = lucasServerUrl;
    }

    public String getLucasDashboardServerUrl() {
        return lucasDashboardServerUrl;
    }

    public void setLucasDashboardServerUrl(String lucasDashboardServerUrl) {
        this.lucasDashboardServerUrl = lucasDashboardServerUrl;
    }

    public String getLucasDashboardTrustedKey() {
        return lucasDashboardTrustedKey;
    }

    public void setLucasDashboardTrustedKey(String lucasDashboardTrustedKey) {
        this.lucasDashboardTrustedKey = lucasDashboardTrustedKey;
    }

    public String getLucasDashboardRestPrefix() {
        return lucasDashboardRestPrefix;
    }

    public void setLucasDashboardRestPrefix(String lucasDashboardRestPrefix) {
        this.lucasDashboardRestPrefix = lucasDashboardRestPrefix;
    }

    public String getLucasDashboardClientId() {
        return lucasDashboardClientId;
    }

    public void setLucasDashboardClientId(String lucasDashboardClientId) {
        this.lucasDashboardClientId = lucasDashboardClientId;
    }

    public LucasDashboardAuthType getLucasDashboardAuthType() {
        return lucasDashboardAuthType;
    }

    public void setLucasDashboardAuthType(LucasDashboardAuthType lucasDashboardAuthType) {
        this.lucasDashboardAuthType = lucasDashboardAuthType;
    }

    public String getLucasDashboardUsername() {
        return lucasDashboardUsername;
    }

    public void setLucasDashboardUsername(String lucasDashboardUsername) {
        this.lucasDashboardUsername = lucasDashboardUsername;
    }

    public String getLucasDashboardPassword() {
        return lucasDashboardPassword;
    }

    public void setLucasDashboardPassword(String lucasDashboardPassword) {
        this.lucasDashboardPassword = lucasDashboardPassword;
    }

    public int getTimeoutInSec() {
        return timeoutInSec;
    }

    public void setTimeoutInSec(int timeoutInSec) {
        this.timeoutInSec = timeoutInSec;
    }

    public int getHttpClientMaxConnections() {
        return httpClientMaxConnections;
    }

    public void setHttpClientMaxConnections(int httpClientMaxConnections) {
        this.httpClientMaxConnections = httpClientMaxConnections;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public void setProxyUsername(String proxyUsername) {
        this.proxyUsername = proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getProxyAuthScheme() {
        return proxyAuthScheme;
    }

    public void setProxyAuthScheme(String proxyAuthScheme) {
        this.proxyAuthScheme = proxyAuthScheme;
    }

    public List<String> getNonProxyHosts() {
        return nonProxyHosts;
    }

    /**
     * Stores the caller's list itself; the file parser passes in a freshly built ArrayList.
     */
    public void setNonProxyHosts(List<String> nonProxyHosts) {
        this.nonProxyHosts = nonProxyHosts;
    }

    public long getExtendTGTExpirationTimePeriodInSec() {
        return extendTGTExpirationTimePeriodInSec;
    }

    public void setExtendTGTExpirationTimePeriodInSec(long extendTGTExpirationTimePeriodInSec) {
        this.extendTGTExpirationTimePeriodInSec = extendTGTExpirationTimePeriodInSec;
    }

    public long getExtendTGTExpirationTimeRecallPeriodInSec() {
        return extendTGTExpirationTimeRecallPeriodInSec;
    }

    public void setExtendTGTExpirationTimeRecallPeriodInSec(long extendTGTExpirationTimeRecallPeriodInSec) {
        this.extendTGTExpirationTimeRecallPeriodInSec = extendTGTExpirationTimeRecallPeriodInSec;
    }
}
