/*
 * Holds the crash SDK's core state. It resolves config values, builds and caches server URLs,
 * keeps crash, user and agreement flags in SharedPreferences, and reports device, app and network
 * facts. The constructor stores the context and replaces the class-wide config map and report
 * config. initialize() must then run to open the preference files, record the previous session's
 * crash flag, read the carrier codes and create the crash directories; until then most
 * preference-backed getters fall back to defaults. Preferences, the connectivity manager, carrier
 * codes, cached URLs and config are static, so every instance shares them, while GMC values live
 * in a separate preference file that static helpers open lazily.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.zalvovan.crash.CrashReportConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CrashReport Core component.
 */
class CrashCoreComponent extends BaseComponent
{
    /**
     * Opened by initialize() and then shared by every instance; while one is null, the getters and
     * setters that use it return defaults or skip the write.
     */
    private static SharedPreferences authPrefs = null;
    private static SharedPreferences crashPrefs = null;
    /**
     * Opened on first use by initGmcPrefs from any of the static GMC helpers, independently of
     * initialize().
     */
    private static SharedPreferences gmcPrefs = null;

    /**
     * Set by initialize(); getNetworkType reports "unknown" while it is null.
     */
    private static ConnectivityManager connectivityManager = null;
    /**
     * These defaults stay when the device lacks telephony or reports no operator, giving the
     * carrier code "000/00".
     */
    private static String mobileCountryCode = "000";
    private static String mobileNetworkCode = "00";
    // Cached URLs built from config values
    private static String latencyUrl = "";
    private static String appLoadUrl = "";
    private static String reportUrl = "";
    private static String agreementUrl = "";
    private static String sendInfoUrl = "";

    /**
     * Static, so each new instance's constructor replaces the map and config seen by all
     * instances.
     */
    private static Map<String, String> configMap = new HashMap<String, String>();
    private static CrashReportConfig reportConfig = new CrashReportConfig();

    /**
     * Order matters: createCrashDirectories uses File.mkdir, which creates one level only, so
     * "/nmscrash" must come before its subdirectories.
     */
    private static final List<String> crashDirectories = new ArrayList<String>();
    static {
        crashDirectories.add("/nmscrash");
        crashDirectories.add("/nmscrash/dump_current");
        crashDirectories.add("/nmscrash/dump_last");
        crashDirectories.add("/nmscrash/bc_current");
        crashDirectories.add("/nmscrash/bc_last");
        crashDirectories.add("/nmscrash/load");
        crashDirectories.add("/nmscrash/network");
        crashDirectories.add("/nmscrash/ndk_crashes");
        crashDirectories.add("/nmscrash/lib");
        crashDirectories.add("/nmscrash/console_current");
        crashDirectories.add("/nmscrash/console_last");
    }

    /**
     * Captured from preferences during initialize() before the stored flag is reset, so it
     * describes the previous launch and stays fixed for this instance.
     */
    private boolean didCrashOnLastSession = false;

    private String userName = "";
    private String deviceId = "";
    private String appId = "";

    private int pendingCount = 0;
    /**
     * Held in memory only, so it starts at zero for each new instance.
     */
    private int reportCount = 0;

    public CrashCoreComponent(Context context, String appId,
                              HashMap<String, String> zalvovanSConfigMap,
                              CrashReportConfig reportConfig,
                              String userName) throws Exception {
        if (null == context || null == this.appId || null == configMap ||
                null == CrashCoreComponent.reportConfig || null == userName) {
            throw new Exception("Invalid construct arguments.");
        }
        this.context = context;
        this.appId = appId;
        // Overwrites the class-wide config for every existing instance too; URLs already cached
        // from the old config stay as they are.
        CrashCoreComponent.configMap = zalvovanSConfigMap;
        CrashCoreComponent.reportConfig = reportConfig;
        this.userName = userName;
    }

