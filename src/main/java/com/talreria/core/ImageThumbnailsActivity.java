/*
 * Shows the device's images as a grid of thumbnails and shares the tapped one. onCreate reads the
 * MediaStore image ids once into imageIds, newest first. The adapter serves those ids as both
 * items and item ids, and the click listener turns the clicked id back into a content URI. A
 * failed query leaves only the ids read before the failure, possibly none, so the grid may be
 * empty.
 */
package com.talreria.core;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * PhotoShare: the device's pictures as thumbnails, newest first. A tap shares the picture
 * (ACTION_SEND) through the app the user picks.
 */
public class ImageThumbnailsActivity extends Activity {

    private static final String TAG = "ImageThumbnailsActivity";

    /**
     * Holds MediaStore image ids in grid order; it is filled only in onCreate, before the adapter
     * is attached.
     */
    private final List<Long> imageIds = new ArrayList<Long>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_thumbnails);

        Cursor cursor = null;
        try {
            // Only _ID is projected, so column 0 of each row is the image id.
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID},
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            // query can return null, which is treated like an empty result.
            while (cursor != null && cursor.moveToNext()) {
                imageIds.add(cursor.getLong(0));
            }
        } catch (Exception e) {
            Log.e(TAG, "query images", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        GridView grid = (GridView) findViewById(R.id.thumbnailsGrid);
        grid.setAdapter(new ThumbnailAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("image/*");
                // The id here is the adapter's getItemId, which is the MediaStore id, so the URI
                // points at the tapped image.
                share.putExtra(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
                startActivity(Intent.createChooser(share, null));
            }
        });
    }

    private class ThumbnailAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return imageIds.size();
        }

        @Override
        public Object getItem(int position) {
            return imageIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Returning the image id is what lets the click listener build the share URI straight
            // from its id argument.
            return imageIds.get(position);
        }

        /**
         * A picture without a thumbnail leaves its cell empty.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                // The cell is a 96 dp square, for example 192 px at density 2.0.
                int size = Utils.dpToScaledPixels(ImageThumbnailsActivity.this, 96);
                imageView = new ImageView(ImageThumbnailsActivity.this);
                imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            Bitmap thumbnail = null;
            try {
                thumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), getItemId(position), MediaStore.Images.Thumbnails.MINI_KIND, null);
            } catch (Exception e) {
                Log.e(TAG, "thumbnail", e);
            }
            // A null thumbnail clears the cell, so a recycled view does not keep the previous
            // image.
            imageView.setImageBitmap(thumbnail);
            return imageView;
        }
    }
}
