package com.yandex.metrica;

import java.util.Map;

public final class MetricaConfigBuilder {

    String apiKey;
    Integer sessionTimeout;
    String appVersion;
    DeviceType locationSettings;
    Map<String, String> customValues;
    Integer logLevel;
    Integer maxReports;
    YandexMetricaConfig.Builder configBuilder;

    /**
     * The key is kept and passed to configBuilder. The other package fields start null and are
     * copied unchanged by build().
     */
    protected MetricaConfigBuilder(String apiKey) {
        this.apiKey = apiKey;
        configBuilder = YandexMetricaConfig.newConfigBuilder(apiKey);
    }

    public MetricaConfig build() {
        return new MetricaConfig(this, (byte) 0);
    }
}
