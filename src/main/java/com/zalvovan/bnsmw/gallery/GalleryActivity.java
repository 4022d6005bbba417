/*
 * Runs a picker that lets the user choose images or videos and returns them to the caller.
 * onCreate places a PhotoFragment in the container and builds a GalleryManager whose callbacks
 * push albums and photos into whichever PhotoFragment occupies it. The fragment drives the flow
 * through GalleryInteractionListener, asking for albums and then for one album's photos, and each
 * request goes to the manager's image or video query by type. Sending a selection sets RESULT_OK
 * with the photos and the roomTag and finishes.
 */
package com.zalvovan.bnsmw.gallery;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.zalvovan.Log;
import com.zalvovan.bnsmw.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 갤러리 엑티비티
 */
public class GalleryActivity extends AppCompatActivity implements GalleryInteractionListener {

    /**
     * Overwritten on every onCreate: 10 for images and 1 for anything else. Being static, it holds
     * the value set by the most recently created instance.
     */
    public static int LIMIT_SELECT_COUNT = 10;
    /**
     * Values for the "type" intent extra. A missing extra means IMAGE, and any other value takes
     * the video path.
     */
    public interface GalleryType {
        int IMAGE = 0;
        int VIDEO = 1;
    }
    private static String TAG = GalleryActivity.class.getSimpleName();
    GalleryManager galleryManager;

    int type;
    String roomTag;
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Releases Glide's memory cache when memory is low; onTrimMemory passes the level on so
        // Glide decides how much to drop.
        Glide.get(this).clearMemory();
	}
	
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).onTrimMemory(level);
    }
	
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG,"LifeCycle: onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        roomTag = getIntent().getStringExtra("roomTag");
        type = getIntent().getIntExtra("type",GalleryType.IMAGE);
        if(type == GalleryType.IMAGE )  {
            LIMIT_SELECT_COUNT = 10;
        } else {
            LIMIT_SELECT_COUNT = 1;
        }

        // The fragment is added only on the first onCreate; when the activity is recreated from
        // savedInstanceState the restored fragment is kept.
        if (savedInstanceState == null) {
            PhotoFragment photoFragment = new PhotoFragment();
            getFragmentManager().beginTransaction().add(R.id.fragment_gallery_container,photoFragment).commit();
        }

        // Must be assigned before the fragment's onCreateView calls onReadAlbumList. The commit
        // above runs only after onCreate returns, so this order holds.
        galleryManager = new GalleryManager(this, new GalleryManager.GalleryListener() {
            @Override
            public void onGetAlbums(List<Album> albumList) {
                // Looks the fragment up on each callback, so a fragment restored after recreation
                // is reached. Results are dropped when the container holds no PhotoFragment.
                Fragment fg =  getFragmentManager().findFragmentById(R.id.fragment_gallery_container);
                if(fg!=null && fg instanceof PhotoFragment ){
                    ((PhotoFragment)fg).setAlbumList(albumList);
                }
            }

            @Override
            public void onGetPhotos(List<Photo> photoList) {
                Fragment fg =  getFragmentManager().findFragmentById(R.id.fragment_gallery_container);
                if(fg!=null && fg instanceof PhotoFragment ){
                    ((PhotoFragment)fg).updatePhotoList(photoList);
                }

            }
        });
    }

    @Override
    public void onReadAlbumList() {
        Log.d(TAG,"onReadAlbumList");
        if(type == GalleryType.IMAGE) {
            galleryManager.getImageAlbums();
        } else {
            galleryManager.getVideoAlbums();
        }
    }

    @Override
    public void onReadPhotoList(Album album) {
        Log.d(TAG,"onReadPhotoList");
        if(type == GalleryType.IMAGE) {
            galleryManager.getImagePhotos(album);
        } else {
            galleryManager.getVideoPhotos(album);
        }
    }

    @Override
    public void onSelectedPhotos(List<Photo> photoList) {
        // putParcelableArrayListExtra takes an ArrayList, so the list is copied into one.
        ArrayList<Photo> selectedPhotoList = new ArrayList<>(photoList);

        Intent intent = new Intent();
        // Echoes back the roomTag received at launch.
        intent.putExtra("roomTag", roomTag);
        intent.putParcelableArrayListExtra("selectedPhotoList", selectedPhotoList);
        Log.d(TAG,"photoList.toArray() : "+selectedPhotoList.size());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }


    @Override
    protected void onResume() {
        Log.d(TAG,"LifeCycle: onResume");
        super.onResume();
    }

    @Override
    protected void onStop() {
        Log.d(TAG,"LifeCycle: onStop");
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"LifeCycle: onDestroy");
    }

}
