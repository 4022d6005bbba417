/*
 * Adapts a list of albums for a spinner: the closed spinner shows the current album, and the
 * dropdown lists every album with the selected one in bold. Data comes in through setAlbumList,
 * and the owner reports the spinner's choice through setSelectPosition so the dropdown can
 * highlight it.
 */
package com.zalvovan.bnsmw.gallery;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvovan.bnsmw.R;

import java.util.ArrayList;
import java.util.List;

public class AlbumArrayAdapter extends ArrayAdapter<Album> {

    private final String TAG = AlbumArrayAdapter.class.getSimpleName();
    private Context context;
    /**
     * Used by getCount, getItem and both view methods in place of ArrayAdapter's internal list,
     * which stays empty because the constructor passes no objects.
     */
    private List<Album> albumList = new ArrayList<>();
    private int selectedPosition = 0;

    public AlbumArrayAdapter(@NonNull Context context, @LayoutRes int resource) {
        super(context, resource);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // getView 재활용 시 수정해야 하나?
        View view = LayoutInflater.from(context).inflate(R.layout.spinner_gallery_album, parent, false);
        // position 번째 Album
        Album album = albumList.get(position);

        // An album named "Camera" with count 12 shows as "Camera (12)".
        if (album != null) {
            ((TextView) view.findViewById(R.id.album_title_text)).setText(String.format("%s (%d)",album.getName(),album.getCount()));
        }
        return view;
    }
    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // getView 재활용 시 수정해야 하나?
        View view = LayoutInflater.from(context).inflate(R.layout.spinner_gallery_album_dropdown, parent, false);
        // position 번째 Album
        Album album = albumList.get(position);
        if (album != null) {
            TextView textView = view.findViewById(R.id.album_title_text);
            textView.setText(String.format("%s (%d)", album.getName(), album.getCount()));
            // Each row is freshly inflated with the layout's default typeface, so only the
            // selected row needs changing and the others need no reset.
            if (position == selectedPosition) {
                textView.setTypeface(null, Typeface.BOLD);
            }
        }
        return view;
    }

    @Override
    public int getCount() {
        return albumList.size();
    }

    @Nullable
    @Override
    public Album getItem(int position) {
        return albumList.get(position);
    }



    /**
     * Copies the items into the adapter's own list, so later changes to the caller's list do not
     * reach the spinner until this is called again.
     */
    public void setAlbumList(List<Album> list){
        albumList.clear();
        albumList.addAll(list);
        notifyDataSetChanged();
    }

    public void setSelectPosition(int position) {
        selectedPosition = position;
    }
}
