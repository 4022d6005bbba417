/*
 * Shows a settings screen whose four push switches, web links and account actions all report to
 * the host activity through OnPushSettingListener, which onAttach requires the host to implement.
 * Push state moves in both directions. The host hands values to pushSetButtonUpdate, which redraws
 * the switches with userClicked held false so those changes made from code are not echoed back. A
 * later user toggle reaches onCheckedChanged, which writes the activity's private preferences and
 * calls onPushSet. Link taps go through onClick to webViewLoad, and the consult link first gets
 * its query string from getConsultUrl and getChannelUserIDList.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ChannelManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.CommonWebViewConfiguration;
import com.zalvovan.uiview.CommonWebViewFragment;
import com.zalvovan.util.Utils;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Acts as the click listener for the back button, text links and logout, and as the checked-change
 * listener for all four push switches, dispatching on view ID in both cases.
 */
public class SettingFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{

    /**
     * Root view assigned in onCreateView and cleared in onDetach; pushSetButtonUpdate finds every
     * switch and group through it, so it may only be called while the view exists.
     */
    View mainView;

    /**
     * These flags decide which sub-switches count when pushSetButtonUpdate checks whether to keep
     * the detail groups open; because chat is false, a setting with only chat on does not keep
     * them visible.
     */
    private boolean useNoticePush = true;
    private boolean useChatPush = false;
    private boolean useNightPush = true;
    /**
     * Gate for onCheckedChanged: it is false while switches are set from code and turns true only
     * when pushSetButtonUpdate finishes, so preferences and onPushSet change only on user toggles.
     */
    private boolean userClicked;

    OnPushSettingListener mCallback;
    /**
     * Contract the host must fulfil: onPushGet asks it for current push values, onPushSet applies
     * new ones, and onGet returns values for the requested keys, used here for player and game
     * codes.
     */
    public interface OnPushSettingListener{
        void onPushGet();
        void onPushSet(boolean allPush, boolean noticePush, boolean chatPush, boolean nightPush);
        void onSetLanguage(com.zalvovan.Configuration.Language language);
        void onOpenSourceLicense();
        void onLogout();
        Map<String, String> onGet(Set<String> keys);
    }

