/*
 * Configuration that extends YandexMetricaConfig with an API key, a session timeout, an app
 * version, a location setting, a custom string map, a log level and a report limit. It is built
 * either from a MetricaConfigBuilder, copying each builder field, or from an existing
 * YandexMetricaConfig, which leaves every added field null. Getters return the stored values
 * unchanged.
 */
package com.yandex.metrica;

import java.util.Map;

public class MetricaConfig extends YandexMetricaConfig {
    private final String apiKey;
    private final Integer sessionTimeout;
    private final String appVersion;
    private final DeviceType locationSettings;
    private final Map<String, String> customValues;
    private final Integer logLevel;
    private final Integer maxReports;

    /**
     * Package-private entry point for MetricaConfigBuilder.build(). The byte argument only gives
     * it a signature distinct from the private builder constructor, to which it forwards.
     */
    MetricaConfig(MetricaConfigBuilder builder, byte unused) {
        this(builder);
    }

    /**
     * The base config is copied through super, and all seven added fields stay null, so callers
     * must handle null from every getter on an instance made this way.
     */
    public MetricaConfig(final YandexMetricaConfig config) {
        super(config);
        locationSettings = null;
        customValues = null;
        apiKey = null;
        appVersion = null;
        sessionTimeout = null;
        maxReports = null;
        logLevel = null;
    }

    static MetricaConfig fromConfig(final YandexMetricaConfig config) {
        return new MetricaConfig(config);
    }

    public static MetricaConfigBuilder newBuilder(final String apiKey) {
        return new MetricaConfigBuilder(apiKey);
    }

    private MetricaConfig(final MetricaConfigBuilder builder) {
        super(builder.configBuilder);
        apiKey = builder.apiKey;
        sessionTimeout = builder.sessionTimeout;
        appVersion = builder.appVersion;
        locationSettings = builder.locationSettings;
        // The map reference is stored as given, so later changes to that map object show through
        // getCustomValues.
        customValues = builder.customValues;
        logLevel = builder.logLevel;
        maxReports = builder.maxReports;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public Integer getSessionTimeout() {
        return sessionTimeout;
    }

    public DeviceType getLocationSettings() {
        return locationSettings;
    }

    public Map<String,String> getCustomValues() {
        return customValues;
    }

    public Integer getLogLevel() {
        return logLevel;
    }

    public Integer getMaxReports() {
        return maxReports;
    }
}
