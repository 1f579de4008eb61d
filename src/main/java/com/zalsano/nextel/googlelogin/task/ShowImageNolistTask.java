/*
 * Loads a bitmap from a URL off the UI thread and sets it on an ImageView that is held only
 * weakly, so a destroyed view is not kept alive and a view gone by completion is skipped. The
 * view's hash and the requested link are kept so a caller can match a running task to its view and
 * address.
 */
package com.zalsano.nextel.googlelogin.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zalsano.nextel.googlelogin.network.Utils;
import com.zalsano.nextel.tasks.AsyncTaskCompat;

import java.lang.ref.WeakReference;

public class ShowImageNolistTask extends AsyncTaskCompat<String, Void, Bitmap>
{
    private WeakReference<ImageView> vImageReference;
    private String mLink;
    private int viewHash;

    public ShowImageNolistTask(ImageView iv)
    {
        vImageReference = new WeakReference<ImageView>(iv);
        // A null view records hash 0.
        viewHash = (iv != null ? iv.hashCode() : 0);
    }

    public int getAttachedViewHash()
    {
        return viewHash;
    }


    public String getLink()
    {
        return mLink;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        try {
            // Every load waits 800 ms before fetching.
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Bitmap bm = null;
        // A null or empty link skips the network and yields null, so onPostExecute leaves the view
        // unchanged.
        if(!TextUtils.isEmpty(params[0]))
        {
            mLink = params[0];
            byte[] data = Utils.loadDataFromNet(params[0]);
            bm = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return bm;
    }


    @Override
    protected void onPostExecute(Bitmap bm)
    {
        // Null here means the view was already collected.
        ImageView imageView = vImageReference.get();
        if(bm != null && imageView != null)
        {
            imageView.setImageBitmap(bm);
        }

    }

}
