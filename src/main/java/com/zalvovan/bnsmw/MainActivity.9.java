package com.zalvovan.bnsmw;
import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.TCPSession;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;
import com.zalvovan.uiview.CommonWebViewFragment;
import com.zalvovan.util.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements
        View.OnClickListener,
        ChattingMessageFragment.OnFragmentInteractionListener,
        ProfileFragment.OnFragmentInteractionListener,
        SettingFragment.OnPushSettingListener,
        LanguageFragment.OnLanguageSelectedListener,
        CommonWebViewFragment.OnGetContextListener,
        TCPSession.TCPSessionListener,
        FragmentInteractionListener,
        ErrorDialog.OnErrorDialogListener,
        LoginCancelFragment.OnFragmentInteractionListener,
        HomeFragment.OnFragmentInteractionListener,
        QRCodeReaderFragment.OnFragmentInteractionListener {

    public static String TAG = MainActivity.class.getSimpleName();

    private int currentFragmentIndex = 0;

    private void getZoneFromGMC2() {
        String version = Utils.getAppVersion(this);
        // The app version is appended directly after "a", so version 1.2.3 gives "version=a1.2.3".
        HttpAsyncTask task = new HttpAsyncTask(
                "https://api.game-service.example/v2/commonCs/getKey?serviceCode=GAME_CODE&gameCode=GAME_CODE&localeCode=ko_kr&zone=real&version=a" + version,
                "GET");

        task.execute(new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(com.zalvovan.Result result, String data) {
                // Every failure path (HTTP error, empty body, parse error, empty or invalid zone)
                // only logs, and the configured zone stays as it was.
                if (result.isSuccess()) {
                    if (TextUtils.isEmpty(data)) {
                        Log.w(TAG, "getZone failure: response is null or empty");
                        return;
                    }

                    try {
                        final JSONObject dataObj = new JSONObject(data);
                        final JSONArray resultArray = dataObj.getJSONArray("result");
                        String strZone = "";

                        // Only the first entry whose key is "zone" is used; later duplicates are
                        // ignored. A missing "key" or "value" throws JSONException and ends the
                        // whole update.
                        for (int i = 0; i < resultArray.length(); i++) {
                            JSONObject resultObject = resultArray.getJSONObject(i);
                            String strKey = resultObject.getString("key");
                            if (strKey.equals("zone")) {
                                strZone = resultObject.getString("value");
                                break;
                            }
                        }

                        // An empty or absent zone stops here, before any comparison, so the
                        // current zone is left unchanged.
                        if (TextUtils.isEmpty(strZone)) {
                            Log.w(TAG, "getZone failure: zone is empty");
                            return;
                        } else {
                            // updateZone runs for every non-empty zone, even one equal to the
                            // current zone or one that fails isValidZone below.
                            updateZone(strZone);
                        }

                        final String currentZone = Configuration.getZone();
                        final String newZone = strZone;
                        if (strZone.equals(currentZone)) {
                            Log.i(TAG, "zone is same : " + newZone);
                        } else {
                            Log.i(TAG, "zone is different : " + currentZone + "->" + newZone);

                            if (isValidZone(newZone)) {
                                Configuration.setZone(newZone);
                                // The previous zone was captured before this call so it can be
                                // restored if re-initialization fails; the session is only
                                // re-initialized when the fetched zone is both different and
                                // valid.
                                SessionImpl.getInstance().initialize(new SessionImpl.InitializeListener() {
                                    @Override
                                    public void onInit(com.zalvovan.Result result) {
                                        if (result.isSuccess()) {
                                            Log.i(TAG, "zone change success");
                                            // A successful zone change logs the user out and
                                            // returns to fragment 0, because state from the old
                                            // zone no longer applies.
                                            logout();

                                            // The replacement is skipped when fragment 0 is
                                            // already showing, so it is not recreated.
                                            if (currentFragmentIndex != 0) {
                                                MainActivity.this.replaceFragment(0);
                                            }
                                        } else {
                                            // A failed initialize rolls the zone back, so
                                            // Configuration never keeps a zone the session could
                                            // not start with.
                                            Configuration.setZone(currentZone);
                                            Log.w(TAG, "zone change failure");
                                        }
                                    }
                                });
                            } else {
                                Log.w(TAG, "getZone failure: zone is invalid: " + newZone);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.w(TAG, "getZone failure: json parse error");
                    }
                } else {
                    Log.w(TAG, "getZone failure: http error " + result.getHttpStatusCode());
                }
            }
        });
    }

    private void checkUpdateVersion() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentCode = info.versionCode;
            String latestVersion = SessionImpl.getInstance().getUrl("appVersionCode");
            if (TextUtils.isEmpty(latestVersion)) {
                Log.w(TAG, "appVersionCode is null or empty");
            } else {
                try {
                    // A non-numeric "appVersionCode" is caught just below and only logged, so the
                    // check never interrupts startup.
                    int lastestCode = Integer.parseInt(latestVersion);

                    // Both values are integer version codes. For example, installed 41 and server
                    // 42 prompt an update, while 42 against 42 does not.
                    if (currentCode < lastestCode) {
                        String updateType = SessionImpl.getInstance().getUrl("aUpdateType");
                        // Only type "2" shows a dialog. Types "1" and "3", empty and unknown
                        // values only log.
                        if (TextUtils.isEmpty(updateType)) {
                            Log.w(TAG, "updateType is null or empty");
                        } else if (updateType.equals("1")) {
                            Log.i(TAG, "Not announced");
                        } else if (updateType.equals("2")) {
                            // The recommendation dialog is optional: the negative button merely
                            // logs, and no other action depends on the choice.
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(R.string.recommend_update_message)
                                    .setPositiveButton(R.string.update_app, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Open the store page of the app
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setData(Uri.parse("market://details?id=com.example.gameapp"));
                                            startActivity(intent);
                                        }
                                    })
                                    .setNegativeButton(R.string.update_app_later, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // User cancelled the dialog
                                            Log.d(TAG, "cancel update");
                                        }
                                    });
                            // Create the AlertDialog object and show it
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        } else if (updateType.equals("3")) {
                            Log.i(TAG, "Force update popup, not supported this version");
                        } else {
                            Log.w(TAG, "unknown updateType: " + updateType);
                        }
                    } else {
                        Log.d(TAG, "The currently installed version is the latest version.");
                    }
                } catch (NumberFormatException e) {
                    Log.e(TAG, "NumberFormatException");
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startQRCodeReader() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Request the permission unless a rationale should be shown
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {
                // The permission result arrives with request code 100, which differs from the scan
                // result code 7 used below.
                int QR_CODE_REQUEST_CODE = 100;
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        QR_CODE_REQUEST_CODE);
            }
        } else {
            // This implicit intent needs an installed app that handles the SCAN action, and the
            // result comes back to onActivityResult with request code 7.
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            startActivityForResult(intent, 7);
        }
    }
}
