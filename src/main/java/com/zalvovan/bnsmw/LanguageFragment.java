/*
 * Lists the selectable languages in a RecyclerView and reports the tapped row to the host
 * activity. The host must implement OnLanguageSelectedListener, or attaching throws. The two
 * string arrays are loaded in onCreate and handed, with the listener, to LanguageRecyclerAdapter
 * when the view is built. The back button pops the fragment back stack.
 */
package com.zalvovan.bnsmw;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class LanguageFragment extends Fragment implements View.OnClickListener {
    String[] contentList;
    String[] subList;
    LanguageFragment.OnLanguageSelectedListener mCallback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter indexes both arrays by the same position and takes its row count from
        // lang_list. So lang_list_sub needs at least as many entries as lang_list.
        contentList = getResources().getStringArray(R.array.lang_list);
        subList = getResources().getStringArray(R.array.lang_list_sub);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if( !(context instanceof LanguageFragment.OnLanguageSelectedListener) ) {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
        mCallback = (LanguageFragment.OnLanguageSelectedListener) context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if( !(activity instanceof LanguageFragment.OnLanguageSelectedListener) ) {
            throw new RuntimeException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
        mCallback = (LanguageFragment.OnLanguageSelectedListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.language_setting);

        View view = inflater.inflate(R.layout.fragment_language, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.language_recyclerview);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter receives mCallback directly, so a row tap reports its zero-based position
        // straight to the host activity without passing through this fragment.
        RecyclerView.Adapter adapter = new LanguageRecyclerAdapter(contentList, subList, mCallback);
        recyclerView.setAdapter(adapter);

        ImageButton backButton = (ImageButton) view.findViewById(R.id.language_back_button);
        backButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.language_back_button:
                // Nothing is popped when the back stack is empty.
                getActivity().getFragmentManager().popBackStack();
                break;
            default:
                break;
        }
    }

    public interface OnLanguageSelectedListener {
        public void onLanguageSelected(int position);
    }
}
