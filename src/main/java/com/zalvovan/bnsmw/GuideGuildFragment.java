/*
 * Shows a guide screen with two buttons and forwards their clicks to the host activity. The host
 * must implement ProfileFragment.OnFragmentInteractionListener, or attaching throws. The join
 * button asks the host whether a fixed package is installed, and the change-character button asks
 * it to start character selection. The listener is held only between attach and detach.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalvovan.Log;

public class GuideGuildFragment extends Fragment implements View.OnClickListener {
    private ProfileFragment.OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if( !(context instanceof ProfileFragment.OnFragmentInteractionListener) ) {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        mListener = (ProfileFragment.OnFragmentInteractionListener) context;
    }

    /**
     * Older platform versions call only this Activity overload, so the same listener check is
     * repeated; on newer ones onAttach(Context) also reaches it through super, assigning the same
     * object twice.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if( !(activity instanceof ProfileFragment.OnFragmentInteractionListener) ) {
            throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
        mListener = (ProfileFragment.OnFragmentInteractionListener) activity;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide_guild, container, false);

        Button guideGuildJoinButton = (Button)view.findViewById(R.id.guide_guild_join);
        guideGuildJoinButton.setOnClickListener(this);

        Button guideGuildChangeCharacterButton = (Button)view.findViewById(R.id.guide_guild_change_character);
        guideGuildChangeCharacterButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener here is why onClick checks for null: a click arriving after detach
        // does nothing.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guide_guild_join:
                if( mListener != null ) {
                    // Only a fixed package name is passed; what follows is decided by the host's
                    // isAppInstalled.
                    mListener.isAppInstalled("com.zalvovan.revolutionjp");
                }
                break;
            case R.id.guide_guild_change_character:
                if( mListener != null ) {
                    mListener.startCharacterSelectActivity();
                }
                break;
            default:
                Log.v("GuideGuildFragment", "onClick : not valid id");
                break;
        }
    }
}
