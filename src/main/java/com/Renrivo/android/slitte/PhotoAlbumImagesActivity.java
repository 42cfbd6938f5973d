/*
 * Shows the images of an album, passed as a Parcelable extra, in a three-column grid of square
 * cells, with the album name as the title and its description above when present. Each cell loads
 * its URL through ImageLoader, and a tap opens FullScreenImageActivity with that URL. Without an
 * album the activity closes at once.
 */
package com.Renrivo.android.slitte;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.data.FileManager;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.Album;

import java.util.ArrayList;

/**
 * Bilder eines Albums (INTENT_EXTRA_ALBUM_DATA) als Raster; ein Klick zeigt das Bild im Vollbild.
 */
public class PhotoAlbumImagesActivity extends BaseActivity {

	public static final String INTENT_EXTRA_ALBUM_DATA = "INTENT_EXTRA_ALBUM_DATA";

	private static final int COLUMNS = 3;

	/**
	 * Set in onCreate and read by the grid adapter each time a cell is loaded.
	 */
	private Album m_album = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_album_images);

		m_album = getIntent().getParcelableExtra(INTENT_EXTRA_ALBUM_DATA);
		if (m_album == null) {
			finish();
			return;
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(m_album.getName());
		}

		TextView tvDescription = (TextView) findViewById(R.id.tvPhotoAlbumDescription);
		if (!TextUtils.isEmpty(m_album.getDescription())) {
			tvDescription.setText(m_album.getDescription());
			tvDescription.setVisibility(View.VISIBLE);
		} else {
			tvDescription.setVisibility(View.GONE);
		}

		// A null URL list becomes an empty one so the adapter and the click handler need no null
		// checks; both use this same list, so a position always maps to the same URL.
		final ArrayList<String> alUrls = m_album.getImageUrls() != null ? m_album.getImageUrls() : new ArrayList<String>();
		GridView gvImages = (GridView) findViewById(R.id.gvPhotoAlbumImages);
		gvImages.setNumColumns(COLUMNS);
		// Resource ID 0 is passed because getView builds its own views and never inflates a
		// layout.
		gvImages.setAdapter(new ArrayAdapter<String>(this, 0, alUrls) {

			@Override
			public View getView(int _iPosition, View _convertView, ViewGroup _parent) {
				// A recycled cell is reused as it is, since only ImageViews are created here; new
				// cells crop their image to fill the cell.
				ImageView ivImage = (ImageView) _convertView;
				if (ivImage == null) {
					ivImage = new ImageView(getContext());
					ivImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
				// quadratische Zellen
				int iSize = _parent.getWidth() / COLUMNS;
				// The height equals the column width, e.g. a 900-pixel-wide grid gives 300-pixel
				// cells; before layout the width is 0, so WRAP_CONTENT is used instead.
				ivImage.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, iSize > 0 ? iSize : AbsListView.LayoutParams.WRAP_CONTENT));
				// Each URL is wrapped in an Album from getDummyAlbum that carries this album's ID
				// and name, so ImageLoader can load it as an Album image.
				ImageLoader.getInstance().load(Album.getDummyAlbum(m_album.getId(), m_album.getName(), null, getItem(_iPosition)), ivImage, FileManager.eImageTypes.Album);
				return ivImage;
			}
		});

		gvImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> _parent, View _view, int _iPosition, long _lId) {
				Intent intent = new Intent(PhotoAlbumImagesActivity.this, FullScreenImageActivity.class);
				// _iPosition indexes alUrls directly, which matches the adapter because both share
				// that list.
				intent.putExtra(FullScreenImageActivity.INTENT_EXTRA_URL, alUrls.get(_iPosition));
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
