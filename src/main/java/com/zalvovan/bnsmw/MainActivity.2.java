package com.zalvovan.bnsmw;

import android.app.Fragment;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import com.zalvovan.Guild;
import com.zalvovan.Log;
import com.zalvovan.TCPSession;
import com.zalvovan.Talk;
import com.zalvovan.TalkSession;
import com.zalvovan.bnsmw.userData.SessionInfo;
import com.zalvovan.uiview.CommonWebViewFragment;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
    implements View.OnClickListener
        , ChattingMessageFragment.OnFragmentInteractionListener
        , ProfileFragment.OnFragmentInteractionListener
        , SettingFragment.OnPushSettingListener
        , LanguageFragment.OnLanguageSelectedListener
        , CommonWebViewFragment.OnGetContextListener
        , TCPSession.TCPSessionListener
        , FragmentInteractionListener
        , ErrorDialog.OnErrorDialogListener
        , LoginCancelFragment.OnFragmentInteractionListener
        , HomeFragment.OnFragmentInteractionListener
        , QRCodeReaderFragment.OnFragmentInteractionListener
{
    public static String TAG = MainActivity.class.getSimpleName();
    public SessionInfo sessionInfo;
    private GoogleAuth googleAuth;
    private static DataContext dataContext;

    private static int RESULT_ALREADY_SELECTED_CHARACTER = 2149;

    private Talk.Guild myGuild;
    private Guild.Summary mySummary;
    private int currentFragmentIndex;
    private Uri currentContentUri;
    private boolean loginCancel;
    private Talk.TalkRoom myTalkRoom;
    private TalkSession.TalkProfile selectCharacterInfo;
    private Map<Long, AsyncTask> uploadMap;
    private Boolean characterChanged;
    boolean explicitSignOut;

    // onActivityResult (MainActivity.java) goes on with these results, which the port takes over later:
            // Gallery image result. It needs a selected character because the counter key and
            // message profile come from it.
            case 2:
            {
                if (resultCode == RESULT_OK && data != null && selectCharacterInfo != null)
                {
                    Uri uri = data.getData();
                    if (checkRestrictions(uri))
                    {
                        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                        // The per-character counter is read, incremented and committed before the
                        // message is built. The first send for a character gets index 1, then 2,
                        // and so on. The same index becomes the key in uploadMap and the id passed
                        // to the cancel handler, so a reused value would mix up two pending
                        // uploads.
                        final long clientIndex = preferences.getLong("ClientIndex" + selectCharacterInfo.getCharacterID(), 0) + 1;
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("ClientIndex" + selectCharacterInfo.getCharacterID(), clientIndex);
                        // commit() writes synchronously, so the new index is stored before the
                        // temp message that carries it is inserted.
                        editor.commit();

                        JSONObject payload = new JSONObject();
                        try
                        {
                            payload.put("thumbnail", uri.toString());
                            payload.put("downloadUrl", uri.toString());

                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        final Talk.TalkMessage talkMessage = Talk.TalkMessage.newBuilder()
                            .setMessageType(0)
                            .setContentType(1)
                            .setPayload(payload.toString())
                            .setTalkProfile(selectCharacterInfo)
                            .setTalkRoom(myTalkRoom)
                            .setClientIndex(clientIndex)
                            .setMessageState(3)
                            .build();

                        // The temporary message is stored even when the chat fragment is not
                        // visible. In that case no confirmation dialog appears, so the stored
                        // entry is neither uploaded nor cancelled here.
                        dataContext.insertTempMessage(talkMessage);

                        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                        if (currentFragment != null && currentFragment instanceof ChattingMessageFragment && currentFragment.isVisible())
                        {
                            // The returned position is captured with the fragment, so the dialog
                            // callbacks act on the row that was showing when the dialog opened.
                            final int position = ((ChattingMessageFragment) currentFragment).updateTempMessage(talkMessage);
                            final ChattingMessageFragment chattingMessageFragment = (ChattingMessageFragment)currentFragment;
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);

                            builder.setMessage(R.string.chatting_message_alert_send_image)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The upload starts only on confirm. The task is
                                            // recorded under its client index so it can be looked
                                            // up by that index later.
                                            AsyncTask asyncTask = uploadFile(uri, talkMessage, position, chattingMessageFragment);
                                            uploadMap.put(clientIndex, asyncTask);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Cancel and back-press or outside-touch dismissal
                                            // both take the same cancel path. This keeps the
                                            // placeholder row from being left half-sent.
                                            onClickSendMessageCancel(position, talkMessage.getClientIndex(), chattingMessageFragment);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            onClickSendMessageCancel(position, talkMessage.getClientIndex(), chattingMessageFragment);
                                        }
                                    });

                            // create the AlertDialog
                            AlertDialog dialog = builder.create();
                            dialog.show();

                        }
                    }
                }
                break;
            }
            // Camera image result. It uses currentContentUri, which was set before the capture,
            // because the camera result carries no uri in data.
            case 4:
            {
                if (resultCode == RESULT_OK && selectCharacterInfo != null && currentContentUri != null)
                {
                    // Camera results in case 4 and case 5 can come back as file: uris. These are
                    // turned into MediaStore content uris so that checkRestrictions can query
                    // display name and size through the content resolver.
                    if (currentContentUri.getScheme().equalsIgnoreCase("file"))
                    {
                        Log.d(TAG, currentContentUri.toString());

                        // This overwrites currentContentUri. The confirm callback below reads the
                        // field when it runs, not when the dialog opens, so any later change to
                        // the field before confirm changes which uri is uploaded.
                        currentContentUri = convertImageFileToContentUri(currentContentUri);
                    }

                    if (checkRestrictions(currentContentUri))
                    {
                        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                        final long clientIndex = preferences.getLong("ClientIndex" + selectCharacterInfo.getCharacterID(), 0) + 1;
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("ClientIndex" + selectCharacterInfo.getCharacterID(), clientIndex);
                        editor.commit();

                        JSONObject payload = new JSONObject();
                        try
                        {
                            payload.put("thumbnail", currentContentUri.toString());
                            payload.put("downloadUrl", currentContentUri.toString());
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        final Talk.TalkMessage talkMessage = Talk.TalkMessage.newBuilder()
                            .setMessageType(0)
                            .setContentType(1)
                            .setPayload(payload.toString())
                            .setTalkProfile(selectCharacterInfo)
                            .setTalkRoom(myTalkRoom)
                            .setClientIndex(clientIndex)
                            .setMessageState(3)
                            .build();

                        dataContext.insertTempMessage(talkMessage);

                        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                        if (currentFragment != null && currentFragment instanceof ChattingMessageFragment && currentFragment.isVisible())
                        {
                            final int position = ((ChattingMessageFragment) currentFragment).updateTempMessage(talkMessage);
                            final ChattingMessageFragment chattingMessageFragment = (ChattingMessageFragment)currentFragment;

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);

                            builder.setMessage(R.string.chatting_message_alert_send_image)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Reads the field currentContentUri rather than a
                                            // captured local. This is unlike cases 2 and 3, which
                                            // capture the uri from the returned intent.
                                            AsyncTask asyncTask = uploadFile(currentContentUri, talkMessage, position, chattingMessageFragment);
                                            uploadMap.put(clientIndex, asyncTask);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            onClickSendMessageCancel(position, talkMessage.getClientIndex(), chattingMessageFragment);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            onClickSendMessageCancel(position, talkMessage.getClientIndex(), chattingMessageFragment);
                                        }
                                    });

                            // create the AlertDialog
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                }
                break;
            }
            // Gallery video result. It is the same flow as case 2, with content type 2 and the
            // video prompt.
            case 3:
            {
                if (resultCode == RESULT_OK && data != null && selectCharacterInfo != null)
                {
                    Uri uri = data.getData();
                    if (checkRestrictions(uri))
                    {
                        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                        final long clientIndex = preferences.getLong("ClientIndex" + selectCharacterInfo.getCharacterID(), 0) + 1;
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("ClientIndex" + selectCharacterInfo.getCharacterID(), clientIndex);
                        editor.commit();

                        JSONObject payload = new JSONObject();
                        try
                        {
                            // Video messages (content type 2) carry only a downloadUrl. Image
                            // messages (content type 1) also set a thumbnail.
                            payload.put("downloadUrl", uri.toString());
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        final Talk.TalkMessage talkMessage = Talk.TalkMessage.newBuilder()
                            .setMessageType(0)
                            .setContentType(2)
                            .setPayload(payload.toString())
                            .setTalkProfile(selectCharacterInfo)
                            .setTalkRoom(myTalkRoom)
                            .setClientIndex(clientIndex)
                            .setMessageState(3)
                            .build();

                        dataContext.insertTempMessage(talkMessage);

                        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                        if (currentFragment != null && currentFragment instanceof ChattingMessageFragment && currentFragment.isVisible())
                        {
                            final int position = ((ChattingMessageFragment) currentFragment).updateTempMessage(talkMessage);
                            final ChattingMessageFragment chattingMessageFragment = (ChattingMessageFragment)currentFragment;

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);

                            builder.setMessage(R.string.chatting_message_alert_send_video)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AsyncTask asyncTask = uploadFile(uri, talkMessage, position, chattingMessageFragment);
                                            uploadMap.put(clientIndex, asyncTask);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            onClickSendMessageCancel(position, talkMessage.getClientIndex(), chattingMessageFragment);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            onClickSendMessageCancel(position, talkMessage.getClientIndex(), chattingMessageFragment);
                                        }
                                    });

                            // create the AlertDialog
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                }
                break;
            }
            // Camera video result. It is the same flow as case 4, but uses the video MediaStore
            // table for conversion.
            case 5:
            {
                if (resultCode == RESULT_OK && selectCharacterInfo != null && currentContentUri != null)
                {
                    if (currentContentUri.getScheme().equalsIgnoreCase("file"))
                    {
                        Log.d(TAG, "Convert file uri to content uri");
                        currentContentUri = convertVideoFileToContentUri(currentContentUri);
                    }

                    if (checkRestrictions(currentContentUri))
                    {
                        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                        final long clientIndex = preferences.getLong("ClientIndex" + selectCharacterInfo.getCharacterID(), 0) + 1;
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("ClientIndex" + selectCharacterInfo.getCharacterID(), clientIndex);
                        editor.commit();
                        JSONObject payload = new JSONObject();
                        try
                        {
                            payload.put("downloadUrl", currentContentUri.toString());
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        final Talk.TalkMessage talkMessage = Talk.TalkMessage.newBuilder()
                            .setMessageType(0)
                            .setContentType(2)
                            .setPayload(payload.toString())
                            .setTalkProfile(selectCharacterInfo)
                            .setTalkRoom(myTalkRoom)
                            .setClientIndex(clientIndex)
                            .setMessageState(3)
                            .build();

                        dataContext.insertTempMessage(talkMessage);

                        Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                        if (currentFragment != null && currentFragment instanceof ChattingMessageFragment && currentFragment.isVisible())
                        {
                            final int position = ((ChattingMessageFragment) currentFragment).updateTempMessage(talkMessage);
                            final ChattingMessageFragment chattingMessageFragment = (ChattingMessageFragment)currentFragment;

                            AlertDialog.Builder builder = new AlertDialog.Builder(this);

                            builder.setMessage(R.string.chatting_message_alert_send_video)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            AsyncTask asyncTask = uploadFile(currentContentUri, talkMessage, position, chattingMessageFragment);
                                            uploadMap.put(clientIndex, asyncTask);
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            onClickSendMessageCancel(position, talkMessage.getClientIndex(), chattingMessageFragment);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            onClickSendMessageCancel(position, talkMessage.getClientIndex(), chattingMessageFragment);
                                        }
                                    });

                            // create the AlertDialog
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns the MediaStore image content uri for the file path in photoUri. When no row matches
     * that path, a new row is inserted for it. Returns null for a null input, and whatever the
     * resolver returns if the insert fails.
     */
    public Uri convertImageFileToContentUri(Uri photoUri)
    {
        Uri contentUri = null;

        if (photoUri != null)
        {
            String filePath = photoUri.getPath();
            String selection = MediaStore.Images.Media.DATA + " = ?";
            String []selectionArgs = { filePath };

            Cursor cursor = null;

            try
            {
                cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);
                // Reuses an existing MediaStore row for the same path rather than inserting a
                // duplicate on every conversion.
                if (cursor != null && cursor.moveToFirst())
                {
                    // The id is read with getInt, so it must fit in an int to build the right uri.
                    int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
                }
                else
                {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DATA, filePath);
                    contentUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                }
            }
            finally
            {
                // The cursor is closed in finally so that a failing query or insert does not leak
                // it.
                if (cursor != null)
                    cursor.close();
            }
        }

        return contentUri;
    }

    /**
     * Works the same way as convertImageFileToContentUri, but against the MediaStore video table.
     */
    public Uri convertVideoFileToContentUri(Uri videoUri)
    {
        Uri contentUri = null;

        if (videoUri != null)
        {
            String filePath = videoUri.getPath();
            String selection = MediaStore.Video.Media.DATA + " = ?";
            String []selectionArgs = { filePath };

            Cursor cursor = null;

            try
            {
                cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst())
                {
                    int videoId = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoId);
                }
                else
                {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Video.Media.DATA, filePath);
                    contentUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                }
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }
        }

        return contentUri;
    }

    /**
     * Returns false when the uri is null, the provider reports no display name, no MIME type, or
     * more than 10485760 bytes (10 × 1024 × 1024, i.e. 10 MiB). Only the size failure shows a
     * toast; the other failures only log.
     */
    private boolean checkRestrictions(Uri uri)
    {
        boolean result = true;

        if (uri == null)
        {
            Log.w(TAG, "uri is null");
            result = false;
        }
        else
        {
            String displayName = null;
            // Stays 0 when the provider returns no row, so a file of unknown size passes the size
            // check as long as name and type were found.
            int size = 0;

            String mimeType = getContentResolver().getType(uri);

            Cursor cursor = getContentResolver().query(uri, null, null, null, null, null);
            try
            {
                if (cursor != null && cursor.moveToFirst())
                {
                    displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    // The size is read as an int, so a provider value above Integer.MAX_VALUE does
                    // not keep its true magnitude and can pass the 10485760 check.
                    size = cursor.getInt(cursor.getColumnIndex(OpenableColumns.SIZE));
                    Log.d(TAG, displayName + ", " + mimeType + ", " + size);
                }
            }
            finally
            {
                if (cursor != null)
                    cursor.close();
            }

            // An empty name or type is rejected before the size test, so the size toast only
            // appears for files that otherwise look usable.
            if (TextUtils.isEmpty(displayName) || TextUtils.isEmpty(mimeType))
            {
                Log.w(TAG, "displayName or mimeType is null");
                result = false;
            }
            else if (size > 10485760)
            {
                Toast.makeText(this, R.string.guild_chatting_video_size_error, Toast.LENGTH_SHORT).show();
                Log.w(TAG, "size error");
                result = false;
            }
        }

        return result;
    }
}