    @Override
    public void initialize() throws Exception {
        // A second call on an enabled component is refused and leaves it enabled.
        if (isEnabled()) {
            throw new Exception("Already enabled component.");
        }
        try {
            // Opened only if no earlier instance did; this file is only read for the stored player
            // id that getUserName falls back to.
            if (null == authPrefs) {
                authPrefs = context.getSharedPreferences("ZalvovanS.Auth", Context.MODE_PRIVATE);
            }

            // Because crashPrefs is static, this cleanup-and-reset block runs once per process, so
            // an instance initialized later keeps didCrashOnLastSession false.
            if (null == crashPrefs) {
                crashPrefs = context.getSharedPreferences("ZalvovanS.CrashReport", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = crashPrefs.edit();
                // Removes these six keys before writing the current user name, OS version and SDK
                // version.
                editor.remove("CrashReport.LastCrashPopup");
                editor.remove("CrashReport.Logging");
                editor.remove("CrashReport.Immediately");
                editor.remove("CrashReport.NDKSupport");
                editor.remove("CrashReport.UnityVersion");
                editor.remove("CrashReport.UnityScriptingBackend");
                // An empty name leaves any previously stored name in place, which getUserName can
                // then pick up.
                if (false == TextUtils.isEmpty(userName)) {
                    editor.putString("CrashReport.UserName", userName);
                }
                editor.putString("CrashReport.OsVersion", Build.VERSION.RELEASE);
                editor.putString("CrashReport.CrashReportSDKVersion", "v1.3.0");

                // Read before the reset below so the previous launch's crash flag survives;
                // setDidCrashOnLastSession(true) during this session sets it for the next one.
                this.didCrashOnLastSession = crashPrefs.getBoolean("CrashReport.DidCrashOnLastSession", false);
                editor.putBoolean("CrashReport.DidCrashOnLastSession", false);
                // commit writes synchronously, so the reset is on disk before initialization
                // continues.
                editor.commit();
            }

            PackageManager manager = context.getPackageManager();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            boolean hasTelephony = manager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            String networkOperator = telephonyManager.getNetworkOperator();

            // Both checks guard the split below, which takes the first three characters as the
            // country code; e.g. an operator string "310260" gives country code "310" and network
            // code "260".
            if (false == TextUtils.isEmpty(networkOperator) && hasTelephony) {
                mobileCountryCode = networkOperator.substring(0, 3);
                mobileNetworkCode = networkOperator.substring(3);
            }

            // A directory that cannot be created leaves the component disabled without raising an
            // exception; only thrown errors reach the catch below.
            enabled.set(createCrashDirectories());
            Logger.info(CrashCoreComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        } catch (Exception e) {
            // Any failure disables the component and rethrows with the original message, so
            // callers see a single exception type.
            disable();
            throw new Exception("Exception occurred during " + "CoreComponent" +
                        " initializing. " +
                        "Exception Message : " +
                        e.getMessage());
        }
    }

    @Override
    public void disable() {
        enabled.set(false);
    }

    /**
     * Treats a missing key, an empty value and a null map alike, returning defaultValue in each
     * case.
     */
    String getConfigValue(String key, String defaultValue) {
        if (null == configMap) {
            return defaultValue;
        }
        String value = configMap.get(key);
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    String getApiVersion() {
        // Yields "-1" when no "API" entry is configured.
        return getConfigValue("API", "-1");
    }

    String getAppLoadUrl() {
        if (false == TextUtils.isEmpty(CrashCoreComponent.appLoadUrl)) {
            return CrashCoreComponent.appLoadUrl;
        }
        String url = "";
        String path = getConfigValue("appload_url", "");
        String domain = getConfigValue("domain", "");

        if (false == TextUtils.isEmpty(path) && false == TextUtils.isEmpty(domain)) {
            url = domain + path;
            CrashCoreComponent.appLoadUrl = url;
        }
        return url;
    }

    /**
     * Built and cached the same way as getAppLoadUrl, from "domain" and "report_url".
     */
    String getReportUrl() {
        if (false == TextUtils.isEmpty(CrashCoreComponent.reportUrl)) {
            return CrashCoreComponent.reportUrl;
        }
        String url = "";
        String path = getConfigValue("report_url", "");
        String domain = getConfigValue("domain", "");

        if (false == TextUtils.isEmpty(path) && false == TextUtils.isEmpty(domain)) {
            url = domain + path;
            CrashCoreComponent.reportUrl = url;
        }
        return url;
    }

    /**
     * Built and cached the same way as getAppLoadUrl, from "domain" and "latency_url".
     */
    String getLatencyUrl() {
        if (false == TextUtils.isEmpty(CrashCoreComponent.latencyUrl)) {
            return CrashCoreComponent.latencyUrl;
        }
        String url = "";
        String path = getConfigValue("latency_url", "");
        String domain = getConfigValue("domain", "");

        if (false == TextUtils.isEmpty(path) && false == TextUtils.isEmpty(domain)) {
            url = domain + path;
            CrashCoreComponent.latencyUrl = url;
        }
        return url;
    }

    /**
     * Shown unless the value is exactly "0"; a missing value or anything else, such as "false",
     * keeps the popup enabled.
     */
    boolean isAgreementPopupEnabled() {
        String value = getConfigValue("agreement_popup", "");
        return TextUtils.isEmpty(value) || false == value.equals("0"); // true : visible popup
    }

    /**
     * Has the opposite default to the popup flag: only the exact value "1" enables the call.
     */
    boolean isAgreementApiEnabled() {
        String value = getConfigValue("agreement_api", "");
        return false == TextUtils.isEmpty(value) && value.equals("1"); // true : call api, default : false
    }

    /**
     * Enabled unless the config holds exactly "0".
     */
    boolean isMinimalInfoSendEnabled() {
        String value = getConfigValue("minimal_info_send_use", "");
        return TextUtils.isEmpty(value) || false == value.equals("0");
    }

    /**
     * Same rule as isMinimalInfoSendEnabled: anything but "0", including no value, counts as
     * enabled.
     */
    boolean isMoreInfoAgreementEnabled() {
        String value = getConfigValue("agreement_more_info", "");
        return TextUtils.isEmpty(value) || false == value.equals("0");
    }

    /**
     * A configured value is cached class-wide but the built-in fallback is not, so a value
     * configured later is still picked up.
     */
    String getSendInfoUrl() {
        if (false == TextUtils.isEmpty(CrashCoreComponent.sendInfoUrl)) {
            return CrashCoreComponent.sendInfoUrl;
        }
        String value = getConfigValue("send_info_url", "");
        if (TextUtils.isEmpty(value)) {
            value = "https://help.crashsdk.example/terms/crash_report";
        } else {
            CrashCoreComponent.sendInfoUrl = value;
        }
        return value;
    }

    /**
     * Same caching rule as getSendInfoUrl: only a configured value is cached.
     */
    String getAgreementUrl() {
        if (false == TextUtils.isEmpty(CrashCoreComponent.agreementUrl)) {
            return CrashCoreComponent.agreementUrl;
        }
        String value = getConfigValue("agreement_url", "");
        if (TextUtils.isEmpty(value)) {
            value = "https://agreement-rest.crashsdk.example";
        } else {
            CrashCoreComponent.agreementUrl = value;
        }
        return value;
    }

    /**
     * Updates both the in-memory name and the stored one, so the name outlives this instance; it
     * also changes the per-user keys used by the agreement and send-button flags.
     */
    void setUserName(String id) {
        this.userName = id;
        if (null != crashPrefs) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putString("CrashReport.UserName", id);
            editor.commit();
        }
    }

    /**
     * Keyed by the resolved user name, so each user has a separate flag; with no user name, the
     * key uses the player id or device id that getUserName falls back to.
     */
    void setAlwaysAgreement(boolean enable) {
        String userName = getUserName();
        if (null != crashPrefs) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putBoolean("AlwaysAgreement." + userName, enable);
            editor.commit();
        }
    }

    /**
     * Stored per user under the same key scheme as setAlwaysAgreement.
     */
    void setSendButtonFlag(boolean bFlag) {
        String userName = getUserName();
        if (null != crashPrefs) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putBoolean("SendButtonFlag." + userName, bFlag);
            editor.commit();
        }
    }

