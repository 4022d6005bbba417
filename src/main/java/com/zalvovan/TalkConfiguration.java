package com.zalvovan;

import com.zalvovan.talk.TalkManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 톡의 주요 설정값을 다룬다.
 */
public class TalkConfiguration {
    private static final String TAG = TalkConfiguration.class.getName();

    /**
     * 톡 연관 설정 기능
     */
    public interface Action {
        /**
         * 룸별로 도배 금지 조건을 설정 한다.<br/>
         * 설정 조건들은 룸별로 다수 있을 수 있으며 설정한 값을 초과 하는 경우 대화 입력이 불가능하다.
         * <pre>
         * (Argument) key : {@link TalkDefine.Parameter#TALK_ROOM_UID},
         *                  {@link TalkDefine.Parameter#SPAM_POLICIES}
         * (Callback) onReceived(
         *                  action,
         *                  Map&lt;String, Object&gt;)
         *
         * [callback parameter value]
         * Map&lt;String, Object&gt;
         *  key :   {@link TalkDefine.Parameter#TALK_ERROR_TEXT}
         *  value : {@link TalkError}
         *  desc :  에러 문구 정보
         *  ...     기존 파라메터와 동일
         *
         * [ErrorCode]
         * {@link TalkError#INVALID_ARGUMENT}
         * </pre>
         */
        int SET_SPAM_POLICIES = 1;

        /**
         * 룸별로 설정된 도배 금지 조건을 삭제한다.<br/>
         * {@link TalkDefine.Parameter#POLICY_NUMBERS} 중에 존재하지 않는 값이 있더라도 {지정된 값}을 전부 삭제한다.<br/>
         * success 조건: 1. 삭제 성공하거나, 2. {지정된 값} 중에 존재하는 값이 없을경우
         * <pre>
         * (Argument) key : {@link TalkDefine.Parameter#TALK_ROOM_UID}
         *                  {@link TalkDefine.Parameter#POLICY_NUMBERS}
         * (Callback) onReceived(
         *                  action,
         *                  Map&lt;String, Object&gt;)
         *
         * [callback parameter value]
         * Map&lt;String, Object&gt;
         *  key :   {@link TalkDefine.Parameter#TALK_ERROR_TEXT}
         *  value : {@link TalkError}
         *  desc :  에러 문구 정보
         *  ...     기존 파라메터와 동일
         *
         * [ErrorCode]
         * {@link TalkError#INVALID_ARGUMENT}
         * </pre>
         */
        int REMOVE_SPAM_POLICIES = 2;

        /**
         * 룸별로 존재하는 도배 금지 정책을 조회한다.<br/>
         * 존재하지 않을 경우 빈 값이 조회 된다.
         * <pre>
         * (Argument) key : {@link TalkDefine.Parameter#TALK_ROOM_UID}
         * (Callback) onReceived(
         *                  action,
         *                  Map&lt;String, Object&gt;)
         *
         * [callback parameter value]
         * Map&lt;String, Object&gt;
         *  key :   {@link TalkDefine.Parameter#CMD}
         *  value : {@link TalkCommand#GET_SPAM_POLICIES}
         *  desc :  가장 마지막 커멘드 정보
         *  key :   {@link TalkDefine.Parameter#TALK_ROOM_UID}
         *  value : {@link String}
         *  desc :  톡 룸 고유 번호
         *  key :   {@link TalkDefine.Parameter#TALK_ROOM_TYPE}
         *  value : {@link TalkRoom.TalkRoomType}
         *  desc :  톡 룸 종류
         *  key :   {@link TalkDefine.Parameter#SPAM_POLICIES}
         *  value : {@link List}&lt;{@link SpamPolicy}&gt;
         *  desc :  설정된 도배 금지 정책 리스트
         *  ...     기존 파라메터와 동일
         *
         * [ErrorCode]
         * {@link TalkError#INVALID_ARGUMENT}
         * </pre>
         */
        int GET_SPAM_POLICIES = 3;

        /**
         * 생성된 방에 도배 금지 설정을 강제할 수 있다.
         * <pre>
         * (Argument) key : {@link TalkDefine.Parameter#TALK_ROOM_UID}
         *                  {@link TalkDefine.Parameter#TALK_MEMBER_WORLDID}
         * (Callback) onReceived(
         *                  action,
         *                  Map&lt;String, Object&gt;)
         *
         * [callback parameter value]
         * Map&lt;String, Object&gt;
         *  key :   {@link TalkDefine.Parameter#TALK_ERROR_TEXT}
         *  value : {@link TalkError}
         *  desc :  에러 문구 정보
         *  ...     기존 파라메터와 동일
         *
         * [ErrorCode]
         * {@link TalkError#INVALID_ARGUMENT}
         * </pre>
         */
        int APPLY_SPAM_POLICY_TO_ROOM = 4;

