/*
 * Embeds the forum web view as a plain in-page fragment. setArguments(String) pairs the URL with a
 * fixed configuration. The close button of the shared web view frame is hidden both when the view
 * is created and after every configuration change.
 */
package com.zalvovan.bnsmw;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.zalvovan.uiview.ForumFragment;
import com.zalvovan.uiview.ForumViewConfiguration;

public class GuildForumFragment extends ForumFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getCommonWebViewFrame().setCloseButtonVisibility(View.GONE);
        getActivity().setTitle("GuildForum");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getCommonWebViewFrame().setCloseButtonVisibility(View.GONE);
    }

    /**
     * Keeps the progress bar and turns off title bar, dim, floating back button, controller bar,
     * not-show-today and rotation.
     */
    public void setArguments(String url) {
        ForumViewConfiguration configuration = new ForumViewConfiguration.Builder()
                .setUseTitleBar(false)
                .setUseDim(false)
                .setUseFloatingBackButton(false)
                .setUseControllerBar(false)
                .setUseProgressBar(true)
                .setUseNotShowToday(false)
                .setUseRotation(false).build();
        super.setArguments(url, configuration);
    }
}
