/*
 * Builds one crash report for an Android app and turns it into either a positional object array or
 * a JSON string. Device and OS facts are read from Build, the default locale and the file system
 * when the object is created. App version, package, device id, location, user and app ids come
 * from the constructor's Context and CrashCoreComponent, along with a hash for every .so file
 * under the app's data directory. Crash-specific values stay -1 or empty until populate fills
 * them.
 */
package net.zalvovan.crash.impl;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field initializer, including the isRooted and getTimeZoneOffset calls, runs before either
 * constructor body, so even a report made with the no-argument constructor probes the file system
 * and may start a process.
 */
class CrashReport extends CrashDataProvider {
    // System (관련 권한 없이 수집할수 있는) 정보
    private final String deviceModel = Build.MODEL;
    private final String deviceProduct = Build.PRODUCT;
    private final String deviceBrand = Build.BRAND;
    private final String osName = "android";
    private final String osVersion = Build.VERSION.RELEASE;
    private final String cpuType = PathUtils.getCpuType();
    private final String sdkVersion = "v1.3.0";
    private final String locale = Locale.getDefault().toString();
    /**
     * Stored as 1 or 0 rather than a boolean; toJson writes it under the key pirated as the string
     * "1" or "0".
     */
    private final int rooted = isRooted() ? 1 : 0;
    /**
     * Captured once when the report is created, so it reflects the offset at that moment, not at
     * crashDatetime.
     */
    private final String timeZone = getTimeZoneOffset();

    // CrashConfig
    private String version = "";
    private String versionCode = "";
    private String packageName = "";
    private String userKey = "";
    private String deviceId = "";
    private String gameCd = "";
    private String unityVersion = "";

    // 위치
    private String geo = "";
    private String city = "";

    /**
     * One entry per hashed .so file; the constructor's flatbuffers flag decides whether each entry
     * is a flatbuffers record or the bytes of a JSON object with name and hash keys.
     */
    private ArrayList<byte[]> soFileInfo = new ArrayList<byte[]>();

    // 호출시 적용
    private long crashDatetime = -1;
    /**
     * The -1 and empty defaults in this group stay in place until populate runs, and toJson then
     * emits them as "-1" or "".
     */
    private int tag = -1;
    private int type = -1;
    private String exceptionName = "";
    private String exceptionDetail = "";
    private String ndkDump = "";
    /**
     * Each element must be the bytes of a JSON object, because toJson parses every one and gives
     * up on the whole report if any fails.
     */
    private ArrayList<byte[]> breadcrumbs = new ArrayList<byte[]>(0);
    private long memFree = -1;
    private long memTotal = -1;
    private long memFreeVm = -1;
    private long memMaxVm = -1;
    private long diskTotal = -1;
    private long diskFree = -1;
    private long sdTotal = -1;
    private long sdFree = -1;
    private long nativeHeapTotalSize = -1;
    private long nativeHeapAllocatedSize = -1;
    private long nativeHeapFreeSize = -1;
    private String carrier = "";
    private int battery = -1;
    private int orientation = -1;
    private String lastLogcat = "";
    private String platformVersion = "";
    private String platformErrorLocation = "";
    private String platformErrorApiName = "";
    private int platformErrorCode = -1;

    CrashReport() {
    }