        /**
         * 톡 룸에 설정 된 도배 금지 정책을 해제 한다.
         * <pre>
         * (Argument) key : {@link TalkDefine.Parameter#TALK_ROOM_UID}
         * (Callback) onReceived(
         *                  action,
         *                  Map&lt;String, Object&gt;)
         *
         * [callback parameter value]
         * Map&lt;String, Object&gt;
         *  key :   {@link TalkDefine.Parameter#TALK_ERROR_TEXT}
         *  value : {@link TalkError}
         *  desc :  에러 문구 정보
         *  ...     기존 파라메터와 동일
         *
         * [ErrorCode]
         * {@link TalkError#INVALID_ARGUMENT}
         * </pre>
         */
        int RELEASE_SPAM_POLICY_TO_ROOM = 5;

        /**
         * 도배 금지 정책이 설정된 톡 룸 리스트를 조회한다.
         * <pre>
         * (Argument)
         * (Callback) onReceived(
         *                  action,
         *                  Map&lt;String, Object&gt;)
         *
         * [callback parameter value]
         * Map&lt;String, Object&gt;
         *  key :   {@link TalkDefine.Parameter#CMD}
         *  value : {@link TalkCommand#GET_ROOMS_WITH_SPAM_POLICY}
         *  desc :  가장 마지막 커멘드 정보
         *  key :   {@link TalkDefine.Parameter#TALK_ROOM_LIST}
         *  value : {@link List}&lt;{@link TalkRoom}&gt;
         *  desc :  도배 금지 정책이 설정된 톡 룸 리스트
         *  ...     기존 파라메터와 동일
         *
         * [ErrorCode]
         * {@link TalkError#INVALID_ARGUMENT}
         * </pre>
         */
        int GET_SPAM_POLICY_TO_ROOM = 6;

        /**
         * 입력된 유저의 대화 권리를 차단한다.
         * <pre>
         * (Argument) key : {@link TalkDefine.Parameter#TALK_ROOM_UID}
         *                  {@link TalkDefine.Parameter#TALK_MEMBER_WORLDID}
         * (Callback) onReceived(
         *                  action,
         *                  Map&lt;String, Object&gt;)
         *
         * [callback parameter value]
         * Map&lt;String, Object&gt;
         *  key :   {@link TalkDefine.Parameter#TALK_ERROR_TEXT}
         *  value : {@link TalkError}
         *  desc :  에러 문구 정보
         *  ...     기존 파라메터와 동일
         *
         * [ErrorCode]
         * {@link TalkError#INVALID_ARGUMENT}
         * </pre>
         */
        int BLOCK_USER = 7;

        /**
         * 입력된 유저의 대화 차단을 해제한다.<br/>
         * 기존 {@link #BLOCK_USER}로 제약시킨 대화 권리를 다시 되돌린다.
         * <pre>
         * (Argument) key : {@link TalkDefine.Parameter#TALK_ROOM_UID}
         *                  {@link TalkDefine.Parameter#TALK_MEMBER_WORLDID}
         * (Callback) onReceived(
         *                  action,
         *                  Map&lt;String, Object&gt;)
         *
         * [callback parameter value]
         * Map&lt;String, Object&gt;
         *  key :   {@link TalkDefine.Parameter#TALK_ERROR_TEXT}
         *  value : {@link TalkError}
         *  desc :  에러 문구 정보
         *  ...     기존 파라메터와 동일
         *
         * [ErrorCode]
         * {@link TalkError#INVALID_ARGUMENT}
         * </pre>
         */
        int UNBLOCK_USER = 9;

        /**
         * 유저 차단 히스토리를 요청한다.<br/>
         * 시간 값은 ms 단위이다.
         *
         * <pre>
         * (Argument) key : {@link TalkDefine.Parameter#TALK_ROOM_UID}
         *                  {@link TalkDefine.Parameter#TALK_MEMBER_WORLDID}
         * (Callback) onReceived(
         *                  action,
         *                  Map&lt;String, Object&gt;)
         *
         * [callback parameter value]
         * Map&lt;String, Object&gt;
         *  key :   {@link TalkDefine.Parameter#CMD}
         *  value : {@link TalkCommand#GET_BLOCK_HISTORIES}
         *  desc :  가장 마지막 커맨드
         *  key :   {@link TalkDefine.Parameter#BLOCK_HISTORIES}
         *  value : {@link List}&lt;{@link BlockHistory}&gt;
         *  desc :  유저 차단 히스토리 리스트
         *  ...     기존 파라메터와 동일
         *
         * [ErrorCode]
         * {@link TalkError#INVALID_ARGUMENT}
         * </pre>
         */
        int GET_BLOCK_HISTORIES = 11;

