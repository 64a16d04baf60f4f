/*
 * Binds a list of image URLs, kept by reference, to thumbnail cells that Picasso loads with
 * rounded corners, showing a placeholder while each loads. A tap builds an AddImagesDialog over
 * the same list, starting at the tapped cell's current position.
 */
package com.obvalin.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.dialog.AddImagesDialog;
import com.obvalin.plugin.RoundedCornerTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Shows the reference images the task came with as a horizontal row of thumbnails; tapping one
 * opens them all full screen at that image.
 */
public class RefrenceImagesAdapter extends RecyclerView.Adapter<RefrenceImagesAdapter.ViewHolder> {

    private final TaskDetailsActivity activity;
    private final ArrayList<String> imagesList;

    public RefrenceImagesAdapter(TaskDetailsActivity activity, @NonNull ArrayList<String> imagesList) {
        this.activity = activity;
        this.imagesList = imagesList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_scroll_image_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // When into is called again on a recycled ImageView, Picasso cancels that view's earlier
        // request, so a reused cell does not end up showing a previous image.
        Picasso.get().load(imagesList.get(position)).transform(new RoundedCornerTransform())
                .placeholder(R.mipmap.image_placeholder).into(holder.imgSnapshot);
        holder.imgSnapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind, so it still
                // matches the cell after items before it have moved.
                new AddImagesDialog.Builder(activity)
                        .images(imagesList)
                        .position(holder.getAdapterPosition())
                        .build()
                        .show();
            }
        });
    }

    @Override
    public int getItemCount() {
        // An empty list gives an empty row; the constructor takes the list as non-null.
        return imagesList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imgSnapshot;

        public ViewHolder(View itemView) {
            super(itemView);
            imgSnapshot = itemView.findViewById(R.id.imgSnapshot);
        }
    }
}
