package com.zalvovan.bnsmw;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stands in a menu's place after the user closed the sign-in screen: it says that the menu needs a
 * sign-in and opens the sign-in activity. The host must implement OnFragmentInteractionListener.
 */
public class LoginCancelFragment extends Fragment implements View.OnClickListener {
    private OnFragmentInteractionListener mListener;

    public interface OnFragmentInteractionListener {
        void startLoginActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_cancel, container, false);
        view.findViewById(R.id.login_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener fails here at attach rather than later when the button is
        // clicked.
        if (!(context instanceof OnFragmentInteractionListener)) {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment keeps no detached host; a click after this does
        // nothing.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.startLoginActivity();
        }
    }
}