        /**
         * 대화가 제약된 유저 리스트를 요청한다.
         * <pre>
         * (Argument)
         * (Callback) onReceived(
         *                  action,
         *                  Map&lt;String, Object&gt;)
         *
         * [callback parameter value]
         * Map&lt;String, Object&gt;
         *  key :   {@link TalkDefine.Parameter#CMD}
         *  value : {@link TalkCommand#GET_BLOCK_USERS}
         *  desc :  가장 마지막 커맨드
         *  key :   {@link TalkDefine.Parameter#BLOCK_USERS}
         *  value : {@link List}&lt;{@link Talk.TalkUser}&gt;
         *  desc :  유저 차단 리스트
         *  ...     기존 파라메터와 동일
         *
         * [ErrorCode]
         * {@link TalkError#INVALID_ARGUMENT}
         * </pre>
         */
        int GET_BLOCK_USERS = 12;

    }

    /**
     * 톡 세팅 관련 리시브
     */
    public interface TalkConfigurationListener {

        /**
         * 톡 세팅 설정을 했을때 Return 값을 지정함
         */
        int SET_SPAM_POLICIES = Action.SET_SPAM_POLICIES;

        /**
         * 톡 세팅 관련 정책 삭제 Return 값을 지정함
         */
        int REMOVED_SPAM_POLICIES = Action.REMOVE_SPAM_POLICIES;

        /**
         * 톡 세팅 관련 정책 Return 값을 지정함
         */
        int GET_SPAM_POLICIES = Action.GET_SPAM_POLICIES;

        /**
         * 톡 세팅 관련 정책을 방으로 적용 했을때 Return 값을 지정함
         */
        int APPLIED_SPAM_POLICY_TO_ROOM = Action.APPLY_SPAM_POLICY_TO_ROOM;

        /**
         * 톡 세팅 관련 정책 적용된 방 정보 요청 Return 값을 지정함
         */
        int GET_ROOMS_WITH_APPLIED_SPAM_POLICY = Action.GET_SPAM_POLICY_TO_ROOM;

        /**
         * 톡 유저 차단 했을때 Return 값을 지정함
         */
        int BLOCKED_USER = Action.BLOCK_USER;

        /**
         * 톡 유저 대화 차단 통보
         */
        int RECEIVED_BLOCK_USER = 8;
        /**
         * 톡 유저 대화 차단 해제 통보
         */
        int RECEIVED_UNBLOCK_USER = 10;

        /**
         * 톡 유저 차단 해제 했을때 Return 값을 지정함
         */
        int UNBLOCKED_USER = Action.UNBLOCK_USER;
        /**
         * 톡 유저 차단 히스토리 Return 값을 지정함
         */
        int GET_BLOCK_HISTORIES = Action.GET_BLOCK_HISTORIES;
        /**
         * 톡 유저 차단 유저리스트 Return 값을 지정함
         */
        int GET_BLOCK_USERS = Action.GET_BLOCK_USERS;

        /**
         * 톡 세팅 관련 이벤트
         * <pre>
         * (Called) onReceived(int, Map&lt;String, Object&gt;)
         *
         * [callback parameter value]
         * Map&lt;String, Object&gt;
         *  key :   {@link TalkDefine.Parameter#CMD}
         *  value : {@link TalkCommand}
         *  desc :  전달 된 액션
         *  key :   {@link TalkDefine.Parameter#TALK_ERROR_CODE}
         *  value : {@link TalkError} or default: {@link TalkError#SUCCESS}
         *  desc :  에러 정보
         *  key :   {@link TalkDefine.Parameter#TALK_ERROR_CODE_TEXT}
         *  value : {@link Exception}
         *  desc :  에러 문구 정보
         *  ...     기존 파라메터와 동일
         * </pre>
         */
        void onReceived(int action, Map<String, Object> result);
    }