    /**
     * Defaults to false when nothing is stored for the current user or the preferences are not
     * open.
     */
    boolean isSendButtonFlag() {
        String userName = getUserName();
        if (null != crashPrefs) {
            return crashPrefs.getBoolean("SendButtonFlag." + userName, false);
        }
        return false;
    }

    /**
     * Written for the next launch: initialize() reads this flag into didCrashOnLastSession and
     * then clears it.
     */
    void setDidCrashOnLastSession(boolean didCrash) {
        if (null != crashPrefs) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            // setup current session crash status.
            editor.putBoolean("CrashReport.DidCrashOnLastSession", didCrash);
            editor.commit();
        }
    }

    /**
     * Falls back in order: in-memory name, stored CrashReport.UserName, stored ZalvovanS.PlayerID,
     * then a device id. Only the stored user name is copied into the field, so the later fallbacks
     * are looked up again on each call.
     */
    String getUserName() {
        if (false == TextUtils.isEmpty(this.userName)) {
            return this.userName;
        }
        String strUserName = null;

        if (null != crashPrefs) {
            strUserName = crashPrefs.getString("CrashReport.UserName", "");
            if (false == TextUtils.isEmpty(strUserName)) {
                this.userName = strUserName;
                return this.userName;
            }
        }

        if (null != authPrefs) {
            strUserName = authPrefs.getString("ZalvovanS.PlayerID", "");
            if (false == TextUtils.isEmpty(strUserName)) {
                return strUserName;
            }
        }
        // Can return "emptyAndroidID" or an empty string when no hashed device id can be built.
        return resolveDeviceId();
    }

    /**
     * Reads the flag under the same per-user key that setAlwaysAgreement writes; false if it is
     * unset.
     */
    boolean isAlwaysAgreement() {
        String userName = getUserName();
        if (null != crashPrefs) {
            return crashPrefs.getBoolean("AlwaysAgreement." + userName, false);
        }
        return false;
    }

    /**
     * A null or empty app id is reported as "unknown".
     */
    String getAppId() {
        return TextUtils.isEmpty(appId) ? "unknown" : appId;
    }
    void setReportCount(int count) {
        this.reportCount = count;
    }
    int getReportCount() {
        return this.reportCount;
    }
    String getDeviceModel() {
        String model = Build.MODEL;
        return TextUtils.isEmpty(model) ? "INVALID" : model;
    }

    /**
     * Returns a descriptive text instead of null when the package info or its version name is
     * missing.
     */
    String getAppVersionName() {
        PackageInfo pinfo = CrashCompressionUtil.getPackageInfo(context);

        if (pinfo != null) {
            if (pinfo.versionName != null) {
                return pinfo.versionName;
            } else {
                return "versionName is null";
            }
        } else {
            return "pckageInfo is null";
        }
    }
    String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    String getPackageName2() {
        // Without a context the package name is reported as "Unknown".
        if (context == null) {
            return "Unknown";
        }
        return context.getApplicationContext().getPackageName();
    }

    boolean isNdkSupport() {
        return CrashCoreComponent.reportConfig.getNdkSupport();
    }

    String getUnityVersion() {
        return CrashCoreComponent.reportConfig.getUnityVersion();
    }
    String getIsoCity() {
        String isoCity = "";
        // The catch also covers a null config map, which leaves the city empty.
        try {
            String isoCityValue = configMap.get("isoCity");
            if (false == TextUtils.isEmpty(isoCityValue)) {
                isoCity = isoCityValue;
            }
        } catch (Exception ignored) {}
        return isoCity;
    }

    String getClientIp() {
        // Returns an empty string for a missing or empty entry.
        String clientIp = configMap.get("clientIp");
        return TextUtils.isEmpty(clientIp) ? "" : clientIp;
    }

    String getGeoLocation() {
        String geoLocation = configMap.get("geoLocation");
        return TextUtils.isEmpty(geoLocation) ? "" : geoLocation;
    }

    /**
     * Prefers the configured geoLocation value and falls back to the default locale's country,
     * e.g. "US" for an en-US locale.
     */
    String getCountryCode() {
        String countryCode = getGeoLocation();
        return TextUtils.isEmpty(countryCode) ? Locale.getDefault().getCountry() : countryCode;
    }

    boolean isDidCrashOnLastSession() {
        return didCrashOnLastSession;
    }
    /**
     * Returns what initialize() stored; the current release is the fallback when nothing is stored
     * or the preferences are not open.
     */
    String getStoredOsVersion() {
        if (null != crashPrefs) {
            return crashPrefs.getString("CrashReport.OsVersion", android.os.Build.VERSION.RELEASE);
        }
        return android.os.Build.VERSION.RELEASE;
    }
    String getStoredSdkVersion() {
        if (null != crashPrefs) {
            return crashPrefs.getString("CrashReport.CrashReportSDKVersion", "v1.3.0");
        }
        return "v1.3.0";
    }
    /**
     * Returns the shared instance, so changes made through it are visible to every caller;
     * getConfigCopy returns a clone instead.
     */
    CrashReportConfig getConfig() {
        return CrashCoreComponent.reportConfig;
    }

    /**
     * Parses the entry stored under key + "real" as a JSON array of objects with "key" and "value"
     * fields. For example, [{"key":"a","value":"1"},{"key":"","value":"2"}] gives {a=1}, because
     * empty keys are skipped; a repeated key keeps its last value. A missing entry or malformed
     * JSON yields an empty map.
     */
    static HashMap<String, String> readGmcMap(Context context, String key) {
        if (null == gmcPrefs) {
            initGmcPrefs(context);
        }
        HashMap<String, String> ret = new HashMap<String, String>();

        String source = gmcPrefs.getString(key + "real", "");
        if (TextUtils.isEmpty(source)) {
            return ret;
        }

        try {
            JSONArray array = new JSONArray(source);

            for (int i = 0; i < array.length(); ++i) {
                JSONObject obj = array.getJSONObject(i);
                String keyName = obj.optString("key", "");

                if (0 == keyName.length()) {
                    continue;
                }

                ret.put(keyName, obj.optString("value", ""));
            }
        } catch (JSONException e) {
            Logger.error("Error to parse. Error message : " + e.getMessage());
            return new HashMap<String, String>();
        }

        return ret;
    }
    /**
     * Stores the raw value under key + "real", the same suffixed key that readGmcMap and
     * readGmcValue read.
     */
    static void writeGmcValue(Context context, String key, String value) {
        if (null == gmcPrefs) {
            initGmcPrefs(context);
        }

        SharedPreferences.Editor editor = gmcPrefs.edit();
        editor.putString(key + "real", value);
        editor.commit();
    }
    /**
     * Returns a SHA-256 checksum of the stored value rather than the value itself; an absent entry
     * is hashed from the empty default.
     */
    static String readGmcValue(Context context, String key) {
        if (null == gmcPrefs) {
            initGmcPrefs(context);
        }

        String retGmcValue = gmcPrefs.getString(key + "real", "");
        return sha256Hex(retGmcValue);
    }

    /**
     * Maps the active connection to "wifi", "2g", "3g" or "lte". "disconnected" means there is no
     * active network, while "unknown" covers a missing manager, other connection types and
     * unlisted mobile subtypes.
     */
    static String getNetworkType() {
        if (null == connectivityManager) {
            return "unknown";
        }

        if (null == connectivityManager.getActiveNetworkInfo()) {
            return "disconnected";
        }

        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info == null) {
            return "unknown";
        }

        int networkType = info.getType();
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "lte";
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                // Any subtype not listed above falls through to the final "unknown".
                default:
                    break;
            }
        } else if (ConnectivityManager.TYPE_WIFI == networkType) {
            return "wifi";
        }
        return "unknown";
    }

    /**
     * Combines the codes read in initialize() as "country/network", e.g. "310/260"; before
     * initialize() or without telephony the result is "000/00".
     */
    static String getCarrierCode() {
        String mobileNetworkCodeString = mobileCountryCode + "/" + mobileNetworkCode;
        return TextUtils.isEmpty(mobileNetworkCodeString) ? "000/00" : mobileNetworkCodeString;
    }

    public CrashReportConfig getConfigCopy() {
        return CrashCoreComponent.reportConfig.clone();
    }

    /**
     * Creates each directory under the app's internal files directory and skips ones that already
     * exist; it returns false at the first one that cannot be created, so later ones are not
     * attempted.
     */
    private boolean createCrashDirectories() {
        for (String directory : crashDirectories) {
            File dir = new File(context.getFilesDir(), directory);

            if (false == dir.exists()) {
                if (false == dir.mkdir()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * method for resolving valid device id for crash report SDK
     * @return valid device id
     */
    private String resolveDeviceId() {
        // Returns a previously set device id unchanged.
        if (false == TextUtils.isEmpty(this.deviceId)) {
            return this.deviceId;
        }

        String androidId = Settings.Secure.getString(
                context.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        // Without an Android id, a fixed placeholder is returned instead of a hash.
        if (TextUtils.isEmpty(androidId)) {
            return "emptyAndroidID";
        }

        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            // Hashes the Android id with the "_CrashReport" suffix in UTF-8, so the raw id itself
            // is not returned.
            byte[] array = md.digest((androidId + "_CrashReport").getBytes("UTF-8"));

            StringBuilder sb = new StringBuilder();
            // Formats the 16 digest bytes as 32 hex digits, padding single digits: a byte 0x0A
            // gives "a", which is written as "0a".
            for (int i = 0; i < array.length; ++i) {
                String hexString = Integer.toString(array[i] & 0xFF, 16);
                if (1 == hexString.length()) {
                    sb.append('0');
                }
                sb.append(hexString);
            }
            // Upper-cased with the English locale so the result does not depend on the device
            // language.
            return sb.toString().toUpperCase(Locale.ENGLISH);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            Logger.error("Error to get MD5Digest. Error message : " + e.getMessage());
            // A digest failure yields an empty string.
            return "";
        }
    }

    /**
     * lazy initialization for accessing SharedPreferences for getting GMC values
     * @param context application context
     */
    private static void initGmcPrefs(Context context) {
        // Removes three old keys once, when the file is first opened in this process.
        if (null == gmcPrefs) {
            gmcPrefs = context.getSharedPreferences("ZalvovanS.CrashReport.GMC2", Context.MODE_PRIVATE);
            // for old data remove case
            SharedPreferences.Editor editor = gmcPrefs.edit();
            editor.remove("ZalvovanS.CountryCode");
            editor.remove("ZalvovanS.CityCode");
            editor.remove("ZalvovanS.PublicIP");
            editor.commit();
        }
    }

    private static String sha256Hex(String original) {
        String checkSumGenerate = "CheckSumGenerate";
        // Hashes the value with the "CheckSumGenerate" suffix appended.
        String value = original + checkSumGenerate;
        byte[] hashValue;
        try {
            hashValue = MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Returns an empty string if SHA-256 or UTF-8 is unavailable.
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < hashValue.length; i++) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so each
            // byte gives two digits: 0x0A becomes 0x10A, then "10a", then "0a". The 32 bytes give
            // 64 characters.
            sb.append(Integer.toString((hashValue[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

}
