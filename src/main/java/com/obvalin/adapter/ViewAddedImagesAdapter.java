/*
 * Pages through images, one zoomable TouchImageView per page, each loaded by Picasso from an http
 * or https URL or else from a local file path. A caption that can be shown and hidden by tapping
 * the image is optional. imagesList and caption are parallel lists read by the same page position.
 * Pages are inflated in instantiateItem and removed in destroyItem, and getItemPosition returns
 * POSITION_NONE so that notifyDataSetChanged rebuilds every page.
 */
package com.obvalin.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.obvalin.R;
import com.obvalin.plugin.TouchImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * This adapter class is used to show zoomable images.
 */
public class ViewAddedImagesAdapter extends PagerAdapter {

    private Activity activity;

    private ArrayList<String> imagesList;

    private final LayoutInflater layoutInflater;

    private final ArrayList<String> caption;

    public ViewAddedImagesAdapter(Activity activity, ArrayList<String> imagesList, final ArrayList<String> caption) {
        this.activity = activity;
        this.imagesList = imagesList;
        this.caption = caption;
        layoutInflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View convertView = layoutInflater.inflate(
                R.layout.list_item_custom_field_image, container, false);
        final String imageUrl = imagesList.get(position);
        final TouchImageView imgSnapshot = (TouchImageView) convertView.findViewById(R.id.imgSnapshot);
        final TextView tvInformation = (TextView) convertView.findViewById(R.id.tvInformation);
        final TextView tvCaptions = (TextView) convertView.findViewById(R.id.tvCaptions);
        // The caption list may be null, but when present it needs an entry for every image
        // position; an empty caption leaves the caption view as inflated, with no tap toggle.
        if (caption != null && !caption.get(position).isEmpty()) {
            tvCaptions.setVisibility(View.VISIBLE);
            tvCaptions.setText(caption.get(position));
            imgSnapshot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tvCaptions.setVisibility(tvCaptions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                }
            });
        }
        // A null entry shows a could-not-load message and skips Picasso entirely.
        if (imageUrl == null) {
            tvInformation.setText(R.string.could_not_load_image);
        } else {
            Callback callback = new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception ex) {
                    tvInformation.setText(activity.getString(R.string.internet_connectivity_issue_text));
                }
            };
            // Only these two prefixes count as remote; any other string, such as
            // "/sdcard/pic.jpg", is loaded as a File path.
            if (imageUrl.startsWith("http://") || imageUrl.startsWith("https://")) {
                // Using picasso here to load the image
                Picasso.get().load(imageUrl).into(imgSnapshot, callback);
            } else {
                Picasso.get().load(new File(imageUrl)).into(imgSnapshot, callback);
            }
        }
        container.addView(convertView);
        return convertView;
    }

    @Override
    public int getCount() {
        return imagesList.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Here we return POSITION_NONE so that it doesn't able to cache pagerView
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // Each page's key object is its inflated view, because instantiateItem returns that view.
        return obj == view;
    }

}
