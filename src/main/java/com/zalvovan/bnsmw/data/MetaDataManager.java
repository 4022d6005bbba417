/*
 * Keeps app metadata and emoticon sets in a local SQLite database, refreshing them from a bundled
 * raw JSON resource or from JSON fetched over HTTP. updateMeta and updateEmoticonInfo queue work
 * on a single-thread executor. That work compares the versions or file names stored in
 * SharedPreferences with the incoming ones and picks the local or remote source. Metadata is
 * flattened into the MetaData table. Each emoticon set is downloaded as a zip into files/Emoticon
 * by an AsyncTask, and its emoticonSet row records the outcome as "s" or "f", with its meta rows
 * added on success. The public getters submit their queries to the same executor and block for the
 * result, and init must run once before any other call because it sets the context, database and
 * executor.
 */
package com.zalvovan.bnsmw.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MetaDataManager {

	private static String TAG = MetaDataManager.class.getName();
	
	/**
	 * Name of the SharedPreferences file that holds the applied metadata version and the emoticon
	 * info file name, kept apart from the SQLite tables.
	 */
	private final String FILENAME_META_DATA = "PreferenceMetaData";
	/**
	 * Preference key for the version of the last applied metadata file; updateMeta compares it as
	 * a float with the incoming version.
	 */
	private final String KEY_CURRENT_META_FILE_VERSION = "currentMetaFileVersion";
	/**
	 * Preference key for the emoticon info file name stored by finished download tasks;
	 * updateEmoticonInfo compares it with the name at the end of the incoming URL.
	 */
	private final String KEY_CURRENT_EMOTICON_INFO_FILE_NAME = "currentEmoticonInfoFileName";
	
	private Context context;
	
	/**
	 * Both handles come from the same DBHelper in init; updates go through the writable one and
	 * queries through the readable one.
	 */
	private SQLiteDatabase writableDatabase;
	private SQLiteDatabase readableDatabase;
	private DBHelper dbHelper;
	// 이모티콘 정보
	private JSONObject savedEmoticonInfo;
	/**
	 * Single worker thread, so update tasks and public queries run one at a time in submission
	 * order. Zip downloads run on AsyncTask threads instead, so their table writes can land after
	 * later queries.
	 */
	private ExecutorService metaExecutor;
	
	/**
	 * Folder name under getFilesDir(); DownloadZipFileAsyncTask unpacks into a folder with the
	 * same literal name.
	 */
	public final String EMOTICON_FILE_PATH = "Emoticon";
	// The emoticon images' folder under the files folder, as a path to append to getFilesDir().
	public final String LOCAL_EMOTICON_PATH = "/" + EMOTICON_FILE_PATH;
	
	// 로컬 데이터 버전 값
	private String localMetaFileVersion = "2.00";
	// 로컬 이모티콘 파일명
	private String localEmoticonInfoFileName = "bnsmw_emoticoninfo_001_ko.json";
	
	// GMC에서 받은 이모티콘 파일명
	private String savedGmc2EmoticonInfoFileName = "";
	
	/**
	 * Column names of the MetaData table, whose primary key is the pair (key, subKey); both
	 * updateMetaData and updateEmoticonMetaData write rows here.
	 */
	private static class MetaDataEntry implements BaseColumns {
		public static final String TABLE_NAME = "MetaData";
		public static final String COLUMN_NAME_KEY = "key";
		public static final String COLUMN_NAME_SUB_KEY = "subKey";
		public static final String COLUMN_NAME_VALUE = "value";
	}
	
	/**
	 * Column names of the emoticonSet table, one row per set keyed by name; state holds "s" after
	 * a successful download and "f" after a failed one.
	 */
	private static class EmoticonSetEntry implements BaseColumns {
		public static final String TABLE_NAME = "emoticonSet";
		public static final String COLUMN_NAME_NAME = "name";
		public static final String COLUMN_NAME_VERSION = "version";
		public static final String COLUMN_NAME_STATE = "state";
		public static final String COLUMN_NAME_ORDER = "emoticonOrder";
		public static final String COLUMN_NAME_DOWNLOADURL = "downloadURL";
		public static final String COLUMN_NAME_TOTAL = "total";
	}

	/**
	 * Holder idiom: the single instance is built when this nested class is first loaded, which
	 * happens on the first getInstance call.
	 */
	private static class MetaDataManagerHolder {
		static final MetaDataManager instance = new MetaDataManager();
	} 

	public static MetaDataManager getInstance() {
		return MetaDataManagerHolder.instance;
	}

	/**
	 * Must run before any other method, since every path uses context, the database handles or
	 * metaExecutor. Opening the database here runs DBHelper.onCreate on first use, or
	 * onUpgrade/onDowngrade when DATABASE_VERSION differs.
	 */
	public void init(Context context) {
		this.context = context;
		dbHelper = new DBHelper(context);
		writableDatabase = dbHelper.getWritableDatabase();
		readableDatabase = dbHelper.getReadableDatabase();
		metaExecutor = Executors.newSingleThreadExecutor();
	}

	/**
	 * Queues a task that loads metadata from the server-given jsonPath, from the bundled file, or
	 * not at all. Example: with no stored version, incoming "2.10" gives 2.00 < 2.10, so jsonPath
	 * is fetched; incoming "1.50" loads the bundled file instead; a stored "2.10" against incoming
	 * "2.10" changes nothing.
	 */
	public void updateMeta(final JSONObject metaResultData) {
		
		// MetaData 신규 버전 확인
		Runnable metaTask = new Runnable() {
			@Override
			public void run() {
				String version = "";
				String jsonPath = "";
				
				try {
					// A missing field leaves its string empty, which routes the task to the
					// keep-existing or bundled-file branch below.
					version = metaResultData.getString("version");
					jsonPath = metaResultData.getString("jsonPath");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// 기존 메타 데이터 파일 버전 취득
				String savedVersion = getValue(KEY_CURRENT_META_FILE_VERSION);
				
				Log.d(TAG, "updateMetaData(" + version + ", " + savedVersion + ")");
				
				// The stored value is empty until some metadata file has been applied. Both
				// branches compare float-parsed versions, e.g. "2.10" parses to 2.1 and so ranks
				// below "2.9".
				if (!TextUtils.isEmpty(savedVersion)) { // 기존 메타 버전 있음
					if (TextUtils.isEmpty(version) || TextUtils.isEmpty(jsonPath)) {
						// 조회된 메타 정보가 없으면 기존 데이터 유지
					} else {
						// 기존 메타 버전과 비교
						if (Float.parseFloat(savedVersion) < Float.parseFloat(version)) {
							getGMC2MetaFile(version, jsonPath);
						}
			
					}
				} else { // 기존 메타 버전 없음
					if (TextUtils.isEmpty(version) || TextUtils.isEmpty(jsonPath)) {
						// With no server data and no stored version, the bundled file is the only
						// source.
						getLocalMetaFile();
					} else {
						// 로컬 메타 버전과 비교
						// gmc.meta 버전 (float) > local 2.00
						if (Float.parseFloat(localMetaFileVersion) < Float.parseFloat(version)) {
							getGMC2MetaFile(version, jsonPath);
						}
						
						// local 2.00 >= gmc.meta 버전 (float) 
						else {
							getLocalMetaFile();
						}
					}
				}
			}
		};
		// Runs on metaExecutor, so it waits behind earlier updates and delays later getMetaData
		// calls until it returns.
		metaExecutor.execute(metaTask);
	}

	
	/**
	 * Queues a task that takes the file name after the last slash of the URL
	 * (".../info/set_002.json" gives "set_002.json"; a URL without a slash yields itself). It
	 * compares that name with the stored and bundled names to choose between fetching the new info
	 * file, loading the bundled one, or retrying failed sets.
	 */
	public void updateEmoticonInfo(final String gmc2EmoticonInfoUrl) {
		Runnable infoTask = new Runnable() {
			@Override
			public void run() {
				// URL의 마지막 경로가 파일명
				int lastSlashIdx = gmc2EmoticonInfoUrl.lastIndexOf("/");
				String fileName = gmc2EmoticonInfoUrl.substring(lastSlashIdx + 1);
				
				// 기존 이모티콘 파일명
				String savedFileName = getValue(KEY_CURRENT_EMOTICON_INFO_FILE_NAME);

				Log.d(TAG, "updateEmoticonInfo(" + fileName + ", " + savedFileName + ")");
				
				// 기존 이모티콘 정보 가져오기
				savedEmoticonInfo = getEmoticonInfo();

				// This parsed object is read only by the retry branch (checkEmoticonDownload); the
				// other branches load their own copy of the info.
				JSONObject jsonObject = null;
				
				// A URL naming the bundled file is read from the raw resource instead of the
				// network.
				if (fileName.equals(localEmoticonInfoFileName)) {
					// 로컬 jsonFile 가져오기
					jsonObject = getEmoticonInfoFromJsonFile();
				} else {
					// gmc2 jsonFile 가져오기
					jsonObject = getEmoticonInfoFromJsonFile(gmc2EmoticonInfoUrl);
				}
				
				// 기존파일명 있을경우
				if (!TextUtils.isEmpty(savedFileName)) {
					// 파일명 있음 && 파일명 다를경우
					if (!TextUtils.isEmpty(fileName) && !savedFileName.equalsIgnoreCase(fileName)) {
						// Gmc2.0 이모티콘 파일 가져오기
						getGMC2EmoticonInfoFile(gmc2EmoticonInfoUrl);
					} else {
						// 이모티콘 정보 업데이트 
						checkEmoticonDownload(savedEmoticonInfo, jsonObject);
					}
				} //  기존파일이 없을경우 
				else {
					
					// 파일명 있음 && 기존 local 파일명이랑 다를경우 
					if (!TextUtils.isEmpty(fileName) && !localEmoticonInfoFileName.equalsIgnoreCase(fileName)) {
						// Gmc2.0 이모티콘 파일 가져오기
						getGMC2EmoticonInfoFile(gmc2EmoticonInfoUrl);
					} else {
						
						// local 이모티콘 파일 가져오기
						getLocalEmoticonInfoFile();
					}
				}
			}
		};
		// Same single-thread queue as updateMeta, so the two tasks never overlap.
		metaExecutor.execute(infoTask);
	}

	/**
	 * Snapshots the emoticonSet table as {name: {version, state, order, total, downloadURL}}, the
	 * shape both check methods compare against; an empty table gives an empty object.
	 */
	private JSONObject getEmoticonInfo () {
		JSONObject emoticonInfo = new JSONObject();
		
		Cursor cursor = readableDatabase.query(true, EmoticonSetEntry.TABLE_NAME, 
				null, null, null, null, null, null, null);
		
		while (cursor.moveToNext()) {
			try {

				JSONObject item = new JSONObject();
				item.put("version", cursor.getInt(cursor.getColumnIndexOrThrow(EmoticonSetEntry.COLUMN_NAME_VERSION)));
				item.put("state", cursor.getString(cursor.getColumnIndexOrThrow(EmoticonSetEntry.COLUMN_NAME_STATE)));
				item.put("order", cursor.getInt(cursor.getColumnIndexOrThrow(EmoticonSetEntry.COLUMN_NAME_ORDER)));
				item.put("total", cursor.getInt(cursor.getColumnIndexOrThrow(EmoticonSetEntry.COLUMN_NAME_TOTAL)));
				item.put("downloadURL", cursor.getString(cursor.getColumnIndexOrThrow(EmoticonSetEntry.COLUMN_NAME_DOWNLOADURL)));
				
				// Name is the primary key, so each set appears once and put never overwrites an
				// earlier entry.
				emoticonInfo.put(cursor.getString(cursor.getColumnIndexOrThrow(EmoticonSetEntry.COLUMN_NAME_NAME)), item);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return emoticonInfo;
	}
	
	/**
	 * Syncs the table with a full info object. Sets missing from it lose their row, then each set
	 * that is new or has a higher version is downloaded. Example: saved {P1 v1, P3 v1} and new {P1
	 * v2, P2 v1} delete P3 and download P1 and P2. Relies on savedEmoticonInfo having been
	 * refreshed by updateEmoticonInfo first.
	 */
	private void checkEmoticonDownloadNew(JSONObject newEmoticonInfo) {
		Iterator<String> keys = savedEmoticonInfo.keys();
		
		// A null object means the info could not be read; returning here keeps every existing row.
		if (newEmoticonInfo == null) {
			Log.w(TAG, "checkEmoticonDownloadNew newEmoticonInfo is null");
			return ;
		}
		
		// 1. 신규 메타 파일에 존재하지 않는 이모티콘 set  삭제
		while (keys.hasNext()) {
			String key = keys.next();
			
			// Only the emoticonSet row is deleted; MetaData rows keyed by this set name and files
			// already unpacked stay.
			if (!newEmoticonInfo.has(key)) {
				String[] whereArgs = {key};
				@SuppressWarnings("unused")
				int intRowSavedEmoticonInfo = writableDatabase.delete(EmoticonSetEntry.TABLE_NAME, EmoticonSetEntry.COLUMN_NAME_NAME+" = ?", whereArgs);
			}
		}
		
		// 2. 신규 이모티콘 set 추가
		Iterator<String> keys2 = newEmoticonInfo.keys();

		// 신규 set 메타정보 업데이트 
		while (keys2.hasNext()) {
			String key = keys2.next();
			JSONObject jsonSet;
			
			try {
				// A set lacking version, downloadURL, order or a meta object throws here or just
				// below and is skipped by the catch, so it is neither added nor updated.
				jsonSet = newEmoticonInfo.getJSONObject(key);

				if (jsonSet != null) {
					int version 			= jsonSet.getInt("version");
					String downloadURL 		= jsonSet.getString("downloadURL");
					@SuppressWarnings("unused")
					int order				= jsonSet.getInt("order");
					JSONObject jsonEmoticon	= jsonSet.getJSONObject("meta");
					
					Log.d(TAG, "......."+"version"+version + ","+ savedEmoticonInfo);
					/**
					 * 없는경우 
					 * 있는데 버전 낮을경우 
					 */
					if (!savedEmoticonInfo.has(key)) {
						
						if (!TextUtils.isEmpty(downloadURL) && jsonEmoticon != null) {
							// Starts an asynchronous download; the set's row is written only when
							// that task finishes.
							emoticonDownload(key, jsonSet);
						}
						
					} else if (savedEmoticonInfo.getJSONObject(key).getInt("version") < version) {
						if (!TextUtils.isEmpty(downloadURL) && jsonEmoticon != null) {
							emoticonDownload(key, jsonSet);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}	
	}
	
	/**
	 * Fetches and parses JSON from a URL, blocking the calling thread on the AsyncTask result.
	 * Returns null when the fetch or parse fails, and the empty object only when the wait itself
	 * is interrupted or fails.
	 */
	private JSONObject getEmoticonInfoFromJsonFile(String gmc_urls) {
		
		JSONObject jsonObjectFromFile = new JSONObject();
		
		try {
			jsonObjectFromFile = new JSONFileAsyncTask().execute(gmc_urls).get();

		} catch (InterruptedException e) {
			e.printStackTrace();

		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		return jsonObjectFromFile;
	}
	
	
	/**
	 * Reads the bundled emoticon info from the raw resource named like localEmoticonInfoFileName
	 * without ".json"; returns null if it cannot be read or parsed.
	 */
	private JSONObject getEmoticonInfoFromJsonFile() {

		InputStream inputStream = context.getResources()
				.openRawResource(Utils.getResourceId(context, "raw", localEmoticonInfoFileName.replace(".json", "")));
		JSONObject jsonEmoticonInfoSet = getJSONObjectFromFile(inputStream);
		
		return jsonEmoticonInfoSet;
		
	}
	
	// savedEmoticonInfo : 기존 DB 테이블 
	// newEmoticonInfo : gmc2 데이터 
	
	private void checkEmoticonDownload(JSONObject savedEmoticonInfo, JSONObject newEmoticonInfo) {
		// Retry pass: each saved set whose state is "f" is downloaded again from the same-named
		// entry in the new info, provided that entry has a meta object. A saved set absent from
		// the new info makes getJSONObject throw and is skipped.
		Iterator<String> keys = savedEmoticonInfo.keys();

		if (newEmoticonInfo == null) {
			Log.w(TAG, "checkEmoticonDownload jsonObject is null");
			return ;
		}
		
		// 다운로드 실패한 set 다시 받기
		while (keys.hasNext()) {
			String key = keys.next();
			JSONObject jsonEmoticonSet;

			try {
				jsonEmoticonSet = savedEmoticonInfo.getJSONObject(key);
				Log.d(TAG, "checkEmoticonDownload: " + jsonEmoticonSet);
				
				if (jsonEmoticonSet != null) {
					String state 			= jsonEmoticonSet.getString("state");

					// Sets marked "s" are left alone here even when the new info holds a higher
					// version.
					if (state.equals("f")) {
					
						JSONObject newEmoticonSet = newEmoticonInfo.getJSONObject(key);
						
						if(newEmoticonSet.has("meta")) {	
							//gmc2 에 meta 정보가 있을경우 
							Log.d(TAG, "jsonEmoticonSet: " + newEmoticonSet);
							emoticonDownload(key, newEmoticonSet);
						}
						
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Passes the set as a JSON string so the task can rebuild it on its own thread;
	 * AsyncTask.execute runs such tasks one after another on a shared background thread.
	 */
	private void emoticonDownload(String key, JSONObject emoticonInfo) {
		new DownloadZipFileAsyncTask().execute(key, emoticonInfo.toString());
	}
	
	/**
	 * Downloads one set's zip, unpacks it into files/Emoticon, then records the set in emoticonSet
	 * with state "s" or "f". params[0] is the set name and params[1] is its JSON.
	 */
	private class DownloadZipFileAsyncTask extends AsyncTask<String, Void, Void> {
		@Override
		protected Void doInBackground(String... params) {
			String key = params[0];

			JSONObject savedEmoticonInfo = new JSONObject();
			
			String value = params[1];
			boolean isSuccess = false;

			try {
				JSONObject jsonSet = new JSONObject(value);
				
				// Wrapped as {name: set} so updateEmoticonInfo, which iterates over set names,
				// handles just this set.
				savedEmoticonInfo.put(key, jsonSet);
				
				URL url = new URL(jsonSet.getString("downloadURL"));
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				urlConnection.connect();
				
				// 받은 zip 파일을 Emoticon 폴더에 풀기
				ZipInputStream inputStream = new ZipInputStream(new BufferedInputStream(urlConnection.getInputStream()));

				ZipEntry ze;
				// getNextEntry moves the stream to the next entry; the read loop below returns -1
				// at the end of that entry, not at the end of the whole archive.
				while ((ze = inputStream.getNextEntry()) != null) {
					File folder = new File(context.getFilesDir(), "Emoticon");
					if (!folder.exists()) {
						folder.mkdirs();
					}

					File file = new File(folder, ze.getName());
					// Canonical paths resolve ".." and links, so an entry such as "../x" that
					// lands outside the Emoticon folder aborts the whole set with an IOException,
					// and the set is marked "f".
					String folderPath = folder.getCanonicalPath();
					String filePath = file.getCanonicalPath();
					if (!filePath.startsWith(folderPath + File.separator)) {
						throw new IOException("Zip entry is outside of the target folder: " + ze.getName());
					}

					if (ze.isDirectory()) {
						if (!file.exists()) {
							file.mkdirs();
						}
					} else {
						// An existing file of the same name is replaced, so a re-download
						// overwrites earlier images.
						if (file.exists()) {
							file.delete();
						}
						int count;
						byte[] buffer = new byte[1024];
						FileOutputStream fileOutputStream = new FileOutputStream(file);
						BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 1024);
						while ((count = inputStream.read(buffer, 0, 1024)) != -1) {
							bufferedOutputStream.write(buffer, 0, count);
						}
						bufferedOutputStream.flush();
						bufferedOutputStream.close();
					}
				}
				inputStream.close();
				// Reached only after every entry is unpacked; any IO or JSON failure leaves it
				// false.
				isSuccess = true;
			} catch (IOException e) {
				e.printStackTrace();

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// updateEmoticonInfo returns 1 for any non-null input, so the file name below is
			// stored after failed downloads as well as successful ones. The name is read from the
			// shared savedGmc2EmoticonInfoFileName at completion time.
			String state = isSuccess == true ? "s" : "f";
			// 이모티콘 세트 메타데이터 업데이트
			if (updateEmoticonInfo(savedEmoticonInfo, state) > 0) {
				setKeyValue(KEY_CURRENT_EMOTICON_INFO_FILE_NAME, savedGmc2EmoticonInfoFileName);
			}
			return null;
		}
	}

	/**
	 * Applies the bundled metadata file: its "etc" object is written to MetaData, and when that
	 * write reports success the stored version becomes localMetaFileVersion.
	 */
	private void getLocalMetaFile() {
		Log.d(TAG, "getLocalMetaFile");
		// META 데이터 업데이트
		
		InputStream inputStream = context.getResources().openRawResource(Utils.getResourceId(context, "raw", "bnsmw_metainfo_200.json".replace(".json", "")));
		JSONObject jsonObject = getJSONObjectFromFile(inputStream);
		if (jsonObject.has("etc")) {
			try {
				if (updateMetaData(jsonObject.getJSONObject("etc")) > 0) {
					setKeyValue(KEY_CURRENT_META_FILE_VERSION, localMetaFileVersion);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Fetches metadata from jsonPath, blocking until the AsyncTask returns. On success the "etc"
	 * object is written and the given version stored. On failure the bundled file is applied only
	 * when no version was ever stored, so existing data is otherwise kept.
	 */
	private void getGMC2MetaFile(String version, String jsonPath) {
		
		JSONObject jsonObjectFromFile = null;
		
		try {
			jsonObjectFromFile = new JSONFileAsyncTask().execute(jsonPath).get();
			
		} catch (InterruptedException e) {
			e.printStackTrace();

		} catch (ExecutionException e) {
			e.printStackTrace();
		}

		if (jsonObjectFromFile != null && jsonObjectFromFile.has("etc")) {
			try {
				if (updateMetaData(jsonObjectFromFile.getJSONObject("etc")) > 0) {
					setKeyValue(KEY_CURRENT_META_FILE_VERSION, version);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			
			// gmc 파일 가져오다가 실패 
			// 기존 메타 데이터 버전 가져오기
			
			String savedVersion = getValue(KEY_CURRENT_META_FILE_VERSION);
			
			if (TextUtils.isEmpty(savedVersion)) {
				getLocalMetaFile();
			} 
			// 기존 데이터 있음 ,파일가져오기실패한거니 pass 
		}
	}
	
	/**
	 * Loads the bundled emoticon info, sets its name as the one download tasks will store, then
	 * syncs the sets against it.
	 */
	private void getLocalEmoticonInfoFile() {
		
		InputStream inputStream = context.getResources()
			.openRawResource(Utils.getResourceId(context, "raw", localEmoticonInfoFileName.replace(".json", "")));
		
		JSONObject jsonEmoticonInfoSet = getJSONObjectFromFile(inputStream);
		
		// Must be set before checkEmoticonDownloadNew starts downloads, since each finished task
		// stores this value.
		savedGmc2EmoticonInfoFileName = localEmoticonInfoFileName;
		// 로컬파일 이모티콘 리소스 다운받기 
		checkEmoticonDownloadNew(jsonEmoticonInfoSet);
	}
	

	/**
	 * Fetches the remote emoticon info file and syncs sets against it; the name after the last
	 * slash becomes the name download tasks store. A failed fetch passes null, which
	 * checkEmoticonDownloadNew ignores.
	 */
	private void getGMC2EmoticonInfoFile(String gmcEmoticonInfoFileUrl) {
		
		int lastSlashIdx = gmcEmoticonInfoFileUrl.lastIndexOf("/");
		String infoFileName = gmcEmoticonInfoFileUrl.substring(lastSlashIdx + 1);
		
		JSONObject jsonEmoticonInfoSet = null;
		
		try {
			jsonEmoticonInfoSet = new JSONFileAsyncTask().execute(gmcEmoticonInfoFileUrl).get();
			
		} catch (InterruptedException e) {
			e.printStackTrace();

		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		savedGmc2EmoticonInfoFileName = infoFileName;
		
		// Gmc에서 이모티콘 정보를 불러왔을 경우
		checkEmoticonDownloadNew(jsonEmoticonInfoSet);
	}

	/**
	 * 메타정보 업데이트
	 */
	private int updateMetaData(JSONObject jsonMetaSet) {

		// Flattens three levels of "etc" into rows: {A: {1: {value: x}}} becomes (key A, subKey
		// "1_value", value x), which getMetaData(A, 1) reads back. replace overwrites any row with
		// the same (key, subKey). Returns -1 for null, otherwise 1 even when a malformed key was
		// skipped.
		Log.d(TAG, "updateMetaData");
		if (jsonMetaSet == null) {
			return -1;
		}

		writableDatabase.beginTransaction();

		Iterator<String> it = jsonMetaSet.keys();
		while (it.hasNext()) {
			String key = it.next();
			try {
				// A JSON error stops only the rest of this key; rows already replaced stay in the
				// transaction, which is still committed.
				JSONObject jsonMeta = jsonMetaSet.getJSONObject(key);
				Iterator<String> subKeyIt = jsonMeta.keys();

				while (subKeyIt.hasNext()) {
					String subKey = subKeyIt.next();
					JSONObject jsonSubKeySet = jsonMeta.getJSONObject(subKey);
					Iterator<String> valueKeyIt = jsonSubKeySet.keys();

					while (valueKeyIt.hasNext()) {
						String valueKey = valueKeyIt.next();

						ContentValues values = new ContentValues();
						values.put(MetaDataEntry.COLUMN_NAME_KEY, key);
						values.put(MetaDataEntry.COLUMN_NAME_SUB_KEY, subKey + "_" + valueKey);
						values.put(MetaDataEntry.COLUMN_NAME_VALUE, jsonSubKeySet.getString(valueKey));
						
						Log.d(TAG, "data saved: " + key + ", " + subKey + "_" + valueKey + ", " + jsonSubKeySet.getString(valueKey));
						
						writableDatabase.replace(MetaDataEntry.TABLE_NAME, null, values);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		writableDatabase.setTransactionSuccessful();
		writableDatabase.endTransaction();

		return 1;
	}

	/**
	 * 이모티콘 세트 단위 메타정보 업데이트
	 */
	private int updateEmoticonMetaData(JSONObject jsonMetaSet) {
		// Writes one level of set meta, e.g. {"P1": {"total": "8"}} becomes (key P1, subKey total,
		// value 8). When called from updateEmoticonInfo, its transaction nests inside the one
		// already open there.
		Log.d(TAG, "updateMetaData");
		if (jsonMetaSet == null) {
			return -1;
		}
		//{"P1": {"total": "8"}}
		writableDatabase.beginTransaction();

		Iterator<String> it = jsonMetaSet.keys();
		while (it.hasNext()) {
			String key = it.next();
			try {
				JSONObject jsonSubKeySet = jsonMetaSet.getJSONObject(key);
				Iterator<String> SubKeyIt = jsonSubKeySet.keys();

				while (SubKeyIt.hasNext()) {
					String subKey = SubKeyIt.next();
					String subValue = jsonSubKeySet.getString(subKey);
					

					ContentValues values = new ContentValues();
					values.put(MetaDataEntry.COLUMN_NAME_KEY, key);
					values.put(MetaDataEntry.COLUMN_NAME_SUB_KEY, subKey);
					values.put(MetaDataEntry.COLUMN_NAME_VALUE, subValue);
				
					writableDatabase.replace(MetaDataEntry.TABLE_NAME, null, values);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		

		writableDatabase.setTransactionSuccessful();
		writableDatabase.endTransaction();

		return 1;
	}
	
	/**
	 * 이모티콘 세트 정보 업데이트
	 * @param state 다운로드에 대한 결과 값
	 */
	private int updateEmoticonInfo(JSONObject jsonEmoticonInfoSet, String state) {
		// Builds one emoticonSet row per set name from version, order, downloadURL and total,
		// ignoring other keys, and stamps it with the given state. Meta is stored through
		// updateEmoticonMetaData only when state is "s", so a failed set keeps whatever meta rows
		// it had. Returns -1 for null, else 1.
		Log.d(TAG, "updateEmoticonInfo" + jsonEmoticonInfoSet + ", " + state);
		if (jsonEmoticonInfoSet == null) {
			return -1;
		}

		writableDatabase.beginTransaction();

		Iterator<String> it = jsonEmoticonInfoSet.keys();
		while (it.hasNext()) {
			String key = it.next();
			JSONObject jsonEmoticonSet;
			
			try {
				jsonEmoticonSet = jsonEmoticonInfoSet.getJSONObject(key);
				Iterator<String> valueKeyIt = jsonEmoticonSet.keys();
				
				ContentValues values = new ContentValues();
				values.put(EmoticonSetEntry.COLUMN_NAME_NAME, key);
				values.put(EmoticonSetEntry.COLUMN_NAME_STATE, state);

				while (valueKeyIt.hasNext()) {
					String valueKey = valueKeyIt.next();
					
					if (valueKey.equals("version")) {
						values.put(EmoticonSetEntry.COLUMN_NAME_VERSION, jsonEmoticonSet.getInt(valueKey));
					} else if (valueKey.equals("order")) {
						values.put(EmoticonSetEntry.COLUMN_NAME_ORDER, jsonEmoticonSet.getInt(valueKey));
					} else if (valueKey.equals("downloadURL")) {
						values.put(EmoticonSetEntry.COLUMN_NAME_DOWNLOADURL, jsonEmoticonSet.getString(valueKey));
					} else if (valueKey.equals("total") ) {
						values.put(EmoticonSetEntry.COLUMN_NAME_TOTAL, jsonEmoticonSet.getString(valueKey));
					} else if (valueKey.equals("meta") && state.equals("s")) {
						JSONObject jsonItemSet = jsonEmoticonSet.getJSONObject(valueKey);

						JSONObject jsonEmoticonMetaSet = new JSONObject();
						jsonEmoticonMetaSet.put(key, jsonItemSet);

						updateEmoticonMetaData(jsonEmoticonMetaSet);
					}
				}
				
				// replace is keyed on name, so a re-download overwrites the whole previous row;
				// columns absent from the JSON are written empty rather than kept.
				writableDatabase.replace(EmoticonSetEntry.TABLE_NAME, null, values);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		writableDatabase.setTransactionSuccessful();
		writableDatabase.endTransaction();

		return 1;
	}
	
	/**
	 * Returns every subKey/value pair stored under key, e.g. {"1_value": x} for rows written by
	 * updateMetaData. The query runs on metaExecutor while this thread waits; if the wait is
	 * interrupted or fails, the empty map is returned.
	 */
	public Map<String, String> getMetaDataMap(final String key) {
		Map<String, String> map = new HashMap<String, String>();
		
		Callable<Map<String, String>> task = new Callable<Map<String, String>>() {
			@Override
			public Map<String, String> call() throws Exception {
				
				Map<String, String> m = new HashMap<String, String>();
				
				if (TextUtils.isEmpty(key)) {
					return m;
				}
				
				String[] whereArgs = {key};
				
				String[] queryColumns = {
						MetaDataEntry.COLUMN_NAME_SUB_KEY,
						MetaDataEntry.COLUMN_NAME_VALUE
				};
				
				Cursor cursor = readableDatabase.query(
						true,
						MetaDataEntry.TABLE_NAME,
						queryColumns,
						MetaDataEntry.COLUMN_NAME_KEY + " = ?",
						whereArgs,
						null,
						null,
						null,
						null
				);
				
				while (cursor.moveToNext()) {
					m.put(
							cursor.getString(cursor.getColumnIndexOrThrow(MetaDataEntry.COLUMN_NAME_SUB_KEY)),
							cursor.getString(cursor.getColumnIndexOrThrow(MetaDataEntry.COLUMN_NAME_VALUE))
					);
				}
				
				return m;
			}
		};
		Future<Map<String,String>> future = metaExecutor.submit(task);
		
		try {
			map = future.get();
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		return map;
	}
	
	
	/**
	 * 데이터베이스에 저장된 메타데이터 중 key와 subKey가 일치하는 데이터의 value 찾기
	 */
	public String getMetaData(final String key, final String subKey) {
		// Looks up one value by key and subKey on metaExecutor, waiting for the result. Empty
		// arguments, no matching row or a failed wait all give an empty string.
		String s = "";
		
		Callable<String> task = new Callable<String>() {
			@Override
			public String call() throws Exception {
				
				String value = "";
				
				if (TextUtils.isEmpty(key) || TextUtils.isEmpty(subKey)) {
					return value;
				}
				
				String[] whereArgs = {key, subKey};
				
				String[] queryColumns = {
						MetaDataEntry.COLUMN_NAME_VALUE
				};
				
				Cursor cursor = readableDatabase.query(
						MetaDataEntry.TABLE_NAME,
						queryColumns,
						MetaDataEntry.COLUMN_NAME_KEY + " = ? AND " + MetaDataEntry.COLUMN_NAME_SUB_KEY + " = ?",
						whereArgs,
						null,
						null,
						null
				);
				
				// The primary key (key, subKey) allows at most one matching row, so only the first
				// is read.
				if (cursor.moveToNext()) {
					value = cursor.getString(cursor.getColumnIndexOrThrow(MetaDataEntry.COLUMN_NAME_VALUE));
				}
				cursor.close();
				
				return value;
			}
		};
		Future<String> future = metaExecutor.submit(task);
		
		try {
			s = future.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		return s;
	}
	
	/**
	 * 데이터베이스에 저장된 메타 데이터 중 subKey가 index인 데이터의 value 반환하기
	 */
	public String getMetaData(String key, int index) {
		// Builds the subKey that updateMetaData writes for an inner "value" field, e.g. index 3
		// gives "3_value".
		return getMetaData(key, Integer.toString(index) + "_" + "value");
	}
	
	/**
	 * 데이터베이스에 저장된 이모티콘 셋 정보 반환하기
	 */
	public List<EmoticonSet> getEmoticonSet() {
		
		// Lists all sets ordered by emoticonOrder ascending, each with its meta map, waiting on
		// metaExecutor; an empty list comes back if the wait fails.
		List<EmoticonSet> emoticonSet = new ArrayList<EmoticonSet>();
		
		Callable<List<EmoticonSet>> task = new Callable<List<EmoticonSet>>() {
			@Override
			public List<EmoticonSet> call() throws Exception {
				
				List<EmoticonSet> emoticonSet = new ArrayList<EmoticonSet>();
				
				Cursor cursor = readableDatabase.query(
						true,
						EmoticonSetEntry.TABLE_NAME,
						null,
						null,
						null,
						null,
						null,
						EmoticonSetEntry.COLUMN_NAME_ORDER + " ASC",
						null
				);
				
				while (cursor.moveToNext()) {
					
					EmoticonSet item = new EmoticonSet();
					
					String name = cursor.getString(cursor.getColumnIndexOrThrow(EmoticonSetEntry.COLUMN_NAME_NAME));
					item.setName(name);
					item.setVersion(cursor.getInt(cursor.getColumnIndexOrThrow(EmoticonSetEntry.COLUMN_NAME_VERSION)));
					item.setOrder(cursor.getInt(cursor.getColumnIndexOrThrow(EmoticonSetEntry.COLUMN_NAME_ORDER)));
					item.setDownloadUrl(cursor.getString(cursor.getColumnIndexOrThrow(EmoticonSetEntry.COLUMN_NAME_DOWNLOADURL)));
					item.setTotal(cursor.getInt(cursor.getColumnIndexOrThrow(EmoticonSetEntry.COLUMN_NAME_TOTAL)));
					// Calls the direct helper rather than getMetaDataMap because this code already
					// runs on the single metaExecutor thread, and submitting to it and waiting
					// would never complete.
					Map<String, String> meta = getEmoticonMetaDataMap(name);
					item.setMeta(meta);
					
					emoticonSet.add(item);
				}
				
				return emoticonSet;
			}
		};
		Future<List<EmoticonSet>> future = metaExecutor.submit(task);
		
		try {
			emoticonSet = future.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		
		return emoticonSet;
	}
	
	/**
	 * Same query as getMetaDataMap but run on the caller's thread, for code that is already on
	 * metaExecutor.
	 */
	private Map<String, String> getEmoticonMetaDataMap(String key) {
		Map<String, String> map = new HashMap<String, String>();
		
		if (TextUtils.isEmpty(key)) {
			return map;
		}
		
		String[] whereArgs = {key};
		
		String[] queryColumns = {
				MetaDataEntry.COLUMN_NAME_SUB_KEY,
				MetaDataEntry.COLUMN_NAME_VALUE
		};
		
		Cursor cursor = readableDatabase.query(
				true,
				MetaDataEntry.TABLE_NAME,
				queryColumns,
				MetaDataEntry.COLUMN_NAME_KEY + " = ?",
				whereArgs,
				null,
				null,
				null,
				null
		);
		
		while (cursor.moveToNext()) {
			map.put(
					cursor.getString(cursor.getColumnIndexOrThrow(MetaDataEntry.COLUMN_NAME_SUB_KEY)),
					cursor.getString(cursor.getColumnIndexOrThrow(MetaDataEntry.COLUMN_NAME_VALUE))
			);
		}
		
		return map;
	}
	
	
	/**
	 * GETs params[0] and parses the body as one JSON object, joining lines without separators.
	 * Returns null if the connection, read or parse fails; callers block on get() while it runs.
	 */
	private class JSONFileAsyncTask extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObject = null;
			HttpURLConnection urlConnection = null;
			
			String fileUrl = params[0];	// GMC 2.0에서 받은 파일 URL
			Log.d(TAG, "fileUrl: " + fileUrl);

			try {
				URL url = new URL(fileUrl);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoInput(true);
				urlConnection.connect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// urlConnection stays null only when the URL is malformed or openConnection throws. A
			// failed connect still leaves it set, and the read below then fails and is caught.
			if (urlConnection != null) {
				InputStream inputStream;
				try {
					inputStream = urlConnection.getInputStream();
			        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
			        StringBuilder total = new StringBuilder();
			        String line;
					while ((line = r.readLine()) != null) {
					    total.append(line);
					}
					
					jsonObject = new JSONObject(total.toString());
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			return jsonObject;
		}
	}
	
	/**
	 * Reads the stream in one call sized by available(), decodes it as UTF-8 and parses it.
	 * Returns null on a read or parse error.
	 */
	private JSONObject getJSONObjectFromFile(InputStream inputStream) {
		JSONObject jsonFile = null;
		
		try {
			int size = inputStream.available();
			byte[] buffer = new byte[size];
			@SuppressWarnings("unused")
			int readByte = inputStream.read(buffer);
			String jsonString = new String(buffer, "UTF-8");
			inputStream.close();
			Log.d(TAG, "jsonString: " + jsonString);
			jsonFile = new JSONObject(jsonString);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonFile;
	}
	
	/**
	 * commit writes the preference synchronously, so the value is saved before the caller
	 * continues and a later getValue sees it.
	 */
	private void setKeyValue(final String key, final String value) {
		SharedPreferences pref = context.getSharedPreferences(FILENAME_META_DATA, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();

		editor.putString(key, value);
		editor.commit();
	}
	
	/**
	 * A missing key comes back as an empty string, which callers test with TextUtils.isEmpty.
	 */
	private String getValue(final String key) {
		SharedPreferences pref = context.getSharedPreferences(FILENAME_META_DATA, Context.MODE_PRIVATE);
		String value = pref.getString(key, "");
		return value;
	}
	

	/**
	 * Opens a database file named from DATABASE_NAME plus Configuration.getGameCode(), so each
	 * game code gets its own file.
	 */
	public class DBHelper extends SQLiteOpenHelper {
        public static final String DATABASE_NAME = "Zalvovan.WorldApp.Meta";
        
        public static final int DATABASE_VERSION = 1;
        
        /**
         * The composite primary key (key, subKey) is what lets replace overwrite a metadata value
         * instead of adding a duplicate row.
         */
        private static final String SQL_CREATE_META_DATA_ENTRIES =
        			"CREATE TABLE " + MetaDataEntry.TABLE_NAME + " (" +
        			MetaDataEntry.COLUMN_NAME_KEY + " TEXT, " + 
        			MetaDataEntry.COLUMN_NAME_SUB_KEY + " TEXT, " +
        			MetaDataEntry.COLUMN_NAME_VALUE + " TEXT, " + 
        			"PRIMARY KEY(" + MetaDataEntry.COLUMN_NAME_KEY + "," + MetaDataEntry.COLUMN_NAME_SUB_KEY + ")" + 
        			")";
        
        /**
         * Set name is the primary key; the replace calls in updateEmoticonInfo rely on it.
         */
        private static final String SQL_CREATE_EMOTICON_SET_ENTRIES = 
        		"CREATE TABLE " + EmoticonSetEntry.TABLE_NAME + " (" + 
        		EmoticonSetEntry.COLUMN_NAME_NAME + " TEXT, " + 
        		EmoticonSetEntry.COLUMN_NAME_VERSION + " INTEGER, " + 
        		EmoticonSetEntry.COLUMN_NAME_STATE + " TEXT, " + 
        		EmoticonSetEntry.COLUMN_NAME_ORDER + " INTEGER, " + 
        		EmoticonSetEntry.COLUMN_NAME_TOTAL + " INTEGER, " + 
        		EmoticonSetEntry.COLUMN_NAME_DOWNLOADURL + " TEXT, " + 
        		"PRIMARY KEY(" + EmoticonSetEntry.COLUMN_NAME_NAME + ")" + 
        		")";

        public DBHelper(Context context) {
        	super(context, DATABASE_NAME + "_" + Configuration.getGameCode() + ".db", null, DATABASE_VERSION);
        	
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        	db.execSQL(SQL_CREATE_META_DATA_ENTRIES);
        	db.execSQL(SQL_CREATE_EMOTICON_SET_ENTRIES);
        }

        /**
         * Any version change drops every table listed in sqlite_master and recreates both tables,
         * so all stored metadata and sets are cleared; the values in SharedPreferences are not
         * touched.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	String sql = "SELECT name FROM sqlite_master WHERE type='table'";
        	Cursor cursor = db.rawQuery(sql, null);
        	List<String> list = new ArrayList<String>();
        	
        	while (cursor.moveToNext()) {
        		list.add(cursor.getString(0));
        	}
        	
        	for (String s : list) {
        		String deleteSql = "DROP TABLE IF EXISTS " + s;
        		db.execSQL(deleteSql);
        	}
        	
        	onCreate(db);
        }
        
        /**
         * Routes downgrades to the same rebuild, since SQLiteOpenHelper's default onDowngrade
         * throws instead.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	onUpgrade(db, oldVersion, newVersion);
        }
    }
}
