/*
 * Exposes guild operations as static calls. Each call logs its parameters through Log.APICalled
 * and then hands the same argument to the TalkManager singleton, which does the actual work.
 * requestGuildSummary and requestGuildInfo only start a request and return nothing. The
 * GuildListener interface declares callbacks for a summary response, an info response and an info
 * change, and setGuildListener passes the caller's implementation to TalkManager. Summary is a
 * mutable, serializable record of a guild's latest message and unread count, and it matches the
 * Summary argument of the summary callback.
 */
package com.zalvovan;

import com.zalvovan.talk.TalkManager;

import java.io.Serializable;

public class Guild {
    /**
     * Fully qualified class name, used as the tag for the extra debug log in setGuildListener.
     */
    private static final String TAG = Guild.class.getName();

    /**
     * Performs no validation: a null or empty guildID is logged and passed to TalkManager
     * unchanged.
     */
    public static void requestGuildSummary(String guildID) {
        String title = "void Guild.requestGuildSummary()";

        // 파라메터 확인 로그
        String message = "Parameters\n";
        // String concatenation renders a null ID as the text null, so the log reads "guildID :
        // null" instead of throwing.
        message += "guildID : " + guildID;

        Log.APICalled(title, message);

        TalkManager.getInstance().requestGuildSummary(guildID);
    }

    public static void requestGuildInfo(String guildID) {
        String title = "void Guild.requestGuildInfo()";

        // 파라메터 확인 로그
        String message = "Parameters\n";
        message += "guildID : " + guildID;

        Log.APICalled(title, message);

        TalkManager.getInstance().requestGuildInfo(guildID);
    }

    /**
     * Unlike the two request methods, this also writes the parameter text to the debug log under
     * TAG. The listener appears there through its toString, and a null listener is passed on
     * without a check.
     */
    public static void setGuildListener(GuildListener listener) {
        String title = "void Guild.setGuildListener()";

        // 파라메터 확인 로그
        String message = "Parameters\n";
        message += "listener : " + listener;

        Log.APICalled(title, message);

        Log.d(TAG, message);

        TalkManager.getInstance().setGuildListener(listener);
    }

    public static interface GuildListener {
        void onResponseGuildSummary(Result result, Talk.Guild guild, Summary summary, int unreadCount);
        void onResponseGuildInfo(Result result, Talk.Guild guild);
        void onChangeGuildInfo(Talk.Guild guild);
    }

    /**
     * Plain holder with a public setter for every field. The constructor's lastMessagType argument
     * is stored in lastMessageType, which getLaseMessageType and setLaseMessageType read and
     * write, while laseMessageContentType has its own accessors. Every field is a String or a
     * primitive, so default Java serialization covers the whole object.
     */
    public static class Summary implements Serializable {
        private String guildID;
        private long lastMessageIndex;
        private int laseMessageContentType;
        private int lastMessageType;
        private String lastMessageText;
        private long lastMessageTimeStamp;
        private int unreadCount;

        public Summary(String guildID, long lastMessageIndex, int laseMessageContentType, int lastMessagType, String lastMessageText, long lastMessageTimeStamp, int unreadCount) {
            this.guildID = guildID;
            this.lastMessageIndex = lastMessageIndex;
            this.laseMessageContentType = laseMessageContentType;
            this.lastMessageType = lastMessagType;
            this.lastMessageText = lastMessageText;
            this.lastMessageTimeStamp = lastMessageTimeStamp;
            this.unreadCount = unreadCount;
        }

        public String getGuildID() {
            return guildID;
        }

        public void setGuildID(String guildID) {
            this.guildID = guildID;
        }

        public long getLastMessageIndex() {
            return lastMessageIndex;
        }

        public void setLastMessageIndex(long lastMessageIndex) {
            this.lastMessageIndex = lastMessageIndex;
        }

        public int getLaseMessageContentType() {
            return laseMessageContentType;
        }

        public void setLaseMessageContentType(int laseMessageContentType) {
            this.laseMessageContentType = laseMessageContentType;
        }

        public int getLaseMessageType() {
            return lastMessageType;
        }

        public void setLaseMessageType(int lastMessageType) {
            this.lastMessageType = lastMessageType;
        }

        public String getLastMessageText() {
            return lastMessageText;
        }

        public void setLastMessageText(String lastMessageText) {
            this.lastMessageText = lastMessageText;
        }

        public long getLastMessageTimeStamp() {
            return lastMessageTimeStamp;
        }

        public void setLastMessageTimeStamp(long lastMessageTimeStamp) {
            this.lastMessageTimeStamp = lastMessageTimeStamp;
        }

        public int getUnreadCount() {
            return unreadCount;
        }

        public void setUnreadCount(int unreadCount) {
            this.unreadCount = unreadCount;
        }

        /**
         * Each value, numbers included, is wrapped in single quotes after a GuildInfo{ prefix, so
         * an unreadCount of 3 prints as unreadCount='3'. lastMessageIndex is left out.
         */
        @Override
        public String toString() {
            return "GuildInfo{" +
                    "gulidId='" + guildID + '\'' +
                    ", lastMessageText='" + lastMessageText + '\'' +
                    ", laseMessageContentType='" + laseMessageContentType + '\'' +
                    ", lastMessageType='" + lastMessageType + '\'' +
                    ", lastMessageTimeStamp='" + lastMessageTimeStamp + '\'' +
                    ", unreadCount='" + unreadCount + '\'' +
                    '}';
        }
    }
}
