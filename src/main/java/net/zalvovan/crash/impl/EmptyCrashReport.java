/*
 * Mirrors the report shape of CrashReport with almost every value blanked: device and OS fields
 * are empty strings, rooted is 0, and the constructor keeps only the app version from package info
 * and the app id from config. populate records just crashDatetime and type, and no .so files are
 * hashed. toObjectArray and toJson therefore emit the same 46 positions and the same JSON keys as
 * the full report, but with empty or -1 values nearly everywhere.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike CrashReport, its field initializers do no device probing, so constructing one touches
 * neither Build nor the file system.
 */
class EmptyCrashReport extends CrashDataProvider {
    // System (관련 권한 없이 수집할수 있는) 정보
    private final String deviceModel = "";
    private final String deviceProduct = "";
    private final String deviceBrand = "";
    /**
     * osName is the one system value kept, so the JSON deviceOs key is still "android".
     */
    private final String osName = "android";
    private final String osVersion = "";
    private final String cpuType = "";
    private final String sdkVersion = "";
    private final String locale = "";
    /**
     * Fixed at 0, so toJson always writes pirated as "0".
     */
    private final int rooted = 0;
    private final String timeZone = "";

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
     * Never filled, since nothing in this class adds to it; toJson's soFileInfo array is therefore
     * always empty.
     */
    private ArrayList<byte[]> soFileInfo = new ArrayList<byte[]>();

    // 호출시 적용
    private long crashDatetime = -1;
    /**
     * tag and every other field in this group except crashDatetime and type keep these defaults
     * for the object's lifetime, because populate ignores the matching arguments.
     */
    private int tag = -1;
    private int type = -1;
    private String exceptionName = "";
    private String exceptionDetail = "";
    private String ndkDump = "";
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

    /**
     * Leaves every field at its default, so version and gameCd are also empty.
     */
    EmptyCrashReport() {
    }

    /**
     * Reads package info only for the version name, falling back to "not set" as CrashReport does,
     * and takes the app id from config; every other config and location field is forced to "" and
     * the flatbuffers flag has no effect.
     */
    EmptyCrashReport(Context context, boolean flatbuffers, CrashCoreComponent config) {
        PackageInfo info = PathUtils.getPackageInfo(context);
        version = info != null && info.versionName != null ? info.versionName : "not set";
        versionCode = "";
        packageName = "";

        deviceId = "";
        geo = "";
        city = "";

        getSoFileHashes(context);
        new JSONArray();

        userKey = "";
        gameCd = config.getAppId();
        unityVersion = "";
    }

    /**
     * Stores only crashDatetime and type and returns this; all other arguments, including
     * breadcrumbs, are dropped. For example, populate(12345, 7, 2, ...) leaves tag at -1, so
     * toJson writes tag "-1", type "2" and crashDatetime "12345".
     */
    EmptyCrashReport populate(long crashDatetime, int tag, int type,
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
        this.type = type;
        return this;
    }

    /**
     * Keeps the same 46-slot order as CrashReport.toObjectArray; slot 9 is Integer 0, slots 20 and
     * 27 are empty lists, and slots other than 4, 11, 16, 21 and 23 hold the defaults declared
     * above.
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
     * Returns a new empty map without looking at context or the file system.
     */
    private Map<String, String> getSoFileHashes(Context context) {
        try {
            return new HashMap<>();
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    /**
     * Writes the same keys, in the same order and with the same string-or-number formats, as
     * CrashReport.toJson. Here breadcrumbs and soFileInfo are always empty, so both arrays are
     * written as [] and neither parse loop can trigger the empty-string return.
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
            // Never iterates here, since populate does not store breadcrumbs.
            for (byte[] bytes : breadcrumbs) {
                String str = new String(bytes);
                JSONObject obj = new JSONObject(str);
                breadcrumbInfo.put(obj);
            }
            data.put("breadcrumbs", breadcrumbInfo);
            data.put("version", version);
            data.put("exceptionName", exceptionName);
            data.put("pirated", String.valueOf(rooted));
            data.put("userKey", userKey);
            data.put("battery", String.valueOf(battery));
            data.put("deviceOs", osName);
            data.put("carrier", carrier);

            JSONObject userInfo = new JSONObject();
            // userInfo still appears, with every member an empty string.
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
            // gameCd is one of the few filled values: config's app id, or "" after the no-argument
            // constructor.
            data.put("gameCd", gameCd);
            data.put("disktotal", String.valueOf(diskTotal));
            data.put("memMaxVm", String.valueOf(memMaxVm));
            data.put("ndkDump", ndkDump);

            JSONArray soFileInfoArray = new JSONArray();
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
            // The only int written as a JSON number; here it is always -1.
            data.put("platformErrorCode", platformErrorCode);
            data.put("platformErrorLocation", platformErrorLocation);
            data.put("platformErrorApiName", String.valueOf(platformErrorApiName));

        } catch (JSONException e) {
            return "";
        }
        return data.toString();
    }
}
