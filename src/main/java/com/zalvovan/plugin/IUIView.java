package com.zalvovan.plugin;

import com.zalvovan.UIView;

/**
 * A plug-in that shows a view of its own (the common web view).
 */
public interface IUIView extends IPlugin {
    void setLocation(int uiviewType, int location);

    void show(int location, UIView.UIViewListener listener);

    void close();
}
