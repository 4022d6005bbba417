/*
 * Shows the login screen with Facebook and Google buttons and a close button, and turns clicks
 * into calls on the hosting activity, which must implement OnFragmentInteractionListener. Click
 * listeners and button colours are set in onResume, so they are applied again each time the
 * fragment returns to the foreground. Closing and pressing back both lead to
 * replaceLoginCancelFragment. The listener is dropped on detach, so late clicks do nothing.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class LoginFragment extends Fragment implements View.OnClickListener {
    private final String TAG = LoginFragment.class.getSimpleName();
    private OnFragmentInteractionListener mListener;

    public LoginFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        com.zalvovan.Log.d(TAG, "LifeCycle: " + "onCreateView");
        // Without a container no layout is inflated and the fragment has no view.
        if (container == null) {
            return null;
        }
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onResume() {
        com.zalvovan.Log.d(TAG, "LifeCycle: " + "onResume");
        super.onResume();
        {
            // The background is cast to GradientDrawable and recoloured, so the layout must give
            // these views a shape drawable as background.
            ViewGroup view = (ViewGroup) getView().findViewById(R.id.facebookLayout);
            GradientDrawable background = (GradientDrawable) view.getBackground();
            background.setColor(this.getContext().getResources().getColor(R.color.login_facebook_color));
            if (view != null) {
                view.setOnClickListener(this);
            }
        }

        {
            ViewGroup view = (ViewGroup) getView().findViewById(R.id.googleLayout);
            GradientDrawable background = (GradientDrawable) view.getBackground();
            background.setColor(this.getContext().getResources().getColor(R.color.white));
            if (view != null) {
                view.setOnClickListener(this);
            }
        }

        TextView button = (TextView) getView().findViewById(R.id.close_button);
        if (button != null) {
            button.setOnClickListener(this);
        }
    }

    @Override
    public void onPause() {
        com.zalvovan.Log.d(TAG, "LifeCycle: " + "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        com.zalvovan.Log.d(TAG, "LifeCycle: " + "onStop");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        com.zalvovan.Log.d(TAG, "LifeCycle: " + "onDestroyView");
        super.onDestroyView();
    }

    /**
     * Both onAttach overloads throw a RuntimeException when the host does not implement the
     * listener, so mListener is set whenever attach succeeds. The support Fragment's
     * onAttach(Context) calls onAttach(Activity) for an activity host, so the check runs twice.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        com.zalvovan.Log.d(TAG, "LifeCycle: " + "onDetach");
        super.onDetach();
        // Cleared so that clicks or back presses after detach fall through the null checks in
        // onClick and onBackPressed.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Clicks on any other view id are ignored.
        switch (v.getId()) {
            case R.id.close_button: {
                if (mListener != null) {
                    mListener.replaceLoginCancelFragment();
                }
                break;
            }

            case R.id.facebookLayout: {
                if (mListener != null) {
                    mListener.loginFacebook();
                }
                break;
            }

            case R.id.googleLayout: {
                if (mListener != null) {
                    mListener.loginGoogle();
                }
                break;
            }
        }
    }

    /**
     * The framework does not deliver back presses to a Fragment, so the host activity has to call
     * this itself.
     */
    public void onBackPressed() {
        if (mListener != null) {
            mListener.replaceLoginCancelFragment();
        }
    }

    /**
     * The host activity implements this interface, and onAttach enforces it.
     */
    public interface OnFragmentInteractionListener {
        void replaceLoginCancelFragment();
        void loginFacebook();
        void loginGoogle();
    }
}
