/*
 * Hosts a single child HomeFragment that shows the community page. It takes the URL from the
 * session config and a floating back button flag from the fragment arguments. The child is looked
 * up in the container first, so a recreated fragment reuses the restored child instead of adding a
 * second one.
 */
package com.zalvovan.bnsmw;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvovan.core.SessionImpl;

public class CommunityFragment extends Fragment{
    public final String TAG = CommunityFragment.class.getName();

    /**
     * Null until onActivityCreated finds or creates the child.
     */
    HomeFragment homeFragment;

    private boolean useFloatingBackButton = false;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Stays false when there are no arguments or the key is absent.
            useFloatingBackButton = bundle.getBoolean("useFloatingBackButton");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_community, container, false);
        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            String url = SessionImpl.getInstance().getUrl("forumGate");
            if(url == null) {
                // Used when the session config has no forumGate entry.
                url = "https://community.example/gate";
            }

            if(homeFragment == null){
                Fragment existing = getChildFragmentManager().findFragmentById(R.id.fragment_container);
                // After recreation, the child fragment manager restores the earlier HomeFragment,
                // and reusing it avoids stacking a duplicate.
                if(existing instanceof HomeFragment){
                    homeFragment = (HomeFragment) existing;
                } else {
                    homeFragment = new HomeFragment();
                    // Arguments are set only on a newly created child; a restored one keeps the
                    // arguments it already had.
                    homeFragment.setArguments(url, useFloatingBackButton);
                }
            }
            if(!homeFragment.isAdded()){
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.add(R.id.fragment_container, homeFragment);
                ft.commit();
            }

        } catch (IllegalStateException exception) {
            // An IllegalStateException here is printed and the child is not added.
            exception.printStackTrace();
        }
    }

}