    /**
     * 톡 세팅 리시버 등록
     *
     * @param listener
     * @return
     */
    public static boolean setTalkConfigurationListener(TalkConfigurationListener listener) {
        // Registration is delegated to the TalkManager singleton; the boolean it returns is passed
        // through unchanged after being logged twice, once for debugging and once as the API
        // return trace.
        Log.APICalled("boolean TalkConfiguration.setTalkConfigurationListener()", "Parameters\nlistener : " + listener);
        boolean result = TalkManager.getInstance().setTalkConfigurationListener(listener);
        Log.d(TAG, "result : " + result);
        Log.APIReturn("boolean TalkConfiguration.setTalkConfigurationListener()", "result : " + result);
        return result;
    }

    /**
     * 톡 세팅 리시버 해제
     *
     * @return
     */
    public static boolean removeTalkConfigurationListener() {
        // Takes no argument because the manager holds a single configuration listener; this clears
        // whichever one was set last.
        Log.APICalled("boolean TalkConfiguration.removeTalkConfigurationListener()", null);
        boolean result = TalkManager.getInstance().removeTalkConfigurationListener();
        Log.d(TAG, "result : " + result);
        Log.APIReturn("boolean TalkConfiguration.removeTalkConfigurationListener()", "result : " + result);
        return result;
    }

    /**
     * 톡 시스템에 명령을 수행한다.
     *
     * @param action
     * @param params
     * @return
     */
    public static int execute(int action, Map<String, Object> params) {
        // The message is built once and reused for both the API trace and the debug log, so params
        // is stringified here even when it is null.
        String message = "Parameters\n" + "action : " + action + ", map : " + params;
        Log.APICalled("int TalkConfiguration.execute", message);
        Log.d(TAG, message);
        // The action codes in Action are forwarded as-is, so they must match what
        // executeTalkConfiguration expects; the numbering skips 8 and 10 because those values are
        // used by the listener's push notifications RECEIVED_BLOCK_USER and RECEIVED_UNBLOCK_USER.
        int result = TalkManager.getInstance().executeTalkConfiguration(action, params);
        String textResult = "result : " + result;
        Log.d(TAG, textResult);
        Log.APIReturn("int TalkConfiguration.execute", textResult);
        return result;
    }

    /**
     * 도배 금지 정책
     */
    public static class SpamPolicy {
        // 정책번호
        private int policyNumber = 1;
        // 기간(초단위)
        private int sec = 10;
        // 기간 내 카운트
        private int count = 3;

        // 정책 적용된 시간
        private long savedTime = 0;
        /**
         * Number of inputs counted inside the current window that started at savedTime; reset to 1
         * whenever a new window opens.
         */
        private int savedCount = 0;

        /**
         * 도배 금지 정책 설정
         *
         * @param number 정책번호
         * @param sec    기간(초단위)
         * @param cnt    기간 내 카운트
         */
        public SpamPolicy(int number, int sec, int cnt) {
            // No range checks are made, so a count of 0 lets the first input of each window
            // through and blocks every later one until sec seconds pass.
            this.policyNumber = number;
            this.sec = sec;
            this.count = cnt;
        }

        /**
         * JSON 객체를 읽어 정책 설정 값으로 설정한다.
         *
         * @param object
         */
        public SpamPolicy(JSONObject object) {
            // With a null object the field defaults stay (policy 1, 10 seconds, 3 inputs); with a
            // non-null object each missing key becomes 0 through optInt, not the default.
            if (null != object) {
                this.policyNumber = object.optInt("PolicyNumber");
                this.sec = object.optInt("Sec");
                this.count = object.optInt("Count");
            }
        }

        /**
         * 정책 번호를 가져온다.
         *
         * @return
         */
        public int getPolicyNumber() {
            return policyNumber;
        }

        /**
         * 설정된 시간 정보를 가져온다.
         *
         * @return
         */
        public int getSec() {
            return sec;
        }

        /**
         * 설정된 횟수를 가져온다.
         *
         * @return
         */
        public int getCount() {
            return count;
        }

