/*
 * Thin Java wrappers over native serializers, plus one native deserializer. The serializers turn
 * crash logs, breadcrumbs, network logs, binary file info and app-load data into byte arrays. Each
 * wrapper calls its native method and replaces a null result with a shared empty array, or with an
 * empty string for deserialization, so callers never get null. The native methods need their
 * library loaded first; otherwise the JVM throws UnsatisfiedLinkError on the first call.
 */
package net.zalvovan.crash.impl;

class FlatbuffersUtils {
    private static native byte[] serializeBreadcrumbNative(String breadcrumb,
                                                                  long timestamp,
                                                                  int seq);

		private static native byte[] serializeNetworkBreadcrumbNative(long time, int num, String name, String path, String hash, String type, int line, String message, int count, long startTime, long endTime, String tag, long size, String extra, String detail);

    private static native byte[] serializeBinaryFileInfoNative(String path, String digest);

		private static native byte[] serializeNetworkLogDataNative(String domain, String path, String query, String type, int code, String body, int duration, long est_tm, long edt_tm, String info, long size, String ver, String resulttype);

		private static native byte[] serializeNetworkLogNative(Object[] data);

    private static native byte[] serializeCrashLogNative(Object[] data);

    private static native byte[] serializeApploadLogNative(String gameDesc,
                                                                  String gameBinDigest,
                                                                  String deviceDesc,
                                                                  String crashReporterVer,
                                                                  String crashReportServer,
                                                                  String crashReportAgreement,
                                                                  String persistantName,
                                                                  String userId,
                                                                  String deviceInfo,
                                                                  String extraInfo,
                                                                  long creationTime,
                                                                  String simId,
                                                                  String operator);

    private static native Object deserializeCrashLogJobjStrNative(byte[] data);
    

    /**
     * One zero-length array is shared for every null native result, so callers cannot tell a null
     * result from an empty array returned by the native side.
     */
    private static final byte[] EMPTY = new byte[0];

    static byte[] serializeCrashLog(final Object[] crashLogData) {
        final byte[] originalResult = serializeCrashLogNative(crashLogData);
        final byte[] result = (originalResult == null)
                ? EMPTY
                : originalResult;

        return result;
    }

    static byte[] serializeBreadcrumb(final String breadcrumb, final long timestamp, final int seq) {
        final byte[] originalResult = serializeBreadcrumbNative(breadcrumb, timestamp, seq);
        final byte[] result = (originalResult == null)
                ? EMPTY
                : originalResult;

        return result;
    }

	/**
	 * timestamp and seq come first in the native argument list. The thirteen LogEntry getters
	 * follow in the order of the native parameters: name, path, hash, type, line, message, count,
	 * startTime, endTime, tag, size, extra, detail. net_bc must not be null.
	 */
	static byte[] serializeNetworkBreadcrumb(final LogEntry net_bc, final long timestamp, final int seq) {
		final byte[] originalResult = serializeNetworkBreadcrumbNative(timestamp, seq
			, net_bc.getName()
			, net_bc.getPath()
			, net_bc.getHash()
			, net_bc.getType()
			, net_bc.getLine()
			, net_bc.getMessage()
			, net_bc.getCount()
			, net_bc.getStartTime()
			, net_bc.getEndTime()
			, net_bc.getTag()
			, net_bc.getSize()
			, net_bc.getExtra()
			, net_bc.getDetail());
		final byte[] result = (originalResult == null)
			? EMPTY
			: originalResult;

		return result;
	}

    static byte[] serializeBinaryFileInfo(final String path, final String digest) {
        final byte[] originalResult = serializeBinaryFileInfoNative(path, digest);
        final byte[] result = (originalResult == null)
                ? EMPTY
                : originalResult;

        return result;
    }

		/**
		 * The getters map by position onto native parameters with different names. getName goes to
		 * domain, getHash to query, getLine to code, getMessage to body, getCount to duration,
		 * getStartTime to est_tm, getEndTime to edt_tm, getTag to info, getExtra to ver and
		 * getDetail to resulttype. Reordering either list changes which field lands where.
		 */
		static byte[] serializeNetworkLogData(final LogEntry net_log) {
			final byte[] originalResult = serializeNetworkLogDataNative(net_log.getName()
				, net_log.getPath()
				, net_log.getHash()
				, net_log.getType()
				, net_log.getLine()
				, net_log.getMessage()
				, net_log.getCount()
				, net_log.getStartTime()
				, net_log.getEndTime()
				, net_log.getTag()
				, net_log.getSize()
				, net_log.getExtra()
				, net_log.getDetail());
			final byte[] result = (originalResult == null)
				? EMPTY
				: originalResult;

			return result;
		}

		/**
		 * The array is passed through unchanged, so its element layout must be the one the native
		 * method reads, as with serializeCrashLog.
		 */
		static byte[] serializeNetworkLog(final Object[] logData) {
			final byte[] originalResult = serializeNetworkLogNative(logData);
			final byte[] result = (originalResult == null)
				? EMPTY
				: originalResult;

			return result;
		}

    /**
     * All thirteen values are passed in declaration order; only a null result is replaced.
     */
    static byte[] serializeApploadLog(final String gameDesc,
                                      final String gameBinDigest,
                                      final String deviceDesc,
                                      final String crashReporterVer,
                                      final String crashReportServer,
                                      final String crashReportAgreement,
                                      final String persistantName,
                                      final String userId,
                                      final String deviceInfo,
                                      final String extraInfo,
                                      final long creationTime,
                                      final String simId,
                                      final String operator) {
        final byte[] originalResult = serializeApploadLogNative(gameDesc, gameBinDigest, deviceDesc,
                                                                crashReporterVer, crashReportServer,
                                                                crashReportAgreement, persistantName,
                                                                userId, deviceInfo, extraInfo,
                                                                creationTime, simId, operator);
        final byte[] result = (originalResult == null)
                ? EMPTY
                : originalResult;

        return result;
    }
    
    /**
     * The result is either the native object or, for a null result, an empty String, so callers
     * must check its type before casting.
     */
    static Object deserializeCrashLogJobjStr(final byte[] data) {
		final Object originalResult = deserializeCrashLogJobjStrNative(data);
		final Object result = (originalResult == null)
                ? ""
                : originalResult;

        return result;
    }
}
