/*
 * Holds one sanction on an account or character: a type code from blockType, plus a start time and
 * an end time in seconds. When several codes are applied through setType, the lowest one wins. The
 * getters turn the times into a day count or formatted dates.
 */
package com.zalvovan.bnsmw.data;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BlockInfo {
    private int type = Integer.MAX_VALUE;
    private long begin = 0;
    private long end = 0;
    public final String datePattern = "yyyy.MM.dd HH:mm";

    public interface blockType {
        public static final int Punish_Account = 0;
        public static final int Punish_Account_Period = 1;
        public static final int Punish_Character = 2;
        public static final int Punish_Character_Chat = 4;
        public static final int Punish_Character_Chat_Period = 5;
        public static final int Punish_Character_Period = 3;
    }

    public int getType() {
        return this.type;
    }

    /**
     * Accepts a code only if it is not higher than the current one. For example, after 3 and then
     * 1 the type is 1, and a later 5 is refused with false.
     */
    public boolean setType(int type) {
        if (type > this.type) {
            return false;
        }
        this.type = type;
        return true;
    }

    public long getBegin() {
        return this.begin;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public long getEnd() {
        return this.end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    /**
     * Counts whole days and drops any remainder; for example, end - begin = 172800 seconds gives
     * 2.
     */
    public int getBlockDays() {
        long diff = this.end - this.begin;
        return (int) (diff / 86400L);
    }

    public String getBeginTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        // The seconds are multiplied by 1000 because Date takes milliseconds, and the result is
        // formatted in the default time zone.
        return simpleDateFormat.format(new Date(this.begin * 1000));
    }

    public String getEndTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        return simpleDateFormat.format(new Date(this.end * 1000));
    }

    public boolean isBlocked() {
        return this.type >= 0 && this.type <= 5;
    }

    /**
     * Even codes, the ones without Period in their name, count as permanent; the unset MAX_VALUE
     * default is odd, so it reports false.
     */
    public boolean isPermanent() {
        return this.type % 2 == 0;
    }
}