        /**
         * 대화를 하여 값을 갱신 한다.
         *
         * @return true 대화 문구 입력 가능함, false 대화 문구 입력 불가능
         */
        public boolean add() {
            // Uses nanoTime rather than wall-clock time so that changes to the device clock cannot
            // shorten or extend a window.
            long nanoTime = System.nanoTime();
            // Zero marks a policy that has never counted an input, so the first call always opens
            // a window and is allowed. A nanoTime reading of exactly 0 would be mistaken for this
            // state.
            if (this.savedTime == 0) {
                this.savedTime = nanoTime;
                this.savedCount++;
            } else {
                // Integer division truncates to whole seconds, so with sec = 10 an input 9.9
                // seconds after the window start is still counted in the same window.
                long sec = (nanoTime - this.savedTime) / 1000000000L;
                if (sec < this.sec) {
                    // Once count inputs have been accepted in the window, further inputs are
                    // rejected without being counted, so rejected attempts do not extend the
                    // block. Example: with 10 seconds and 3 inputs, inputs 1 to 3 pass and the 4th
                    // within 10 seconds returns false.
                    if (this.savedCount >= this.count) {
                        return false;
                    }
                    this.savedCount++;
                } else {
                    // After the window expires, the current input opens a new window and counts as
                    // its first entry, so the window is fixed rather than sliding.
                    this.savedTime = nanoTime;
                    this.savedCount = 1;
                }
            }
            return true;
        }

        @Override
        public String toString() {
            // Leaves out the runtime counters savedTime and savedCount, so two logs of the same
            // policy look identical whatever its state.
            return "SpamPolicy{" +
                    "policyNumber=" + policyNumber +
                    ", sec=" + sec +
                    ", count=" + count +
                    '}';
        }

        /**
         * JSON 자료 구조로 변경
         *
         * @return
         */
        public JSONObject toJSONObject() {
            // Writes only the three policy settings using the same keys the JSON constructor
            // reads, so a round trip keeps the policy but resets its counters.
            JSONObject obj = new JSONObject();
            try {
                obj.put("PolicyNumber", this.policyNumber);
                obj.put("Sec", this.sec);
                obj.put("Count", this.count);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }
    }

    /**
     * 유저 차단 히스토리
     */
    public static class BlockHistory {
        // 유저정보
        private Talk.TalkUser talkUser = null;
        // 정책 적용 시간(ms 단위)
        private long blockTimestamp = 0L;
        // 정책 해제 시간(ms 단위)
        private long unblockTimestamp = 0L;

        public BlockHistory() {
        }


        public BlockHistory(Talk.TalkUser talkUser, long blockTimestamp, long unblockTimestamp) {
            this.talkUser = talkUser;
            this.blockTimestamp = blockTimestamp;
            this.unblockTimestamp = unblockTimestamp;
        }

        /**
         * JSON 객체를 읽어 차단 히스토리 값으로 설정한다.
         *
         * @param object
         */
        public BlockHistory(JSONObject object) {
            // TalkUser stays null when the key is missing, and the timestamps become 0 when their
            // keys are absent.
            if (null != object) {
                JSONObject userJson = object.optJSONObject("TalkUser");
                if (null != userJson) {
                    this.talkUser = new Talk.TalkUser(userJson);
                }
                this.blockTimestamp = object.optLong("BlockTimestamp");
                this.unblockTimestamp = object.optLong("UnblockTimestamp");
            }
        }

        /**
         * 차단된 유저 정보
         *
         * @return
         */
        public Talk.TalkUser getTalkUser() {
            return talkUser;
        }

        public void setTalkUser(Talk.TalkUser talkUser) {
            this.talkUser = talkUser;
        }

        /**
         * 정책 적용 시간
         *
         * @return
         */
        public long getBlockTimestamp() {
            return blockTimestamp;
        }

        public void setBlockTimestamp(long blockTimestamp) {
            this.blockTimestamp = blockTimestamp;
        }

        /**
         * 정책 해제 시간
         *
         * @return unblockTimestamp
         */
        public long getUnblockTimestamp() {
            return unblockTimestamp;
        }

        /**
         * 정책 해제 시간
         *
         * @param unblockTimestamp
         */
        public void setUnblockTimestamp(long unblockTimestamp) {
            this.unblockTimestamp = unblockTimestamp;
        }

        @Override
        public String toString() {
            return "BlockHistory{" +
                    "talkUser=" + talkUser +
                    ", blockTimestamp=" + blockTimestamp +
                    ", unblockTimestamp=" + unblockTimestamp +
                    '}';
        }

        /**
         * JSON 자료 구조로 변경
         *
         * @return
         */
        public JSONObject toJSONObject() {
            JSONObject obj = new JSONObject();
            try {
                // TalkUser is written only when present, matching the constructor, which leaves it
                // null when the key is absent.
                if (null != this.talkUser) {
                    obj.put("TalkUser", this.talkUser.toJSONObject());
                }
                obj.put("BlockTimestamp", this.blockTimestamp);
                obj.put("UnblockTimestamp", this.unblockTimestamp);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return obj;
        }
    }
}
