package com.zalvovan.bnsmw;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells when the soft keyboard opens and closes, from the height of the window that the keyboard
 * leaves to the given root layout: more than a quarter of the root's height hidden counts as open,
 * and the hidden height is the keyboard's.
 */
public class SoftKeyboardStateWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardStateListener {
        void onSoftKeyboardOpened(int keyboardHeightInPx);
        void onSoftKeyboardClosed();
    }

    private final View rootLayout;
    private SoftKeyboardStateListener listener;
    private boolean isOpened;

    public SoftKeyboardStateWatcher(View rootLayout, Activity activity) {
        this.rootLayout = rootLayout;
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setSoftKeyboardStateListener(SoftKeyboardStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootLayout.getWindowVisibleDisplayFrame(visible);
        int height = rootLayout.getRootView().getHeight();
        int keyboardHeight = height - visible.bottom;
        // Example: root 1920 px high, visible bottom 1100, so 820 px is hidden, more than 480,
        // which counts as open. A height of 0 before the first layout counts as closed.
        boolean opened = height > 0 && keyboardHeight > height / 4;
        // Only changes are reported. With no listener the state is not recorded, so the first
        // layout after a listener is set reports an open keyboard.
        if (opened == isOpened || listener == null) {
            return;
        }
        isOpened = opened;
        if (opened) {
            listener.onSoftKeyboardOpened(keyboardHeight);
        } else {
            listener.onSoftKeyboardClosed();
        }
    }
}
