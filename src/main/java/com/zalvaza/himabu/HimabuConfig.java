package com.zalvaza.himabu;

import okhttp3.logging.HttpLoggingInterceptor;

/**
 * App-wide settings for one server: hosts, keys, product ids and feature switches.
 *
 * Every host is read from a System property, so the app can be pointed at any server; left unset,
 * they all point at this machine (http://127.0.0.1:8080/). Keys and secrets are placeholders.
 *
 * Written in Java so that Kotlin callers may use both the property form (config.apiKey) and the
 * getter form (config.getApiKey()).
 */
public final class HimabuConfig {

    /** Which backend the app talks to; it decides texts, school rules and shared features. */
    public enum ServerType {
        JP,
        THAI
    }

    /** Country the build is released in. */
    public enum Country {
        JP,
        THAI
    }

    private static final String DEFAULT_HOST = "http://127.0.0.1:8080/";

    private final ServerType serverType;
    private final Country country;
    private final boolean debug;

    private HimabuConfig(ServerType serverType, Country country) {
        this.serverType = serverType;
        this.country = country;
        this.debug = Boolean.parseBoolean(
                System.getProperty("himabu.debug", String.valueOf(BuildConfig.DEBUG)));
    }

    /** The Japanese store build. */
    public static HimabuConfig create() {
        return new HimabuConfig(ServerType.JP, Country.JP);
    }

    /** The Japanese build handed in for store review: same server and settings as create(). */
    public static HimabuConfig createReview() {
        return new HimabuConfig(ServerType.JP, Country.JP);
    }

    /** The Thai build, served by the Thai backend. */
    public static HimabuConfig createSupport() {
        return new HimabuConfig(ServerType.THAI, Country.THAI);
    }

    private static String setting(String name, String defaultValue) {
        return System.getProperty("himabu." + name, defaultValue);
    }

    /** Adds the trailing slash Retrofit needs on a base URL. */
    private static String hostSetting(String name, String defaultValue) {
        String url = setting(name, defaultValue);
        return url.endsWith("/") ? url : url + "/";
    }

    // ---- server and build ----

    public ServerType getServerType() {
        return serverType;
    }

    public Country getCountry() {
        return country;
    }

    public boolean isDebug() {
        return debug;
    }

    public String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /** Language code of the server's users. */
    public String getLanguage() {
        return serverType == ServerType.THAI ? "th" : "ja";
    }

    public HttpLoggingInterceptor.Level getHttpLoggingLevel() {
        return debug ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE;
    }

    // ---- hosts ----

    /** Base URL of HimabuApi. */
    public String getBaseUrl() {
        return hostSetting("baseUrl", DEFAULT_HOST);
    }

    /** Base URL of CassandraApi (user activities). */
    public String getCassandraUrl() {
        return hostSetting("cassandraUrl", DEFAULT_HOST + "cassandra/");
    }

    /** Base URL of ExternalApi (image search, YouTube, keyphrases, photo books). */
    public String getExternalApiUrl() {
        return hostSetting("externalApiUrl", DEFAULT_HOST + "external/");
    }

    public String getBlogUrl() {
        return setting("blogUrl", DEFAULT_HOST + "blog/");
    }

    /**
     * Where requests to the hosts the code names in full go, as <outsideUrl><host>/<path>
     * (api.interceptor.OutsideHostInterceptor); empty sends them to those hosts themselves.
     */
    public String getOutsideUrl() {
        String url = setting("outsideUrl", DEFAULT_HOST);
        return url.isEmpty() || url.endsWith("/") ? url : url + "/";
    }

    // ---- keys (placeholders) ----

    public String getApiKey() {
        return setting("apiKey", "placeholder-api-key");
    }

    public String getSharedKey() {
        return setting("sharedKey", "placeholder-shared-key");
    }

    public String getHmacKey() {
        return setting("hmacKey", "placeholder-hmac-key");
    }

    public String getWebrtcAppKey() {
        return setting("webrtcAppKey", "placeholder-webrtc-app-key");
    }

    public String getRemoteConfigAppName() {
        return setting("remoteConfigAppName", serverType == ServerType.THAI ? "himabu_thai" : "himabu");
    }

    public String getTwitterConsumerKey() {
        return setting("twitterConsumerKey", "placeholder-twitter-consumer-key");
    }

    public String getTwitterConsumerSecret() {
        return setting("twitterConsumerSecret", "placeholder-twitter-consumer-secret");
    }

    public String getTwitterOfficialAccount() {
        return setting("twitterOfficialAccount", "himabu_official");
    }

    public String getLineChannelId() {
        return setting("lineChannelId", "placeholder-line-channel-id");
    }

    public String getAppsflyerApiKey() {
        return setting("appsflyerApiKey", "placeholder-appsflyer-key");
    }

    public String getReproApiKey() {
        return setting("reproApiKey", "placeholder-repro-key");
    }

    public String getGoogleApiKey() {
        return setting("googleApiKey", "placeholder-google-api-key");
    }

    // ---- support contacts ----

    public String getSupportLineId() {
        return setting("supportLineId", "himabu_support");
    }

    public String getSupportEmail() {
        return setting("supportEmail", "support@localhost");
    }

    // ---- in-app products ----

    public String getIapProductIdVip() {
        return setting("iapProductIdVip", "vip_monthly");
    }

    /** The VIP subscription's product id (same as iapProductIdVip). */
    public String getVipSkuId() {
        return getIapProductIdVip();
    }

    /** Shown price of the VIP subscription. */
    public String getVipPrice() {
        return setting("vipPrice", serverType == ServerType.THAI ? "฿99" : "¥480");
    }

    public String getIapProductIdRemovePenalty() {
        return setting("iapProductIdRemovePenalty", "remove_penalty");
    }

    public String getIapProductIdRemovePenaltyCheap() {
        return setting("iapProductIdRemovePenaltyCheap", "remove_penalty_cheap");
    }

    // ---- feature switches (the server decides per user whether a check is required) ----

    public boolean isIdCardCheckEnabled() {
        return true;
    }

    public boolean isPhoneNumberCheckEnabled() {
        return true;
    }

    public boolean isGenerationGapCheckEnabled() {
        return true;
    }
}
