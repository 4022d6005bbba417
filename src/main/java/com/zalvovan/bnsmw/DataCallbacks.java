/*
 * Fans each data event out to every registered observer. Producers call one shared instance, and
 * each method loops over the registered set and forwards the same arguments unchanged. The class
 * implements IDataObserver itself, so anything that talks to a single observer can be handed this
 * object instead. Observers join and leave through registerObserver and unregisterObserver at any
 * time, including while an event is being delivered.
 */
package com.zalvovan.bnsmw;

import com.zalvovan.Talk;
import com.zalvovan.bnsmw.data.MyRoomInfo;
import com.zalvovan.bnsmw.data.RoomInfo;
import com.zalvovan.bnsmw.data.TempMessage;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DataCallbacks implements IDataObserver {

	/**
	 * Holder idiom: the instance is created when getInstance first touches this nested class, and
	 * class initialization guarantees that creation happens once across threads.
	 */
	private static class DataCallbacksHolder {
		static final DataCallbacks instance = new DataCallbacks();
	}

	public static DataCallbacks getInstance() {
		return DataCallbacksHolder.instance;
	}

	/**
	 * A set view over a ConcurrentHashMap. Adding the same observer twice keeps one entry, and
	 * iteration order is unspecified. A loop running while another thread or a callback changes
	 * the set does not throw ConcurrentModificationException, though it may or may not see the
	 * change.
	 */
	private final Set<IDataObserver> mCallbacks;

	public DataCallbacks() {
		mCallbacks = Collections.newSetFromMap(new ConcurrentHashMap<IDataObserver, Boolean>());
	}

	/**
	 * A null callback is rejected with a NullPointerException by the ConcurrentHashMap that backs
	 * the set.
	 */
	public void registerObserver(IDataObserver callback) {
		mCallbacks.add(callback);
	}

	/**
	 * Removing an observer that was never registered does nothing.
	 */
	public void unregisterObserver(IDataObserver callback) {
		mCallbacks.remove(callback);
	}

	@Override
	public void onLeaved(Talk.TalkRoomID roomID) {
		// Each dispatch loop calls observers one at a time on the caller's thread. An exception
		// thrown by one observer leaves the loop, so later observers do not receive that event.
		for (IDataObserver callbackHandler: mCallbacks) {
			callbackHandler.onLeaved(roomID);
		}
	}

	@Override
	public void onReceivedJoined(Talk.TalkRoom talkRoom, Talk.TalkMessage message) {
		for (IDataObserver callbackHandler: mCallbacks) {
			callbackHandler.onReceivedJoined(talkRoom, message);
		}
	}

	@Override
	public void onReceivedLeaved(Talk.TalkRoomID roomID, Talk.TalkMessage message) {
		for (IDataObserver callbackHandler: mCallbacks) {
			callbackHandler.onReceivedLeaved(roomID, message);
		}
	}

	@Override
	public void onSent(int requestCode, Talk.TalkRoomID roomID, Talk.TalkMessage message) {
		for (IDataObserver callbackHandler: mCallbacks) {
			callbackHandler.onSent(requestCode, roomID, message);
		}
	}

	@Override
	public void onReceivedTalkMessage(Talk.TalkRoomID roomID, Talk.TalkMessage message) {
		for (IDataObserver callbackHandler: mCallbacks) {
			callbackHandler.onReceivedTalkMessage(roomID, message);
		}
	}

	/**
	 * The same list object goes to every observer, with no copy, so a change one observer makes to
	 * it is visible to the observers after it.
	 */
	@Override
	public void onResponseTalkMessages(int requestCode, Talk.TalkRoomID roomID, List<Talk.TalkMessage> messages) {
		for (IDataObserver callbackHandler: mCallbacks) {
			callbackHandler.onResponseTalkMessages(requestCode, roomID, messages);
		}
	}

	@Override
	public void onModifiedTalkRoomMyInfo(Talk.TalkRoom talkRoom) {
		for (IDataObserver callbackHandler: mCallbacks) {
			callbackHandler.onModifiedTalkRoomMyInfo(talkRoom);
		}
	}

	@Override
	public void onSearchedMessages(Talk.TalkRoomID roomID, List<Talk.TalkMessage> messages, boolean isLastPage) {
		for (IDataObserver callbackHandler: mCallbacks) {
			callbackHandler.onSearchedMessages(roomID, messages, isLastPage);
		}
	}

	@Override
	public void onReceivedBlockUser(Talk.TalkUser user) {
		for (IDataObserver callbackHandler: mCallbacks) {
			callbackHandler.onReceivedBlockUser(user);
		}
	}

	@Override
	public void onReceivedUnblockUser(Talk.TalkUser user) {
		for (IDataObserver callbackHandler: mCallbacks) {
			callbackHandler.onReceivedUnblockUser(user);
		}
	}

	@Override
	public void onReceivedUserOnline(Talk.TalkUser user, boolean isOnline) {
		for (IDataObserver callbackHandler: mCallbacks) {
			callbackHandler.onReceivedUserOnline(user, isOnline);
		}
	}

	@Override
	public void onReceivedRegisterDevice() {
		for (IDataObserver callbackHandler: mCallbacks) {
			callbackHandler.onReceivedRegisterDevice();
		}
	}

	@Override
	public void onResponseRoomInfo(RoomInfo roomInfo) {
		for (IDataObserver callbackHandler: mCallbacks) {
			callbackHandler.onResponseRoomInfo(roomInfo);
		}
	}

	@Override
	public void onResponseJoinedRoomInfos(List<RoomInfo> roomInfoList, int limit) {
		for (IDataObserver callbackHandler: mCallbacks) {
			callbackHandler.onResponseJoinedRoomInfos(roomInfoList, limit);
		}
	}

	@Override
	public void onInsertedTempMessage(String chatID, TempMessage message) {
		for (IDataObserver callbackHandler: mCallbacks) {
			callbackHandler.onInsertedTempMessage(chatID, message);
		}
	}

	@Override
	public void onDeletedTempMessage(String chatID, long time) {
		for (IDataObserver callbackHandler: mCallbacks) {
			callbackHandler.onDeletedTempMessage(chatID, time);
		}
	}

	/**
	 * Only a time and a state are forwarded here; observers receive no chat id with this event.
	 */
	@Override
	public void onUpdatedTempMessageState(long time, int state) {
		for (IDataObserver callbackHandler: mCallbacks) {
			callbackHandler.onUpdatedTempMessageState(time, state);
		}
	}

	@Override
	public void onResponseTempMessages(String chatID, List<TempMessage> list) {
		for (IDataObserver callbackHandler: mCallbacks) {
			callbackHandler.onResponseTempMessages(chatID, list);
		}
	}

	@Override
	public void onResponseJoinMemberList(List<Talk.TalkUser> users) {
		for (IDataObserver callbackHandler : mCallbacks) {
			callbackHandler.onResponseJoinMemberList(users);
		}
	}

	@Override
	public void onResponseStoragePermission(boolean isRequest) {
		for (IDataObserver callbackHandler : mCallbacks) {
			callbackHandler.onResponseStoragePermission(isRequest);
		}
	}

	@Override
	public void onChangedChatDataSyncState(int state) {
		for (IDataObserver callbackHandler : mCallbacks) {
			callbackHandler.onChangedChatDataSyncState(state);
		}
	}

	/**
	 * The status code string and sync flag are forwarded exactly as received, so every observer
	 * sees the same completion result.
	 */
	@Override
	public void onCompleteChatDataSync(String statusCode, boolean isChatDataSync) {
		for (IDataObserver callbackHandler : mCallbacks) {
			callbackHandler.onCompleteChatDataSync(statusCode, isChatDataSync);
		}
	}

	@Override
	public void onUpdateGuildMembers(List<CharacterProfileInfo> characterProfileInfoList) {
		for (IDataObserver callbackHandler : mCallbacks) {
			callbackHandler.onUpdateGuildMembers(characterProfileInfoList);
		}
	}

	@Override
	public void onUpdateFriends(List<CharacterProfileInfo> characterProfileInfoList, String friendName) {
		for (IDataObserver callbackHandler : mCallbacks) {
			callbackHandler.onUpdateFriends(characterProfileInfoList, friendName);
		}
	}

	@Override
	public void onUpdateWithCID(CharacterProfileInfo characterProfileInfo) {
		for (IDataObserver callbackHandler : mCallbacks) {
			callbackHandler.onUpdateWithCID(characterProfileInfo);
		}
	}

	@Override
	public void onUpdateRoomInfoList(List<RoomInfo> roomInfoList) {
		for (IDataObserver callbackHandler : mCallbacks) {
			callbackHandler.onUpdateRoomInfoList(roomInfoList);
		}
	}

	@Override
	public void onUpdateMyRoomInfoList(List<MyRoomInfo> myRoomInfoList) {
		for (IDataObserver callbackHandler : mCallbacks) {
			callbackHandler.onUpdateMyRoomInfoList(myRoomInfoList);
		}
	}

	/**
	 * As in every method here, delivery reaches only the observers the loop sees in the set; with
	 * none registered, the call does nothing.
	 */
	@Override
	public void onUpdateRoomNameAndImg(RoomInfo roomInfo) {
		for (IDataObserver callbackHandler : mCallbacks) {
			callbackHandler.onUpdateRoomNameAndImg(roomInfo);
		}
	}
}
