/*
 * Holds a dotted numeric version string and compares it part by part as integers. Null or
 * non-matching input becomes "0.0.0", so the stored string is always digits separated by dots.
 * equals and hashCode both follow compareTo, which treats missing trailing parts as zero.
 */
package com.zalvovan.bnsmw;

public class Version implements Comparable<Version> {
    private String version;

    public final String get() {
        return this.version;
    }

    public Version(String version) {
        if(version == null) {
            this.version = "0.0.0";
        }
        else if(!version.matches("[0-9]+(\\.[0-9]+)*")) {
            this.version = "0.0.0";
        }
        else {
            this.version = version;
        }
    }

    @Override
    public int compareTo(Version that) {
        if(that == null) {
            // A null argument ranks below every version.
            return 1;
        }
        String[] thisParts = this.get().split("\\.");
        String[] thatParts = that.get().split("\\.");
        int length = Math.max(thisParts.length, thatParts.length);
        // The shorter list is padded with zeros. Comparing "1.10" with "1.9" finds 1 equal to 1
        // and then 10 greater than 9, giving 1. Comparing "1.2" with "1.2.0" gives 0.
        for(int i = 0; i < length; i++) {
            int thisPart = i < thisParts.length ?
                Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ?
                Integer.parseInt(thatParts[i]) : 0;
            if(thisPart < thatPart) {
                return -1;
            }
            if(thisPart > thatPart) {
                return 1;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object that) {
        if(this == that) {
            return true;
        }
        if(that == null) {
            return false;
        }
        if(this.getClass() != that.getClass()) {
            return false;
        }
        // Equality is numeric, so "1.0" equals "1"; hashCode is numeric to match.
        return this.compareTo((Version) that) == 0;
    }

    @Override
    public int hashCode() {
        String[] parts = this.get().split("\\.");
        // Trailing zero parts are skipped, so "1.2" and "1.2.0" hash alike.
        int end = parts.length;
        while(end > 0 && Integer.parseInt(parts[end - 1]) == 0) {
            end--;
        }
        int hash = 1;
        // For example, "1.2.0" trims to [1,2], so hash goes from 1 to 31*1+1=32 and then to
        // 31*32+2=994. "0.0.0" trims to nothing and hashes to 1.
        for(int i = 0; i < end; i++) {
            hash = 31 * hash + Integer.parseInt(parts[i]);
        }
        return hash;
    }
}
