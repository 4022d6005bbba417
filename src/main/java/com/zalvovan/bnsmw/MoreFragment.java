/*
 * Settings screen that hands every account, push, version and block query to the host activity
 * through OnFragmentInteractionListener. onResume wires the click and switch listeners, asks the
 * host for push state with onPushGet, fills the version labels, and reads the signed-in channel
 * code to pick which account group is shown and whether chat push counts. pushSetButtonUpdate is
 * the public entry that writes push states into the four switches. The userClicked flag tells user
 * toggles apart from those programmatic changes: only user toggles are saved to the activity's
 * preferences and sent back through onPushSet.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.UIView;
import com.zalvovan.bnsmw.webview.NewTabWebViewFragment;
import com.zalvovan.uiview.CommonWebView;
import com.zalvovan.uiview.CommonWebViewConfiguration;

/**
 * One instance listens for every clickable view and all four switches, so onClick and
 * onCheckedChanged both dispatch on the view id.
 */
public class MoreFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private final String TAG = MoreFragment.class.getSimpleName();
    /**
     * Set in onAttach and cleared in onDetach, so it is null outside that window; onResume,
     * checkUpdateVersion, onClick and onCheckedChanged test it before calling through.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Starts false, so onCheckedChanged ignores switch events until pushSetButtonUpdate has run
     * once. That method clears it while it calls setChecked, so its own changes are not saved or
     * echoed back to the host.
     */
    private boolean userClicked;
    /**
     * useNoticePush and useNightPush are never reassigned in this class; useChatPush is set in
     * onResume from the channel code. pushSetButtonUpdate reads these flags to decide whether any
     * sub-switch keeps the push group expanded.
     */
    private boolean useNoticePush = true;
    private boolean useChatPush = true;
    private boolean useNightPush = true;
    /**
     * Keeps 4000 until onResume gets a value from the host, and keeps its last value if the
     * listener is null. It chooses the account display and, in pushSetButtonUpdate, whether the
     * chat group is hidden.
     */
    int loginChannel = 4000;

    public interface OnFragmentInteractionListener {
        void channelSignIn();
        void channelSignOut();
        int getSignedInChannel();
        void getChattingPushOnOff();
        void setChattingPushOnOff(boolean isOn);
        void onPushGet();
        void onPushSet(boolean allOn, boolean noticeOn, boolean chatOn, boolean nightOn);
        String getNewVersionName();
        String getCurrentVersionName();
        boolean isBlocked();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        return view;
    }

    @Override
    public void onResume() {
        // The listeners below are set again on every resume. Each set call replaces the previous
        // listener on that view, so repeated resumes do not stack handlers.
        super.onResume();

        ((TextView)getView().findViewById(R.id.channel_login)).setOnClickListener(this);
        ((TextView)getView().findViewById(R.id.channel_logout)).setOnClickListener(this);

        ((Switch)getView().findViewById(R.id.all_push)).setOnCheckedChangeListener(this);
        ((Switch)getView().findViewById(R.id.notice_push)).setOnCheckedChangeListener(this);
        ((Switch)getView().findViewById(R.id.chat_push)).setOnCheckedChangeListener(this);
        ((Switch)getView().findViewById(R.id.night_push)).setOnCheckedChangeListener(this);

        // The switch listeners are already attached at this point, but userClicked still decides
        // whether any state the host pushes back is treated as a user change.
        if(mListener != null) {
            mListener.onPushGet();
        } else {
            com.zalvovan.Log.d("SettingFragment", "mCallback is null");
        }

        ((TextView)getView().findViewById(R.id.termsOfService_Text)).setOnClickListener(this);
        ((TextView)getView().findViewById(R.id.privacyPolicy_Text)).setOnClickListener(this);
        ((TextView)getView().findViewById(R.id.communityPolicy_Text)).setOnClickListener(this);

        ((Button)getView().findViewById(R.id.update_button)).setOnClickListener(this);
        // Needs the inflated view. Without a listener the version labels keep their layout text.
        checkUpdateVersion();

        if(mListener != null) {
            loginChannel = mListener.getSignedInChannel();
        }

        // Only 4001 and 4002 select their own group and count chat push. Any other code, for
        // example 4003, is shown like 4000 and turns chat push off. useChatPush is assigned after
        // onPushGet has already been called above.
        if (loginChannel == 4000) {
            showLoggedInChannel(4000);
            useChatPush = false;
        } else if (loginChannel == 4001) {
            showLoggedInChannel(4001);
            useChatPush = true;
        } else if (loginChannel == 4002) {
            showLoggedInChannel(4002);
            useChatPush = true;
        } else {
            showLoggedInChannel(4000);
            useChatPush = false;
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "LifeCycle: onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "LifeCycle: onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "LifeCycle: onDestroyView");
        super.onDestroyView();
    }

    /**
     * The Activity overload and the Context overload run the same check and store the same host.
     * Attaching to a host that does not implement the interface throws at once instead of failing
     * later at a callback.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context.toString() +
                    " must implement OnFragmentInteractionListener");
        }

        mListener = (OnFragmentInteractionListener) context;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(activity.toString() +
                    " must implement OnFragmentInteractionListener");
        }

        mListener = (OnFragmentInteractionListener) activity;
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "LifeCycle: onDetach");
        super.onDetach();
        // Clearing the host here turns later guarded callbacks into no-ops instead of calls into a
        // detached activity.
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        // Sign-in and sign-out go to the host. The three policy texts open an in-app web view
        // fragment with different addresses, and the update button opens the store listing.
        switch (view.getId()) {
            case R.id.channel_login:
                if (mListener != null) {
                    mListener.channelSignIn();
                }
                break;

            case R.id.channel_logout:
                if (mListener != null) {
                    mListener.channelSignOut();
                }
                break;

            case R.id.termsOfService_Text:
                showWebViewForTermsOfService("http://help.zalvovan.com/policy/terms_of_service.asp?locale=ko");
                break;

            case R.id.privacyPolicy_Text:
                showWebViewForTermsOfService("http://help.zalvovan.com/policy/privacy_policy.asp?locale=ko");
                break;

            case R.id.communityPolicy_Text:
                showWebViewForTermsOfService("http://m.zalvovan.net");
                break;

            case R.id.update_button:
                versionUpdate();
                break;

            default:
                break;
        }
    }

    /**
     * Exactly one of the three account groups becomes visible, and the login and logout texts swap
     * so that only one of them shows. A code outside 4000–4002 hits the default branch and leaves
     * every visibility as it was; onResume only ever passes those three values.
     */
    public void showLoggedInChannel(int channeltype) {
        ViewGroup notLoggedInGroup = (ViewGroup)getView().findViewById(R.id.not_logged_in_group);
        ViewGroup googleGroup = (ViewGroup)getView().findViewById(R.id.google_group);
        ViewGroup facebookGroup = (ViewGroup)getView().findViewById(R.id.facebook_group);
        TextView loginBtn = (TextView) getView().findViewById(R.id.channel_login);
        TextView logoutBtn = (TextView) getView().findViewById(R.id.channel_logout);

        switch (channeltype) {
            case 4000 :
                notLoggedInGroup.setVisibility(View.VISIBLE);
                googleGroup.setVisibility(View.GONE);
                facebookGroup.setVisibility(View.GONE);
                loginBtn.setVisibility(View.VISIBLE);
                logoutBtn.setVisibility(View.GONE);
                break;
            case 4001 :
                notLoggedInGroup.setVisibility(View.GONE);
                googleGroup.setVisibility(View.VISIBLE);
                facebookGroup.setVisibility(View.GONE);
                loginBtn.setVisibility(View.GONE);
                logoutBtn.setVisibility(View.VISIBLE);
                break;
            case 4002 :
                notLoggedInGroup.setVisibility(View.GONE);
                googleGroup.setVisibility(View.GONE);
                facebookGroup.setVisibility(View.VISIBLE);
                loginBtn.setVisibility(View.GONE);
                logoutBtn.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the URL in CommonWebView with a default-built configuration. All four listener
     * callbacks are empty, so open, close, fail and reward events have no effect here.
     */
    public void webViewLoad(String url) {
        Log.d(TAG, "called webViewLoad with : " + url);
        CommonWebViewConfiguration configuration = new CommonWebViewConfiguration.Builder().build();
        UIView.UIViewListener uiViewListener = new UIView.UIViewListener() {
            @Override
            public void onOpened() {

            }

            @Override
            public void onClosed() {

            }

            @Override
            public void onFailed() {

            }

            @Override
            public void onRewarded() {

            }
        };
        CommonWebView.show(url, configuration, uiViewListener);
    }

    /**
     * Shows the update button and the red dot only when compareTo returns exactly -1; any other
     * result hides both. This is called from onResume, so getView is already non-null.
     */
    private void checkUpdateVersion() {
        Button button = (Button)getView().findViewById(R.id.update_button);
        ImageView dot = (ImageView)getView().findViewById(R.id.red_dot);
        // These defaults are compared only when there is no listener; in that case the labels are
        // not updated.
        String currentVersion = "0.0.0";
        String newVersion = "0.0.0";
        if(mListener != null) {
            currentVersion = mListener.getCurrentVersionName();
            ((TextView) getView().findViewById(R.id.currentVersion)).setText(currentVersion);
            newVersion = mListener.getNewVersionName();
            ((TextView) getView().findViewById(R.id.lastVersion)).setText(newVersion);
        }

        // replace removes every "d" in the name, not only a trailing one. For example, "1.2.3d"
        // becomes "1.2.3" before parsing.
        currentVersion = currentVersion.replace("d", "");
        newVersion = newVersion.replace("d","");

        Version otherCurrentVersion = new Version(currentVersion);
        Version otherNewVersion = new Version(newVersion);

        if(otherCurrentVersion.compareTo(otherNewVersion) == -1) {
            button.setVisibility(View.VISIBLE);
            dot.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
            dot.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the store listing with an ACTION_VIEW intent on a market: URI, which leaves the choice
     * of handling app to the system.
     */
    private void versionUpdate() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=com.zalvovan.bnsmw"));
        startActivity(i);
    }

    /**
     * Acts only on user toggles, because userClicked is false while pushSetButtonUpdate sets the
     * switches. push_setting_type records which switch changed (1 all, 2 notice, 3 chat, 4 night),
     * and push_enable records that switch's new state. The master switch sends all four flags
     * equal to its state. A sub-switch sends allOn true plus the current state of all three
     * sub-switches. Example: chat turned off while notice and night are on gives type 3, enable 0,
     * and onPushSet(true, true, false, true).
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if(userClicked)
        {
            // getPreferences(0) opens the activity's own preference file in private mode.
            SharedPreferences.Editor editPreference = getActivity().getPreferences(0).edit();

            switch (compoundButton.getId())
            {
                case R.id.all_push:
                    editPreference.putInt("push_setting_type", 1);
                    if (b)
                    {
                        editPreference.putInt("push_enable", 1);
                        if(mListener != null) {
                            mListener.onPushSet(true, true, true, true);
                        } else {
                            com.zalvovan.Log.d("SettingFragment", "mListener is null");
                        }
                    }
                    else
                    {
                        editPreference.putInt("push_enable", 0);
                        if(mListener != null) {
                            mListener.onPushSet(false, false, false, false);
                        } else {
                            com.zalvovan.Log.d("SettingFragment", "mListener is null");
                        }
                    }
                    break;

                case R.id.notice_push:
                    editPreference.putInt("push_setting_type", 2);
                    // With no listener, push_setting_type is still saved and applied, but
                    // push_enable is not written.
                    if (mListener != null)
                    {
                        Switch sw_noticePush = ((Switch)getView().findViewById(R.id.notice_push));
                        Switch sw_chatPush = ((Switch)getView().findViewById(R.id.chat_push));
                        Switch sw_nightPush = ((Switch)getView().findViewById(R.id.night_push));

                        if (sw_noticePush.isChecked())
                        {
                            editPreference.putInt("push_enable", 1);
                        }
                        else
                        {
                            editPreference.putInt("push_enable", 0);
                        }
                        mListener.onPushSet(true, sw_noticePush.isChecked(), sw_chatPush.isChecked(), sw_nightPush.isChecked());
                    }
                    else
                    {
                        com.zalvovan.Log.d("SettingFragment", "mListener is null");
                    }
                    break;

                case R.id.chat_push:
                    editPreference.putInt("push_setting_type", 3);
                    if (mListener != null)
                    {
                        Switch sw_noticePush = ((Switch)getView().findViewById(R.id.notice_push));
                        Switch sw_chatPush = ((Switch)getView().findViewById(R.id.chat_push));
                        Switch sw_nightPush = ((Switch)getView().findViewById(R.id.night_push));

                        if (sw_chatPush.isChecked())
                        {
                            editPreference.putInt("push_enable", 1);
                        }
                        else
                        {
                            editPreference.putInt("push_enable", 0);
                        }
                        mListener.onPushSet(true, sw_noticePush.isChecked(), sw_chatPush.isChecked(), sw_nightPush.isChecked());
                    }
                    else
                    {
                        com.zalvovan.Log.d("SettingFragment", "mListener is null");
                    }
                    break;

                case R.id.night_push:
                    editPreference.putInt("push_setting_type", 4);
                    if (mListener != null)
                    {
                        Switch sw_noticePush = ((Switch)getView().findViewById(R.id.notice_push));
                        Switch sw_chatPush = ((Switch)getView().findViewById(R.id.chat_push));
                        final Switch sw_nightPush = ((Switch)getView().findViewById(R.id.night_push));

                        if (sw_nightPush.isChecked())
                        {
                            editPreference.putInt("push_enable", 1);
                        }
                        else
                        {
                            editPreference.putInt("push_enable", 0);
                        }
                        mListener.onPushSet(true, sw_noticePush.isChecked(), sw_chatPush.isChecked(), sw_nightPush.isChecked());
                    }
                    else
                    {
                        com.zalvovan.Log.d("SettingFragment", "mListener is null");
                    }
                    break;

                default:
                    com.zalvovan.Log.d("SettingFragment", "wrong view id ");
                    break;
            }
            // apply saves in the background and runs once per change, for whichever branch was
            // taken.
            editPreference.apply();
        }
    }

    /**
     * Expands the sub-switch groups only if allPush is true and at least one sub-flag counts after
     * gating by the use* flags. Otherwise it calls itself with all false, which takes the else
     * branch and ends the recursion. Example: all on, notice off, chat on, night off, with
     * useChatPush false (channel 4000) means nothing counts, so the groups collapse and every
     * switch is unchecked.
     */
    public void pushSetButtonUpdate(boolean allPush, boolean noticePush, boolean chatPush, boolean nightPush) {
        userClicked = false;
        if (allPush) {
            if ((useNoticePush && noticePush) || (useChatPush && chatPush) || (useNightPush && nightPush)) {
                ((ViewGroup)getView().findViewById(R.id.notice_push_group)).setVisibility(View.VISIBLE);
                ViewGroup chatGroup = (ViewGroup)getView().findViewById(R.id.chat_push_group);
                chatGroup.setVisibility(View.VISIBLE);
                ViewGroup nightGroup = (ViewGroup)getView().findViewById(R.id.night_push_group);
                nightGroup.setVisibility(View.VISIBLE);
                getView().findViewById(R.id.bar_allPush).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.bar_noticePush).setVisibility(View.VISIBLE);
                View bar_nightPush = getView().findViewById(R.id.bar_nightPush);
                bar_nightPush.setVisibility(View.VISIBLE);

                Switch sw_all = ((Switch)getView().findViewById(R.id.all_push));
                sw_all.setChecked(allPush);
                Switch sw_notice = ((Switch)getView().findViewById(R.id.notice_push));
                sw_notice.setChecked(noticePush);
                Switch sw_chat = ((Switch)getView().findViewById(R.id.chat_push));
                sw_chat.setChecked(chatPush);
                Switch sw_night = ((Switch)getView().findViewById(R.id.night_push));
                sw_night.setChecked(nightPush);
                TextView subText = (TextView)getView().findViewById(R.id.night_push_subText);
                if (nightPush) {
                    subText.setText(R.string.night_push_sub);
                } else {
                    subText.setText((R.string.night_push_sub_off));
                }

                // For channel 4000 the chat group and night bar are hidden, even though the chat
                // switch above was set to the passed state.
                if (loginChannel == 4000) {
                    chatGroup.setVisibility(View.GONE);
                    bar_nightPush.setVisibility(View.GONE);
                }

                // This only disables the chat switch and never re-enables it;
                // setEnabledChattingSwitch is the way to turn it back on.
                if (mListener.isBlocked()) {
                    sw_chat.setEnabled(false);
                }
            } else {
                pushSetButtonUpdate(false, false, false, false);
            }
        }
        else {
            ((ViewGroup) getView().findViewById(R.id.notice_push_group)).setVisibility(View.GONE);
            ((ViewGroup) getView().findViewById(R.id.chat_push_group)).setVisibility(View.GONE);
            ((ViewGroup) getView().findViewById(R.id.night_push_group)).setVisibility(View.GONE);
            Switch sw_all = ((Switch) getView().findViewById(R.id.all_push));
            Switch sw_notice = ((Switch) getView().findViewById(R.id.notice_push));
            Switch sw_chat = ((Switch) getView().findViewById(R.id.chat_push));
            Switch sw_night = ((Switch) getView().findViewById(R.id.night_push));
            TextView subText = (TextView) getView().findViewById(R.id.night_push_subText);
            getView().findViewById(R.id.bar_allPush).setVisibility(View.GONE);
            getView().findViewById(R.id.bar_noticePush).setVisibility(View.GONE);
            getView().findViewById(R.id.bar_nightPush).setVisibility(View.GONE);

            sw_all.setChecked(false);
            sw_notice.setChecked(false);
            sw_chat.setChecked(false);
            sw_night.setChecked(false);
            subText.setText((R.string.night_push_sub_off));
        }
        // Re-arms onCheckedChanged only after every setChecked above has fired its event. The
        // nested call also sets this flag true before returning.
        userClicked = true;
    }

    /**
     * Needs the fragment's view to exist, so it must not be called before onCreateView or after
     * onDestroyView.
     */
    public void setEnabledChattingSwitch(boolean enabled) {
        ((Switch)getView().findViewById(R.id.chat_push)).setEnabled(enabled);
    }

    /**
     * Creates a new fragment on every click and shows it over the host activity with the given
     * address.
     */
    private void showWebViewForTermsOfService(String strUrl) {
        NewTabWebViewFragment newTabWebViewFragment = new NewTabWebViewFragment();
        newTabWebViewFragment.setArgumentsForTermsOfService(strUrl);
        newTabWebViewFragment.show(getActivity());
    }
}
