/*
 * Game info screen with three tabs (character, exchange, faction) over a child web view in
 * fragment_container. onCreateView builds the character address from the host's player, world and
 * character ids, passing the two ids through ProfileImpl encrypt, and commits a
 * GameInfoWebViewFragment. onResume and tab clicks then rebuild the address for currentType and
 * ask the web view fragment already in the container to reload it. Base addresses come from
 * SessionImpl config keys, with fixed fallbacks when a key is empty. onCreateView and
 * reloadWebView call the host without a null check, so they rely on the fragment being attached.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvovan.Log;
import com.zalvovan.bnsmw.webview.GameInfoWebViewFragment;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.profile.ProfileImpl;

public class MyGameInfoFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = MyGameInfoFragment.class.getName();
    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void startSelectCharacterActivity();
        String getWorldId();
        String getSelectedCharacterID();
        String getGamePlayerID();
        String getNickname();
        boolean isBnsFloatingBackButton(int num);
    }

    /**
     * The selected tab. It is reset to CHARACTER on each onCreateView and is kept across resumes
     * while the instance lives. Tab highlighting is left to the layout until buttonActivation runs
     * on a click.
     */
    Type currentType;
    public enum Type {
        CHARACTER, EXCHANEGE, FACTION
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "LifeCycle: onCreateView");
        View view = inflater.inflate(R.layout.fragment_my_game_info, container, false);
        // xml에 생성해둔 버튼 받아오자!
        ImageButton moveSelectCharacterActivityButton = (ImageButton)view.findViewById(R.id.change_character_button);

        // 버튼 클릭 처리 추가
        moveSelectCharacterActivityButton.setOnClickListener(this);
        ((TextView)view.findViewById(R.id.game_info_character)).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.game_info_exchange)).setOnClickListener(this);
        ((TextView)view.findViewById(R.id.game_info_faction)).setOnClickListener(this);

        currentType = Type.CHARACTER;

        // FragmentTransaction.commit throws IllegalStateException after the host has saved its
        // state. The catch only prints the trace, so the screen can then show with an empty
        // container.
        try {
            GameInfoWebViewFragment webViewFragment = new GameInfoWebViewFragment();
            // TextUtils.isEmpty is true for both null and "", so a missing config entry also falls
            // back to the fixed address.
            String url = SessionImpl.getInstance().getUrl("gameInfoCharacterURL");
            if (TextUtils.isEmpty(url)) {
                url = "https://world-bns.zalvovan.com/myinfo";
            }
            // The result has the form base?playerId=E1&worldId=W&characterId=E2, where E1 and E2
            // are the encrypted ids. Values are appended as returned, with no URL encoding here.
            StringBuilder charUrl = new StringBuilder(url);
            charUrl.append("?playerId=")
                    .append(ProfileImpl.getInstance().encrypt(mListener.getGamePlayerID()))
                    .append("&worldId=")
                    .append(mListener.getWorldId())
                    .append("&characterId=")
                    .append(ProfileImpl.getInstance().encrypt(mListener.getSelectedCharacterID()));

            webViewFragment.setArguments(charUrl.toString(), mListener.isBnsFloatingBackButton(4));
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            // replace, so a second onCreateView on the same child manager (back from settings)
            // leaves one web-view fragment.
            fragmentTransaction.replace(R.id.fragment_container, webViewFragment);
            // commit schedules the replace rather than running it immediately; replace, unlike
            // add, still leaves a single web view fragment in the container.
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "LifeCycle: onAttach");
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "LifeCycle: onAttach");
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "LifeCycle: onDetach");
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "LifeCycle: onResume");

        // Falls back to an empty nickname when no host is attached.
        String nickname = "";
        if (mListener != null) {
            nickname = mListener.getNickname();
        }
        ((TextView) getView().findViewById(R.id.character_nickname)).setText(nickname);
        // Runs on every resume, so returning to this screen refreshes the selected tab's page when
        // the web view fragment is present and visible.
        reloadWebView(currentType);
    }

    /**
     * Shows the character's nickname; the host calls it when the character's profile comes after
     * onResume.
     */
    public void setNickname(String nickname) {
        ((TextView) getView().findViewById(R.id.character_nickname)).setText(nickname);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    // OnClickListener.onClick 콜백 함수를 오버라이딩. 버튼 클릭시 처리하는 사항들 입력
    @Override
    public void onClick(View v) {
        // Each tab click sets currentType first, so buttonActivation and reloadWebView act on the
        // new tab. The change-character button hands off to the host.
        switch (v.getId()) {
            case R.id.change_character_button:
                if (mListener != null) {
                    mListener.startSelectCharacterActivity();
                }
                break;
            case R.id.game_info_character:
                currentType = Type.CHARACTER;
                buttonActivation(currentType);
                reloadWebView(currentType);
                break;
            case R.id.game_info_exchange:
                currentType = Type.EXCHANEGE;
                buttonActivation(currentType);
                reloadWebView(currentType);
                break;
            case R.id.game_info_faction:
                currentType = Type.FACTION;
                buttonActivation(currentType);
                reloadWebView(currentType);
                break;
            default:
                break;
        }
    }

    /**
     * All three tabs are first reset to the off color with their bars hidden, then only the
     * selected tab gets the on color and its bar. Example: FACTION leaves character and exchange
     * off and shows only faction_bar.
     */
    private void buttonActivation(Type type) {
        TextView char_txt = (TextView) getView().findViewById(R.id.game_info_character);
        TextView char_bar = (TextView) getView().findViewById(R.id.game_info_character_bar);

        TextView exchange_txt = (TextView) getView().findViewById(R.id.game_info_exchange);
        TextView exchange_bar = (TextView) getView().findViewById(R.id.game_info_exchange_bar);

        TextView faction_txt = (TextView) getView().findViewById(R.id.game_info_faction);
        TextView faction_bar = (TextView) getView().findViewById(R.id.game_info_faction_bar);

        char_txt.setTextColor(getResources().getColor(R.color.game_info_button_text_color_off));
        exchange_txt.setTextColor(getResources().getColor(R.color.game_info_button_text_color_off));
        faction_txt.setTextColor(getResources().getColor(R.color.game_info_button_text_color_off));

        char_bar.setVisibility(View.GONE);
        exchange_bar.setVisibility(View.GONE);
        faction_bar.setVisibility(View.GONE);

        switch (type) {
            case CHARACTER :
                char_txt.setTextColor(getResources().getColor(R.color.game_info_button_text_color_on));
                char_bar.setVisibility(View.VISIBLE);
                break;
            case EXCHANEGE :
                exchange_txt.setTextColor(getResources().getColor(R.color.game_info_button_text_color_on));
                exchange_bar.setVisibility(View.VISIBLE);
                break;
            case FACTION :
                faction_txt.setTextColor(getResources().getColor(R.color.game_info_button_text_color_on));
                faction_bar.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * After this replace the container holds an ExchangeFragment, so reloadWebView finds no
     * GameInfoWebViewFragment there and does nothing.
     */
    private void showExchange() {
        ExchangeFragment exchangeFragment = new ExchangeFragment();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container, exchangeFragment);
        fragmentTransaction.commit();
    }

    /**
     * Unlike onCreateView, this loads the fixed base address with no query parameters and does not
     * read the session config.
     */
    private void showWebView() {
        try {
            GameInfoWebViewFragment webViewFragment = new GameInfoWebViewFragment();
            String url = "https://world-bns.zalvovan.com/myinfo";
            webViewFragment.setArguments(url, mListener.isBnsFloatingBackButton(4));
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, webViewFragment);
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * CHARACTER appends the encrypted player id, the world id and the encrypted character id.
     * EXCHANEGE uses the base address alone. FACTION appends only ?worldId=. Example: faction with
     * world id W gives base?worldId=W.
     */
    private void reloadWebView(Type type) {
        String url = "";

        switch (type) {
            case CHARACTER :
                url = SessionImpl.getInstance().getUrl("gameInfoCharacterURL");
                if (TextUtils.isEmpty(url)) {
                    url = "https://world-bns.zalvovan.com/myinfo";
                }
                StringBuilder charUrl = new StringBuilder(url);
                charUrl.append("?playerId=")
                        .append(ProfileImpl.getInstance().encrypt(mListener.getGamePlayerID()))
                        .append("&worldId=")
                        .append(mListener.getWorldId())
                        .append("&characterId=")
                        .append(ProfileImpl.getInstance().encrypt(mListener.getSelectedCharacterID()));

                url = charUrl.toString();
                break;
            case EXCHANEGE :
                url = SessionImpl.getInstance().getUrl("gameInfoExchangeURL");
                if (TextUtils.isEmpty(url)) {
                    url = "https://world-bns.zalvovan.com/exchange";
                }
                break;
            case FACTION :
                url = SessionImpl.getInstance().getUrl("gameInfoFactionURL");
                if (TextUtils.isEmpty(url)) {
                    url = "https://world-bns.zalvovan.com/faction";
                }
                StringBuilder facUrl = new StringBuilder(url);
                facUrl.append("?worldId=").append(mListener.getWorldId());
                url = facUrl.toString();
                break;
        }

        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.fragment_container);

        // The reload happens only when the container holds a visible GameInfoWebViewFragment.
        // Otherwise the computed address is dropped, for example while the transaction committed
        // in onCreateView is still pending.
        if (fragment != null && fragment instanceof GameInfoWebViewFragment && fragment.isVisible()) {
            ((GameInfoWebViewFragment) fragment).reloadUrl(url);
        }
    }
}
