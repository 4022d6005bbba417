/*
 * Lets the signed-in player choose which of their characters to use for talk. onCreate reads the
 * current character and cpid/gpid from the intent. onResume builds the list and search UI, shows
 * the profiles stored in DataContext and starts listening to the TCP session. When TCP connects, a
 * TalkSession listener is installed, talk connects with the current character and the player's
 * characters are requested. The reply is merged into the database and the list. Confirming a
 * choice calls TalkSession.selectMyCharacter, first disconnecting when the talk state is 3 and the
 * choice differs. The outcome goes back to the caller through setResult.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvovan.Log;
import com.zalvovan.Result;
import com.zalvovan.TCPSession;
import com.zalvovan.TalkSession;
import com.zalvovan.Util;
import com.zalvovan.core.TCPSessionManager;
import com.zalvovan.talk.nano.SelectCharacterReq;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The activity listens to the TCP session only between onResume and onPause. onConnected is the
 * step that starts the talk exchange.
 */
public class CharacterSelectActivity extends AppCompatActivity implements View.OnClickListener, TCPSession.TCPSessionListener, ErrorDialog.OnErrorDialogListener {
    public static String TAG = CharacterSelectActivity.class.getSimpleName();

    private static Toast toast = null;

    /**
     * This result code is returned to the caller instead of RESULT_OK when selection answers with
     * detail code 10902 and the activity was opened with a current character.
     */
    private static int RESULT_ALREADY_SELECTED_CHARACTER = 2149;

    RecyclerView recyclerView;
    CharacterSelectRecyclerAdapter adapter;

    TalkSession.TalkProfile selectCharacter;

    DataContext dataContext;

    /**
     * The more button grows this count by 10 each press, giving 5, 15, 25 and so on, and calls
     * refreshCharacterListBySize after each step.
     */
    int moreSize=5;

    boolean isSearchResult = false;

    /**
     * True when the intent carried no current character. It decides how detail code 10902 is
     * answered.
     */
    private boolean isFirst = false;

    /**
     * Holds the profiles shown. onResponseMyCharacterInfo clears and refills this list in place.
     * onResume and the delete notice instead assign a new list from DataContext.
     */
    List<TalkSession.TalkProfile> characterList;

    /**
     * cpid and gpid come from the intent extras of the same names. If either is empty or missing,
     * onCreate sets RESULT_CANCELED and finishes.
     */
    String cpid;
    String gpid;

    SearchView searchView;
    /**
     * Collects the server name of each profile listed after a talk reply. Because it is a set,
     * each name is kept once.
     */
    Set<String> serverNameSet;

    SimpleCursorAdapter simpleCursorAdapter;

