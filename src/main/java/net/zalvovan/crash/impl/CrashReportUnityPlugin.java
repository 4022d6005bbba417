/*
 * Static entry points for a Unity game, forwarding to CrashReporter and the CrashReportManager
 * singleton. initialize turns NDK support off for the mono scripting backend and on for any other
 * value before starting the reporter. The _log methods check their raw parameters and either pass
 * the Throwable on or wrap the values in a ThrowableUnity. They report only once the manager is
 * initialized: UNITY_UNCHECKED for crashes, UNITY_CHECKED for handled exceptions. Anything thrown
 * inside the five _log methods is swallowed, except that four of them rethrow ThreadDeath.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.lang.reflect.Array;

import net.zalvovan.crash.CrashReportConfig;
import net.zalvovan.crash.CrashReporter;

public class CrashReportUnityPlugin {
	public static void initialize( final Context context, final String crashServerUrl, final CrashReportConfig crashReportConfig )
	{
		Logger.info("CrashReportUnityPlugin.initialize(context, gameCode) called: " + crashServerUrl);
		// The backend must be non-null because equals is called on it. The match is exact, so any
		// value other than mono, including Mono, enables NDK support.
		String unityScriptingBackend = crashReportConfig.getUnityScriptingBackend();
		if(unityScriptingBackend.equals("mono"))
		{
			crashReportConfig.setNdkSupport(false);
		}
		else
		{
			crashReportConfig.setNdkSupport(true);
		}
		CrashReporter.initialize(context, crashServerUrl, crashReportConfig);
	}

	/**
	 * NDK support is then decided by whatever backend value a fresh CrashReportConfig carries.
	 */
	public static void initialize( final Context context, final String crashServerUrl )
	{
		CrashReportConfig crashReportConfig = new CrashReportConfig();;
		initialize(context, crashServerUrl, crashReportConfig);
	}

	public static void setUserKey( final String userKey )
	{
		CrashReportManager.getInstance().setUserKey(userKey);
	}

	public static void reportCustomLog( final String key, final String value )
	{
		CrashReportManager.getInstance().reportCustomLog(key, value);
	}

	public static void leaveBreadcrumb( final String s )
	{
		Logger.info("CrashReportUnityPlugin.leaveBreadcrumb called: " + s);
		CrashReporter.leaveBreadcrumb(s);
	}
	
	public static void logHandledException( final Throwable t ) 
	{
		Logger.info("CrashReportUnityPlugin.logHandledException(throwable) called: ");
		CrashReporter.logHandledException(t);
	}
	
	/**
	 * If the manager is not initialized, this exception is not reported, now or later. A null t
	 * throws inside the try and is swallowed.
	 */
	public static void _logCrashException( final Throwable t ) 
	{
		try
		{
			Logger.info("CrashReportUnityPlugin._logCrashException(throwable) called with throwable: " + t.getMessage());
			if( CrashReportManager.getInstance().isInitialized() )
			{
				CrashReportManager.getInstance().reportException(t, CrashTypes.CrashCategory.UNITY_UNCHECKED);
			}
		}
		catch (final ThreadDeath threadDeath)
		{
			throw threadDeath;
		}
		catch (final Throwable innerThrowable)
		{
		}
	}

	/**
	 * The four arrays are parallel per stack entry and must all be non-null and the same length.
	 * Example: lengths 3, 3, 3 and 2 fail the length check, so only a log line results. Unlike the
	 * other variants, this catch also swallows ThreadDeath.
	 */
	public static void _logCrashException(final String exceptionType, final String message, final String[] innerExceptionTypes, 
	final String[] innerExceptionMessages, final String[] stackTraceLines, final int codeLines[])
	{
		try {
			Logger.info("CrashReportUnityPlugin._logCrashException(String, String, String[], String[], String[], int[]) called: " + exceptionType + " " + message);
		
			if (exceptionType == null || message == null || stackTraceLines == null || innerExceptionTypes == null || innerExceptionMessages == null || codeLines == null) 
			{
				Logger.info("Unable to handle application crash. Missing parameters");
			}
			else if (!hasEqualLengthArrays(innerExceptionTypes, innerExceptionMessages, stackTraceLines, codeLines)) 
			{
				Logger.info("Unable to handle application crash. Missing stack elements");
			}
			else
			{			
				if( CrashReportManager.getInstance().isInitialized() )
				{
					CrashReportManager.getInstance().reportException(new ThrowableUnity(exceptionType, message, innerExceptionTypes, innerExceptionMessages, stackTraceLines, codeLines), CrashTypes.CrashCategory.UNITY_UNCHECKED);
				}
			}
		} catch (Throwable t) {
			// unexpected exception will not be sent
		}
	}
	
	/**
	 * Only the type, message and inner type array are null-checked. The other three arrays are
	 * passed on as given, possibly null, and their lengths are not compared.
	 */
	public static void _logHandledException( final String exceptionType, final String message, final String[] innerExceptionsTypes, final String stackTraces[], final String filenames[], final int codeLines[]) {
		try
		{
			Logger.info("CrashReportUnityPlugin._logHandledException(name, msg, classes, methods, files, lines) called: " + exceptionType);
			if (exceptionType == null || message == null || innerExceptionsTypes == null) 
			{
				Logger.info("Calling logHandledException with null parameter(s). Nothing will be report");
			} 
			else 
			{		
				if( CrashReportManager.getInstance().isInitialized() )
				{
					CrashReportManager.getInstance().reportException(new ThrowableUnity(exceptionType, message, innerExceptionsTypes, stackTraces, filenames, codeLines), CrashTypes.CrashCategory.UNITY_CHECKED);
				}
			}
		}
		catch (final ThreadDeath threadDeath)
		{
			throw threadDeath;
		}
		catch (final Throwable innerThrowable)
		{
		}
	}

	/**
	 * Takes the whole stack trace as one string, and all three arguments must be non-null.
	 */
	public static void _logCrashException(final String exceptionType, final String message, final String stackTrace){
		try
		{
			Logger.info("CrashReportUnityPlugin._logCrashException(String, String, String) called: " + exceptionType + message + stackTrace);
		
			if (exceptionType == null || message == null || stackTrace == null) 
			{
				Logger.info("Unable to handle application crash. Missing parameters");
			} 
			else 
			{
				if( CrashReportManager.getInstance().isInitialized() )
				{
					CrashReportManager.getInstance().reportException(new ThrowableUnity(exceptionType, message, stackTrace), CrashTypes.CrashCategory.UNITY_UNCHECKED);
				}
			}
		}
		catch (final ThreadDeath threadDeath)
		{
			throw threadDeath;
		}
		catch (final Throwable innerThrowable)
		{
		}
	}

	/**
	 * Reported as UNITY_CHECKED, the same category as the other handled variant.
	 */
	public static void _logHandledException(final String exceptionType, final String message, final String stackTrace) {
		try
		{
			Logger.info("CrashReportUnityPlugin._logHandledException(String, String, String) called: " + exceptionType + message + stackTrace);
		
			if (exceptionType == null || message == null || stackTrace == null) 
			{
				Logger.info("Unable to handle application crash. Missing parameters");
			} 
			else 
			{
				if( CrashReportManager.getInstance().isInitialized() )
				{
					CrashReportManager.getInstance().reportException(new ThrowableUnity(exceptionType, message, stackTrace), CrashTypes.CrashCategory.UNITY_CHECKED);
				}
			}
		}
		catch (final ThreadDeath threadDeath)
		{
			throw threadDeath;
		}
		catch (final Throwable innerThrowable)
		{
		}
	}

	//Helper method to validate that all arrays are non-null and of the same length
	private static boolean hasEqualLengthArrays(final Object... arrays){
		// Lengths are read through reflection, so String[] and int[] can be compared in one call.
		// Example: arrays of lengths 2, 2 and 3 return false at index 2. No arguments, or a null
		// first argument, also return false.
		if (arrays.length > 0 && arrays[0] != null) {
			final int expectedLength = Array.getLength(arrays[0]);
			for (int i = 1; i < arrays.length; i++) {
				if (arrays[i] == null) {
					return false;
				} else if (Array.getLength(arrays[i]) != expectedLength) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
}
