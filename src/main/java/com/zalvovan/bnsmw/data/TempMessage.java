package com.zalvovan.bnsmw.data;

import com.zalvovan.Talk;

/**
 * A message of the user's that the server has not accepted yet, kept in the temp table until it
 * is sent. Its index is the table's row id; sequence is the request that sends or uploads it.
 * messageState: 1 sending, 2 send failed, 3 uploading, 4 upload failed, 5 uploaded and being sent.
 */
public class TempMessage extends Talk.TalkMessage {
    private int sequence = 0;
    /**
     * 0 until a state is set. The states in use are 1 to 5, as listed above.
     */
    private int messageState = 0;
    /**
     * Empty rather than null until it is set.
     */
    private String fileUrl = "";
    private String thumbnailUrl = "";

    public int getSequence() {
        return this.sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public int getMessageState() {
        return this.messageState;
    }

    public void setMessageState(int messageState) {
        this.messageState = messageState;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
