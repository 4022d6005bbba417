/*
 * Hosts the chat screen. It makes the activity's bottom menu visible, sends change-character
 * button presses to InteractionListener, and sets up a two-tab ViewPager whose first tab lists
 * friends and whose second lists chat rooms. The host activity supplies the listener by
 * implementing InteractionListener, and the tabs take their labels from getPageTitle through
 * TabLayout.setupWithViewPager.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zalvovan.Log;

public class ChattingFragment extends Fragment implements View.OnClickListener {
    private final String TAG = ChattingFragment.class.getSimpleName();
    private InteractionListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Either onAttach overload stores the host only if it implements InteractionListener;
        // otherwise listener stays null.
        if (activity instanceof InteractionListener) {
            listener = (InteractionListener) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof InteractionListener) {
            listener = (InteractionListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "LifeCycle: onCreate");
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "LifeCycle: onCreateView");

        // With no parent container there is nothing to attach the view to, so none is created.
        if (container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_chatting, container, false);
        // The bottom menu belongs to the activity's layout, not this fragment's, so it is looked
        // up through getActivity.
        LinearLayout bottomMenuLayout = (LinearLayout) getActivity().findViewById(R.id.bottom_menu_layout);
        bottomMenuLayout.setVisibility(View.VISIBLE);

        ImageButton changeCharButton = (ImageButton) view.findViewById(R.id.change_character_button);
        changeCharButton.setOnClickListener(this);

        // ViewPager 준비
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ViewPager viewPager = (ViewPager) view.findViewById(R.id.chatting_viewpager);
            // The child fragment manager keeps the tab fragments nested in this fragment's
            // lifecycle.
            viewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager()));

            TabLayout tabLayout = (TabLayout) view.findViewById(R.id.chatting_tablayout);
            tabLayout.setupWithViewPager(viewPager);

            // With only two pages, ViewPager clamps this to index 1, which opens the message tab.
            viewPager.setCurrentItem(2);
        }

        return view;
    }

    @Override
    public void onResume() {
        Log.d(TAG, "LifeCycle: onResume");
        super.onResume();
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

    @Override
    public void onDetach() {
        Log.d(TAG, "LifeCycle: onDetach");
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_character_button:
                // 캐릭터 선택 창 띄우기
                listener.startSelectCharacterActivity();
                break;

            default:
                break;
        }
    }

    /**
     * FragmentStatePagerAdapter creates pages on demand through getItem and may destroy pages that
     * are off screen, so getItem returns a new fragment each time.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 gives the friend list; every other position, which can only be 1 given
            // getCount, gives the room list.
            switch (position) {
                case 0:
                    // 친구프래그먼트
                    return new ChattingFriendFragment();

                default:
                    return new ChattingRoomFragment();
            }
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Any position other than 0 or 1 falls back to the friend label.
            switch (position) {
                case 0:
                    return getString(R.string.friend);
                case 1:
                    return getString(R.string.message);
                default:
                    return getString(R.string.friend);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
