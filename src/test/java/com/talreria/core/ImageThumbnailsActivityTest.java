/*
 * Checks the thumbnail grid screen against a stubbed media content provider. The provider answers
 * any query with two rows, ids 11 and 12, and the grid shows one cell per row. Tapping a cell
 * starts a chooser that wraps an ACTION_SEND intent whose stream is the tapped picture's content
 * URI.
 */
package com.talreria.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageThumbnailsActivityTest {

    /** The device's pictures: MediaStore answers two of them. */
    public static class Pictures extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The projection, selection, arguments and sort order are all ignored except for building
         * the cursor's columns. Each row fills only the first column, and MatrixCursor rejects a
         * row whose length differs from its column count, so this stub fits a single-column query.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] {11L});
            c.addRow(new Object[] {12L});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void thumbnailsOfThePicturesAndATapSharesOne() {
        Robolectric.setupContentProvider(Pictures.class, "media");
        ImageThumbnailsActivity activity = Robolectric.setupActivity(ImageThumbnailsActivity.class);
        GridView grid = activity.findViewById(R.id.thumbnailsGrid);
        // One grid cell for each of the provider's two rows.
        assertEquals(2, grid.getAdapter().getCount());

        // Position 1 is the second row, id 12; the shared URI below is the external images URI
        // with that id appended.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 12);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is the chooser; the share intent it offers is carried in
        // EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content://media/external/images/media/12", share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }
}
