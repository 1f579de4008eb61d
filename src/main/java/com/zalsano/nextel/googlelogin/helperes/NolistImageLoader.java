/*
 * Shows linked images in views through one shared loader, keeping fetched bitmaps in memory by
 * link. showImage, called on the main thread, cancels any pending load for the same view, then
 * uses the cached bitmap or starts a task tracked by the view's hash code; a finished task
 * untracks itself and caches a non-null result.
 */
package com.zalsano.nextel.googlelogin.helperes;

import android.graphics.Bitmap;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.zalsano.nextel.googlelogin.task.ShowImageNolistTask;

import java.util.HashMap;
import java.util.Map;

public class NolistImageLoader {

    private static NolistImageLoader instance;

    public static NolistImageLoader getInstance(){
        if(instance == null){
            synchronized (NolistImageLoader.class){
                if(instance == null){
                    instance = new NolistImageLoader();
                }
            }
        }
        return instance;
    }

    private Map<Integer, ShowImageNolistTask> mTasksInProgress = new HashMap<Integer, ShowImageNolistTask>(5);
    private Map<String, Bitmap> mRamCache = new HashMap<String, Bitmap>(5);

    private NolistImageLoader(){}

    public void showImage(ImageView imageView, String link) {

        // A null view or empty link returns at once, leaving any pending load for that view
        // running.
        if (imageView == null || TextUtils.isEmpty(link)) {
            return;
        }

        // Both maps are plain HashMaps, so showImage refuses to touch them off the main thread.
        if(Thread.currentThread() != Looper.getMainLooper().getThread()){
            throw new IllegalStateException("This method can only be called from the UI thread.");
        }

        cancelTaskForView(imageView);

        Bitmap bmp = mRamCache.get(link);
        if(bmp != null) {
            imageView.setImageBitmap(bmp);
        } else {
            ShowImageNolistTask work = new ShowImageNolistTask(imageView){

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);
                    mTasksInProgress.remove(getAttachedViewHash());
                    if(bitmap != null) {
                        // A null result is not cached, so the next call with this link tries
                        // again.
                        mRamCache.put(getLink(), bitmap);
                    }
                }
            };
            mTasksInProgress.put(imageView.hashCode(), work);
            work.safeExecute(link);
        }
    }

    private void cancelTaskForView(View view){
        int viewHash = view.hashCode();
        ShowImageNolistTask work = mTasksInProgress.get(viewHash);
        if(work != null){
            work.cancel(true);
            mTasksInProgress.remove(viewHash);
        }
    }

}
