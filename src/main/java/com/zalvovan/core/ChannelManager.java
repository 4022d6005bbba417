package com.zalvovan.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The channel (Facebook, Google...) user ids of the signed-in player, by channel name, as the community
 * sign-in gave them.
 */
public class ChannelManager {
    private static final ChannelManager instance = new ChannelManager();

    private final Map<String, String> channelIDs = new LinkedHashMap<>();

    public static ChannelManager getInstance() {
        return instance;
    }

    public synchronized Set<String> getChannelKeys() {
        // This returns a copy, so the caller gets this moment's keys in the order they were set
        // and cannot change the map.
        return new LinkedHashMap<>(channelIDs).keySet();
    }

    public synchronized String getChannelID(String channelName) {
        return channelIDs.get(channelName);
    }

    public synchronized void setChannelID(String channelName, String channelID) {
        // A second id for the same channel replaces the first.
        channelIDs.put(channelName, channelID);
    }
}
