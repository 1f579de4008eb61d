package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;

/**
 * Video album rows: the album's cover and localized title, as GalleryListAdapter shows image albums;
 * the list's row ids are the video album ids.
 */
public class VideoGalleryAlbumAdapter extends GalleryListAdapter {

	public VideoGalleryAlbumAdapter(Context context, Cursor c) {
		super(context, c);
	}
}
