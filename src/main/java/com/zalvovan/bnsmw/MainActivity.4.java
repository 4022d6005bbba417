/*
 * Runs the chat session for the signed-in player and keeps the fragment in
 * `R.id.fragment_container` in step with session and guild events. `setTalkSessionListener`
 * installs one listener whose callbacks share the activity's fields. `onResponseMyCharacterInfo`
 * picks the profile whose ID matches the stored `"characterid"` preference and calls `connect()`.
 * A successful `onConnected` then registers a guild listener, builds `myTalkRoom` and requests
 * guild info and summary. The guild responses fill `myGuild` and `mySummary`, write them through
 * `dataContext`, start message sync and update whichever known fragment is visible. Each failure
 * branch calls `showErrorDialog`, passing `true` for detail codes 10800, 10801 and 10802 (the
 * branches marked as server maintenance) and `false` otherwise.
 */
package com.zalvovan.bnsmw;

import android.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import com.zalvovan.Guild;
import com.zalvovan.Log;
import com.zalvovan.TCPSession;
import com.zalvovan.Talk;
import com.zalvovan.TalkSession;
import com.zalvovan.Util;
import com.zalvovan.bnsmw.userData.SessionInfo;
import com.zalvovan.talk.nano.SelectCharacterReq;
import com.zalvovan.uiview.CommonWebViewFragment;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener
    ,ChattingMessageFragment.OnFragmentInteractionListener
    ,ProfileFragment.OnFragmentInteractionListener
    ,SettingFragment.OnPushSettingListener
    ,LanguageFragment.OnLanguageSelectedListener
    ,CommonWebViewFragment.OnGetContextListener
    ,TCPSession.TCPSessionListener
    ,FragmentInteractionListener
    ,ErrorDialog.OnErrorDialogListener
    ,LoginCancelFragment.OnFragmentInteractionListener
    ,HomeFragment.OnFragmentInteractionListener
    ,QRCodeReaderFragment.OnFragmentInteractionListener{

    /**
     * Log tag for every message here; it is public, static and not final.
     */
    public static String TAG = MainActivity.class.getSimpleName();

    /**
     * Values for `messageSyncState`. `onResponseGuildSummary` compares the state with
     * `SYNC_STATE_DOING` and then resets it to `SYNC_STATE_NONE` before calling
     * `startMessageSync`.
     */
    private static int SYNC_STATE_NONE = 0;
    private static int SYNC_STATE_DOING = 1;

    /**
     * Static, so every instance of this activity shares it. Each callback below dereferences it
     * without a null check, so it has to be assigned before any session event arrives.
     */
    private static DataContext dataContext;
    /**
     * Assigned only by `onResponseGuildInfo`. `onChangeGuildInfo` only patches the notice of this
     * object and does nothing while it is still null.
     */
    private Talk.Guild myGuild;
    private Guild.Summary mySummary;

    public SessionInfo sessionInfo;
    /**
     * The profile from the character list whose ID equals the stored `"characterid"` preference.
     * `onConnected` and the guild callbacks read it to find the guild ID and the character ID.
     */
    private TalkSession.TalkProfile selectCharacterInfo;
    /**
     * Built in `onConnected` with the guild ID as room tag. Its room tag is passed to
     * `startMessageSync` after each guild summary.
     */
    private Talk.TalkRoom myTalkRoom;
    private GoogleAuth googleAuth;

    public GoogleProfile googleProfile;
    /**
     * Set to the summary's last message index each time a guild summary arrives.
     */
    private long goalIndex;
    private int messageSyncState;
    /**
     * Set true by a successful `onConnected`. Set false by a successful disconnect or by a
     * disconnect with a maintenance code. `onChangedState` reconnects only while it is true.
     */
    private boolean isConnected;

    /**
     * Passed to `replaceFragment` so the guide shown to guildless characters is swapped back for
     * the regular fragment once guild data arrives.
     */
    private int currentFragmentIndex;
    /**
     * Takes the same last message index as `goalIndex` on each guild summary.
     */
    private long lastIndexToSave;
    /**
     * `init()` is called on each successful connect, before the guild requests go out.
     */
    private final EmojiConvert emojiConvert;

    private Boolean isRefresh = false;

    /**
     * Null until the first session callback runs. Most callbacks reset it to false on entry and
     * set it true only in their maintenance branch.
     */
    private Boolean isMaintenance;

    /**
     * Pushes the cached profile into the given fragment. Nothing happens if either one is null.
     * `onResponseMyCharacterInfo` calls this again for a visible `ProfileFragment` once a profile
     * has been chosen.
     */
    @Override
    public void getCharacterInfo(ProfileFragment profileFragment) {

        if(profileFragment != null && selectCharacterInfo != null){
            profileFragment.updateProfileView(selectCharacterInfo);
        }
    }

    /**
     * Asks the server for the player's character list. The answer arrives later in
     * `onResponseMyCharacterInfo`.
     */
    @Override
    public void refreshCharacterInfo(ProfileFragment fragmentListener) {

        // isRefresh starts as false, so the first call sends a request. Only
        // onResponseMyCharacterInfo clears the flag, so while a request is in flight further
        // refresh calls are ignored, and a failed or absent response leaves refresh blocked.
        if(!isRefresh){
            isRefresh = true;
            if(sessionInfo != null){
                if(!TextUtils.isEmpty(sessionInfo.getGPlayerId())){
                    TalkSession.requestMyCharacterInfo(sessionInfo.getGPlayerId());
                }
            }
        }
    }

    /**
     * Registers one anonymous `TalkSessionListener`. Its callbacks run the connect, character
     * selection and guild loading sequence by reading and writing the activity's fields.
     */
    private void setTalkSessionListener() {
        TalkSession.setTalkSessionListener(new TalkSession.TalkSessionListener() {
            @Override
            public void onConnected(com.zalvovan.Result result) {

                isMaintenance = false;
                if (result.isSuccess()) {
                    Log.d(TAG, "onConnected " + result);
                    Log.e(TAG, "setTalkSessionListener onConnected" + TalkSession.getTalkSessionState());
                    isConnected = true;

                    // Opens the message table for this character and guild pair, and stores the
                    // profile, before any guild request is made.
                    if (selectCharacterInfo != null) {
                        if (selectCharacterInfo.getGuild() != null
                            && !TextUtils.isEmpty(selectCharacterInfo.getGuild().getGuildId())) {
                            dataContext.selectMessageTable(selectCharacterInfo.getCharacterID(), selectCharacterInfo.getGuild().getGuildId());
                        }
                        dataContext.insertProfile(selectCharacterInfo);
                    }
                    emojiConvert.init();
                    dataContext.replaceTempMessage(2);

                    // The guild listener is registered here, before `requestGuildInfo` and
                    // `requestGuildSummary` are sent further down, so that the responses to those
                    // requests reach these callbacks.
                    Guild.setGuildListener(new Guild.GuildListener() {
                        @Override
                        public void onResponseGuildSummary(com.zalvovan.Result result, Talk.Guild guild, Guild.Summary summary, int membershipStatus) {
                            isMaintenance = false;
                            Log.v(TAG, "onResponseGuildSummary");
                            if(result.isSuccess()){
                                if(summary != null){

                                    // Stored and persisted before the badge update and the sync,
                                    // which both read it.
                                    mySummary = summary;
                                    dataContext.insertSummary(mySummary);

                                    // An unread count of 0 turns the badge flag off. A count such
                                    // as 3 turns it on.
                                    if(mySummary.getUnreadCount() < 1){
                                        onUpdateMessageCount(false);
                                    }
                                    else{
                                        onUpdateMessageCount(true);
                                    }

                                    lastIndexToSave = mySummary.getLastMessageIndex();

                                    Log.v(TAG, "startMessageSync: onResponseGuildSummary" + mySummary.getLastMessageIndex());
                                    goalIndex = mySummary.getLastMessageIndex();

                                    // If a sync was still running when a new summary came in, the
                                    // view is refreshed first. The state is then reset so that
                                    // `startMessageSync` below begins from `SYNC_STATE_NONE`
                                    // toward the new `goalIndex`.
                                    if(messageSyncState == SYNC_STATE_DOING){
                                        updateView();
                                    }

                                    messageSyncState = SYNC_STATE_NONE;
                                    // The sync needs both a character ID and a room tag.
                                    // `myTalkRoom` is built in `onConnected` before the summary is
                                    // requested, so it is normally set by the time this runs.
                                    if(selectCharacterInfo != null && myTalkRoom != null){
                                        startMessageSync(selectCharacterInfo.getCharacterID(), myTalkRoom.getRoomTag());
                                    }

                                    // Only the fragment currently in the container is updated, and
                                    // only if it is visible. Fragments that are hidden or not yet
                                    // created get no update from here.
                                    Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                                    if(currentFragment != null && currentFragment instanceof GuideGuildFragment && currentFragment.isVisible()){
                                        replaceFragment(currentFragmentIndex);
                                    }

                                    // ProfileFragment
                                    if(currentFragment != null && currentFragment instanceof ProfileFragment && currentFragment.isVisible()){
                                        ((ProfileFragment)currentFragment).updateGuildView(selectCharacterInfo, myGuild);
                                    }

                                    // ChattingFragment
                                    if(currentFragment != null && currentFragment instanceof ChattingFragment && currentFragment.isVisible()){
                                        ((ChattingFragment)currentFragment).updateGuildInfo(myGuild);
                                        ((ChattingFragment)currentFragment).updateGuildLastMessage(myGuild, mySummary);
                                    }

                                    // ChattingMessageFragment
                                    if(currentFragment != null && currentFragment instanceof ChattingMessageFragment && currentFragment.isVisible()){
                                        ((ChattingMessageFragment)currentFragment).updateGuildInfo(myGuild);
                                    }

                                    // Runs after the guild views are updated, so a chat room
                                    // opened from a notification already has the summary data.
                                    openChatRoomByPush();
                                }
                            }
                            // Server maintenance
                            else if(result.getDetailCode() == 10801
                                    || result.getDetailCode() == 10800
                                    || result.getDetailCode() == 10802){
                                isMaintenance = true;
                                Log.e(TAG, "onResponseGuildSummary ErrorDialog");
                                showErrorDialog(true, result.getDetailCode());
                            }
                            else{
                                // Fatal Error
                                Log.e(TAG, "onResponseGuildSummary ErrorDialog");
                                showErrorDialog(false, result.getDetailCode());
                            }
                        }

                        @Override
                        public void onResponseGuildInfo(com.zalvovan.Result result, Talk.Guild guild) {
                            Log.v(TAG, "onResponseGuildInfo");
                            isMaintenance = false;
                            // Success is judged by whether `guild` is null, not by
                            // `result.isSuccess()`. A null guild always goes to an error dialog.
                            if (guild != null) {

                                myGuild = guild;
                                dataContext.insertGuild(myGuild);
                                // The member list is persisted separately from the guild row.
                                dataContext.insertGuildMembers(myGuild.getMembers());

                                Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                                if(currentFragment != null && currentFragment instanceof GuideGuildFragment && currentFragment.isVisible()){
                                    replaceFragment(currentFragmentIndex);
                                }

                                // ProfileFragment
                                if(currentFragment != null && currentFragment instanceof ProfileFragment && currentFragment.isVisible()){
                                    ((ProfileFragment)currentFragment).updateGuildView(selectCharacterInfo, myGuild);
                                }

                                // ChattingFragment
                                if(currentFragment != null && currentFragment instanceof ChattingFragment && currentFragment.isVisible()){
                                    ((ChattingFragment)currentFragment).updateGuildInfo(myGuild);
                                    ((ChattingFragment)currentFragment).updateGuildLastMessage(myGuild, mySummary);
                                }

                                // ChattingSettingFragment
                                if(currentFragment != null && currentFragment instanceof ChattingSettingFragment && currentFragment.isVisible()){
                                    ((ChattingSettingFragment)currentFragment).updateGuildInfo(myGuild);
                                    ((ChattingSettingFragment)currentFragment).updateMemberList(myGuild);
                                }

                                // ChattingMessageFragment
                                if(currentFragment != null && currentFragment instanceof ChattingMessageFragment && currentFragment.isVisible()){
                                    ((ChattingMessageFragment)currentFragment).updateGuildInfo(myGuild);
                                    ((ChattingMessageFragment)currentFragment).updateGuildNotice(guild.getNotice());
                                }
                            } else {
                                // Server maintenance
                                if(result.getDetailCode() == 10801
                                    || result.getDetailCode() == 10800
                                    || result.getDetailCode() == 10802){
                                    isMaintenance = true;
                                    Log.e(TAG, "onResponseGuildInfo ErrorDialog");
                                    showErrorDialog(true, result.getDetailCode());
                                }
                                // Fatal Error
                                else{
                                    Log.e(TAG, "onResponseGuildInfo ErrorDialog");
                                    showErrorDialog(false, result.getDetailCode());
                                }
                            }
                        }

                        @Override
                        public void onChangeGuildInfo(Talk.Guild guild) {
                            Log.d(TAG, "onChangeGuildInfo");
                            // Copies only the notice into the cached guild; other fields of the
                            // incoming guild are ignored. Because of the `else if`, at most one
                            // fragment is updated: `ChattingFragment` if it is visible, otherwise
                            // `ChattingMessageFragment`.
                            if(guild != null && myGuild != null){
                                myGuild.setNotice(guild.getNotice());
                                dataContext.insertGuild(myGuild);

                                Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                                if(currentFragment != null && currentFragment instanceof ChattingFragment && currentFragment.isVisible()) {
                                    ((ChattingFragment) currentFragment).updateGuildNotice(myGuild);
                                }
                                else if(currentFragment != null && currentFragment instanceof ChattingMessageFragment && currentFragment.isVisible()) {
                                    ((ChattingMessageFragment)currentFragment).updateGuildNotice(guild.getNotice());
                                }
                            }
                        }
                    });


                    // A character with a guild gets a talk room with the fixed game code
                    // `"revolutionjpw"` and the guild ID as its tag. Both guild requests follow,
                    // and their answers come back through the listener registered above.
                    if(selectCharacterInfo != null){
                        if(selectCharacterInfo.getGuild() != null){
                            String guildID = selectCharacterInfo.getGuild().getGuildId();
                            myTalkRoom = Talk.TalkRoom.newBuilder()
                                    .setGameCode("revolutionjpw")
                                    .setRoomTag(guildID)
                                    .build();

                            Guild.requestGuildInfo(guildID);
                            Guild.requestGuildSummary(guildID);

                        } else{
                            // A character without a guild, seen while the chat list is visible,
                            // has that fragment replaced by the guild guide.
                            Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                            if(currentFragment != null && currentFragment instanceof ChattingFragment && currentFragment.isVisible()){
                                replaceGuideGuildFragment();
                            }
                        }
                    }
                }
                else if(result.getDetailCode() == 10901){
                    Log.v(TAG, result.toString());
                    noticeOtherSignIn();
                }
                else if(result.getDetailCode() == 10107){
                    deleteCharacterNotice();
                }
                // Server maintenance
                else if(result.getDetailCode() == 10801
                        || result.getDetailCode() == 10800
                        || result.getDetailCode() == 10802){
                    isMaintenance = true;
                    Log.e(TAG, "onConnected ErrorDialog");
                    showErrorDialog(true, result.getDetailCode());
                }
                else if (65538 == result.getCode()){
                    // Fatal Error
                    switch (result.getMessage()) {
                        case "NICKNAME_TOO_LONG":
                        case "INVALID_GAMECODE":
                        case "NOT_JOINED":
                        default: {
                            Log.e(TAG, "onConnected ErrorDialog1");
                            showErrorDialog(false, result.getDetailCode());
                            break;
                        }
                    }
                }
                else{
                    Log.e(TAG, "onConnected ErrorDialog");
                    showErrorDialog(false, result.getDetailCode());
                }
            }

            @Override
            public void onDisconnected(final com.zalvovan.Result result) {

                // Code 196609 reconnects at once and leaves `isConnected` unchanged. Other
                // failures that are not maintenance show the fatal dialog and also leave
                // `isConnected` unchanged.
                isMaintenance = false;
                if (result.isSuccess()) {
                    isConnected = false;
                }else if(196609 == result.getCode()){
                    connect();
                }
                // Server maintenance
                else if (result.getDetailCode() == 10801
                        || result.getDetailCode() == 10800
                        || result.getDetailCode() == 10802){
                    isConnected = false;
                    isMaintenance = true;
                    Log.e(TAG, "onDisconnected ErrorDialog");
                    showErrorDialog(true, result.getDetailCode());
                }
                // Fatal Error
                else {
                    Log.e(TAG, "onDisconnected ErrorDialog");
                    showErrorDialog(false, result.getDetailCode());
                }
            }

            // Reconnect when state 2 is reported while the session is marked connected
            @Override
            public void onChangedState(int state) {
                if (2 == state) {
                    if (isConnected) {
                        connect();
                    }
                }
            }

            @Override
            public void onResponseMyCharacterInfo(com.zalvovan.Result result, List<TalkSession.TalkProfile> profileList) {
                Log.v(TAG, "onResponseMyCharacterInfo Listener: " + result);
                isMaintenance = false;

                // Uses the activity's private preferences. With nothing stored, the empty default
                // matches only a profile whose character ID is empty.
                String characterId = getPreferences(0).getString("characterid", "");
                Log.v(TAG, "characterId = " + characterId);

                if (result.isSuccess()) {
                    boolean flag = false;
                    // Stops at the first matching profile. `flag` records whether any profile
                    // matched.
                    for (TalkSession.TalkProfile user : profileList) {
                        if (user.getCharacterID().equals(characterId)) {
                            Log.d(TAG, "onResponseMyCharacterInfo character");
                            selectCharacterInfo = user;

                            if (selectCharacterInfo != null) {
                                if (selectCharacterInfo.getGuild() != null
                                    && !TextUtils.isEmpty(selectCharacterInfo.getGuild().getGuildId())) {
                                    dataContext.selectMessageTable(selectCharacterInfo.getCharacterID(), selectCharacterInfo.getGuild().getGuildId());
                                }
                                // Stored with `insertMyProfile` here, while `onConnected` stores
                                // the same profile with `insertProfile`.
                                dataContext.insertMyProfile(selectCharacterInfo);

                                flag = true;

                                // Chains into the connect flow. The guild data is then loaded from
                                // `onConnected`.
                                connect();

                                {
                                    Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);

                                    if(currentFragment != null && currentFragment instanceof ProfileFragment && currentFragment.isVisible()){
                                        getCharacterInfo((ProfileFragment)currentFragment);
                                    }
                                }
                            }
                            break;
                        }
                    }

                    // 삭제
                    if (!flag) {
                        if (selectCharacterInfo != null) {
                            dataContext.deleteMyProfile(selectCharacterInfo.getCharacterID());
                        }

                        if (sessionInfo != null) {
                            deleteCharacterNotice();
                        }
                    }
                } else{
                    // Unlike the same code in `onConnected`, this path disconnects the session
                    // before showing the other sign-in notice.
                    if(result.getDetailCode() == 10901){
                        Log.v(TAG, result.toString());
                        TalkSession.disconnect();
                        noticeOtherSignIn();
                    }
                    // Server maintenance
                    else if(result.getDetailCode() == 10801
                            || result.getDetailCode() == 10800
                            || result.getDetailCode() == 10802){
                        isMaintenance = true;
                        showErrorDialog(true, result.getDetailCode());
                    }
                    // Fatal Error
                    else{
                        Log.e(TAG, "onResponseMyCharacterInfo ErrorDialog");
                        Log.v(TAG, result.toString());
                        showErrorDialog(false, result.getDetailCode());
                    }
                }

                // Cleared on both the success and error paths that reach this line, which lets
                // `refreshCharacterInfo` send a new request.
                isRefresh = false;
            }

            @Override
            public void onResponseSelectMyCharacter(com.zalvovan.Result result) {
                Log.v(TAG, "onResonseSelectMyCharacter Listener " + result);
                isMaintenance = false;

                // A successful character selection goes straight into the connect flow.
                if (result.isSuccess()) {
                    connect();
                } else {
                    // Server maintenance
                    if(result.getDetailCode() == 10801
                            || result.getDetailCode() == 10800
                            || result.getDetailCode() == 10802){
                        isMaintenance = true;
                        Log.e(TAG, "onResponseSelectMyCharacter ErrorDialog");
                        showErrorDialog(true, result.getDetailCode());
                    }
                    // Fatal Error
                    else{
                        Log.e(TAG, "onResponseSelectMyCharacter ErrorDialog");
                        showErrorDialog(false, result.getDetailCode());
                    }
                }
            }

            @Override
            public void onResponseSelectMyCharacterNtf(SelectCharacterReq selectCharacterReq) {
                Log.v(TAG, "onResponseSelectMyCharacterNtf " + selectCharacterReq.deviceKey);
                // A notification carrying this device's own key is ignored. Any other key means
                // the character was selected elsewhere.
                if (! selectCharacterReq.deviceKey.equals(Util.getNMDeviceKey())) {
                    noticeOtherSignIn();
                }
            }

            @Override
            public void onResponseTalkUserOnlineNtf(TalkSession.TalkProfile talkProfile, boolean onlineGame, boolean onlineCommunity) {
                Log.v(TAG, "onResponseTalkUserOnlineNtf  onlineGame = " + onlineGame + " onlineCommunity =" + onlineCommunity);

                if(talkProfile != null){
                    // The stored profile is updated only if a row already exists. The visible
                    // settings fragment is updated even when no row exists.
                    TalkSession.TalkProfile DBProfile = dataContext.readProfile(talkProfile.getCharacterID());
                    if(DBProfile != null){
                        DBProfile.setOnlineGame(onlineGame);
                        DBProfile.setOnlineCommunity(onlineCommunity);
                        Log.v(TAG, "onResponseTalkUserOnlineNtf");
                        dataContext.insertProfile(DBProfile);
                    }else{
                        Log.v(TAG, "onResponseTalkUserOnlineNtf DBProfile not exist");
                    }

                    Fragment currentFragment = getFragmentManager().findFragmentById(R.id.fragment_container);
                    if(currentFragment != null && currentFragment instanceof ChattingSettingFragment && currentFragment.isVisible()){
                        ((ChattingSettingFragment)currentFragment).updateMemberState(talkProfile.getCharacterID(), onlineGame, onlineCommunity);
                    }
                }
            }

            @Override
            public void onResponseTalkUserDeleteNtf(TalkSession.TalkProfile talkProfile) {
                // Every delete notification shows the deletion notice, without comparing the
                // deleted profile with the selected one.
                deleteCharacterNotice();
            }
        });
    }

}
