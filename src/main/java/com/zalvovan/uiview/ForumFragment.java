/*
 * Forum web view fragment: setCookie asks the hosting activity, if it implements
 * OnGetContextListener, for a fixed set of session keys, adds callType "3", and hands the result
 * to CookieHelper; setArguments substitutes default forum settings when no configuration is given.
 */
package com.zalvovan.uiview;

import com.zalvovan.util.CookieHelper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ForumFragment extends CommonWebViewFragment {

    @Override
    protected void setCookie() {
        // Without a host that implements the listener there is nothing to read values from, so no
        // cookies are set.
        if (getActivity() == null || !(getActivity() instanceof OnGetContextListener)) {
            return;
        }

        OnGetContextListener listener = (OnGetContextListener) getActivity();
        Set<String> keySet = new HashSet<>();
        keySet.add("NMGameCode");
        keySet.add("NMLanguage");
        keySet.add("NMPlayerID");
        keySet.add("NMGameToken");
        keySet.add("NMCharacterID");
        keySet.add("cPID");
        keySet.add("cToken");

        Map<String, String> params = listener.onGet(keySet);
        // callType is added only when the listener returned a map, which must be mutable because
        // put is called on it.
        if (params != null) {
            params.put("callType", "3");
        }
        if (params != null && params.size() > 0) {
            CookieHelper.setZalvovanCookies(getActivity(), params);
        }
    }

    public void setArguments(String url, ForumViewConfiguration config) {
        // A null config is replaced with the Builder defaults, so the superclass always receives a
        // configuration.
        super.setArguments(url, config == null ? new ForumViewConfiguration.Builder().build() : config);
    }
}
