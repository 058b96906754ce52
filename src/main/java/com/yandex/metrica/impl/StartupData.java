/*
 * Holds the device, SDK and identifier values used for startup requests, each filled from several
 * sources in a fixed priority. initialize gathers device info, the app version from service
 * meta-data, stored preferences and identifiers, then applies configuration overrides; refresh
 * re-reads only device info and the uuid, and restoreState re-resolves identifiers and stored
 * values. Getters turn empty values into defaults through valueOrDefault, and several setters
 * ignore empty input so that an absent value cannot wipe a known one. Only the API key, install id
 * and clid accessors and resolveIds are synchronized.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.os.Build;

import com.yandex.metrica.CounterConfiguration;
import com.yandex.metrica.DeviceType;
import com.yandex.metrica.impl.interact.DeviceInfo;
import com.yandex.metrica.impl.ob.IdFallbackStorage;
import com.yandex.metrica.impl.ob.PreferenceStorage;
import com.yandex.metrica.impl.ob.ServiceConfig;
import com.yandex.metrica.impl.utils.NumberParser;

import java.util.List;
import java.util.Locale;

public class StartupData {
	private String uuid;
	private String apiKey;
	private String installId;
	private String clid;
	private String platform;
	private String platformName;
	private String protocolVersion;
	private String platformDeviceId;
	private String manufacturer;
	private String model;
	private String osVersion;
	private String sdkBuild;
	private String sdkVersion;
	private String sdkUuid;
	private int screenShortSide;
	private int screenLongSide;
	private int screenDpi;
	private String locale;
	private String deviceType;
	private String clientId;
	private String buildSerial;
	/**
	 * Holds the startup URL in use: storage and then configuration overwrite the constructor's
	 * default.
	 */
	private String defaultStartupUrl;
	private String rootStatus;
	private String installUuid;
	private float scaleFactor;
	private String appVersion;
	private String sessionKey;
	private String lastSessionId;
	
	/**
	 * Starts from build constants and fixed defaults; screen, locale, identifiers and session
	 * values stay unset until initialize or refresh runs.
	 */
	public StartupData() {
		this.manufacturer      = Build.MANUFACTURER;
		this.model             = Build.MODEL;
		this.osVersion         = Build.VERSION.RELEASE;
		this.sdkBuild          = "230";
		this.sdkVersion        = SdkVersion.getVersion();
		this.platformName      = "android";
		this.protocolVersion   = "2";
		this.deviceType        = DeviceType.PHONE.name().toLowerCase(Locale.US);
		this.defaultStartupUrl = "https://startup.mobile.yandex.net/";
		this.rootStatus        = "0";
	}
	
	public String getSdkUuid() {
		return sdkUuid;
	}
	
	synchronized public String getApiKey() {
		return valueOrDefault(apiKey, "");
	}

	/**
	 * Empty keys are ignored, so an empty configuration value cannot clear a key that was already
	 * resolved.
	 */
	synchronized public void setApiKey(String apiKey) {
		if (!StringUtils2.isEmpty(apiKey))
			this.apiKey = apiKey;
	}
	
	/**
	 * Write-once: an id is taken only while none is held and the new one is non-empty, so later
	 * calls with a different id have no effect.
	 */
	synchronized public void setInstallId(String installId) {
		if (StringUtils2.isEmpty(this.installId) && !StringUtils2.isEmpty(installId))
			this.installId = installId;
	}

	synchronized public String getInstallId() {
		return valueOrDefault(installId, "");
	}
	
	public String getPlatform() {
		return valueOrDefault(platform, "");
	}

	synchronized public void setClid(String clid) {
		this.clid = clid;
	}

	synchronized public String getClid() {
		return clid;
	}
	
	public String getProtocolVersion() {
		return protocolVersion;
	}

	public String getSdkVersion() {
		return sdkVersion;
	}
	
	public void setSdkBuild(String sdkBuild) {
		this.sdkBuild = sdkBuild;
	}

	public String getSdkBuild() {
		return sdkBuild;
	}
	
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	
	public String getAppVersion() {
		return appVersion;
	}
	
	/**
	 * Parses the stored version string, passing 0 to NumberParser as the default.
	 */
	public int getAppVersionCode() {
		return NumberParser.parseInt(appVersion, 0);
	}
	
	public String getPlatformName() {
		return platformName;
	}

	public String getPlatformDeviceId() {
		return valueOrDefault(platformDeviceId, "");
	}
	
	/**
	 * Not kept in a field; each call asks the advertising id getter again.
	 */
	public String getAdvertisingId(Context context) {
		return valueOrDefault(GoogleAdvertisingIdGetter.Holder.INSTANCE.getAdvertisingId(context), "");
	}

	public String getManufacturer() {
		return valueOrDefault(manufacturer, "");
	}
	
	public String getModel() {
		return valueOrDefault(model, "");
	}

	public String getOsVersion() {
		return valueOrDefault(osVersion, "");
	}
	
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}
	
	public int getScreenLongSide() {
		return screenLongSide;
	}
	
	public int getScreenShortSide() {
		return screenShortSide;
	}
	
	public int getScreenDpi() {
		return screenDpi;
	}
	
	public float getScaleFactor() {
		return scaleFactor;
	}
	
	public String getLocale() {
		return valueOrDefault(locale, "");
	}
	
	public void setLocale(String locale) {
		this.locale = locale;
	}
	
	/**
	 * Like setApiKey, empty input is skipped, but this setter is not synchronized.
	 */
	public void setClientId(String clientId) {
		if (!StringUtils2.isEmpty(clientId))
			this.clientId = clientId;
	}
	
	public String getClientId() {
		return valueOrDefault(clientId, "");
	}
	
	/**
	 * Unlike the client id and install uuid setters, this accepts empty input; getUuid then reads
	 * it as "".
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public String getUuid() {
		return valueOrDefault(uuid, "");
	}
	
	public void setInstallUuid(String installUuid) {
		if (!StringUtils2.isEmpty(installUuid))
			this.installUuid = installUuid;
	}
	
	public String getInstallUuid() {
		return valueOrDefault(installUuid, "");
	}
	
	public void setBuildSerial(String buildSerial) {
		this.buildSerial = buildSerial;
	}
	
	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}
	
	public String getSessionKey() {
		return valueOrDefault(sessionKey, "");
	}
	
	public String getLastSessionId() {
		return valueOrDefault(lastSessionId, "");
	}
	
	public void setLastSessionId(String lastSessionId) {
		this.lastSessionId = lastSessionId;
	}
	
	public String getBuildSerial() {
		return valueOrDefault(buildSerial, "");
	}
	
	public String getStartupUrl() {
		return valueOrDefault(defaultStartupUrl, "https://startup.mobile.yandex.net/");
	}
	
	public void setRootStatus(String rootStatus) {
		this.rootStatus = rootStatus;
	}
	
	public String getRootStatus() {
		return valueOrDefault(rootStatus, "0");
	}
	
	public String getDeviceType() {
		return valueOrDefault(deviceType, DeviceType.PHONE.name().toLowerCase(Locale.US));
	}
	
	/**
	 * Every defaulting getter goes through here, so an empty held value reads as the default; for
	 * example, an empty rootStatus reads as "0".
	 */
	static private String valueOrDefault(String value, String defaultValue) {
		return (StringUtils2.isEmpty(value)) ? defaultValue : value;
	}
	
	/**
	 * API key, install id and build serial must all be non-empty; because their getters map empty
	 * to "", any unset one makes this false.
	 */
	public boolean hasIdentifiers() {
		return !StringUtils2.isAnyEmpty(getApiKey(),
		          getInstallId(),
		          getBuildSerial());
	}
	
	/** True if identifiers are present and the last update lies within the past 24 hours. */
	public boolean isRecentlyUpdated(long lastUpdateTimeSeconds) {
		if (!hasIdentifiers())
			return false;
		// Elapsed seconds since the update; a negative difference fails the check as well.
		// Example: an update 3600 s ago gives diff 3600, within 86400, so the result is true.
		long diff = (System.currentTimeMillis() / 1000) - lastUpdateTimeSeconds;
		return (diff <= 86400) && (diff >= 0);
	}
	
	/**
	 * Order matters: device info and stored values load first, resolveIds runs before the client
	 * id and install uuid chains read held values, and applyConfiguration runs last so explicit
	 * configuration values win.
	 */
	public void initialize(ServiceConfig config) {
		Context context = config.getContext();
		String packageName = config.getComponentId().getPackage();
		CounterConfiguration configuration = config.getCounterConfiguration();
		
		DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
		PreferenceStorage storage = config.getPreferenceStorage();
		IdFallbackStorage idFallbackStorage = createIdStorage(config);

		this.sdkUuid = ConnectionTypes.resolveSdkUuid(context, configuration, packageName);
		this.deviceType = resolveDeviceType(context, configuration);

		List<ResolveInfo> services = PackageQueryHelper.queryServices(
				context, PackageQueryHelper.createServiceIntent(context).setPackage(packageName));
		// Only the first matching service is parsed; when none is found, the parser's default
		// result supplies the app version.
		ServiceInfoResult serviceInfo = (services.isEmpty()) ?
				ServiceInfoParser.DEFAULT_RESULT :
				ServiceInfoParser.parse(PackageQueryHelper.getMetaData(services.get(0).serviceInfo));
		this.appVersion = serviceInfo.version;
		applyDeviceInfo(deviceInfo);
		loadFromStorage(storage, config);

		resolveIds(config, storage, idFallbackStorage);
		loadUuid(storage);

		// Client id priority is the configuration value, then the value already held, then one
		// resolved for the package.
		String clientId = configuration.getClientId();
		if (StringUtils2.isEmpty(clientId)) {
			clientId = getClientId();
			if (StringUtils2.isEmpty(clientId)) {
				clientId = ConnectionTypes.resolveClientId(context, packageName);
			}
		}
		setClientId(clientId);

		// Install uuid follows the same three-step priority as the client id.
		String installUuid = configuration.getInstallUuid();
		if (StringUtils2.isEmpty(installUuid)) {
			installUuid = getInstallUuid();
			if (StringUtils2.isEmpty(installUuid)) {
				installUuid = ConnectionTypes.resolveInstallUuid(context, packageName);
			}
		}
		setInstallUuid(installUuid);

		// This applies the same startup URL that loadFromStorage already set, so this pass finds
		// it equal and clears nothing.
		applyConfiguration(config);
	}

	private void loadUuid(PreferenceStorage storage) {
		// The stored uuid replaces the held one outright, with null as the default when none is
		// stored.
		uuid = storage.getUuid(null);
	}

	/**
	 * Re-reads only device values and the stored uuid; identifiers, API key and session data stay
	 * as they were.
	 */
	public void refresh(ServiceConfig config) {
		DeviceInfo deviceInfo = DeviceInfo.getInstance(config.getContext());
		applyDeviceInfo(deviceInfo);
		loadUuid(config.getPreferenceStorage());
	}

	/**
	 * A device type set in the configuration overrides the one detected by DeviceInfo.
	 */
	String resolveDeviceType(Context context, CounterConfiguration configuration) {
		DeviceType type = configuration.getDeviceType();
		return (type == null) ? fetchDeviceType(context) : type.getTypeName();
	}
	
	String fetchDeviceType(Context context) {
		return DeviceInfo.getInstance(context).deviceType;
	}

	/**
	 * Unlike initialize, identifiers are resolved before stored values are loaded, and the
	 * configuration is consulted only for ids, API key and startup URL.
	 */
	void restoreState(ServiceConfig config) {
		PreferenceStorage storage = config.getPreferenceStorage();
		IdFallbackStorage idFallbackStorage = createIdStorage(config);
		resolveIds(config, storage, idFallbackStorage);
		loadFromStorage(storage, config);
	}

	/**
	 * Install id priority is the held value, then configuration, preferences, fallback storage,
	 * and finally the provider store; because setInstallId is write-once, an id already held
	 * always stays. The API key puts configuration first, ahead of the held key, preferences and
	 * fallback storage.
	 */
	private synchronized void resolveIds(ServiceConfig config, 
			PreferenceStorage storage,
			IdFallbackStorage idFallbackStorage) {
		String installId = getInstallId();
		if (StringUtils2.isEmpty(installId)) {
			installId = config.getCounterConfiguration().getInstallId();
			if (StringUtils2.isEmpty(installId)) {
				installId = storage.getInstallId("");
				if (StringUtils2.isEmpty(installId)) {
					installId = idFallbackStorage.getInstallId("");
					if (StringUtils2.isEmpty(installId)) {
						installId = ProviderStore.INSTANCE.readInstallId(config.getContext());
					}
				}
			}
		}
		setInstallId(installId);
		
		String apiKey = config.getCounterConfiguration().getApiKey();
		if (StringUtils2.isEmpty(apiKey)) {
			apiKey = getApiKey();
			if (StringUtils2.isEmpty(apiKey)) {
				apiKey = storage.getApiKey("");
				if (StringUtils2.isEmpty(apiKey)) {
					apiKey = idFallbackStorage.getApiKey("");
				}
			}
		}
		setApiKey(apiKey);
	}

	private void applyDeviceInfo(DeviceInfo deviceInfo) {
		platformDeviceId = deviceInfo.platformDeviceId;
		screenDpi = deviceInfo.screenDpi;
		scaleFactor = deviceInfo.scaleFactor;

		int screenWidth = deviceInfo.screenWidth;
		int screenHeight = deviceInfo.screenHeight;
		// Storing long and short sides makes the values independent of orientation: 1080x1920 and
		// 1920x1080 both give 1920 and 1080.
		screenLongSide = Math.max(screenWidth, screenHeight);
		screenShortSide = Math.min(screenWidth, screenHeight);

		locale = deviceInfo.getLocale();

		rootStatus = deviceInfo.deviceRootStatus;
		// Decided by UnityDetector's class-load check, so it cannot change while the process runs.
		platform = UnityDetector.unityAvailable ? "unity" : "native";
	}
	
	/**
	 * A new fallback storage is built on each call, keyed by the component's package.
	 */
	private static IdFallbackStorage createIdStorage(ServiceConfig config) {
		return new IdFallbackStorage(config.getContext(), config.getComponentId().getPackage());
	}

	/**
	 * Overwrites session key, last session id, startup URL and build serial from preferences, then
	 * lets a configured startup URL replace the stored one.
	 */
	private void loadFromStorage(PreferenceStorage storage, ServiceConfig config) {
		sessionKey = storage.getSessionKey("");
		lastSessionId = storage.getLastSessionId("");
		defaultStartupUrl = storage.getStartupUrl("https://startup.mobile.yandex.net/");
		buildSerial = storage.getBuildSerial("");
		applyStartupUrl(config);
	}
	
	/**
	 * Empty configuration values leave the held API key, client id and install uuid untouched
	 * because their setters skip them, while clid is assigned as given.
	 */
	public void applyConfiguration(ServiceConfig config) {
		CounterConfiguration configuration = config.getCounterConfiguration();
		setApiKey(configuration.getApiKey());
		setClid(configuration.getClid());
		setClientId(configuration.getClientId());
		setInstallUuid(configuration.getInstallUuid());
		applyStartupUrl(config);
	}

	/** A changed startup URL invalidates the build serial and the stored startup data. */
	private void applyStartupUrl(ServiceConfig config) {
		String startupUrl = config.getCounterConfiguration().getStartupUrl();
		if (!StringUtils2.isEmpty(startupUrl)) {
			// Example: the held URL is the default and the configuration gives another one, so the
			// serial is dropped, startup data is cleared and the new URL becomes current; an empty
			// configured URL changes nothing.
			if (!startupUrl.equals(defaultStartupUrl)) {
				setBuildSerial(null);
				PreferenceStorage.clearStartupData(config.getContext(), config.getComponentId().getPackage());
			}
			defaultStartupUrl = startupUrl;
		}
	}
}
