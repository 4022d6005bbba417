/*
 * Installs and loads two native libraries for crash reporting and registers a native crash
 * directory. initialize loads the util library, deletes legacy files, and then loads the crash
 * library only when the config enables NDK support. It registers the crash directory only if that
 * load worked. installAndLoad puts each library into files/nmscrash/lib, and on a link error
 * loadFromAbiDir swaps in another ABI's build. The install flags are static and shared by every
 * instance; native crashes come back through onNativeCrashReport, which needs setReporter called
 * first.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class CrashReportNDKSupport {
	/**
	 * Static, so one successful install is seen by every instance. initializing blocks a second
	 * initialize while one is running.
	 */
	private static AtomicBoolean flatbuffersInstalled = new AtomicBoolean(false);
	private static AtomicBoolean nmCrashInstalled = new AtomicBoolean(false);
	private static AtomicBoolean initializing = new AtomicBoolean(false);
	/**
	 * Asset folder prefix with a trailing slash, used only as the asset source path in
	 * installAndLoad. The libDir parameters there and below are the files-dir relative path
	 * instead.
	 */
	private static final String libDir = (CrashCompressionUtil.getNativeLibAssetDir() + "/").toString();

	/**
	 * Files removed from files/nmscrash/lib before the crash library is loaded. The two names
	 * loaded below are not in this list.
	 */
	@SuppressWarnings("SpellCheckingInspection")
	private static final String[] legacyLibNames = {
			"libcorkscrew.so",
			"libnmscrash.so",
			"libcorkscrew.txt",
			"libnmscrash.txt",
			"libnmscrash64-v1.so"
	};

	private ExceptionHandlerComponent crashReporter;
	private Context context;
    private CrashCoreComponent config;

	/**
	 * Maps a file hash to the ABI folder whose build produced it. recordAbiHashes fills it and
	 * loadFromAbiDir reads it.
	 */
	private Map<String, String> libAbiByHash = new HashMap<String, String>();

	CrashReportNDKSupport(final Context context, final CrashCoreComponent coreComponent) throws Exception {
		if ((context == null) || !NullCheckUtils.isNotNull(coreComponent)) {
			throw new Exception("Invalid construct arguments.");
		}

		this.context = context;
		this.config = coreComponent;
	}

    boolean isFlatbuffersInstalled() {
        return flatbuffersInstalled.get();
    }

	boolean isNmCrashInstalled() {
		return nmCrashInstalled.get();
	}

    void initialize() {
        // Only a successful util-library install counts as initialized, so a later call after a
        // failed install runs the whole sequence again.
        if ((flatbuffersInstalled.get()) || (initializing.get())) {
			Logger.warn("Already initialized.");
            return;
        }
		
		if (initializing.get()) {
			Logger.warn("Is Initializing. Try it later.");
			return;
		}

        // Flatbuffers native lib is installed first
		initializing.set(true);
        
		try {
			flatbuffersInstalled.set(installAndLoad(context, "/nmscrash/lib/", "libnmscrash64-util-v1.so"));
			Logger.info(CrashReportNDKSupport.class.getSimpleName() + " :::: Initializing Successfully Completed :::: NMCrash : " + nmCrashInstalled.get() + "Flatbuffers : " + isFlatbuffersInstalled());
		} catch (Exception flatbuffersNativeException) {
			flatbuffersInstalled.set(false);
			Logger.warn("Exception occurred during CrashReportNDKSupport.flatbuffers initializing. Exception Message : " + flatbuffersNativeException.getMessage());
		}

		try {
			// Delete old library before install new native componant
			deleteLegacyLibs(context.getFilesDir().getAbsolutePath());

			// Load nmcrash native
			if (config.isNdkSupport()) {
				// RegisterForNativeCrash is native, so it is called only after this load succeeds.
				// Its boolean result is ignored.
				nmCrashInstalled.set(installAndLoad(context, "/nmscrash/lib/", "libnmscrash64-v2.so"));
				// Register for NDK Exceptions
				if (nmCrashInstalled.get()) RegisterForNativeCrash(context.getFilesDir().getAbsolutePath() + "/nmscrash");
			} else {
				Logger.info("nmcrash NDK Install Skipped");
			}
		}
		catch (Exception nmcrashNativeException) {
			nmCrashInstalled.set(false);
			Logger.warn("Exception occurred during CrashReportNDKSupport.nmcrash initializing. Exception Message : " + nmcrashNativeException.getMessage());
		}
		finally {
			// Cleared in finally, so an exception in either step never leaves initialize locked
			// out.
			initializing.set(false);

			if (isFlatbuffersInstalled() == true) {
				Logger.info("Native Flatbuffers Library Install Success!");
			}
			else {
				Logger.warn("Native Flatbuffers Library Install Failed!!");
			}

			if (isNmCrashInstalled() == true) {
				Logger.info("Native NMCrash Library Install Success!");
			}
			else {
				Logger.warn("Native NMCrash Library Install Failed!!");
			}
		}
    }
	
	private void deleteLegacyLibs(final String filesDir) {
		final String libDir = filesDir + "/nmscrash/lib/";
		for (final String libName : legacyLibNames) {
			final File legacyLib = new File(libDir + libName);
			if (legacyLib.exists()) {
				Logger.info("Legacy NDK Library " + libName + " will be deleted.");
				legacyLib.delete();
			}
		}
	}

	/**
	 * Example: with files dir /files, libDir /nmscrash/lib/ and name libx.so, the target is
	 * /files/nmscrash/lib/libx.so. An existing file there is reused as is. Otherwise the sources
	 * are tried in order (the asset, then dataDir/lib, then nativeLibraryDir) until one copy
	 * succeeds.
	 */
	private boolean installAndLoad(final Context context, final String libDir, final String libName) {
		boolean isSuccess = false;
		final File installedLib = new File(context.getFilesDir() + libDir + libName);
		final File installedLibInMainPath = new File(context.getApplicationInfo().dataDir + "/lib/" + libName);
		final File installedLibNativePath = new File(context.getApplicationInfo().nativeLibraryDir + "/" + libName);
				
		if (installedLib.exists()) {
			Logger.info("Native Crash Report Library Has Already Installed.");
			isSuccess = true;
		}
		else {
			isSuccess = CrashFileStore.copyFromAssets(context, CrashReportNDKSupport.libDir + libName, libDir + libName);
			if (isSuccess == false) {
				isSuccess = CrashFileStore.copyFile(installedLibInMainPath, new File(context.getFilesDir() + libDir + libName));
			}
			if (isSuccess == false) {
				isSuccess = CrashFileStore.copyFile(installedLibNativePath, new File(context.getFilesDir() + libDir + libName));
			}
		}

		if (isSuccess) {
			final String libPath = context.getFilesDir().getAbsolutePath() + libDir + libName;
			try {
				System.load(libPath);
			} catch (UnsatisfiedLinkError e) {
				// On a link error, another ABI's build is copied to the same path and loaded. Any
				// other Exception makes the install fail.
				isSuccess = loadFromAbiDir(context, libPath, libDir, libName);
			} catch (Exception e) {
				isSuccess = false;
			}
		}

		return isSuccess;
	}

	/**
	 * The failing file's hash must be taken before recordAbiHashes runs, because that method
	 * overwrites and finally deletes the file at this path.
	 */
	private boolean loadFromAbiDir(final Context context, final String libPath, final String libDir, final String libName) {
		//compare hash value for ABI of cpu
		final String libHash = CrashCompressionUtil.getFileHash(new File(libPath));
		recordAbiHashes(context, libDir, libName);
		String libAbi = libAbiByHash.get(libHash);
		String str64bitAbi = null;
		CopyOnWriteArrayList<String> abiList;
		final int apiLevel = Build.VERSION.SDK_INT;

		if (apiLevel >= 21) {
			abiList = new CopyOnWriteArrayList<String>(Build.SUPPORTED_ABIS);
		}
		else {
			abiList = new CopyOnWriteArrayList<String>(new String[] {Build.CPU_ABI, Build.CPU_ABI2});
		}

		// CopyOnWriteArrayList lets the loop remove entries while it iterates over a snapshot.
		// Example: the ABIs [arm64-v8a, armeabi-v7a, armeabi] with a failing hash that matched
		// arm64-v8a leave [armeabi-v7a, armeabi], so armeabi-v7a/ is used. An unknown hash makes
		// libAbi null, so only x86 is removed.
		for (final String abi : abiList) {
			if (abi.equals(libAbi)) {
				abiList.remove(abi);
			}
			if (abi.equals("x86")) {
				abiList.remove(abi);
			}
		}

		// A null or empty first entry falls back to armeabi/.
		if (!TextUtils.isEmpty(abiList.get(0))) {
			str64bitAbi = abiList.get(0) + "/";
		}
		else {
			str64bitAbi = "armeabi/";
		}

		// The copy result is ignored; the load that follows decides success.
		CrashFileStore.copyFromAssets(context, str64bitAbi + libName, libDir + libName);
		try {
			System.load(libPath);
		} catch (UnsatisfiedLinkError e) {
			Logger.warn(e.toString());
			return false;
		}

		return true;
	}

	/**
	 * Copies the armeabi, armeabi-v7a and arm64-v8a builds from assets to the same path one at a
	 * time and hashes each. It deletes before every copy and once more at the end, so the path is
	 * left empty. If two builds have the same hash, the later ABI wins.
	 */
	private void recordAbiHashes(Context context, String libDir, String libFileName) {
		String libPath = libDir + libFileName;
		String fullPath = context.getFilesDir().getAbsolutePath() + libPath;

		CrashFileStore.deleteFile(new File(fullPath));
		CrashFileStore.copyFromAssets(context, "armeabi/" + libFileName, libPath);

		String hash = CrashCompressionUtil.getFileHash(new File(fullPath));
		libAbiByHash.put(hash, "armeabi");

		CrashFileStore.deleteFile(new File(fullPath));
		CrashFileStore.copyFromAssets(context, "armeabi-v7a/" + libFileName, libDir + libFileName);

		hash = CrashCompressionUtil.getFileHash(new File(fullPath));
		libAbiByHash.put(hash, "armeabi-v7a");

		CrashFileStore.deleteFile(new File(fullPath));
		CrashFileStore.copyFromAssets(context, "arm64-v8a/" + libFileName, libDir + libFileName);

		hash = CrashCompressionUtil.getFileHash(new File(fullPath));
		libAbiByHash.put(hash, "arm64-v8a");

		CrashFileStore.deleteFile(new File(fullPath));
	}

	public native boolean RegisterForNativeCrash(final String crashDir);
	
	/**
	 * Logs the call, then does nothing further when no reporter is set, the path is null or empty,
	 * or the dump file does not exist.
	 */
	public void onNativeCrashReport(final String crashReportFile, final int crashType) {
		Logger.info("onNativeCrashReport Called - path : " + crashReportFile + " / tag : " + crashType);
		
		if (!NullCheckUtils.isNotNull(crashReporter) || TextUtils.isEmpty(crashReportFile) || !new File(crashReportFile).exists()) {
			Logger.warn("onNativeCrashReport Skip : NDK Crash Dump File is not available");
			return;
		}
		
		crashReporter.reportNdkCrash(crashReportFile, crashType);
	}

	void setReporter(final ExceptionHandlerComponent reporter) {
		this.crashReporter = reporter;
	}
}
