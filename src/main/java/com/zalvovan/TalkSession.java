package com.zalvovan;

import android.support.annotation.NonNull;

import com.zalvovan.talk.TalkManager;

import java.util.Map;

/**
 * 톡 세션 클래스
 */
public class TalkSession {
    private static final String TAG = TalkSession.class.getName();

    /**
     * 톡 세션 동작 액션
     */
    public interface Action {

        /**
         * 톡서버에 접속한다.
         * <pre>
         * (Argument) key : {@link TalkDefine.Parameter#SESSION_KEY}
         *                  {@link TalkDefine.Parameter#PLAYER_ID}
         *                  {@link TalkDefine.Parameter#WORLD_ID}
         *                  {@link TalkDefine.Parameter#USER_NICK_NAME}
         *                  {@link com.zalvovan.bnsmw.data.Parameter#PARAM_IS_OPERATOR}
         *                  {@link com.zalvovan.bnsmw.data.Parameter#PARAM_GUILD_ID}
         *                  {@link com.zalvovan.bnsmw.data.Parameter#PARAM_GUILD_NAME}
         *                  {@link com.zalvovan.bnsmw.data.Parameter#PARAM_LEVEL}
         *                  {@link com.zalvovan.bnsmw.data.Parameter#PARAM_GUILD_LEVEL}
         * (Callback) onReceived(
         *              {@link Action#CONNECT},
         *              Map&lt;String, Object&gt;)
         * </pre>
         */
        int CONNECT = 1;

        /**
         * 톡서버에 접속 해제한다.
         * <pre>
         * (Callback) onReceived(
         *              {@link Action#DISCONNECT},
         *              Map&lt;String, Object&gt;)
         * </pre>
         */
        int DISCONNECT = 3;

        /**
         * 톡 유저 정보를 수정한다.
         * <pre>
         * (Argument) key : {@link TalkDefine.Parameter#PLAYER_ID}
         *                  {@link TalkDefine.Parameter#WORLD_ID}
         *                  {@link TalkDefine.Parameter#USER_NICK_NAME}
         * (Callback) onReceived(
         *              {@link Action#MODIFY_USER},
         *              Map&lt;String, Object&gt;)
         *
         * [callback parameter value]
         * Map&lt;String, Object&gt;
         *  key :   {@link TalkDefine.Parameter#WORLD_ID}
         *  value : {@link String}
         *  desc :  유저에 설정된 월드 정보
         *  ... 기존 파라메터와 동일
         * </pre>
         */
        int MODIFY_USER = 6;

        /**
         * 클라이언트의 톡 세션 정보를 요청한다.
         * <pre>
         * (Called) onReceived({@link Action#GET_TALK_SESSION_STATE}, Map&lt;String, Object&gt;)
         *
         * [callback parameter value]
         * Map&lt;String, Object&gt;
         *  key : {@link TalkDefine.Parameter#SESSION_STATE}
         *  value : {@link TalkSessionState}
         *  desc : session 상태
         * ... : 기존 파라메터와 동일
         * </pre>
         */
        int GET_TALK_SESSION_STATE = 8;
    }

    /**
     * TALK 세션 상태
     */
    public interface TalkSessionState {

        /**
         * 톡 세션 상태(None)
         */
        int NONE = 1;

        /**
         * 톡 세션 상태(session connected)
         */
        int SESSION_CONNECTED = 2;

        /**
         * 톡 세션 상태(talk connected)
         */
        int TALK_CONNECTED = 3;

        /**
         * 톡 세션 상태(session disconnected)
         */
        int SESSION_DISCONNECTED = 4;
    }

    /**
     * 톡 세션 정보를 받는다.
     */
    public interface TalkSessionListener {

        /**
         * The *_FROM_ANOTHER_SESSION and *_BY_ANOTHER_SESSION codes are pushed when a change is
         * made from a different session; CONNECTED, DISCONNECTED and MODIFIED_USER share their
         * values with the matching Action codes.
         */
        int CONNECTED = 1;
        int CONNECTED_FROM_ANOTHER_SESSION = 2;
        int DISCONNECTED = 3;
        int DISCONNECTED_FROM_ANOTHER_SESSION = 4;
        int CHANGED_STATE = 5;
        int MODIFIED_USER = 6;
        int MODIFIED_USER_BY_ANOTHER_SESSION = 7;

        /**
         * 톡 세션 정보를 받는다.
         * <pre>
         * (Called) onReceived(int, Map&lt;String, Object&gt;)
         *
         * [callback parameter value]
         * Map&lt;String, Object&gt;
         *  key :   {@link TalkDefine.Parameter#SESSION_STATE}
         *  value : {@link TalkSessionState}
         *  desc :  세션 접속 상태
         *  ...     기존 파라메터와 동일
         * </pre>
         */
        void onReceived(int action, Map<String, Object> result);
    }

    /**
     * 톡 세션 정보를 받는 리시버 등록
     *
     * @param listener
     * @return
     */
    public static boolean setTalkSessionListener(@NonNull TalkSessionListener listener) {
        String message = "Parameters\n" + "listener : " + listener;
        Log.APICalled("void TalkSession.setTalkSessionListener()", message);
        Log.d(TAG, message);
        // NonNull is only a lint hint, so a null listener still reaches the manager at runtime.
        boolean result = TalkManager.getInstance().setTalkSessionListener(listener);
        String textResult = "result : " + result;
        Log.d(TAG, textResult);
        Log.APIReturn("void TalkSession.setTalkSessionListener()", textResult);
        return result;
    }

    /**
     * 톡 세션 정보를 받는 리시버 해제
     *
     * @return
     */
    public static boolean removeTalkSessionListener() {
        Log.APICalled("void TalkSession.removeTalkSessionListener()", null);
        boolean result = TalkManager.getInstance().removeTalkSessionListener();
        String message = "result : " + result;
        Log.d(TAG, message);
        Log.APIReturn("void TalkSession.removeTalkSessionListener()", message);
        return result;
    }

    /**
     * 톡 시스템에 명령을 수행한다.
     *
     * @param action   동작 액션
     * @param map      동작 액션에 따른 파라메터의 집합 객체
     * @return 명령 요청의 결과
     */
    public static int execute(int action, @NonNull Map<String, Object> map) {
        Log.APICalled("int TalkSession.execute", "Parameters\n" + "action : " + action + ", map : " + map);
        // The action value is forwarded unchecked; its result comes back later through the
        // listener under the same action number.
        int result = TalkManager.getInstance().executeTalkSession(action, map);
        Log.d(TAG, "result : " + result);
        Log.APIReturn("int TalkSession.execute", "result : " + result);
        return result;
    }
}
