/*
 * Checks that the photo-album tapp, once initialised, lists exactly one album. Clicking that album
 * starts the album-images activity, whose grid then shows three images.
 */
package com.Renrivo.android.slitte.fragments.New;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.Renrivo.android.slitte.PhotoAlbumImagesActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.fragments.TappHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotosTappTest {

    @Test
    public void albumClickOpensTheAlbumImages() throws Exception {
        PhotosTapp photos = (PhotosTapp) TappHost.show(TappHost.syncedTab("Albums"));
        final ListView list = photos.getListView();

        photos.initFragment(); // as SlitteActivity.onPageSelected does
        // waitFor plays the looper while the list loads in the background, until exactly one data
        // row is shown.
        assertTrue(TappHost.waitFor(() -> TappHost.rows(list) == 1));

        // Header views come first in the list, so the first album sits at the index equal to the
        // header count.
        int iFirst = list.getHeaderViewsCount();
        list.performItemClick(list.getAdapter().getView(iFirst, null, list), iFirst, 0);
        // The intent the click started is taken from the shadow activity; it is consumed by this
        // call.
        Intent album = shadowOf(photos.getActivity()).getNextStartedActivity();
        assertEquals(PhotoAlbumImagesActivity.class.getName(), album.getComponent().getClassName());

        // The started intent is handed on, so the images activity gets the same extras the click
        // put in.
        PhotoAlbumImagesActivity images = Robolectric.buildActivity(PhotoAlbumImagesActivity.class, album).setup().get();
        assertEquals(3, ((GridView) images.findViewById(R.id.gvPhotoAlbumImages)).getAdapter().getCount());
    }
}
