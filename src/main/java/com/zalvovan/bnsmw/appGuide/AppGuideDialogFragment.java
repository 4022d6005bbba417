package com.zalvovan.bnsmw.appGuide;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvovan.bnsmw.R;

/**
 * The guide of the first launch. The host adds it over its content with a back stack entry, so
 * its button and Back both take it away.
 */
public class AppGuideDialogFragment extends DialogFragment implements View.OnClickListener {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_app_guide, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.guide_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Popping the back stack removes the guide only because the host added it with its own
        // back stack entry.
        getFragmentManager().popBackStack();
    }
}