    public SettingFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the host as the callback and fails fast with a RuntimeException if it does not
     * implement OnPushSettingListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnPushSettingListener) {
            mCallback = (OnPushSettingListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Activity overload with the same check; both overloads simply store the host as mCallback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof OnPushSettingListener) {
            mCallback = (OnPushSettingListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mainView = inflater.inflate(R.layout.fragment_setting, container, false);

        // Cleared before the listeners are wired so that no toggle is saved until
        // pushSetButtonUpdate has applied the host's values.
        userClicked = false;

        initView(mainView);

        return mainView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host here is why later callback uses are null-checked; mainView becomes
        // null, so pushSetButtonUpdate must not run after this point.
        mCallback = null;
        mainView = null;
    }

    /**
     * Wires the listeners on every control, then asks the host for the current push settings; the
     * switches keep their layout state until pushSetButtonUpdate runs.
     */
    public void initView(View view) {
        ImageButton backButton = (ImageButton) view.findViewById(R.id.setting_back_button);
        backButton.setOnClickListener(this);

        //push settings
        SharedPreferences setPref = getActivity().getPreferences(Context.MODE_PRIVATE);

        // The switches are found through mainView, which onCreateView assigned just before calling
        // here, so it is the same tree as view.
        Switch allPushButton = (Switch) mainView.findViewById(R.id.all_push);
        allPushButton.setOnCheckedChangeListener(this);

        Switch noticePushButton = (Switch) mainView.findViewById(R.id.notice_push);
        noticePushButton.setOnCheckedChangeListener(this);

        Switch chatPushButton = (Switch) mainView.findViewById(R.id.chat_push);
        chatPushButton.setOnCheckedChangeListener(this);

        Switch nightPushButton = (Switch) mainView.findViewById(R.id.night_push);
        nightPushButton.setOnCheckedChangeListener(this);

        // This only requests the settings; if pushSetButtonUpdate is never called afterwards,
        // userClicked stays false and every switch toggle is ignored.
        if(null != mCallback) {
            mCallback.onPushGet();
        }
        else {
            Log.d("SettingFragment", "mCallback is null");
        }

        //Consult
        TextView consultButton = (TextView) view.findViewById(R.id.customer_Text);
        consultButton.setOnClickListener(this);

        //TermsOfService
        TextView TermsButton = (TextView) view.findViewById(R.id.termsOfService_Text);
        TermsButton.setOnClickListener(this);

        //PrivacyPolicy
        TextView privacyButton = (TextView) view.findViewById(R.id.privacyPolicy_Text);
        privacyButton.setOnClickListener(this);

        //OpenSourceLicense
        TextView OpenSourceButton = (TextView) view.findViewById(R.id.open_source_license_Text);
        OpenSourceButton.setOnClickListener(this);

        //Logout
        Button logoutButton = (Button) view.findViewById(R.id.logout);
        logoutButton.setOnClickListener(this);


    }

    @Override
    public void onClick(View view) {
        SessionImpl session = SessionImpl.getInstance();

        switch (view.getId()) {
            case R.id.setting_back_button:
                // Back pops the top transaction from the activity's back stack.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.language:
                break;
            case R.id.customer_Text:

                String baseUrl = "https://help.gamesupport.example/mobile/default/html/help/help.asp";
                // The session may supply a consult address; if it returns null, the fixed help
                // page is used before the query parameters are appended.
                String consultUrl = session.getUrl("consultUrl");
                if(consultUrl == null) {
                    consultUrl = baseUrl;
                }

                // Example: the base address becomes base?urlparam=home&gameCode=...&sdkVer=...,
                // followed by any cached extension pairs, in the order that getConsultUrl writes
                // them.
                String url = getConsultUrl(getActivity(), consultUrl, 0);

                webViewLoad(url);

                break;
            case R.id.termsOfService_Text:

                // The terms and privacy pages are fixed addresses carrying a locale=ko parameter
                // and are shown without any added query data.
                String termOfServiceUrl = "http://help.gamesupport.example/policy/terms_of_service.asp?locale=ko";
                webViewLoad(termOfServiceUrl);

                break;
            case R.id.privacyPolicy_Text:

                String privacyPolicyUrl = "http://help.gamesupport.example/policy/privacy_policy.asp?locale=ko";
                webViewLoad(privacyPolicyUrl);

                break;
            case R.id.open_source_license_Text:

                mCallback.onOpenSourceLicense();
                break;
            case R.id.logout:

                // Logout is handed entirely to the host, and the fragment changes no session state
                // itself.
                if(null != mCallback) {
                    mCallback.onLogout();
                }
                else {
                    Log.d("SettingFragment" , "mCallback is null");
                }
                break;
            default:
                Log.d("SettingFragment" , "wrong view id ");
        }
    }

    /**
     * Opens the address in a CommonWebViewFragment built with a default configuration and shown
     * over the current activity; a null address shows nothing.
     */
    public void webViewLoad(String Url) {
        Log.d("SettingFragment" , "call webViewLoad with " + Url);

        SessionImpl session =SessionImpl.getInstance();

        String gmcUrl = Url;

        Log.d("SettingFragment" , "gmcUrl = " + gmcUrl);

        if(null != gmcUrl) {
            CommonWebViewFragment termsOfService = new CommonWebViewFragment();
            termsOfService.setArguments(gmcUrl,
                    new CommonWebViewConfiguration.Builder().build());
            termsOfService.show(getActivity());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Applies push values from the host. userClicked stays false for the whole call, so each
     * setChecked here fires onCheckedChanged but writes nothing. It is set true at the end so that
     * later taps are saved.
     */
    public void pushSetButtonUpdate(boolean allPush, boolean noticePush, boolean chatPush, boolean nightPush){
        userClicked = false;

        if(allPush){
            // A sub-switch counts only where its use flag is true. Example: allPush=true,
            // notice=false, chat=true, night=false evaluates to false, because useChatPush is
            // false, so the recursive call below shows everything off.
            if((useNoticePush && noticePush) || (useChatPush && chatPush) || (useNightPush && nightPush)){
                // The detail groups and divider bars appear only while all push is on and at least
                // one counted sub-switch is on.
                ViewGroup noticeGroup = (ViewGroup) mainView.findViewById(R.id.notice_push_group);
                noticeGroup.setVisibility(View.VISIBLE);

                ViewGroup nightPushGroup = (ViewGroup) mainView.findViewById(R.id.night_push_group);
                nightPushGroup.setVisibility(View.VISIBLE);

                View v = mainView.findViewById(R.id.bar_allPush);
                v.setVisibility(View.VISIBLE);
                View v1 = mainView.findViewById(R.id.bar_noticePush);
                v1.setVisibility(View.VISIBLE);

                Switch allPushButton = (Switch) mainView.findViewById(R.id.all_push);
                allPushButton.setChecked(allPush);

                Switch noticePushButton = (Switch) mainView.findViewById(R.id.notice_push);
                noticePushButton.setChecked(noticePush);

                Switch chatPushButton = (Switch) mainView.findViewById(R.id.chat_push);
                chatPushButton.setChecked(chatPush);

                Switch nightPushButton = (Switch) mainView.findViewById(R.id.night_push);
                nightPushButton.setChecked(nightPush);

                TextView nightPushTextView = (TextView) mainView.findViewById(R.id.night_push_subText);
                // The subtitle text follows the night switch's state.
                if(nightPush) {
                    nightPushTextView.setText(R.string.night_push_sub);
                }
                else{
                    nightPushTextView.setText(R.string.night_push_sub_off);
                }
            }
            else{
                // Recurses once with all values false, taking the else branch; that inner call
                // sets userClicked true before it returns, and this call sets it true again.
                pushSetButtonUpdate(false,false,false,false);
            }
        }
        else{
            //allpush off : visibility off
            ViewGroup noticeGroup = (ViewGroup) mainView.findViewById(R.id.notice_push_group);
            // With all push off, the groups are hidden and every switch is forced off whatever
            // values were passed in, so old sub-switch states never show.
            noticeGroup.setVisibility(View.GONE);

            ViewGroup nightPushGroup = (ViewGroup) mainView.findViewById(R.id.night_push_group);
            nightPushGroup.setVisibility(View.GONE);

            Switch allPushButton = (Switch) mainView.findViewById(R.id.all_push);
            Switch noticePushButton = (Switch) mainView.findViewById(R.id.notice_push);
            Switch chatPushButton = (Switch) mainView.findViewById(R.id.chat_push);
            Switch nightPushButton = (Switch) mainView.findViewById(R.id.night_push);
            TextView nightPushTextView = (TextView) mainView.findViewById(R.id.night_push_subText);

            View v = mainView.findViewById(R.id.bar_allPush);
            v.setVisibility(View.GONE);
            View v1 = mainView.findViewById(R.id.bar_noticePush);
            v1.setVisibility(View.GONE);

            allPushButton.setChecked(false);
            noticePushButton.setChecked(false);
            chatPushButton.setChecked(false);
            nightPushButton.setChecked(false);

            nightPushTextView.setText(R.string.night_push_sub_off);
        }
        userClicked = true;
    }

    /**
     * Opens the app's store page through an ACTION_VIEW intent with a market: URI.
     */
    public void updateVersion() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.example.gameapp"));
        startActivity(intent);
    }

    /**
     * Saves a user toggle and forwards it to the host, doing nothing while userClicked is false.
     * Each branch records which switch changed as push_setting_type (1 all, 2 notice, 3 chat, 4
     * night) and that switch's new state as push_enable (1 on, 0 off), then commits synchronously.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if(userClicked){
            SharedPreferences setPref = getActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor prefSet = setPref.edit();

            switch (compoundButton.getId()) {
                case R.id.all_push:
                    //update push type
                    prefSet.putInt("push_setting_type", 1);

                    // Toggling all push sends one value for every channel: on gives
                    // onPushSet(true, true, true, true) and off gives all false. The preferences
                    // are written even when the callback is gone.
                    if (true == b) {
                        prefSet.putInt("push_enable",1);
                        if (null != mCallback) {
                            mCallback.onPushSet(true, true, true, true);
                        } else {
                            Log.d("SettingFragment", "mCallback is null");
                        }
                    } else {
                        prefSet.putInt("push_enable", 0);
                        if (null != mCallback) {
                            mCallback.onPushSet(false, false, false, false);
                        } else {
                            Log.d("SettingFragment", "mCallback is null");
                        }
                    }
                    prefSet.commit();
                    break;
                case R.id.notice_push:
                    prefSet.putInt("push_setting_type", 2);
                    if (null != mCallback) {
                        // Each sub-switch toggle sends allPush true with the current state of all
                        // three sub-switches read from the live view, so the host always gets the
                        // full set. Without a callback, only push_setting_type is saved.
                        Switch noticePushButton = (Switch) getView().findViewById(R.id.notice_push);
                        Switch chatPushButton = (Switch) getView().findViewById(R.id.chat_push);
                        Switch nightPushButton = (Switch) getView().findViewById(R.id.night_push);

                        if(noticePushButton.isChecked()) {
                            prefSet.putInt("push_enable",1);
                        }
                        else {
                            prefSet.putInt("push_enable",0);
                        }
                        //send all setting...
                        mCallback.onPushSet(true, noticePushButton.isChecked(), chatPushButton.isChecked(), nightPushButton.isChecked());
                    } else {
                        Log.d("SettingFragment", "mCallback is null");
                    }
                    prefSet.commit();
                    break;
                case R.id.night_push:
                    // Same pattern as the notice branch; only the type code and the switch that
                    // decides push_enable differ, and the chat branch below repeats it with code
                    // 3.
                    prefSet.putInt("push_setting_type", 4);
                    if (null != mCallback) {
                        Switch noticePushButton = (Switch) getView().findViewById(R.id.notice_push);
                        Switch chatPushButton = (Switch) getView().findViewById(R.id.chat_push);
                        Switch nightPushButton = (Switch) getView().findViewById(R.id.night_push);

                        if(nightPushButton.isChecked()) {
                            prefSet.putInt("push_enable",1);
                        }
                        else {
                            prefSet.putInt("push_enable",0);
                        }
                        mCallback.onPushSet(true, noticePushButton.isChecked(), chatPushButton.isChecked(), nightPushButton.isChecked());
                    } else {
                        Log.d("SettingFragment", "mCallback is null");
                    }
                    prefSet.commit();
                    break;
                case R.id.chat_push:
                    prefSet.putInt("push_setting_type", 3);
                    if (null != mCallback) {
                        Switch noticePushButton = (Switch) getView().findViewById(R.id.notice_push);
                        Switch chatPushButton = (Switch) getView().findViewById(R.id.chat_push);
                        Switch nightPushButton = (Switch) getView().findViewById(R.id.night_push);

                        if(chatPushButton.isChecked()) {
                            prefSet.putInt("push_enable",1);
                        }
                        else {
                            prefSet.putInt("push_enable",0);
                        }
                        mCallback.onPushSet(true, noticePushButton.isChecked(), chatPushButton.isChecked(), nightPushButton.isChecked());
                    } else {
                        Log.d("SettingFragment", "mCallback is null");
                    }
                    prefSet.commit();
                    break;
                default:
                    Log.d("SettingFragment", "wrong view id ");
            }
        }
    }

    /**
     * Builds the consult address: the given url, then a fixed sequence of encoded query
     * parameters, then one pair for each entry in NetworkExtensionCache.
     */
    private String getConsultUrl(Context context, String url, int location) {

        String lcCountry = SessionImpl.getInstance().getCountryCode();

        Set<String> requestSet = new HashSet<>();
        requestSet.add("NMGameCode");
        requestSet.add("NMPlayerID");

        String pinId = "";
        String gameCode = "";

        // The player and game codes come from the host through onGet; without a callback both stay
        // empty strings and are sent as empty values.
        if(null != mCallback) {
            Map<String, String> customerInfo = mCallback.onGet(requestSet);
            pinId = customerInfo.get("NMPlayerID");
            gameCode = customerInfo.get("NMGameCode");
        }

        String consultType = "SDTY0003";
        String partnerCode = "partner";
        String osType = "DVTY0001";
        String pageName = "home";

        String lcLocale = ConfigurationImpl.getInstance().getLanguage();
        // Falls back to the device default locale string, for example ko_KR, when no language is
        // configured.
        if (TextUtils.isEmpty(lcLocale)) {
            lcLocale = Locale.getDefault().toString();
        }

        String osVersion = Build.VERSION.RELEASE;

        String versionName = Utils.getAppVersion(context);

        String device = Build.MODEL;

        StringBuffer sb = new StringBuffer();

        sb.append(url);
        // The ? is added directly, so the given url must not already carry a query string.
        sb.append("?");
        sb.append("urlparam=").append(Uri.encode(pageName));
        sb.append("&gameCode=").append(Uri.encode(gameCode));
        sb.append("&consultType=").append(Uri.encode(consultType));
        sb.append("&consultUserPinId=").append(Uri.encode(pinId));
        // The player ID fills four separate fields: consultUserPinId, pinId, nickName and userId.
        sb.append("&pinId=").append(Uri.encode(pinId));
        sb.append("&nickName=").append(Uri.encode(pinId));
        sb.append("&userId=").append(Uri.encode(pinId));
        sb.append("&partnerCode=").append(Uri.encode(partnerCode));
        sb.append("&osType=").append(Uri.encode(osType));
        sb.append("&osVersion=").append(Uri.encode(osVersion));
        sb.append("&lcCountry=").append(Uri.encode(lcCountry));
        sb.append("&lcLocale=").append(Uri.encode(lcLocale));
        sb.append("&device=").append(Uri.encode(device));
        // All channel IDs travel as one encoded JSON-style string from getChannelUserIDList, or as
        // an empty value when no channel has an ID.
        sb.append("&channelUserId=").append(Uri.encode(getChannelUserIDList()));
        sb.append("&nickNameOpenFlag=1");
        sb.append("&store=").append(Uri.encode(com.zalvovan.Configuration.getMarket()));
        sb.append("&sdkVer=").append(Uri.encode(com.zalvovan.Configuration.getSDKVersion()));
        sb.append("&nmlocalizedlevel=").append(Uri.encode(com.zalvovan.Configuration.getLocalizedLevel()));

        Set<String> keySet = NetworkExtensionCache.getInstance().keySet();

        if (null != keySet) {
            // Extension pairs follow the fixed ones; only the value is encoded, and the key is
            // appended unchanged.
            for (String key : keySet) {
                String value = NetworkExtensionCache.getInstance().get(key);
                sb.append("&").append(key).append("=").append(Uri.encode(value));
            }
        }

        return sb.toString();
    }

    /**
     * Joins each channel with a non-empty ID into a JSON-style object, in the order getChannelKeys
     * iterates. Example: channels a with ID 1, b with an empty ID and c with ID 3 give
     * {"a":"1","c":"3"}. The first kept entry opens with {" and each later one starts with ",".
     */
    private String getChannelUserIDList() {
        StringBuilder sb = new StringBuilder();

        Set<String> channelNameSet = ChannelManager.getInstance().getChannelKeys();

        for (String channelName : channelNameSet) {
            String channelID = ChannelManager.getInstance().getChannelID(channelName);

            if(TextUtils.isEmpty(channelID)) {
                continue;
            }

            if(sb.length() == 0) {
                sb.append("{\"");
            } else {
                sb.append("\",\"");
            }

            sb.append(channelName);
            sb.append("\":\"");
            sb.append(channelID);
        }

        // The closing "} is added only if something was written, so no channel IDs gives an empty
        // string rather than {}.
        if(sb.length() != 0) {
            sb.append("\"}");
        }

        return sb.toString();
    }
}
