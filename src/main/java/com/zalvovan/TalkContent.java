package com.zalvovan;

import com.zalvovan.talk.TalkManager;

import java.util.Map;

/**
 * 말뭉치 등록
 */
public class TalkContent {
    private static final String TAG = TalkContent.class.getName();

    /**
     * 말뭉치등록 동작 액션
     */
    public interface Action {

        /**
         * 멀티미디어 파일을 업로드하고 말뭉치 키를 받는다.
         * <pre>
         * (Argument) key : {@link TalkDefine.Parameter#FILE_TYPE}
         *                  {@link TalkDefine.Parameter#BYTE_DATAS}
         * (Callback) onReceived(
         *              {@link Action#UPLOAD_MEDIA_FILE},
         *              Map&lt;String, Object&gt;)
         *
         * [callback parameter value]
         * Map&lt;String, Object&gt;
         *  key :   {@link TalkDefine.Parameter#TALK_DOCUMENT_KEY}
         *  value : {@link String}
         *  desc :  문서 키
         * </pre>
         */
        int UPLOAD_MEDIA_FILE = 1;
    }

    /**
     * 업로드할 파일의 타입
     */
    public interface FileType {
        int IMAGE_PNG = 1;
        int IMAGE_JPEG = 2;
        int VIDEO_MP4 = 3;
    }

    /**
     * 톡 컨텐츠 결과를 받는다.
     */
    public interface TalkContentListener {

        /**
         * 업로드된 미디어 파일의 결과를 받는다.
         */
        int UPLOADED_MEDIA_FILE = 1;

        /**
         * 미디어 파일의 데이터를 업로드하는 태스크(스레드)의 결과 값을 받는다.<br/>
         * 현재 진행 퍼센티지 값은 아래와 같이 계산된다.
         * <pre>
         *     progress = (current count / total count) * 100
         * </pre>
         */
        int UPLOADED_MEDIA_FILE_TASK = 2;

        /**
         * 톡 컨텐츠에 대한 결과값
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
     * 리시버 등록
     *
     * @param listener
     * @return
     */
    public static boolean setTalkContentListener(TalkContentListener listener) {
        Log.APICalled("boolean TalkContent.setTalkContentListener()", "Parameters\n" + "listener : " + listener);
        // The manager keeps the listener; upload progress reported through
        // UPLOADED_MEDIA_FILE_TASK goes only to the listener registered here.
        boolean result = TalkManager.getInstance().setTalkContentListener(listener);
        Log.d(TAG, "result : " + result);
        Log.APIReturn("boolean TalkContent.setTalkContentListener()", "result : " + result);
        return result;
    }

    /**
     * 톡 컨텐츠 리시버 해제
     *
     * @return
     */
    public static boolean removeTalkContentListener() {
        // The trace strings name the TalkConfiguration method even though this call removes the
        // content listener, so these log lines cannot be told apart from that API.
        Log.APICalled("boolean TalkConfiguration.removeTalkConfigurationListener()", null);
        boolean result = TalkManager.getInstance().removeTalkContentListener();
        Log.d(TAG, "result : " + result);
        Log.APIReturn("boolean TalkConfiguration.removeTalkConfigurationListener()", "result : " + result);
        return result;
    }

    /**
     * 톡 시스템에 명령을 수행한다.
     *
     * @param action   동작 액션
     * @param map      동작 액션에 따른 파라메터의 집합 객체
     * @return 명령 요청의 결과
     */
    public static int execute(int action, Map<String, Object> map) {
        Log.APICalled("int TalkContent.execute", "Parameters\n" + "action : " + action + ", map : " + map);
        // Returns whatever executeTalkContent reports; the uploaded document key arrives later
        // through the listener, not in this return value.
        int result = TalkManager.getInstance().executeTalkContent(action, map);
        Log.d(TAG, "result : " + result);
        Log.APIReturn("int TalkContent.execute", "result : " + result);
        return result;
    }
}
