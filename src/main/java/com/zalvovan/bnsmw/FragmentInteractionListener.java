/*
 * Callbacks a host activity gives its fragments for reading the current talk room, guild and
 * summary, getting and setting chat push, deleting messages, updating message counts and starting
 * character selection.
 */
package com.zalvovan.bnsmw;

import com.zalvovan.Guild;
import com.zalvovan.Talk;

public interface FragmentInteractionListener {
    void onGetChatPush();
    void onSetChatPush(boolean usePush);
    Talk.TalkRoom onReadTalkRoom();
    Talk.Guild onReadGuild();
    Guild.Summary onReadSummary();
    void onClickDeleteMessage(Talk.TalkRoom talkRoom);
    void onUpdateMessageCount(Boolean updateUnreadMessageCount);
    void startCharacterSelectActivity();
}
