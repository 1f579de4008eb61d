package com.zalsano.nextel.tasks;

import android.content.Context;
import android.net.Uri;

import com.zalsano.nextel.utils.FilesUtils;
import com.zalsano.nextel.utils.ImageUtils;

import java.io.File;

/**
 * Copies the stored image with the given id into a PNG in the external cache and passes that
 * file's URI to the listener.
 */
public class PrepareImageToShareTask extends BaseAsyncTask<Void> {

    // Calling classes need to implement this interface
    public interface PrepareListener {
        void processFinish(Uri output);
    }
    public PrepareListener result = null;

    private File file;
    private int imageId;

    public PrepareImageToShareTask(Context context, int imageId) {
        super(context, true);
        this.imageId = imageId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The file name never changes, so each run overwrites the copy made by the previous run.
        file = new File(getContext().getExternalCacheDir(), "image_to_share.png");
        try {
            File image = ImageUtils.getImageFile(imageId);
            FilesUtils.saveBitmap(file, Uri.parse("file:///" + image.getAbsolutePath()));
            // saveBitmap only logs its errors, so a failed copy shows as a missing or short file.
            if (!image.isFile() || file.length() != image.length()) {
                file = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The result listener must be set before the task finishes. If the save failed, null is
        // delivered instead of a URI.
        this.result.processFinish(file == null ? null : Uri.parse("file:///" + file.getAbsolutePath()));
    }
}
