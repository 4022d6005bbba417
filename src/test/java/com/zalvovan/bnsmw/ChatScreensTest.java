/*
 * Each test starts from the seeds made in setUp: characters ca and cb, a 1:1 room that B creates
 * with request 2000, and a guild room posted over HTTP. An observer registered with DataCallbacks
 * turns what the host broadcasts into short lines, and tests wait on those lines or on views.
 * Every helper that reads views (rows, chats, photos, rowText) idles the main looper first, so
 * queued UI work is applied before reading. Teardown runs in order: unregister the observer,
 * destroy the host if it is still alive, disconnect the TCP session, run the looper, then close B.
 */
package com.zalvovan.bnsmw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvovan.StubServerRule;
import com.zalvovan.TCPSession;
import com.zalvovan.Talk;
import com.zalvovan.bnsmw.adapter.MessageRecyclerAdapter;
import com.zalvovan.bnsmw.adapter.RoomRecyclerAdapter;
import com.zalvovan.bnsmw.data.MetaDataManager;
import com.zalvovan.bnsmw.data.TempMessage;
import com.zalvovan.bnsmw.gallery.Album;
import com.zalvovan.bnsmw.gallery.GalleryActivity;
import com.zalvovan.bnsmw.media.ShowMediaView;
import com.zalvovan.bnsmw.media.TouchImageView;
import com.zalvovan.talk.ChatClient;
import com.zalvovan.talk.nano.BlockUserReq;
import com.zalvovan.talk.nano.ChatNtf;
import com.zalvovan.talk.nano.ChatReq;
import com.zalvovan.talk.nano.ChatRes;
import com.zalvovan.talk.nano.CreateRoomReq;
import com.zalvovan.talk.nano.GetRoomInfoReq;
import com.zalvovan.talk.nano.GetRoomInfoRes;
import com.zalvovan.talk.nano.Message;
import com.zalvovan.talk.nano.ModifyJoinInfoReq;
import com.zalvovan.talk.nano.RoomID;
import com.zalvovan.talk.nano.RoomInfo;
import com.zalvovan.talk.nano.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The chat screens of the host started through its launcher, signed in against stubs/server as player A
 * with character "ca"; player B (character "cb") is a plain socket client of the chat server. B has made
 * a 1:1 room with A, and the game a guild room with both.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    @Rule
    public final StubServerRule server = new StubServerRule();

    /**
     * B's player id; B signs in to the chat server with it and is a member of both rooms.
     */
    private static final String B = "0000000000000000000000000000000B";
    /** The 1:1 room of "ca" and "cb", by the host's rule for 1:1 room tags. */
    private static final String ROOM = "private_ca_cb";
    /**
     * The guild room's tag, posted in setUp with A and B as members.
     */
    private static final String GUILD = "guild-g1";

    /**
     * A's player id, read from the stored sign-in reply.
     */
    private String gpidA;
    private ChatClient userB;
    private ActivityController<MainActivity> host;
    /** What the host broadcast to the chat screens, as short lines. */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Each callback appends one line; for example, a send in progress gives "temp 1 hello B", and
     * a search that found message 4 gives "found 4".
     */
    private final DataObserver observer = new DataObserver() {
        @Override
        public void onChangedChatDataSyncState(int state) {
            broadcasts.add("sync " + state);
        }

        @Override
        public void onInsertedTempMessage(String roomTag, TempMessage tempMessage) {
            // The tests read state 1 here while a send is going, and wait in the adapter for state
            // 2 on a refused send and state 3 on a held upload.
            broadcasts.add("temp " + tempMessage.getMessageState() + " " + tempMessage.getPayload());
        }

        @Override
        public void onDeletedTempMessage(String roomTag, long index) {
            broadcasts.add("temp deleted");
        }

        @Override
        public void onReceivedTalkMessage(Talk.TalkRoomID talkRoomID, Talk.TalkMessage talkMessage) {
            broadcasts.add("received " + talkMessage.getPayload() + (talkMessage.isBlocked() ? " blocked" : ""));
        }

        @Override
        public void onReceivedBlockUser(Talk.TalkUser talkUser) {
            broadcasts.add("blocked " + talkUser.getCharacterID());
        }

        @Override
        public void onSearchedMessages(Talk.TalkRoomID talkRoomID, List<Talk.TalkMessage> messages, boolean forward) {
            // Reports the index of the first message in the results, or "nothing" when the list is
            // empty.
            broadcasts.add("found " + (messages.isEmpty() ? "nothing" : messages.get(0).getIndex()));
        }
    };

    @Before
    public void signedInWithRooms() throws Exception {
        StartApp.createProviders();
        // Signs A in through the stored sign-in and reads A's player id from the reply's player
        // object.
        gpidA = MainActivityTest.storedSignIn(server.getBaseUrl(), "fb-chat").getJSONObject("player").getString("playerId");
        character(gpidA, "ca", "Ari", "{}");
        character(B, "cb", "Bel", "{}");
        // Chooses character ca in world 1, matching the seeded character; commit writes
        // synchronously, so the value is stored before any launch.
        RuntimeEnvironment.getApplication().getSharedPreferences("AppAuthKey", Context.MODE_PRIVATE).edit()
                .putString("AppAuthCharacterID", "ca").putString("AppAuthWorldID", "1").commit();

        // B connects as a plain chat client; the create request 2000 makes the PRIVATE room with A
        // as its only other user.
        userB = new ChatClient(server.getBaseUrl(), B, "cb");
        CreateRoomReq create = new CreateRoomReq();
        create.roomInfo = new RoomInfo();
        create.roomInfo.roomId = roomId(ROOM);
        create.roomInfo.roomType = Talk.RoomType.PRIVATE;
        create.users = new UserInfo[]{user(gpidA, "ca")};
        userB.request(2000, create);
        // The guild room is created over HTTP with roomType 1 and both players as members.
        post("/talk/rooms", "gameCode=bnsmw&roomTag=" + GUILD + "&roomName=Guild&roomType=1&members=" + gpidA + "," + B);
        // Registered before any launch, so the first sync broadcasts are already recorded.
        DataCallbacks.getInstance().registerObserver(observer);
        MediaStoreProvider.install();
        // The gallery tests read pictures from MediaStoreProvider, which needs these storage
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void close() throws Exception {
        DataCallbacks.getInstance().unregisterObserver(observer);
        // The host is null in any test that never launched it, and it may already be destroyed.
        if (host != null && !host.get().isDestroyed()) {
            host.pause().stop().destroy();
        }
        // Idling after the disconnect runs whatever is still queued on the main looper before B's
        // connection closes.
        TCPSession.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        userB.close();
    }

    @Test
    public void theChatTabListsTheServersRoomsAndARoomShowsItsHistoryPagingUp() throws Exception {
        // Indexes start at 1, so m1 to m60 get indexes 1 to 60, and reading up to 60 leaves the
        // row without an unread count.
        for (int i = 1; i <= 60; i++) {
            say(ROOM, "m" + i);
        }
        readElsewhere(ROOM, 60);
        say(GUILD, "hello guild");
        openChatTab();
        StubServerRule.await(() -> rows().contains("Bel|m60|"));
        // The expected rows are the Guild chat header, the guild row with one unread, the Chats
        // header, Bel's row with no count, and an empty Notices row.
        assertEquals(List.of("Guild chat", "Guild chat|hello guild|1", "Chats", "Bel|m60|", "Notices||"), rows());

        MessageRecyclerAdapter history = openRoom("Bel");
        // The first page holds 50 messages, so it runs from m11 to m60.
        StubServerRule.await(() -> chats(history).size() == 50);
        assertEquals("m11", chats(history).get(0));
        assertEquals("m60", chats(history).get(49));

        RecyclerView list = host.get().findViewById(R.id.message_recyclerview);
        list.smoothScrollToPosition(0);
        // Two seconds of looper time let the scroll reach the top, which loads the 10 older
        // messages m1 to m10.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        StubServerRule.await(() -> chats(history).size() == 60);
        List<String> all = new ArrayList<>();
        for (int i = 1; i <= 60; i++) {
            all.add("m" + i);
        }
        assertEquals(all, chats(history));
    }

    @Test
    public void sentShowsSendingThenTheServersIndexAndOthersMessagesArriveOpenAndClosed() throws Exception {
        // Opens the room with hello A, which has index 1, already read.
        MessageRecyclerAdapter history = openReadRoomWith("hello A");

        send("hello B");
        // B gets the message as a 4002 notification with index 2, the next after hello A.
        Message heardByB = ChatNtf.parseFrom(userB.take("talk", 4002).payload).message;
        assertEquals("hello B", heardByB.payload);
        assertEquals(2, heardByB.index);
        StubServerRule.await(() -> chats(history).size() == 2);
        // While it is being sent, the message is shown as a temp message in state 1.
        assertTrue(broadcasts.contains("temp 1 hello B"));
        // The last row now holds the server's index 2, and an item count equal to the message
        // count means no temp message is left.
        assertEquals(2, history.getTalkMessage(history.getTalkMessageCount() - 1).getIndex());
        assertEquals(history.getTalkMessageCount(), history.getItemCount());

        say(ROOM, "welcome");
        // The guild message goes to the other room, so this room grows only by welcome, to 3
        // chats.
        say(GUILD, "guild news");
        StubServerRule.await(() -> chats(history).size() == 3);
        assertEquals("welcome", chats(history).get(2));
        host.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the list, the guild row shows guild news with one unread.
        StubServerRule.await(() -> rows().contains("Guild chat|guild news|1"));
        assertTrue(rows().toString(), rows().contains("Guild chat|guild news|1"));
    }

    @Test
    public void searchFindsAMessageAndStepsToTheOneBefore() throws Exception {
        // The messages get indexes 1 to 5, so the matches are a dragon egg at 2 and dragon fire at
        // 4.
        MessageRecyclerAdapter history = openReadRoomWith("m1", "a dragon egg", "m3", "dragon fire", "m5");

        host.get().findViewById(R.id.toolbar_search_button).performClick();
        EditText keyword = host.get().findViewById(R.id.toolbar_search_edittext);
        keyword.setText("dragon");
        keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // The search lands first on index 4, the newer match; the up arrow then steps to index 2.
        StubServerRule.await(() -> broadcasts.contains("found 4"));
        assertTrue(host.get().findViewById(R.id.search_arrow_layout).isShown());

        host.get().findViewById(R.id.search_arrow_up_button).performClick();
        StubServerRule.await(() -> broadcasts.contains("found 2") && chats(history).contains("a dragon egg"));
        assertTrue(chats(history).contains("a dragon egg"));
    }

    @Test
    public void theNoticeRoomShowsTheServersNotices() throws Exception {
        // Both notices are posted before launch; the Notices row then shows the newer one with a
        // count of 2.
        post("/talk/notices", "gameCode=bnsmw&type=1&payload=Maintenance at 6");
        post("/talk/notices", "gameCode=bnsmw&type=1&payload=New server opens");
        openChatTab();
        StubServerRule.await(() -> rows().contains("Notices|New server opens|2"));
        MessageRecyclerAdapter notices = openRoom("Notices");
        StubServerRule.await(() -> notices.getTalkMessageCount() >= 2);
        RecyclerView list = host.get().findViewById(R.id.message_recyclerview);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < notices.getTalkMessageCount(); i++) {
            // Only rows of type NOTICE are collected, and their view text is read in list order.
            if (notices.getTalkMessage(i).getMessageType() == Talk.TalkMessage.MessageType.NOTICE) {
                shown.add(text(list.findViewHolderForAdapterPosition(i).itemView, R.id.message_view));
            }
        }
        assertEquals(List.of("Maintenance at 6", "New server opens"), shown);
    }

    @Test
    public void theRoomsPushSwitchReachesTheServerAndLeavingRemovesTheRoom() throws Exception {
        say(ROOM, "hello A");
        openChatTab();
        openRoom("Bel");
        View pushSwitch = host.get().findViewById(R.id.push_onoff_button);
        // The switch starts on; after the click the test waits for it to turn off.
        StubServerRule.await(pushSwitch::isSelected);
        pushSwitch.performClick();
        StubServerRule.await(() -> !pushSwitch.isSelected());
        try (ChatClient secondOfA = new ChatClient(server.getBaseUrl(), gpidA, "ca")) {
            GetRoomInfoReq get = new GetRoomInfoReq();
            get.roomIds = new RoomID[]{roomId(ROOM)};
            get.needMyInfo = true;
            // A second connection of A reads its own join info (request 3010 with needMyInfo), so
            // the check is made on the server's copy.
            assertFalse(GetRoomInfoRes.parseFrom(secondOfA.request(3010, get)).roomInfo[0].myInfo.recvPush);
        }

        // Leaving needs the confirm dialog's positive button, which returns to the room list
        // without the 1:1 row.
        host.get().findViewById(R.id.leave_room_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubServerRule.await(() -> current() instanceof ChattingFragment && !rows().isEmpty());
        assertEquals(List.of("Guild chat", "Guild chat||", "Chats", "Notices||"), rows());
    }

    @Test
    public void leaveInTheRoomListsMenuLeavesTheLongPressedRoomThoughANoticeTookItsPlace() throws Exception {
        say(ROOM, "hello A");
        openChatTab();
        // Position 3 follows Guild chat, the guild row and Chats. The long press opens the room
        // menu, then a new notice moves the Notices row to position 3. Item 2 of the menu must
        // still leave Bel, the room that was pressed, and not the room now at that position.
        StubServerRule.await(() -> rows().indexOf("Bel|hello A|1") == 3);
        ((RecyclerView) host.get().findViewById(R.id.room_recyclerview)).findViewHolderForAdapterPosition(3).itemView.performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        post("/talk/notices", "gameCode=bnsmw&type=1&payload=Maintenance at 6");
        StubServerRule.await(() -> rows().indexOf("Notices|Maintenance at 6|1") == 3);
        menu.getListView().performItemClick(null, 2, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StubServerRule.await(() -> !rows().contains("Bel|hello A|1"));
        assertEquals(List.of("Guild chat", "Guild chat||", "Chats", "Notices|Maintenance at 6|1"), rows());
    }

    @Test
    public void blockingAUserHidesHisMessages() throws Exception {
        MessageRecyclerAdapter history = openReadRoomWith("hello A");

        // the game, signed in as A too, blocks B
        try (ChatClient game = new ChatClient(server.getBaseUrl(), gpidA, "ca")) {
            BlockUserReq block = new BlockUserReq();
            block.user = user(B, "cb");
            // Request 9000 blocks B for A, sent from a separate connection signed in as A.
            game.request(9000, block);
        }
        StubServerRule.await(() -> broadcasts.contains("blocked cb"));
        say(ROOM, "are you there");
        // B's next message arrives flagged as blocked and is not added to the chats; the input
        // area is replaced by its disabled layout.
        StubServerRule.await(() -> broadcasts.contains("received are you there blocked"));
        assertEquals(List.of("hello A"), chats(history));
        assertTrue(host.get().findViewById(R.id.message_input_disable_layout).isShown());
    }

    @Test
    public void aSendThatTheServerRefusesStaysFailedWithTheRetryMenu() throws Exception {
        openChatTab();
        MessageRecyclerAdapter history = openRoom("Bel");
        // The server mutes A in this room before the send, so the send is refused.
        post("/talk/rooms/mute", "gameCode=bnsmw&roomTag=" + ROOM + "&gpid=" + gpidA);

        send("can you hear me");
        RecyclerView list = host.get().findViewById(R.id.message_recyclerview);
        // The empty room holds only the temp message, and it reaches state 2.
        StubServerRule.await(() -> history.getItemCount() == 1 && history.getTempMessage(0).getMessageState() == 2);
        View failed = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.sending_fail_view);
        assertTrue(failed.isShown());
        failed.performClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Send again", menu.getAdapter().getItem(0));
        assertEquals("Delete", menu.getAdapter().getItem(1));
    }

    @Test
    public void aSanctionedCharacterGetsTheSanctionScreen() throws Exception {
        // Seconds since the epoch; the sanction runs from one day ago to two days ahead, 3 × 86400
        // s in all, so the screen shows 3 days.
        long now = System.currentTimeMillis() / 1000;
        character(gpidA, "ca", "Ari", new JSONObject().put("punish", new JSONObject().put("type", 5)
                .put("begin", now - 86400).put("end", now + 2 * 86400)).toString());
        launchSynced();
        StubServerRule.await(() -> !host.get().getNickname().isEmpty());
        host.get().findViewById(R.id.chattingButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof SanctionFragment);
        assertTrue(((TextView) host.get().findViewById(R.id.block_days)).getText().toString().contains("3"));
    }

    @Test
    public void aPushWithARoomTagOpensThatRoom() throws Exception {
        launchSynced();
        // A new intent with a roomTag extra makes the host open that room's fragment, with the tag
        // in its arguments.
        host.newIntent(new Intent(host.get(), MainActivity.class).putExtra("roomTag", ROOM));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof ChattingMessageFragment);
        assertEquals(ROOM, current().getArguments().getString("roomTag"));
    }

    @Test
    public void twoPhotosPickedInTheGalleryAreUploadedAndSentAndATappedOneOpensInTheZoomingViewer() throws Exception {
        // Screenshots holds one picture and Camera holds two; the test picks places 0 and 1 of
        // Camera.
        MediaStoreProvider.addPicture("Screenshots", "shot.png", 0);
        MediaStoreProvider.addPicture("Camera", "one.png", 0);
        MediaStoreProvider.addPicture("Camera", "two.png", 0);
        MessageRecyclerAdapter history = openReadRoomWith("hello A");

        confirmLatestDialog(pickInGallery("Camera", 0, 1));
        // Waits until two photo messages are shown and no temp message is left.
        StubServerRule.await(() -> photos(history).size() == 2 && history.getItemCount() == history.getTalkMessageCount());
        List<String> heardByB = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Message photo = ChatNtf.parseFrom(userB.take("talk", 4002).payload).message;
            assertEquals(1, photo.contentType);
            heardByB.add(new JSONObject(photo.payload).getString("downloadUrl"));
            // Each download address lies under the server's file path for this room.
            assertTrue(heardByB.get(i), heardByB.get(i).startsWith(server.getBaseUrl() + "/files/file/talk/bnsmw/" + ROOM + "/"));
        }
        // The history shows the photos in the order B heard them.
        assertEquals(heardByB, photos(history));
        assertEquals(history.getTalkMessageCount(), history.getItemCount());

        RecyclerView list = host.get().findViewById(R.id.message_recyclerview);
        // Tapping the last photo opens the zooming viewer; one second of looper time lets it fit
        // the bitmap before the scale is read.
        list.findViewHolderForAdapterPosition(history.getItemCount() - 1).itemView.findViewById(R.id.message_view).performClick();
        ShowMediaView viewer = (ShowMediaView) ShadowDialog.getLatestDialog();
        TouchImageView image = viewer.findViewById(R.id.message_imageview);
        StubServerRule.await(() -> image.getDrawable() instanceof BitmapDrawable);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        float fitted = scaleOf(image);
        long now = android.os.SystemClock.uptimeMillis();
        // Two taps at (50, 50), 100 ms apart and 20 ms long each, make a double tap, which doubles
        // the fitted scale.
        for (int tap = 0; tap < 2; tap++) {
            image.dispatchTouchEvent(MotionEvent.obtain(now + 100 * tap, now + 100 * tap, MotionEvent.ACTION_DOWN, 50, 50, 0));
            image.dispatchTouchEvent(MotionEvent.obtain(now + 100 * tap, now + 100 * tap + 20, MotionEvent.ACTION_UP, 50, 50, 0));
        }
        assertEquals(2 * fitted, scaleOf(image), 0.001);
    }

    @Test
    public void aPickedFileOverTheSizeLimitIsRefusedWithItsMessage() throws Exception {
        // An 11 MB picture is over the 10 MB limit, so no confirm dialog comes, a toast shows
        // instead, and the history is unchanged.
        MediaStoreProvider.addPicture("Camera", "huge.png", 11 * 1024 * 1024);
        MessageRecyclerAdapter history = openReadRoomWith("hello A");

        assertNull(pickInGallery("Camera", 0));
        assertEquals("Files over 10 MB cannot be sent.", ShadowToast.getTextOfLatestToast());
        assertEquals(history.getTalkMessageCount(), history.getItemCount());
    }

    @Test
    public void cancellingAnUploadRemovesItsTempMessage() throws Exception {
        MediaStoreProvider.addPicture("Camera", "one.png", 0);
        MessageRecyclerAdapter history = openReadRoomWith("hello A");

        android.support.v7.app.AlertDialog confirm = pickInGallery("Camera", 0);
        List<Runnable> heldUploads = new ArrayList<>();
        // The upload's task is only collected and never run, so it stays in progress; the finally
        // block puts the normal executor back for later tasks.
        ShadowPausedAsyncTask.overrideExecutor(heldUploads::add);
        try {
            confirmLatestDialog(confirm);
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        RecyclerView list = host.get().findViewById(R.id.message_recyclerview);
        int messages = history.getTalkMessageCount();
        // The temp message follows the loaded messages, at position messages, in state 3.
        StubServerRule.await(() -> history.getItemCount() == messages + 1 && history.getTempMessage(0).getMessageState() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View row = list.findViewHolderForAdapterPosition(messages).itemView;
        View cancel = row.findViewById(R.id.upload_cancel_view);
        assertTrue(cancel.isShown());
        // The cancel control lines up with the right edge of the message bubble.
        assertEquals(row.findViewById(R.id.message_view).getRight(), cancel.getRight());
        cancel.performClick();
        StubServerRule.await(() -> broadcasts.contains("temp deleted") && history.getItemCount() == messages);
        assertEquals(messages, history.getItemCount());
        // Exactly one upload was held, and it never ran before the cancel.
        assertEquals(1, heldUploads.size());
    }

    @Test
    public void aVideoMessageShowsItsLengthOnIt() throws Exception {
        ChatReq video = new ChatReq();
        video.roomId = roomId(ROOM);
        video.message = new Message();
        // Content type 2 with a runningTime; the same request object is then reused as a content
        // type 1 photo.
        video.message.contentType = 2;
        video.message.payload = new JSONObject().put("downloadUrl", server.getBaseUrl() + "/files/clip.mp4").put("runningTime", "00:15").toString();
        userB.request(4000, video);
        video.message.contentType = 1;
        video.message.payload = new JSONObject().put("downloadUrl", server.getBaseUrl() + "/files/shot.png").toString();
        userB.request(4000, video);
        readElsewhere(ROOM, 2);
        openChatTab();
        MessageRecyclerAdapter history = openRoom("Bel");
        StubServerRule.await(() -> history.getItemCount() == 3);
        // The video sits at position 1 and the photo at position 2.
        RecyclerView.ViewHolder holder = ((RecyclerView) host.get().findViewById(R.id.message_recyclerview)).findViewHolderForAdapterPosition(1);
        TextView length = holder.itemView.findViewById(R.id.media_time_textview);
        assertTrue(length.isShown());
        assertEquals("00:15", length.getText().toString());
        assertEquals(holder.itemView.findViewById(R.id.message_view).getRight(), length.getRight());
        // the row recycled for the photo shows no length
        history.onBindViewHolder(holder, 2);
        assertEquals("", length.getText().toString());
    }

    @Test
    public void anEmoticonChosenInThePopupIsSentAndTheOtherUserReceivesIt() throws Exception {
        say(ROOM, "hello A");
        readElsewhere(ROOM, 1);
        openChatTab();
        // the server's two emoticon sets, downloaded after the talk sign-in
        StubServerRule.await(() -> MetaDataManager.getInstance().getEmoticonSet().size() == 2);
        openRoom("Bel");

        host.get().findViewById(R.id.emoticon_checkbox).performClick();
        // The soft keyboard (not here) opens: the window's root reaches below the visible frame.
        View root = host.get().getWindow().getDecorView();
        root.layout(0, 0, root.getWidth(), 2 * root.getHeight());
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        ViewGroup emoticons = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.emoticon_gridlayout);
        // The popup's grid holds 4 emoticons; the second one is picked.
        assertEquals(4, emoticons.getChildCount());
        emoticons.getChildAt(1).performClick();
        host.get().findViewById(R.id.message_send_button).performClick();

        Message emoticon = ChatNtf.parseFrom(userB.take("talk", 4002).payload).message;
        // B receives content type 8 with payload p1_02.png, and the extra data's emotion key is
        // p1-2.
        assertEquals(8, emoticon.contentType);
        assertEquals("p1_02.png", emoticon.payload);
        assertEquals("p1-2", new JSONObject(emoticon.extraData).getJSONObject("emotion").getString("key"));
    }

    @Test
    public void aNewerMetaFileOfTheServerReplacesTheBundledNames() throws Exception {
        // A meta file of version 2.10 that names race 1 Elf is posted before launch.
        post("/meta/info", new JSONObject().put("version", "2.10").put("etc", new JSONObject().put("race",
                new JSONObject().put("1", new JSONObject().put("value", "Elf")))).toString());
        launchSynced();
        StubServerRule.await(() -> "Elf".equals(MetaDataManager.getInstance().getMetaData("race", 1)));
        assertEquals("Elf", MetaDataManager.getInstance().getMetaData("race", 1));
    }

    @Test
    public void aGuildMembersRowAndProfileCardShowTheGuildsName() throws Exception {
        // Guild g1 in world 1, named Tour Guild; both characters are posted as its members with
        // guildAuth 1.
        post("/profile-data/guild", new JSONObject().put("gameCode", "bnsmw").put("guildId", "g1").put("worldId", "1").put("name", "Tour Guild").toString());
        for (String[] member : new String[][]{{gpidA, "ca", "Ari"}, {B, "cb", "Bel"}}) {
            post("/profile-data/character", new JSONObject().put("gameCode", "bnsmw").put("playerId", member[0]).put("characterId", member[1])
                    .put("worldId", "1").put("profileName", member[2]).put("guildId", "g1").put("guildAuth", 1).toString());
        }
        openChatTab();
        ((TabLayout) host.get().findViewById(R.id.chatting_tablayout)).getTabAt(0).select();
        // Tab 0 lists the guild's members, and the guild's name appears in their rows.
        RecyclerView members = host.get().findViewById(R.id.profile_recyclerview);
        // rows: the members' header, Ari, Bel, then the friends
        StubServerRule.await(() -> "Bel".equals(rowText(members, 2, R.id.profile_nickname_textview)));
        assertEquals("Tour Guild", rowText(members, 2, R.id.profile_position_textview));
        members.findViewHolderForAdapterPosition(2).itemView.performClick();
        // The profile card opened by tapping the row also shows the guild's name.
        assertEquals("Tour Guild", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.profile_guild_textview)).getText().toString());
    }

    /** The text of that view in the list's row at that place; "" while there is none. */
    private static String rowText(RecyclerView list, int position, int id) {
        // Idles first so that the row is laid out; a row without a view holder yields "".
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        TextView view = row == null ? null : row.itemView.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /**
     * From the room's attach menu "photos": the gallery that the host starts, the album chosen, the
     * pictures at those places picked and sent back to the host; its confirm dialog.
     */
    private android.support.v7.app.AlertDialog pickInGallery(String album, int... places) throws Exception {
        // Item 0 of the attach menu starts the gallery for result with request code 2, and the
        // gallery is built from that same intent.
        host.get().findViewById(R.id.extra_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(host.get()).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, started.intent).setup().get();
        Spinner albums = gallery.findViewById(R.id.toolbar_gallery_title_spinner);
        RecyclerView photos = gallery.findViewById(R.id.photo_recyclerview);
        // Waits until both the album spinner and the photo grid have loaded.
        StubServerRule.await(() -> albums.getCount() > 0 && photos.getChildCount() > 0);
        for (int i = 0; i < albums.getCount(); i++) {
            if (((Album) albums.getItemAtPosition(i)).getName().equals(album)) {
                albums.setSelection(i);
                int count = ((Album) albums.getItemAtPosition(i)).getCount();
                // After the album is chosen, waits until the grid holds that album's picture
                // count, both as views and as adapter items.
                StubServerRule.await(() -> photos.getChildCount() == count && photos.getAdapter().getItemCount() == count);
            }
        }
        for (int place : places) {
            photos.getChildAt(place).findViewById(R.id.photo_preview_imageview).performClick();
        }
        gallery.findViewById(R.id.toolbar_send_button).performClick();
        assertTrue(gallery.isFinishing());
        // Feeds the gallery's result back to the host, then runs the looper so the host can react.
        shadowOf(host.get()).receiveResult(started.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        // The attach menu is an android.app.AlertDialog, so only the host's support confirm dialog
        // passes this check; otherwise the result is null, as when a toast refused the file.
        return latest instanceof android.support.v7.app.AlertDialog ? (android.support.v7.app.AlertDialog) latest : null;
    }

    private static void confirmLatestDialog(android.support.v7.app.AlertDialog confirm) {
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The download addresses of the open room's photo messages, in its order. */
    private static List<String> photos(MessageRecyclerAdapter history) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> photos = new ArrayList<>();
        for (int i = 0; i < history.getTalkMessageCount(); i++) {
            // Content type 1 marks a photo, whose payload is JSON with its download address.
            if (history.getTalkMessage(i).getContentType() == 1) {
                try {
                    photos.add(new JSONObject(history.getTalkMessage(i).getPayload()).getString("downloadUrl"));
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return photos;
    }

    private static float scaleOf(TouchImageView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // The image matrix's X scale, which the double tap should double.
        return values[Matrix.MSCALE_X];
    }

    private void launchSynced() throws Exception {
        host = StartApp.launch();
        // Waits until the observer has seen sync state 2, and asserts it so that a timeout fails
        // right here.
        StubServerRule.await(() -> broadcasts.contains("sync 2"));
        assertTrue(broadcasts.contains("sync 2"));
    }

    private void openChatTab() throws Exception {
        launchSynced();
        host.get().findViewById(R.id.chattingButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof ChattingFragment);
    }

    /** Taps the room list's row of that name; the room's screen comes with its messages' list. */
    private MessageRecyclerAdapter openRoom(String name) throws Exception {
        // Rows match by the name plus "|" prefix, so a header title never matches.
        StubServerRule.await(() -> rows().stream().anyMatch(row -> row.startsWith(name + "|")));
        List<String> rows = rows();
        RecyclerView rooms = host.get().findViewById(R.id.room_recyclerview);
        rooms.findViewHolderForAdapterPosition(rows.indexOf(rows.stream().filter(row -> row.startsWith(name + "|")).findFirst().get()))
                .itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof ChattingMessageFragment);
        return (MessageRecyclerAdapter) ((RecyclerView) host.get().findViewById(R.id.message_recyclerview)).getAdapter();
    }

    /** B says the texts in the 1:1 room, which A has read on another device; A opens it from the chat tab. */
    private MessageRecyclerAdapter openReadRoomWith(String... texts) throws Exception {
        for (String text : texts) {
            say(ROOM, text);
        }
        // Indexes start at 1, so with n messages the last has index n, and reading to it leaves no
        // unread count.
        readElsewhere(ROOM, texts.length);
        openChatTab();
        MessageRecyclerAdapter history = openRoom("Bel");
        StubServerRule.await(() -> chats(history).size() == texts.length);
        return history;
    }

    private void send(String text) {
        ((EditText) host.get().findViewById(R.id.message_edittext)).setText(text);
        host.get().findViewById(R.id.message_send_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment current() {
        return host.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The room list as shown: a header's title, or a room's "name|last message|unread count". */
    private List<String> rows() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        RecyclerView rooms = host.get().findViewById(R.id.room_recyclerview);
        // Off the chat tab there is no room list, and the result is empty.
        for (int i = 0; rooms != null && i < rooms.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = rooms.findViewHolderForAdapterPosition(i);
            if (row instanceof RoomRecyclerAdapter.ViewHolder_Room) {
                TextView unread = row.itemView.findViewById(R.id.room_unread_count_textview);
                rows.add(text(row.itemView, R.id.room_name_textview) + "|" + text(row.itemView, R.id.room_recent_message_textview)
                        + "|" + (unread.getVisibility() == View.VISIBLE ? unread.getText() : ""));
            } else if (row != null) {
                rows.add(text(row.itemView, R.id.header_title_textview));
            }
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The chat messages of the open room's list, in its order. */
    private static List<String> chats(MessageRecyclerAdapter history) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> chats = new ArrayList<>();
        for (int i = 0; i < history.getTalkMessageCount(); i++) {
            if (history.getTalkMessage(i).getMessageType() == Talk.TalkMessage.MessageType.CHATTING) {
                chats.add(history.getTalkMessage(i).getPayload());
            }
        }
        return chats;
    }

    private ChatRes say(String roomTag, String text) throws Exception {
        ChatReq chat = new ChatReq();
        chat.roomId = roomId(roomTag);
        chat.message = new Message();
        chat.message.payload = text;
        // Request 4000 posts B's chat, and the server's ChatRes is returned.
        return ChatRes.parseFrom(userB.request(4000, chat));
    }

    /** A's other device has read the room up to that message. */
    private void readElsewhere(String roomTag, long index) throws Exception {
        try (ChatClient secondOfA = new ChatClient(server.getBaseUrl(), gpidA, "ca")) {
            ModifyJoinInfoReq read = new ModifyJoinInfoReq();
            read.roomId = roomId(roomTag);
            read.lastReadMessageIndex = index;
            // Request 3030 moves A's last read index in the room.
            secondOfA.request(3030, read);
        }
    }

    private void character(String playerId, String characterId, String name, String extraInfo) throws Exception {
        // Every seeded character has level 45 and world 1, the world stored for A in setUp.
        post("/profile-data/character", new JSONObject().put("gameCode", "bnsmw").put("playerId", playerId)
                .put("characterId", characterId).put("worldId", "1").put("profileName", name).put("lv", 45)
                .put("extraInfo", extraInfo).toString());
    }

    private void post(String path, String form) throws Exception {
        MainActivityTest.post(server.getBaseUrl(), path, form);
    }

    private static RoomID roomId(String roomTag) {
        RoomID roomId = new RoomID();
        roomId.gameCode = "bnsmw";
        roomId.roomTag = roomTag;
        return roomId;
    }

    /**
     * One session entry that ties the player id, as pid, to the character, as cid, in game bnsmw.
     */
    private static UserInfo user(String gpid, String characterId) {
        UserInfo user = new UserInfo();
        user.gpid = gpid;
        user.gameCode = "bnsmw";
        user.session = new com.zalvovan.core.nano.SessionInfo[]{new com.zalvovan.core.nano.SessionInfo()};
        user.session[0].gameCode = "bnsmw";
        user.session[0].pid = gpid;
        user.session[0].cid = characterId;
        return user;
    }
}