    /**
     * Fills the config and location fields from context and config and hashes the app's .so files;
     * the flatbuffers flag only changes how each file's name and hash pair is encoded.
     */
    CrashReport(Context context, boolean flatbuffers, CrashCoreComponent config) {
        PackageInfo info = PathUtils.getPackageInfo(context);
        // Falls back to "not set" when package info or its versionName is missing, whereas
        // versionCode falls back to an empty string.
        version = info != null && info.versionName != null ? info.versionName : "not set";
        versionCode = info != null ? String.valueOf(info.versionCode) : "";
        packageName = context.getPackageName();
        // Without the READ_PHONE_STATE permission the id is not read and the literal
        // "NoPermission" is stored instead.
        if (PathUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            deviceId = PathUtils.getDeviceId(context);
        } else {
            deviceId = "NoPermission";
        }
        geo = config.getGeoLocation();
        city = config.getIsoCity();

        JSONArray soFiles = new JSONArray();
        // Keys are bare file names and the map is a HashMap, so soFileInfo gets one entry per
        // distinct name in no defined order; an empty map leaves soFileInfo empty.
        Map<String, String> fileHashes = getSoFileHashes(context);
        for (Map.Entry<String, String> fileHash : fileHashes.entrySet()) {
            String fileName = fileHash.getKey();
            String hashValue = fileHash.getValue();
            if (flatbuffers) {
                soFileInfo.add(FlatbuffersUtils.serializeBinaryFileInfo(hashValue, fileName));
            } else {
                JSONObject data = new JSONObject();
                try {
                    data.put("name", fileName);
                    data.put("hash", hashValue);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                soFileInfo.add(data.toString().getBytes());
            }
        }

        userKey = config.getUserName();
        gameCd = config.getAppId();
        unityVersion = config.getUnityVersion();
    }

    /**
     * Copies crash-time values into this report and returns it for chaining. Each String argument
     * that is null becomes "" and a null breadcrumbs list becomes a new empty list, so toJson
     * never meets null there; numeric arguments are stored unchecked.
     */
    CrashReport populate(long crashDatetime, int tag, int type,
                                String exceptionName, String exceptionDetail,
                                String ndkDump, ArrayList<byte[]> breadcrumbs,
                                long memFree, long memTotal, long memFreeVm, long memMaxVm,
                                long diskTotal, long diskFree, long sdTotal, long sdFree,
                                long nativeHeapTotalSize, long nativeHeapAllocatedSize, long nativeHeapFreeSize,
                                String carrier, int battery, int orientation, String lastLogcat,
                                String platformVersion, String platformErrorLocation,
                                String platformErrorApiName, int platformErrorCode)
    {
        this.crashDatetime = crashDatetime;
        this.tag = tag;
        this.type = type;
        this.exceptionName = exceptionName != null ? exceptionName : "";
        this.exceptionDetail = exceptionDetail != null ? exceptionDetail : "";
        this.ndkDump = ndkDump != null ? ndkDump : "";
        // The caller's list itself is kept, not copied, so later changes to it show up in toJson
        // and toObjectArray.
        this.breadcrumbs = breadcrumbs != null ? breadcrumbs : new ArrayList<>();
        this.memFree = memFree;
        this.memTotal = memTotal;
        this.memFreeVm = memFreeVm;
        this.memMaxVm = memMaxVm;
        this.diskTotal = diskTotal;
        this.diskFree = diskFree;
        this.sdTotal = sdTotal;
        this.sdFree = sdFree;
        this.nativeHeapTotalSize = nativeHeapTotalSize;
        this.nativeHeapAllocatedSize = nativeHeapAllocatedSize;
        this.nativeHeapFreeSize = nativeHeapFreeSize;
        this.carrier = carrier != null ? carrier : "";
        this.battery = battery;
        this.orientation = orientation;
        this.lastLogcat = lastLogcat != null ? lastLogcat : "";
        this.platformVersion = platformVersion != null ? platformVersion : "";
        this.platformErrorLocation = platformErrorLocation != null ? platformErrorLocation : "";
        this.platformErrorApiName = platformErrorApiName != null ? platformErrorApiName : "";
        this.platformErrorCode = platformErrorCode;
        return this;
    }

    /**
     * Returns the 46 report values in the fixed order numbered in the trailing comments; anything
     * that reads the array by index depends on that order, so adding or moving a value shifts
     * every later index. Primitives are boxed, and soFileInfo and breadcrumbs are the live lists.
     */
    Object[] toObjectArray() {
        return new Object[]{
                deviceModel,            //  1 deviceModel
                deviceProduct,          //  2 deviceProduct
                deviceBrand,            //  3 deviceBrand
                osName,                 //  4 osName
                osVersion,              //  5 osVersion
                cpuType,                //  6 cpuType
                sdkVersion,             //  7 sdkVersion
                locale,                 //  8 locale
                rooted,                 //  9 rooted
                timeZone,               // 10 timeZone
                version,                // 11 version
                versionCode,            // 12 versionCode
                packageName,            // 13 packageName
                userKey,                // 14 userKey
                deviceId,               // 15 deviceId
                gameCd,                 // 16 gameCd
                unityVersion,           // 17 unityVersion
                geo,                    // 18 geo
                city,                   // 19 city
                soFileInfo,             // 20 soFileInfo
                crashDatetime,          // 21 crashDatetime
                tag,                    // 22 tag
                type,                   // 23 type
                exceptionName,          // 24 exceptionName
                exceptionDetail,        // 25 exceptionDetail
                ndkDump,                // 26 ndkDump
                breadcrumbs,            // 27 breadcrumbs
                memFree,                // 28 memFree
                memTotal,               // 29 memTotal
                memFreeVm,              // 30 memFreeVm
                memMaxVm,               // 31 memMaxVm
                diskTotal,              // 32 diskTotal
                diskFree,               // 33 diskFree
                sdTotal,                // 34 sdTotal
                sdFree,                 // 35 sdFree
                nativeHeapTotalSize,    // 36 nativeHeapTotalSize
                nativeHeapAllocatedSize,// 37 nativeHeapAllocatedSize
                nativeHeapFreeSize,     // 38 nativeHeapFreeSize
                carrier,                // 39 carrier
                battery,                // 40 battery
                orientation,            // 41 orientation
                lastLogcat,             // 42 lastLogcat
                platformVersion,        // 43 platformVersion
                platformErrorLocation,  // 44 platformErrorLocation
                platformErrorApiName,   // 45 platformErrorApiName
                platformErrorCode       // 46 platformErrorCode
        };
    }

    /**
     * Returns true at the first of three checks that fires: the build tags contain test-keys, one
     * of nine fixed su or Superuser.apk paths exists, or running which su prints a line. Any error
     * while starting or reading the process counts as not rooted.
     */
    private boolean isRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) return true;

