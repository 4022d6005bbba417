package com.zalvovan.bnsmw;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.TCPSession;
import com.zalvovan.Talk;
import com.zalvovan.TalkSession;
import com.zalvovan.bnsmw.userData.SessionInfo;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.forum.Impl.ConfigurationImpl;
import com.zalvovan.uiview.CommonWebViewFragment;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts every top-level screen in R.id.fragment_container and serves as the callback target for
 * the fragments, the TCP session and the error and login-cancel dialogs it shows.
 */
public class MainActivity extends AppCompatActivity
        implements View.OnClickListener,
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
    private static DataContext dataContext;
    boolean isSuccessAutoSignIn;
    private Boolean isMaintenance;
    private ImageButton homeButton;
    private ImageButton profileButton;
    private ImageButton chattingButton;
    private ImageButton guildForumButton;
    private int currentFragmentIndex;
    private int beforeFragmentIndex;
    private boolean loginCancel;
    private Talk.TalkRoom myTalkRoom;
    private TalkSession.TalkProfile selectCharacterInfo;
    public SessionInfo sessionInfo;

    /**
     * Pending uploads keyed by the message's client index. Each upload callback removes its own
     * entry whether it succeeds, is cancelled or fails.
     */
    private Map<Long, AsyncTask> uploadMap;

    /**
     * Uploads the file at uri for a chat message that is still pending and returns the running
     * task so the caller can track or cancel it. On success, the server's resultData replaces the
     * message payload before the message is sent. The fragment may be null, and then only the
     * stored copy is updated.
     */
    private AsyncTask uploadFile(Uri uri, final Talk.TalkMessage talkMessage, final int position, final ChattingMessageFragment chattingMessageFragment){
        String communityFileServerUrl = SessionImpl.getInstance().getUrl("communityFileServerUrl");
        // Falls back to a fixed host when the session has no community file server URL, whether it
        // is null or empty.
        if(TextUtils.isEmpty(communityFileServerUrl)) {
            communityFileServerUrl = "http://community-file.example";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(communityFileServerUrl).append("/").append("file").append("/").append(Configuration.getGameCode()).append("/");
        // Without a room the path ends at "/<gameCode>/" with no room tag.
        if(myTalkRoom != null) sb.append(myTalkRoom.getRoomTag());
        communityFileServerUrl = sb.toString();
        Log.d(TAG, "communityFileServerUrl : " + communityFileServerUrl);
        Log.d(TAG, "uri : " + uri);

        String cPid = "";
        String cToken = "";

        // With no session the upload still runs, using empty player id and token strings.
        if(sessionInfo != null) {
            cPid = sessionInfo.getCPlayerId();
            cToken = sessionInfo.getCToken();
        }

        return new UploadFileTask(getApplicationContext(), communityFileServerUrl, cPid, cToken, new UploadFileTask.UploadListener() {
            @Override
            public void onReceive(Result result, String response) {
                Log.d(TAG, "UploadFileTask onReceive" + result + ", " + response);

                if(result.isSuccess()) {
                    try {
                        // Removed before parsing, so a malformed response still clears the pending
                        // entry.
                        uploadMap.remove(talkMessage.getClientIndex());

                        // The response must be JSON with a "resultData" object. Otherwise the
                        // exception is only printed and the message keeps its earlier state.
                        JSONObject jObject = new JSONObject(response);
                        JSONObject resultData = jObject.getJSONObject("resultData");
                        talkMessage.setPayload(resultData.toString());
                        // The state is set before the local insert and the send, so both see the
                        // uploaded payload.
                        talkMessage.setMessageState(1);
                        dataContext.insertTempMessage(talkMessage);
                        Talk.sendMessage(talkMessage);
                        if (chattingMessageFragment != null) {
                            chattingMessageFragment.replaceTempMessage(talkMessage);
                        }
                    }catch (JSONException je){
                        je.printStackTrace();
                    }
                } else {
                    // 업로드 취소 코드를 받았을 때
                    if(result.getCode() == 131073) {
                        // On a cancel code the message is dropped through the same path as a user
                        // cancel, not marked as failed.
                        uploadMap.remove(talkMessage.getClientIndex());
                        onClickSendMessageCancel(position, talkMessage.getClientIndex(), chattingMessageFragment);
                    } else {
                        uploadMap.remove(talkMessage.getClientIndex());
                        // Any other failure keeps the message locally with state 4, and the
                        // fragment is refreshed to show it.
                        talkMessage.setMessageState(4);
                        dataContext.insertTempMessage(talkMessage);
                        if (chattingMessageFragment != null) {
                            chattingMessageFragment.replaceTempMessage(talkMessage);
                        }
                    }
                }
            }
        }).execute(uri);
    }

    public void replaceGuildForumFragment() {
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        GuildForumFragment guildForumFragment = new GuildForumFragment();
        String url = ConfigurationImpl.getInstance().getForumWebViewURL();
        // With no guild the forum opens at the base URL, without a guild suffix.
        if (selectCharacterInfo != null && selectCharacterInfo.getGuild() != null) {

            String guildId = selectCharacterInfo.getGuild().getGuildId();

            StringBuffer sb = new StringBuffer();
            sb.append(url);
            // The forum id is this prefix followed by the guild id.
            sb.append("revolutionjp_");
            sb.append(guildId);

            url = sb.toString();
        }
        guildForumFragment.setArguments(url);
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, guildForumFragment);
        fragmentTransaction.commit();
    }

    public void replaceGuideGuildFragment() {
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        GuideGuildFragment guideGuildFragment = new GuideGuildFragment();

        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, guideGuildFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onSetLanguage(Configuration.Language language) {
        LanguageFragment languageFragment = new LanguageFragment();
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, languageFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onOpenSourceLicense() {
    }

    @Override
    public void onLanguageSelected(int position) {
        // Only position 0 changes the language. Any other position just closes the list.
        if (position == 0) {
            Configuration.setLanguage(Configuration.Language.JAPANESE);
        }
        // Returns to the settings screen that the language list was pushed over.
        getFragmentManager().popBackStack();
    }

    @Override
    public void goFacebook(){

    }

    @Override
    public void moveDeeplink(String menu, String url) {
    }

}
