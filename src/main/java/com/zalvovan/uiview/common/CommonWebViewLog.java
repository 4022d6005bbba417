package com.zalvovan.uiview.common;

import com.zalvovan.talk.TalkLog;

/**
 * Platform logs of the web view kit: the kits' new-version log (sendNewVersion), which names its kit.
 */
public class CommonWebViewLog extends TalkLog {
}
