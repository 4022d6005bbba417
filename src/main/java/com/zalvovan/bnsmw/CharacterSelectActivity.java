/*
 * Lets the player pick one of their game characters and hands the choice back to the calling
 * activity as a result. onCreate reads the current character id, cpid and gpid from the intent.
 * onResume binds the views, registers a profile listener and a TCP session listener, and asks the
 * profile API for the characters of gpid. The answer fills characterList, which
 * refreshCharacterListBySize pages into the adapter in steps of moreSize, while searchServer
 * filters it by exact server name, fed by suggestions drawn from serverNameSet. The complete
 * button reads the adapter's selection and finishes with a result, and onPause unregisters both
 * listeners.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvovan.Configuration;
import com.zalvovan.Log;
import com.zalvovan.Profile;
import com.zalvovan.Result;
import com.zalvovan.TCPSession;
import com.zalvovan.TalkSession;
import com.zalvovan.bnsmw.adapter.SelectCharacterRecyclerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CharacterSelectActivity extends AppCompatActivity implements View.OnClickListener, TCPSession.TCPSessionListener, ErrorDialog.OnErrorDialogListener {
    public static String TAG = CharacterSelectActivity.class.getSimpleName();

    /**
     * Shared by every instance, so a new message replaces the text of the toast already made
     * instead of queueing another one.
     */
    private static Toast toast = null;

    private static int RESULT_ALREADY_SELECTED_CHARACTER = 2149;

    RecyclerView recyclerView;
    SelectCharacterRecyclerAdapter adapter;

    /**
     * Default pick that refreshCharacterListBySize pushes into the adapter; the complete button
     * replaces it with the adapter's own selection.
     */
    CharacterProfileInfo selectCharacter;

    /**
     * Upper bound on shown rows: starts at 5, grows by 10 per press of the more button and goes
     * back to 5 when back leaves a search.
     */
    int moreSize=5;

    /**
     * True while the adapter shows searchServer's filtered list; back then restores the full list
     * instead of leaving.
     */
    boolean isSearchResult = false;

    /**
     * Set when no current character was passed; back cannot then leave while characters exist, and
     * returnSelectCharacter always returns the pick.
     */
    private boolean isFirst = false;

    /**
     * Characters from the last successful answer, current character first; the adapter only ever
     * gets the first moreSize of them.
     */
    List<CharacterProfileInfo> characterList;

    String cpid;
    String gpid;

    SearchView searchView;
    /**
     * Distinct server names of listed characters, the source of search suggestions; it is only
     * added to, so names from earlier answers stay.
     */
    Set<String> serverNameSet;

    /**
     * Maps the serverName column of the cursor built in changeAdapter to the suggestion row text;
     * it starts with no cursor.
     */
    SimpleCursorAdapter simpleCursorAdapter;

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
            // The host passes the id of its current character, none before the first choice.
            mainCharacterId = intent.getStringExtra("currentCharacter");
            //if selected character is null
            if (TextUtils.isEmpty(mainCharacterId)) {
                isFirst = true;
            }
            cpid  =   intent.getStringExtra("cpid");
            gpid  =   intent.getStringExtra("gpid");
        }

        // Without either id the activity finishes cancelled; finish only schedules the close, so
        // onCreate still runs to its end.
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


        simpleCursorAdapter = new SimpleCursorAdapter(this, R.layout.listview_character_search, null,
                new String[] {"serverName"}, new int[] {R.id.character_search_result_text}, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the stored intent is replaced; the extras are read in onCreate, so cpid, gpid and
        // the current character keep their first values.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");

        // Views, the adapter and every listener are set up again on each resume; the adapter is
        // given characterList, which survives a pause, so an earlier answer shows at once.
        recyclerView = (RecyclerView) findViewById(R.id.character_select_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        adapter = new SelectCharacterRecyclerAdapter(characterList);
        recyclerView.setAdapter(adapter);

        TextView completeButton = (TextView) findViewById(R.id.action_selectComplete);
        completeButton.setOnClickListener(this);

        Button moreCharacterButton = (Button) findViewById(R.id.more_character);
        moreCharacterButton.setOnClickListener(this);

        Button makeCharacterButton = (Button) findViewById(R.id.character_make);
        makeCharacterButton.setOnClickListener(this);

        searchView = (SearchView) findViewById(R.id.character_search);

        searchView.setSuggestionsAdapter(simpleCursorAdapter);

        // The text field inside SearchView is found by its framework id to restyle it; if the
        // lookup yields nothing, styling is skipped.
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
                // Expands the collapsed search view and focuses its field, so a tap anywhere on it
                // opens search.
                searchView.setIconified(false);
            }
        });
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Returning true marks the event handled, so merely highlighting a suggestion does
                // not rewrite the query.
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                Cursor searchCursor = simpleCursorAdapter.getCursor();   // get cursor
                if (searchCursor.moveToPosition(position)) {                            // check return value of moveToPosition
                    // Column 1 is serverName as built by changeAdapter; column 0 is the _id.
                    String suggestion = searchCursor.getString(1);// get value
                    Log.d(TAG,"onSuggestionClick suggestion: " + suggestion);

                    // false sets the text without submitting, so searchServer runs once here and
                    // not again through onQueryTextSubmit.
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

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Every keystroke rebuilds the suggestion cursor from serverNameSet.
                changeAdapter(newText);

                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                Log.d(TAG,"setOnCloseListener");

                return false;
            }
        });

        // The list held from before shows first; the answer to the request below then replaces it.
        refreshCharacterListBySize();
        // The player's characters come from the profile API; its answer (setProfileListener) refills
        // the list.
        setProfileListener();
        Map<String, Object> params = new HashMap<>();
        params.put("playerId", gpid);
        Profile.execute(Profile.Action.GET_CHARACTER, params);
        // Paired with the removals in onPause, so both listeners live only while this screen is
        // resumed.
        TCPSession.setTCPSessionListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCPSession.removeTCPSessionListener(this);
        Profile.removeProfileListener();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_selectComplete:
                if (recyclerView == null || adapter == null)
                    return;

                // The adapter's selection wins over the default since the user may have tapped
                // another row; it is null when the list is empty or a search found nothing.
                selectCharacter = adapter.getSelectCharacter();

                if (selectCharacter != null) {
                    if (TextUtils.isEmpty(selectCharacter.getGuildId())) {
                        // A character without a guild needs the user's confirmation before it is
                        // returned.
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setTitle(getResources().getString(R.string.character_select_no_guild)).setCancelable(false).setMessage(R.string.character_select_no_guild_notice)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        returnSelectCharacter();
                                    }
                                })
                                .create().show();
                    } else {
                        returnSelectCharacter();
                    }
                } else {
                    // With nothing chosen the screen closes cancelled with notPlay true, the same
                    // result back gives on a first choice with no characters.
                    Intent intent = new Intent();
                    intent.putExtra("notPlay",true);
                    setResult(Activity.RESULT_CANCELED,intent);
                    finish();
                    return;
                }
                break;
            case R.id.character_make:
                // The make-character button launches a fixed game package when it is installed,
                // otherwise opens that package's store listing.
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
                // Example: with 8 characters and moreSize 5, five rows show; one press makes it
                // 15, so all eight show and the more button hides.
                moreSize += 10;
                refreshCharacterListBySize();
                break;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * how absence is detected here.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager manager = getPackageManager();
        boolean isAppInstalled;
        try {
            manager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            isAppInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isAppInstalled = false;
        }
        return isAppInstalled;
    }

    /**
     * Shows either the list or the need-character panel, then gives the adapter at most moreSize
     * characters and shows the more button only when more exist.
     */
    private void refreshCharacterListBySize() {

        if (characterList.isEmpty()) {
            ViewGroup characterListView = (ViewGroup) findViewById(R.id.character_list_view);
            ViewGroup needCharacterView  = (ViewGroup)findViewById(R.id.character_need);
            characterListView.setVisibility(View.GONE);
            needCharacterView.setVisibility(View.VISIBLE);
        }else{
            ViewGroup characterListView = (ViewGroup) findViewById(R.id.character_list_view);
            ViewGroup needCharacterView  = (ViewGroup)findViewById(R.id.character_need);
            characterListView.setVisibility(View.VISIBLE);
            needCharacterView.setVisibility(View.GONE);
        }

        // The loop copies one item past the limit only to learn that more exist. Example: moreSize
        // 5 and 8 characters stops at 6 items, flags isOverSize and removes index 5, leaving five;
        // with exactly 5 the limit is never passed and the button hides.
        boolean isOverSize = false;
        List<CharacterProfileInfo> newProfileList = new ArrayList<>();
        for (CharacterProfileInfo profile : characterList) {
            newProfileList.add(profile);
            if (newProfileList.size() > moreSize) {
                isOverSize = true;
                break;
            }
        }

        if (isOverSize) {
            newProfileList.remove(moreSize);
            View moreButton = (View) findViewById(R.id.more_character_layout);
            moreButton.setVisibility(View.VISIBLE);
        } else {
            View moreButton = (View) findViewById(R.id.more_character_layout);
            moreButton.setVisibility(View.GONE);
        }

        //selectCharacter is null -> this is first
        if (selectCharacter == null) {
            if (newProfileList.isEmpty()) {
                adapter.setSelectCharacter(selectCharacter);
            } else {
                // The first shown row becomes the default pick; with an empty list the adapter is
                // handed null so no row is marked.
                selectCharacter = newProfileList.get(0);
                adapter.setSelectCharacter(selectCharacter);
            }
        } else {
            adapter.setSelectCharacter(selectCharacter);
        }

        adapter.setCharacterInfos(newProfileList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves a search: the full list returns with moreSize reset to 5, and the
        // query is cleared and collapsed.
        if(isSearchResult){
            moreSize=5;
            refreshCharacterListBySize();
            searchView.setQuery("", false);
            searchView.setIconified(true);
            searchView.clearFocus();

            // Panels are set again here so the not-found text that searchServer may have shown is
            // hidden too.
            ViewGroup result_view = (ViewGroup) findViewById(R.id.character_list_view);
            TextView notFoundView = (TextView) findViewById(R.id.character_not_found);
            ViewGroup needCharacterView  = (ViewGroup)findViewById(R.id.character_need);
            if(characterList.isEmpty()) {
                needCharacterView.setVisibility(View.VISIBLE);
                result_view.setVisibility(View.GONE);
            }else{
                needCharacterView.setVisibility(View.GONE);
                result_view.setVisibility(View.VISIBLE);

            }
            notFoundView.setVisibility(View.GONE);

            isSearchResult=false;
        }
        else {

            //selected character is null
            if(isFirst) {
                //character list is not empty
                if (!characterList.isEmpty()) {
                    // On a first choice with characters, back stays on the screen and only shows a
                    // toast, posted to the main looper, asking for a choice.
                    Handler mainThread = new Handler(Looper.getMainLooper());
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            showToast(getText(R.string.character_select_need).toString());
                        }
                    });
                } else {
                    // A first choice with no characters closes cancelled with notPlay true,
                    // matching the complete button with nothing chosen.
                    Intent intent = new Intent();
                    intent.putExtra("notPlay", true);
                    setResult(Activity.RESULT_CANCELED, intent);
                    finish();
                }
            }else{
                // Not a first choice: normal back, which finishes with the default cancelled
                // result.
                super.onBackPressed();
            }
        }

    }

    /**
     * Filters characterList to exact, case-sensitive server name matches, paged by moreSize the
     * same way as refreshCharacterListBySize, and swaps panels: not-found text when nothing
     * matches, otherwise the list.
     */
    private void searchServer(String serverName){
        boolean isOverSize = false;
        List<CharacterProfileInfo> newProfileList = new ArrayList<>();

        for (CharacterProfileInfo profile : characterList) {
            if(!TextUtils.isEmpty(profile.getServerName())){
                if(profile.getServerName().equals(serverName)){
                    newProfileList.add(profile);
                    if (newProfileList.size() > moreSize) {
                        isOverSize = true;
                        break;
                    }
                }
            }

        }

        if (newProfileList.isEmpty()) {
            ViewGroup result_view = (ViewGroup) findViewById(R.id.character_list_view);
            TextView notFoundView = (TextView) findViewById(R.id.character_not_found);
            ViewGroup needCharacterView  = (ViewGroup)findViewById(R.id.character_need);
            needCharacterView.setVisibility(View.GONE);
            result_view.setVisibility(View.GONE);
            notFoundView.setVisibility(View.VISIBLE);
        }else{
            ViewGroup result_view = (ViewGroup) findViewById(R.id.character_list_view);
            TextView notFoundView = (TextView) findViewById(R.id.character_not_found);
            ViewGroup needCharacterView  = (ViewGroup)findViewById(R.id.character_need);
            needCharacterView.setVisibility(View.GONE);
            result_view.setVisibility(View.VISIBLE);
            notFoundView.setVisibility(View.GONE);
        }


        if (isOverSize) {
            newProfileList.remove(moreSize);
            View moreButton = (View) findViewById(R.id.more_character_layout);
            moreButton.setVisibility(View.VISIBLE);
        } else {
            View moreButton = (View) findViewById(R.id.more_character_layout);
            moreButton.setVisibility(View.GONE);
        }

        // The first match is marked in the adapter while selectCharacter is cleared, so the
        // complete button reads the adapter's pick and a later refresh picks its own first row
        // again.
        if (!newProfileList.isEmpty()) {
            adapter.setSelectCharacter(newProfileList.get(0));
            selectCharacter = null;
        }else{
            adapter.setSelectCharacter(null);
            selectCharacter = null;
        }

        adapter.setCharacterInfos(newProfileList);
        adapter.notifyDataSetChanged();
        isSearchResult=true;

    }

    /**
     * Rebuilds the suggestion cursor on each text change: each non-null server name containing
     * newText, case-sensitive, becomes a row, and empty text matches all. The id counter rises for
     * every non-null name, matched or not, so ids stay distinct; changeCursor closes the previous
     * cursor.
     */
    private void changeAdapter(String newText){
        // CursorAdapter needs an _id column in its cursor.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "serverName"});
        int index=0;
        for(String s : serverNameSet) {
            if(s != null) {
                // 쿼리로 전달된 단어가 포함된 검색어를 찾는다.
                if(s.contains(newText)) {
                    // 커서에 값을 추가
                    cursor.addRow(new Object[] {index, s});
                }
                index++;
            }
        }
        // 현재 내 어댑터의 커서를 내가 갖고있는 커서로 변경한다.
        simpleCursorAdapter.changeCursor(cursor);
    }

    /**
     * Installs the single profile listener for GET_CHARACTER answers: success replaces
     * characterList, failure opens an error dialog and keeps the old list, and both paths end with
     * a refresh.
     */
    private void setProfileListener() {
        Profile.setProfileListener(new Profile.ProfileListener() {
            @Override
            public void onReceived(int action, Map<String, Object> map) {
                if (action != Profile.ProfileListener.GET_CHARACTER) {
                    return;
                }
                // A missing or wrongly typed result counts as a PARSE_ERROR failure, so the error
                // dialog path runs.
                Result result = map.get("result") instanceof Result ? (Result) map.get("result") : new Result(Result.PARSE_ERROR, "no answer");
                Log.v(TAG,"onResponseMyCharacterInfo " + result);
                List<CharacterProfileInfo> profileList = new ArrayList<>();

                if(result.isSuccess()) {
                    // characterList is emptied only on success; on failure the list that is shown
                    // stays.
                    characterList.clear();
                    // Missing or non-list resultData is treated as empty, which leads to the
                    // need-character panel; each element is cast to a map unchecked.
                    List resultData = map.get("resultData") instanceof List ? (List) map.get("resultData") : new ArrayList();
                    for (Object user : resultData) {
                        CharacterProfileInfo profile = new CharacterProfileInfo((Map<String, Object>) user);
                        // Profiles without a server name are not listed.
                        if (!TextUtils.isEmpty(profile.getServerName())) {
                            profileList.add(profile);
                        }
                    }
                } else {
                    // A server error carries the profile server's own code.
                    int detailCode = map.get("errorCode") instanceof Integer ? (Integer) map.get("errorCode") : result.getCode();
                    // Codes 10800, 10801 and 10802 open the dialog as a server error; any other
                    // code opens it as a general error.
                    if (detailCode == 10801 || detailCode == 10800 || detailCode == 10802) {
                        showErrorDialog(true, detailCode);
                    } else {
                        showErrorDialog(false, detailCode);
                    }
                }

                // Rebuilds the list from the answer, putting the host's current character first;
                // every server name is also collected for the search suggestions.
                for (CharacterProfileInfo user : profileList) {
                    if (mainCharacterId != null) {
                        if (mainCharacterId.equals(user.getCharacterId())) {
                            characterList.add(0,user);
                        }else{
                            characterList.add(user);
                        }
                    }else{
                        characterList.add(user);
                    }

                    serverNameSet.add(user.getServerName());
                }

                // When nothing was chosen yet, the first character, i.e. the current one or the
                // first listed, becomes the default.
                if (selectCharacter == null) {
                    if (!characterList.isEmpty())
                        selectCharacter = characterList.get(0);
                }
                refreshCharacterListBySize();
            }
        });
    }

    /**
     * Returns the chosen character's id and world id to the host, which stores them and signs the talk
     * session in with that character. The host's current character chosen again returns the custom
     * result code 2149 without a character, unless this is the first choice.
     */
    private void returnSelectCharacter() {
        // selectCharacter is set by the complete button before this runs. Example: current
        // character A and not a first choice: picking B returns RESULT_OK with B's ids, picking A
        // again returns 2149 with an empty intent.
        if (isFirst || !selectCharacter.getCharacterId().equals(mainCharacterId)) {
            Intent intent = new Intent();
            intent.putExtra("selectCharacter", selectCharacter.getCharacterId());
            intent.putExtra("worldId", selectCharacter.getWorldId());
            setResult(RESULT_OK, intent);
            finish();
        }else{
            Intent intent = new Intent();
            setResult(RESULT_ALREADY_SELECTED_CHARACTER,intent);
            finish();
        }
    }

    /**
     * Adds an ErrorDialog fragment carrying isServerError and errorCode in its arguments, and does
     * nothing while finishing; commitAllowingStateLoss lets it commit even after state is saved.
     */
    public void showErrorDialog(boolean isServer, int errorCode) {
        if (!this.isFinishing()) {
            ErrorDialog errorDialog = new ErrorDialog();
            Bundle bundle = new Bundle();
            bundle.putBoolean("isServerError",isServer);
            bundle.putInt("errorCode",errorCode);
            errorDialog.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(errorDialog, "Error").commitAllowingStateLoss();
        }
    }

    @Override
    public void onConnected(String sessionID) {
        Log.v(TAG, "onConnected");

        // While this screen is in front it hears the TCP session instead of the host: after a
        // reconnect the talk session signs in again here. Connect only runs when a character and a
        // cpid exist.
        if (selectCharacter != null && cpid != null && !TextUtils.isEmpty(cpid)) {
            // The connect request sends gpid and the configured game code; cpid is only checked,
            // not sent.
            Map<String, Object> user = new HashMap<>();
            user.put("gamePlayerID", gpid);
            user.put("gameGameCode", Configuration.getGameCode());
            TalkSession.execute(TalkSession.Action.CONNECT, user);
        }
    }

    @Override
    public void onDisconnected() {
        Log.v(TAG, "ondisconnected");
    }

    @Override
    public void onReconnect(int cause) {
        Log.v(TAG, "onrennected");
    }

    @Override
    public void errorDismiss() {
        // Dismissing either kind of error dialog only logs; the screen stays open on its current
        // list.
        Log.v(TAG,"errorDismiss");
    }

    @Override
    public void serverErrorDismiss() {
        Log.v(TAG,"serverErrorDismiss");
    }

    /**
     * Built from the application context so the shared static toast does not hold this activity;
     * an existing toast only gets new text before it is shown.
     */
    private void showToast(final String text) {
        Log.d("CharacterSelectActivity", "toast : " + toast);

        if (toast == null) {
            toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        } else {
            toast.setText(text);
        }
        toast.show();
    }
}
