/*
 * Shows an album spinner, a grid of photos and a toolbar with a selection count, an exit button
 * and a send button. Building the view asks the host for albums, which arrive through
 * setAlbumList. Choosing an album records its position and asks for that album's photos, which
 * return through updatePhotoList. The host must implement GalleryInteractionListener, or attaching
 * throws. Send passes the selected photos to the host, and exit finishes the activity.
 */
package com.zalvovan.bnsmw.gallery;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.zalvovan.Log;
import com.zalvovan.bnsmw.R;

import java.util.List;

public class PhotoFragment extends Fragment implements View.OnClickListener {
    private String TAG = PhotoFragment.class.getSimpleName();
    private GalleryInteractionListener listener;
    private AlbumArrayAdapter albumArrayAdapter;
    private PhotoRecyclerAdapter photoRecyclerAdapter ;
    private RecyclerView photoRecyclerView;
    private final int COLUMN_COUNT = 4;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast with a clearer message when the host does not implement the listener.
        try {
            this.listener = (GalleryInteractionListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GalleryInteractionListener");
        }

    }

    @Override
    public void onAttach(Context context) {
        // The base implementation forwards to onAttach(Activity) when the host is an activity,
        // which is where the listener is set, so the super call must stay.
        super.onAttach(context);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG,"LifeCycle: onCreateView");
        // Without a container no view is built and no album request is sent.
        if(container == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_photo,container,false);
        // Album Spinner
        Spinner spinner = view.findViewById(R.id.toolbar_gallery_title_spinner);
        // The listener reads albumArrayAdapter only when a selection arrives, after the assignment
        // below.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG,"onItemSelected");
                // Recorded first so the dropdown bolds this album the next time it is drawn.
                albumArrayAdapter.setSelectPosition(position);

                listener.onReadPhotoList(albumArrayAdapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Log.d(TAG,"onNothingSelected");
            }
        });
        albumArrayAdapter = new AlbumArrayAdapter(getActivity(),R.layout.spinner_gallery_album_dropdown);
        spinner.setAdapter(albumArrayAdapter);

        // select photo count text
        final TextView countTextView = view.findViewById(R.id.toolbar_count_text);
        // photo list
        photoRecyclerView = view.findViewById(R.id.photo_recyclerview);
        photoRecyclerAdapter =  new PhotoRecyclerAdapter(new PhotoRecyclerAdapter.SelectPhotoListener() {
            @Override
            public void onSelectedPhotoCount(int selectedCount) {
                // A count of 3 shows "3", and zero clears the text instead of showing "0".
                if(selectedCount>0) {
                    countTextView.setText(String.valueOf(selectedCount));
                } else {
                    countTextView.setText("");
                }
            }
        });

        photoRecyclerView.setAdapter(photoRecyclerAdapter);
        // flexbox Layout Manager
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(getActivity());
        // Photos flow left to right in rows, each row centered.
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.CENTER);
        photoRecyclerView.setLayoutManager(layoutManager);

        // exit button
        Button exitButton = view.findViewById(R.id.toolbar_gallery_exit_button);
        exitButton.setOnClickListener(this);

        // send select photo button
        final TextView sendPhotoButton = view.findViewById(R.id.toolbar_send_button);
        sendPhotoButton.setOnClickListener(this);

        // Sent last, once both adapters exist, because the host's replies arrive through
        // setAlbumList and updatePhotoList, which use them.
        listener.onReadAlbumList();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDetach() {
        super.onDetach();

    }


    public void updatePhotoList(List<Photo> list){
        // Skips photos delivered when no view has been built.
        if(photoRecyclerAdapter != null) {
            photoRecyclerAdapter.updatePhotos(list);
            photoRecyclerAdapter.notifyDataSetChanged();
        }
    }

    public void setAlbumList(List<Album> albumList){
        Log.d(TAG,"albumList: "+albumList.size());
        albumArrayAdapter.setAlbumList(albumList);
    }

    @Override
    public void onClick(View view) {
        // Both toolbar buttons share this handler and are told apart by view id.
        switch(view.getId()){
            case R.id.toolbar_gallery_exit_button :
                getActivity().finish();
                break;
            case R.id.toolbar_send_button :
                final List<Photo> selectPhotoList = photoRecyclerAdapter.getSelectedPhotos();
                // The host sets the result and calls finish, which only schedules teardown, so the
                // logging below still runs.
                listener.onSelectedPhotos(selectPhotoList);
                for (int i = 0; i < selectPhotoList.size(); i++) {
                    Log.d(TAG,"selectPhoto: "+selectPhotoList.get(i).toString() );
                }
                break;
        }
    }
}
