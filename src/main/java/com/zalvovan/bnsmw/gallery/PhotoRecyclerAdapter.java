/*
 * Shows a grid of photo thumbnails and lets the user pick up to GalleryActivity.LIMIT_SELECT_COUNT
 * of them, numbering each pick in the order it was made. Tapping either the thumbnail or its
 * checkbox toggles a photo. Each toggle updates the Photo object's selected flag and the
 * selectPhoto map of position to order number together, redraws affected rows through
 * notifyItemChanged, and passes the new count to SelectPhotoListener. onBindViewHolder reads
 * selectPhoto to show the order badge, and getSelectedPhotos maps the stored positions back to
 * Photo objects from the list set by updatePhotos.
 */
package com.zalvovan.bnsmw.gallery;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalvovan.bnsmw.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoRecyclerAdapter extends RecyclerView.Adapter<PhotoRecyclerAdapter.ViewHolder> {

    private final String TAG = PhotoRecyclerAdapter.class.getSimpleName();

    /**
     * Taken from the parent in onCreateViewHolder; onBindViewHolder binds nothing while it is
     * still null.
     */
    private Context context;
    private List<Photo> photoList;

    private SelectPhotoListener listener;
    /**
     * Adapter position mapped to its 1-based selection order; the map size is the selected count.
     * Keys are indexes into photoList.
     */
    private Map<Integer, Integer> selectPhoto = new HashMap<>();

    public PhotoRecyclerAdapter(SelectPhotoListener listener){
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_gallery_photo, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        if(context != null && photoList != null) {
            final Photo photo = photoList.get(position);
            // Rows whose photo is null or has an empty getView() value are skipped, so no image,
            // checkbox or badge is set for them.
            if (photo != null && !TextUtils.isEmpty(photo.getView())) {
                Glide.with(context)
                        .load(photo.getView())
                        .apply(RequestOptions.centerCropTransform())
                        .into(holder.photo_preview_imageview);

                holder.photo_preview_checkbox.setChecked(photo.isSelected());
                // The badge shows the stored order number, e.g. the third photo picked shows "3".
                // Unselected rows hide both badge and background so a recycled holder does not
                // keep an old number.
                if(selectPhoto.containsKey(position)){
                    holder.photo_select_count_textview.setVisibility(View.VISIBLE);
                    holder.photo_select_count_textview.setText(String.valueOf(selectPhoto.get(position)));
                    holder.photo_select_background.setVisibility(View.VISIBLE);
                } else {
                    holder.photo_select_count_textview.setVisibility(View.GONE);
                    holder.photo_select_background.setVisibility(View.GONE);
                }

                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // No list set yet means an empty grid.
        if(photoList == null) {
            return 0;
        } else {
            return photoList.size();
        }
    }

    /**
     * @param photoList 사진 목록
     */
    public void updatePhotos(List<Photo> photoList) {
        // Stores the reference only: no notify call is made here, and selectPhoto is left
        // unchanged.
        this.photoList = photoList;
    }

    /**
     * @return 선택된 사진 리스트
     */
    public List<Photo> getSelectedPhotos () {
        // Entries come in HashMap key order, not in the stored selection order, and each key is
        // looked up in the current photoList.
        List<Photo> returnList = new ArrayList<>();

        for(int index : selectPhoto.keySet()) {
            returnList.add(photoList.get(index));
        }

        return returnList;
    }

    /**
     * Called after every tap with the selected count, including taps refused at the limit.
     */
    public interface SelectPhotoListener{
        void onSelectedPhotoCount(int count);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView photo_preview_imageview;
        CheckBox photo_preview_checkbox;
        TextView photo_select_count_textview;
        View photo_select_background;

        public ViewHolder(View itemView) {
            super(itemView);
            photo_preview_imageview = itemView.findViewById(R.id.photo_preview_imageview);
            photo_preview_checkbox = itemView.findViewById(R.id.photo_preview_checkbox);
            photo_select_count_textview = itemView.findViewById(R.id.photo_select_count_textview);
            photo_select_background = itemView.findViewById(R.id.photo_select_background);

            // Toggles selection of the photo at this holder's current adapter position.
            // NO_POSITION, e.g. while the row is being removed, is ignored.
            photo_preview_imageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();

                    if(position == RecyclerView.NO_POSITION) {
                        return;
                    }

                    Photo selectedPhoto = photoList.get(position);

                    if (!selectedPhoto.isSelected()) {
                        // At the limit an unselected photo stays unselected. Only the checkbox is
                        // forced off, since a CheckBox click toggles its own state before its
                        // listener runs.
                        if (selectPhoto.size() >= GalleryActivity.LIMIT_SELECT_COUNT) {
                            photo_preview_checkbox.setChecked(false);
                        } else {
                            photo_preview_checkbox.setChecked(true);
                            selectedPhoto.setSelected(true);
                            // The new order is one past the current count: with two photos picked,
                            // this one gets 3.
                            selectPhoto.put(position, selectPhoto.size() + 1);   // {position, 순서}
                            notifyItemChanged(position);
                        }
                    } else {
                        photo_preview_checkbox.setChecked(false);
                        selectedPhoto.setSelected(false);

                        if (selectPhoto.containsKey(position)) {
                            // Deselecting closes the gap in the numbering. With positions 4, 7 and
                            // 9 holding 1, 2 and 3, removing 7 turns the value for 9 into 2, and
                            // rows 9 and 7 are both redrawn.
                            int selectedSequence = selectPhoto.get(position);
                            selectPhoto.remove(position);

                            // Changing values through the entry while iterating is allowed because
                            // no keys are added or removed.
                            for(Map.Entry ele : selectPhoto.entrySet()){
                                if((Integer)ele.getValue() > selectedSequence) {
                                    ele.setValue((Integer)ele.getValue() - 1);    // 순서 변경
                                    notifyItemChanged((Integer) ele.getKey());
                                }
                            }

                            notifyItemChanged(position);
                        }
                    }

                    listener.onSelectedPhotoCount(selectPhoto.size());
                }
            });

            // Same toggle logic as the thumbnail tap, so both views change the selection the same
            // way.
            photo_preview_checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = getAdapterPosition();

                    if(position == RecyclerView.NO_POSITION) {
                        return;
                    }

                    Photo selectedPhoto = photoList.get(position);

                    if (!selectedPhoto.isSelected()) {
                        if (selectPhoto.size() >= GalleryActivity.LIMIT_SELECT_COUNT) {
                            photo_preview_checkbox.setChecked(false);
                        } else {
                            photo_preview_checkbox.setChecked(true);
                            selectedPhoto.setSelected(true);
                            selectPhoto.put(position, selectPhoto.size() + 1);   // {position, 순서}
                            notifyItemChanged(position);
                        }
                    } else {
                        photo_preview_checkbox.setChecked(false);
                        selectedPhoto.setSelected(false);

                        if (selectPhoto.containsKey(position)) {
                            int selectedSequence = selectPhoto.get(position);
                            selectPhoto.remove(position);

                            for(Map.Entry ele : selectPhoto.entrySet()){
                                if((Integer)ele.getValue() > selectedSequence) {
                                    ele.setValue((Integer)ele.getValue() - 1);    // 순서 변경
                                    notifyItemChanged((Integer) ele.getKey());
                                }
                            }

                            notifyItemChanged(position);
                        }
                    }

                    listener.onSelectedPhotoCount(selectPhoto.size());
                }
            });
        }
    }
}