        for (String path : new String[] {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"}) {
            File f = new File(path);
            if (f.exists()) return true;
        }

        java.lang.Process p = null;
        try {
            // Runs which by absolute path; if that binary is absent, exec throws and the catch
            // below returns false.
            p = Runtime.getRuntime().exec(new String[] {"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
            boolean check = in.readLine() != null;
            return check;
        }
        catch (Throwable t) {
            return false;
        }
        finally {
            if (p != null) {
                p.destroy();
            }
        }
    }

    /**
     * Formats the current zone offset with the pattern Z and inserts a colon after the sign and
     * hours, e.g. "+0900" becomes "+09" + ":" + "00" = "+09:00", and "-0530" becomes "-05:30".
     */
    private String getTimeZoneOffset() {
        Date date = Calendar.getInstance().getTime();
        SimpleDateFormat format = new SimpleDateFormat("Z", Locale.US);
        String offset = format.format(date);
        return offset.substring(0, 3) + ":" + offset.substring(3);
    }

    private List<File> findSoFiles(File directory) {
        List<File> soFiles = new ArrayList<>();
        // listFiles returns null for a directory it cannot read, which makes this loop throw;
        // getSoFileHashes catches that and returns an empty map.
        for (File file : directory.listFiles()) {
            if (file.isDirectory()) {
                soFiles.addAll(findSoFiles(file));
            } else if (file.getName().endsWith(".so")) {
                soFiles.add(file);
            }
        }
        return soFiles;
    }

    /**
     * Maps each .so file name found recursively under the app's data directory to the hash from
     * PathUtils.getFileHash, skipping files whose hash is null or empty.
     */
    private Map<String, String> getSoFileHashes(Context context) {
        try {
            String path = context.getApplicationInfo().dataDir;
            File appDir = new File(path);

            List<File> soFiles = findSoFiles(appDir);
            Map<String, String> fileHashMap = new HashMap<>();
            for (File soFile : soFiles) {
                String hash = PathUtils.getFileHash(soFile);
                if (!TextUtils.isEmpty(hash)) {
                    // Keyed by name only, so two files with the same name in different folders
                    // leave just the later one's hash.
                    fileHashMap.put(soFile.getName(), hash);
                }
            }
            return fileHashMap;
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    /**
     * Builds the JSON report; longs and most ints are written as decimal strings via
     * String.valueOf, e.g. crashDatetime 12345 becomes "12345" and an unset battery becomes "-1".
     * Returns "" if any JSONException escapes, including one from parsing a breadcrumb.
     */
    String toJson() {
        JSONObject data = new JSONObject();

        try {
            data.put("packageName", packageName);
            data.put("tag", String.valueOf(tag));
            data.put("locale", locale);
            data.put("crashDatetime", String.valueOf(crashDatetime));
            data.put("sdtotal", String.valueOf(sdTotal));
            data.put("versionCode", versionCode);
            data.put("timeZone", timeZone);
            data.put("type", String.valueOf(type));
            data.put("exceptionDetail", exceptionDetail);
            JSONArray breadcrumbInfo = new JSONArray();
            // Unlike soFileInfo below, a breadcrumb that is not valid JSON has no local catch, so
            // it aborts the whole method and the report becomes "".
            for (byte[] bytes : breadcrumbs) {
                String str = new String(bytes);
                JSONObject obj = new JSONObject(str);
                breadcrumbInfo.put(obj);
            }
            data.put("breadcrumbs", breadcrumbInfo);
            data.put("version", version);
            data.put("exceptionName", exceptionName);
            // The rooted flag travels under the key pirated.
            data.put("pirated", String.valueOf(rooted));
            data.put("userKey", userKey);
            data.put("battery", String.valueOf(battery));
            data.put("deviceOs", osName);
            data.put("carrier", carrier);

            JSONObject userInfo = new JSONObject();
            userInfo.put("device", deviceModel);
            userInfo.put("os", osVersion);
            userInfo.put("city", city);
            userInfo.put("geo", geo);
            data.put("userInfo", userInfo);

            data.put("diskfree", String.valueOf(diskFree));
            data.put("orientation", String.valueOf(orientation));
            data.put("sdfree", String.valueOf(sdFree));
            data.put("memtotal", String.valueOf(memTotal));
            data.put("memFreeVm", String.valueOf(memFreeVm));
            data.put("SDKVer", sdkVersion);
            data.put("product", deviceProduct);
            data.put("unityVersion", unityVersion);
            data.put("gameCd", gameCd);
            data.put("disktotal", String.valueOf(diskTotal));
            data.put("memMaxVm", String.valueOf(memMaxVm));
            data.put("ndkDump", ndkDump);

            JSONArray soFileInfoArray = new JSONArray();
            // Each entry is parsed separately; one that is not JSON text is logged and left out,
            // so in flatbuffers mode this array can end up empty while the rest of the report is
            // kept.
            for (byte[] bytes : soFileInfo) {
                try {
                    String str = new String(bytes);
                    JSONObject obj = new JSONObject(str);
                    soFileInfoArray.put(obj);
                } catch (JSONException e) {
                    Logger.d("Cannot parse breadcrumb data because of Flatbuffers Breadcrumb file.");
                }
            }
            data.put("soFileInfo", soFileInfoArray);

            data.put("memfree", String.valueOf(memFree));
            data.put("cpuType", cpuType);
            data.put("lastLogcat", lastLogcat);
            data.put("nativeHeapTotalSize", String.valueOf(nativeHeapTotalSize));
            data.put("nativeHeapAllocatedSize", String.valueOf(nativeHeapAllocatedSize));
            data.put("nativeHeapFreeSize", String.valueOf(nativeHeapFreeSize));
            data.put("platformVersion", platformVersion);
            // The only value put as a raw int, so it appears as a JSON number, not a string.
            data.put("platformErrorCode", platformErrorCode);
            data.put("platformErrorLocation", platformErrorLocation);
            data.put("platformErrorApiName", String.valueOf(platformErrorApiName));

        } catch (JSONException e) {
            return "";
        }
        return data.toString();
    }

    /**
     * Replaces the user key taken from config in the constructor; the new value shows up in any
     * later toJson or toObjectArray call.
     */
    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }
}
