package com.zalvovan.uiview;

import android.app.Activity;
import android.app.Dialog;

/**
 * A dialog of the SDK over the game's activity. The host hands on its activity's resume and configuration
 * changes, which a dialog overrides to fit its views again.
 */
public class ZalvovanDialog extends Dialog {

    public ZalvovanDialog(Activity activity, int theme) {
        super(activity, theme);
    }

    /**
     * Both hooks do nothing here. The host calls them, and subclasses override them.
     */
    public void onResume() {
    }

    public void onConfigurationChanged() {
    }
}
