package com.zalvovan.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.zalvovan.core.SessionImpl;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Cookies of the web pages. The SDK's own cookies go to the sites of the pages that the settings table
 * names (home, forum, forum gate).
 */
public class CookieHelper {
    /**
     * Looked up in the session's URL table on each call, so a changed URL applies at once.
     */
    private static final String[] PAGE_KEYS = {"homeUrl", "officialForumUrl", "forumGate"};

    public static void setZalvovanCookies(Context context, Map<String, String> cookies) {
        for (String site : getSites()) {
            setCookies(context, site, cookies);
        }
    }

    /**
     * Expires the SDK cookie of that name on its sites.
     */
    public static void clearZalvovanCookie(Context context, String key) {
        CookieManager cookieManager = CookieManager.getInstance();
        for (String site : getSites()) {
            // An empty value with Max-Age=0 expires the cookie. Other SDK cookies are left alone.
            cookieManager.setCookie(site, key + "=; Max-Age=0");
        }
        cookieManager.flush();
    }

    /**
     * Sets each name=value on the site of the URL (or domain).
     */
    public static void setCookies(Context context, String url, Map<String, String> cookies) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookie acceptance is turned on before setting, so the cookies are not dropped.
        cookieManager.setAcceptCookie(true);
        for (Map.Entry<String, String> cookie : cookies.entrySet()) {
            cookieManager.setCookie(url, cookie.getKey() + "=" + cookie.getValue());
        }
        cookieManager.flush();
    }

    private static Set<String> getSites() {
        Set<String> sites = new LinkedHashSet<>();
        for (String key : PAGE_KEYS) {
            String url = SessionImpl.getInstance().getUrl(key);
            Uri uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);
            if (uri != null && uri.getScheme() != null && uri.getAuthority() != null) {
                sites.add(uri.getScheme() + "://" + uri.getAuthority());
            }
        }
        return sites;
    }
}
