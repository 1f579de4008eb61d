package com.zalsano.nextel.adapters;

import android.content.Context;
import android.database.Cursor;

/**
 * Video rows of one album: the video's image and localized title, as GalleryListAdapter shows image
 * albums; the list's row ids are the video item ids.
 */
public class VideoGalleryItemAdapter extends GalleryListAdapter {

	public VideoGalleryItemAdapter(Context context, Cursor c) {
		super(context, c);
	}
}