    /**
     * The character id the activity was opened with. It is reset to "" by a selection notice from
     * another device or by deleting the selected character; a later confirm then takes the
     * no-main-character branch.
     */
    String mainCharacterId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_character_select);
        Log.v(TAG, "onCreate");
        characterList = new ArrayList<>();
        serverNameSet = new HashSet<>();
        Intent intent = getIntent();
        if (intent != null) {
            // getSerializableExtra gives null when no current character was passed, and that marks
            // a first selection.
            selectCharacter = (TalkSession.TalkProfile) intent.getSerializableExtra("currentCharacter");
            //if selected character is null
            if (selectCharacter == null) {
                isFirst = true;
            } else {
                mainCharacterId = selectCharacter.getCharacterID();
            }
            cpid  =   intent.getStringExtra("cpid");
            gpid  =   intent.getStringExtra("gpid");
        }

        if(TextUtils.isEmpty(cpid)){
            Log.e(TAG,"cpid is null, check signIn & sessioninfo");
            setResult(RESULT_CANCELED);
            finish();
        }
        if(TextUtils.isEmpty(gpid)){
            Log.e(TAG,"gpid is null, check signIn & sessioninfo");
            setResult(RESULT_CANCELED);
            finish();
        }


        // The suggestion adapter starts with no cursor. Its rows map the serverName column onto
        // the search row's text view.
        simpleCursorAdapter = new SimpleCursorAdapter(this, R.layout.listview_character_search, null,
                new String[] {"serverName"}, new int[] {R.id.character_search_result_text}, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");

        // Views, listeners and a new adapter around characterList are bound again on every resume,
        // not once in onCreate.
        recyclerView = (RecyclerView) findViewById(R.id.character_select_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        adapter = new CharacterSelectRecyclerAdapter(characterList);
        recyclerView.setAdapter(adapter);

        TextView completeButton = (TextView) findViewById(R.id.action_selectComplete);
        completeButton.setOnClickListener(this);

        Button moreCharacterButton = (Button) findViewById(R.id.more_character);
        moreCharacterButton.setOnClickListener(this);

        Button makeCharacterButton = (Button) findViewById(R.id.character_make);
        makeCharacterButton.setOnClickListener(this);

        // DataContext is built from the application context rather than from the activity.
        dataContext = new DataContext(getApplicationContext());

        searchView = (SearchView) findViewById(R.id.character_search);

        searchView.setSuggestionsAdapter(simpleCursorAdapter);

        // Finds the SearchView's internal text field by resource name, so its hint color, size and
        // gravity can be styled. getIdentifier gives 0 for an unknown name, and the null check
        // then skips the styling.
        int autoCompleteTextViewID = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView) searchView.findViewById(autoCompleteTextViewID);
        if(autoCompleteTextView!=null) {
            autoCompleteTextView.setHintTextColor(Color.parseColor("#B2B5B8"));
            autoCompleteTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            autoCompleteTextView.setGravity(Gravity.CENTER_VERTICAL);
        }

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG,"onClick");
                // A click anywhere on the view expands the search field for typing.
                searchView.setIconified(false);
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning true consumes keyboard selection, so SearchView does not rewrite the
                // query while the user moves through suggestions.
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                Cursor searchCursor = simpleCursorAdapter.getCursor();   // get cursor
                // If the position is outside the cursor, moveToPosition fails; the click is then
                // ignored but still consumed. Otherwise column 1 of the row is read as the
                // suggestion text.
                if (searchCursor.moveToPosition(position)) {                            // check return value of moveToPosition
                    String suggestion = searchCursor.getString(1);// get value
                    Log.d(TAG,"onSuggestionClick suggestion: " + suggestion);

                    // Passing submit=false fills the box without firing onQueryTextSubmit, so
                    // searchServer runs once, from the call directly below.
                    searchView.setQuery(suggestion, false);

                    searchServer(suggestion);

                }
                return true;

            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.d(TAG,"onQueryTextSubmit query: " + query);

                searchServer(query);

                // Returning false also lets SearchView carry out its default submit behavior.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                changeAdapter(newText);

                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                Log.d(TAG,"setOnCloseListener");

                // Returning false lets SearchView clear and collapse the field as usual.
                return false;
            }
        });

        // Shows the locally stored profiles, ordered by date, before the server's reply arrives.
        if (dataContext != null) {
            characterList = dataContext.getMyProfileListByDate();
        }

        refreshCharacterListBySize();
        // The activity registers as listener before TCPSessionManager is told to resume, so it is
        // already listening when the manager resumes.
        TCPSession.setTCPSessionListener(this);

        TCPSessionManager.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: the listener is removed before the manager is paused.
        TCPSession.removeTCPSessionListener(this);
        TCPSessionManager.getInstance().onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_selectComplete:
                // Views are bound in onResume, so a click arriving before that does nothing.
                if (recyclerView == null || adapter == null)
                    return;

                // Takes the adapter's current choice. With no choice, the activity ends with
                // RESULT_CANCELED and the extra notPlay=true.
                selectCharacter = adapter.getSelectCharacter();

                if (selectCharacter != null) {
                    // A character without a guild first gets a non-cancelable notice. Confirming
                    // it runs the same selection logic as the guild branch below.
                    if (selectCharacter.getGuild() == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getResources().getString(R.string.character_select_no_guild)).setCancelable(false).setMessage(R.string.character_select_no_guild_notice)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // Picking the character the activity was opened with
                                        // selects it again with no disconnect. Any other pick, or
                                        // no main character, disconnects first when the talk state
                                        // is 3, and onDisconnected then selects; otherwise it
                                        // selects at once. The last argument is false here and
                                        // true only in the duplicate-prompt retry.
                                        if (!TextUtils.isEmpty(mainCharacterId)) {
                                            if(mainCharacterId.equals(selectCharacter.getCharacterID())) {
                                                TalkSession.selectMyCharacter(selectCharacter, cpid, false);
                                            }else{
                                                // For example, opened with character A and
                                                // confirming B while the state is 3: disconnect now,
                                                // and onDisconnected later calls selectMyCharacter
                                                // for B.
                                                if (TalkSession.getTalkSessionState() == 3) {
                                                    TalkSession.disconnect();
                                                } else {
                                                    TalkSession.selectMyCharacter(selectCharacter, cpid, false);
                                                }
                                            }
                                        } else {
                                            if(TalkSession.getTalkSessionState()==3){
                                                TalkSession.disconnect();
                                            }else {
                                                TalkSession.selectMyCharacter(selectCharacter, cpid, false);
                                            }
                                        }

                                    }
                                })
                                .create().show();
                    } else {
                        if (!TextUtils.isEmpty(mainCharacterId)) {
                            if(mainCharacterId.equals(selectCharacter.getCharacterID())){
                                TalkSession.selectMyCharacter(selectCharacter, cpid, false);
                            }else{
                                if (TalkSession.getTalkSessionState() == 3) {
                                    TalkSession.disconnect();
                                } else {
                                    TalkSession.selectMyCharacter(selectCharacter, cpid, false);
                                }
                            }
                        } else {
                            if(TalkSession.getTalkSessionState()==3){
                                TalkSession.disconnect();
                            }else {
                                TalkSession.selectMyCharacter(selectCharacter, cpid, false);
                            }
                        }
                    }
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("notPlay",true);
                    setResult(Activity.RESULT_CANCELED,intent);
                    finish();
                    return;
                }
                break;
            case R.id.character_make:
                boolean isAppInstalled = appInstalledOrNot("com.zalvovan.revolutionjp");
                if(isAppInstalled) {
                    Intent LaunchIntent = getPackageManager()
                            .getLaunchIntentForPackage("com.zalvovan.revolutionjp");
                    startActivity(LaunchIntent);
                    Log.i("isAppInstalled", "Application is already installed.");
                }else{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.zalvovan.revolutionjp"));
                    startActivity(intent);
                    Log.i("isAppInstalled", "Application is not currently installed.");
                }
                break;
            case R.id.more_character:
                // Each press shows 10 more characters, so the count goes 5, 15, 25.
                moreSize += 10;
                refreshCharacterListBySize();
                break;
        }
    }

    /**
     * Shown for detail code 10900. Confirming retries the same character with the last argument
     * true; cancel only closes the dialog.
     */
    private void alertDuplicateCharacter() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.character_select_duplicate)).setMessage(R.string.character_select_dupl_notice)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        TalkSession.selectMyCharacter(selectCharacter, cpid, true);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create().show();
    }


    /**
     * Called from onConnected, so talk events are handled only after the TCP session has
     * connected.
     */
    private void setTalkSessionListener() {
        TalkSession.setTalkSessionListener(new TalkSession.TalkSessionListener() {
            @Override
            public void onConnected(Result result) {
                Log.v(TAG, "TalkSessionListener. onConnected "+result);
            }

            @Override
            public void onDisconnected(Result result) {
                Log.v(TAG, "TalkSessionListener. onDisconnected " + result);

                // Success and detail codes 10800, 10801 and 10802 all go on to select the chosen
                // character; this finishes the disconnect started by the confirm branch. Any other
                // failure calls showErrorDialog with false.
                if(result.isSuccess()){
                    TalkSession.selectMyCharacter(selectCharacter, cpid, false);
                }else if(result.getDetailCode() == 10801 || result.getDetailCode() == 10800 || result.getDetailCode()== 10802){
                    TalkSession.selectMyCharacter(selectCharacter, cpid, false);
                }else {
                    Log.v(TAG, "onDisconnected fail");
                    showErrorDialog(false,result.getDetailCode());
                }
            }

            @Override
            public void onChangedState(int state) {
                Log.v(TAG, "TalkSessionListener. onChangedState " + state);
            }

            @Override
            public void onResponseMyCharacterInfo(Result result, List<TalkSession.TalkProfile> profileList) {
                Log.v(TAG,"onResponseMyCharacterInfo " + result);
                // Takes a snapshot of the stored profiles. Each profile the server still returns
                // is removed from the snapshot, and whatever is left is deleted from the database.
                // For example, stored A, B, C and a reply of A, C deletes B.
                List<TalkSession.TalkProfile> dbProfile;
                if (dataContext != null) {
                    dbProfile = dataContext.getMyProfileListByDate();
                }else{
                    Log.v(TAG,"dataContext null");
                    dbProfile =new ArrayList<>();
                }

                if(result.isSuccess()) {
                    characterList.clear();
                    for (TalkSession.TalkProfile user : profileList) {
                        // Profiles without a server name are neither stored nor matched, so a
                        // stored copy of such a character ends up deleted.
                        if (!TextUtils.isEmpty(user.getServerName())) {
                            dataContext.insertMyProfile(user);

                            if (user.getGuild() != null) {
                                dataContext.insertMyGuild(user.getGuild());
                            }
                            for (int i = 0; i < dbProfile.size(); i++) {
                                if (dbProfile.get(i).getCharacterID().equals(user.getCharacterID())) {
                                    dbProfile.remove(i);
                                    break;
                                }
                            }
                        }
                    }
                    for(int i=0;i<dbProfile.size();i++){
                        dataContext.deleteMyProfile(dbProfile.get(i).getCharacterID());
                    }
                }else if(result.getDetailCode() == 10801 || result.getDetailCode() == 10800 || result.getDetailCode()== 10802) {
                    // Detail codes 10800 to 10802 pass true to showErrorDialog and every other
                    // failure passes false. In both cases the list is still rebuilt from the
                    // database below.
                    showErrorDialog(true,result.getDetailCode());
                } else{
                    showErrorDialog(false,result.getDetailCode());
                }

                // Rebuilds the list from the database, moving the selected character to the front
                // and keeping database order for the rest.
                for (TalkSession.TalkProfile user : dataContext.getMyProfileListByDate()) {
                    if (selectCharacter != null) {
                        if (selectCharacter.getCharacterID().equals(user.getCharacterID())) {
                            characterList.add(0,user);
                        }else{
                            characterList.add(user);
                        }
                    }else{
                        characterList.add(user);
                    }

                    serverNameSet.add(user.getServerName());
                }

                // With no current character, the first listed one becomes the selection.
                if (selectCharacter == null) {
                    if (!characterList.isEmpty())
                        selectCharacter = characterList.get(0);
                }
                refreshCharacterListBySize();
            }

            @Override
            public void onResponseSelectMyCharacter(Result result) {
                Log.v(TAG,"onResonseSelectMyCharacter Listener " +result);
                // On success, the chosen character goes back under "selectCharacter" with
                // RESULT_OK.
                if(result.isSuccess()) {
                    Intent intent = new Intent();
                    intent.putExtra("selectCharacter", selectCharacter);
                    setResult(RESULT_OK, intent);
                    finish();
                }else {
                    if(result.getDetailCode() == 10900) {
                        alertDuplicateCharacter();
                    }else if(result.getDetailCode()==10902){
                        if(isFirst){
                            Intent intent = new Intent();
                            intent.putExtra("selectCharacter", selectCharacter);
                            setResult(RESULT_OK, intent);
                            finish();
                        }else{
                            Intent intent = new Intent();
                            setResult(RESULT_ALREADY_SELECTED_CHARACTER,intent);
                            finish();
                        }
                    }else if(result.getDetailCode() == 10801 || result.getDetailCode() == 10800 || result.getDetailCode()== 10802){
                        Log.v(TAG,"onResponseSelectMyCharacter fail");
                        showErrorDialog(true,result.getDetailCode());
                    }else{
                        Log.v(TAG,"onResponseSelectMyCharacter fail");
                        showErrorDialog(false,result.getDetailCode());
                    }

                }
            }

            @Override
            public void onResponseSelectMyCharacterNtf(SelectCharacterReq selectCharacterReq) {
                Log.v(TAG,"onResponseSelectMyCharacterNtf");
                // A selection notice carrying another device key clears mainCharacterId. The next
                // confirm then disconnects first when the state is 3, and otherwise selects
                // directly.
                if(!selectCharacterReq.deviceKey.equals(Util.getNMDeviceKey())){
                    Log.v(TAG,"onResponseSelectMyCharacterNtf " +Util.getNMDeviceKey() );
                    mainCharacterId="";
                }
            }

            @Override
            public void onResponseTalkUserOnlineNtf(TalkSession.TalkProfile talkProfile, boolean onlineGame, boolean onlineCommunity) {
                Log.v(TAG,"onResponseTalkUserOnlineNtf  onlineGame = " + onlineGame + " onlineCommunity =" + onlineCommunity);
                // Only the stored copy's online flags are updated. A character missing from the
                // database is ignored, and the shown list is not refreshed here.
                TalkSession.TalkProfile DBProfile = dataContext.readProfile(talkProfile.getCharacterID());
                if(DBProfile != null){
                    DBProfile.setOnlineGame(onlineGame);
                    DBProfile.setOnlineCommunity(onlineCommunity);
                    Log.v(TAG,"onResponseTalkUserOnlineNtf");
                    dataContext.insertProfile(DBProfile);
                }else{
                    Log.v(TAG,"onResponseTalkUserOnlineNtf DBProfile not exist");
                }
            }

            @Override
            public void onResponseTalkUserDeleteNtf(TalkSession.TalkProfile talkProfile) {
                // Deleting the selected character also clears the adapter's selection and
                // mainCharacterId before the list reloads from the database.
                if(selectCharacter != null){
                    if(talkProfile.getCharacterID().equals(selectCharacter.getCharacterID())){
                        selectCharacter = null;
                        adapter.setSelectCharacter(null);
                        mainCharacterId="";
                    }
                }
                dataContext.deleteMyProfile(talkProfile.getCharacterID());
                characterList = dataContext.getMyProfileListByDate();
                refreshCharacterListBySize();
            }
        });
    }

    @Override
    public void onConnected(String sessionID) {
        Log.v(TAG, "onConnected");

        // The talk listener is set before connect and the character request so that their replies
        // reach it. Talk connects only when there is a current character and a non-empty cpid. The
        // character list is requested with gpid in both cases.
        setTalkSessionListener();
        if (selectCharacter != null && cpid != null && !TextUtils.isEmpty(cpid)) {
            TalkSession.connect(selectCharacter, cpid);
        }
        TalkSession.requestMyCharacterInfo(gpid);
    }

}
