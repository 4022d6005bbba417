package com.zalvovan.bnsmw;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Binds two parallel arrays into rows. subDataset must be at least as long as contentsDataset, or
 * binding a row throws ArrayIndexOutOfBoundsException.
 */
public class LanguageRecyclerAdapter extends RecyclerView.Adapter<LanguageRecyclerAdapter.ViewHolder> {

    private String[] contentsDataset;
    private String[] subDataset;
    private LanguageFragment.OnLanguageSelectedListener mCallback;

    public LanguageRecyclerAdapter(String[] myContents, String[] mySub, LanguageFragment.OnLanguageSelectedListener listener) {
        contentsDataset = myContents;
        subDataset = mySub;
        mCallback = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mView;
        public TextView mContentView;
        public TextView mSubView;

        public ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            mContentView = (TextView) itemView.findViewById(R.id.content);
            mSubView = (TextView) itemView.findViewById(R.id.sub);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_language, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        holder.mContentView.setText(contentsDataset[position]);
        // Indexed by the same position as the content array, so the two arrays have to stay in the
        // same order.
        holder.mSubView.setText(subDataset[position]);
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the position captured when the row was bound, and never checks the
                // listener for null.
                mCallback.onLanguageSelected(position);
            }
        });

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The row count comes from the content array only.
        return contentsDataset.length;
    }
}
