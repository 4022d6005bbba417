package com.zalvovan.bnsmw.gallery;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One picture or video of the device's media store: its content uri as a string (what the grid shows
 * and the host uploads) and whether it is picked. It travels in the gallery's result intent.
 */
public class Photo implements Parcelable {
    private final String view;
    private boolean selected;

    public Photo(String view) {
        this.view = view;
    }

    /**
     * Fields are read in the order writeToParcel writes them. Changing one order without the other
     * corrupts the Photo.
     */
    private Photo(Parcel in) {
        view = in.readString();
        selected = in.readInt() != 0;
    }

    public String getView() {
        return view;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        return view + (selected ? " (selected)" : "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(view);
        // The boolean is written as 1 or 0, and the constructor reads any nonzero value as true.
        out.writeInt(selected ? 1 : 0);
    }

    public static final Creator<Photo> CREATOR = new Creator<Photo>() {
        @Override
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        @Override
        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };
}
