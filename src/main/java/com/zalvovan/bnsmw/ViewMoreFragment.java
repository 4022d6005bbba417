/*
 * Shows the fifth-tab content by hosting a HomeFragment child in R.id.fragment_container, pointed
 * at the session's "fifthTabUrl" or a built-in fallback URL. The host activity must implement
 * OnFragmentInteractionListener. onAttach stores the host in mListener and onDetach clears it, and
 * settings clicks and deeplink requests are passed to it. The child is created or recovered in
 * onActivityCreated, and reloadWebView passes a reload to it only while it is visible.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

import java.util.HashMap;
import java.util.Map;

public class ViewMoreFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = ViewMoreFragment.class.getName();

    /**
     * Cached child. It is null again after the fragment is recreated, and onActivityCreated then
     * recovers it from the child fragment manager.
     */
    HomeFragment homeFragment;

    public interface OnFragmentInteractionListener {
        void replaceSettingFragment();
        void moveDeeplink(String message, String deeplink);
    }

    /**
     * Null before onAttach and after onDetach, so every use checks it first.
     */
    private OnFragmentInteractionListener mListener;

    public ViewMoreFragment() {
        // Required empty public constructor
    }

    /**
     * Forwards to the host. When the fragment is detached, the request is dropped without error.
     */
    public void moveDeeplink(String message, String deeplink) {
        if (mListener != null) {
            mListener.moveDeeplink(message, deeplink);
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_view_more, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            String viewMoreUrl = SessionImpl.getInstance().getUrl("fifthTabUrl");
            // getUrl may return null, in which case the built-in menu URL is used.
            if (viewMoreUrl == null) {
                viewMoreUrl = "https://bns.zalvovan.com/menu/";
            }

            if (homeFragment == null) {
                // After recreation the child fragment manager has already restored the old child,
                // so it is reused instead of adding a second HomeFragment.
                Fragment restored = getChildFragmentManager().findFragmentById(R.id.fragment_container);
                if (restored instanceof HomeFragment) {
                    homeFragment = (HomeFragment) restored;
                } else {
                    homeFragment = new HomeFragment();
                    homeFragment.setArguments(viewMoreUrl);
                }
            }

            // Skips the add when the child is already attached, such as a recovered child, so a
            // repeated onActivityCreated does not stack children.
            if (!homeFragment.isAdded()) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_container, homeFragment);
                transaction.commit();
            }
        } catch (IllegalStateException e) {
            // Committing a transaction after the state is saved throws IllegalStateException. It
            // is printed here, and the child is not added on that pass.
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on every resume. Setting the same listener again changes nothing.
        ImageButton settingButton = (ImageButton)getView().findViewById(R.id.action_settings);
        settingButton.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The support Fragment's onAttach(Context) may also call onAttach(Activity), so both
        // checks can run for one attach and assign the same listener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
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
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onClick(View view) {
        Map<String, Object> params = new HashMap<>();

        switch (view.getId()) {
            case R.id.action_settings:
                // The value 6 marks the settings button in the logged parameters.
                params.put("menu_btn_num", 6);
                Log.sendGameLog(100, 1, "0", params);

                // The log is sent even when no listener is attached.
                if (mListener != null) {
                    mListener.replaceSettingFragment();
                }

                break;
        }
    }

    public void reloadWebView() {
        // Looks the child up in the manager rather than using the field, and does nothing unless
        // that child is a visible HomeFragment.
        Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.fragment_container);
        if (currentFragment == null) {
            return;
        }

        if (currentFragment instanceof HomeFragment && currentFragment.isVisible()) {
            HomeFragment homeFragment = (HomeFragment)currentFragment;
            homeFragment.reloadWebView();
        }
    }
}
