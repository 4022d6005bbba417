package com.zalvovan;

/**
 * Public web view of the SDK: the listener that its dialogs and fragments report to.
 */
public class UIView {

    /**
     * The callbacks carry no arguments; onRewarded reports that a reward was given, without any
     * amount.
     */
    public interface UIViewListener {
        void onOpened();

        void onClosed();

        void onFailed();

        void onRewarded();
    }
}
