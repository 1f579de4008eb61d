/*
 * Shows album images full screen in a swipeable pager, with one zoomable PhotoView on each page.
 * instantiateItem builds a page from a layout and starts an asynchronous load of the image's local
 * file through the supplied ImageLoader. It returns the page root as the page key, and destroyItem
 * and isViewFromObject both rely on that same root. When a load finishes, the listener hides the
 * spinner and sets zoom limits by comparing the bitmap size with the view size through
 * applyZoomScales. No page state is saved or restored.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.zalsano.nextel.R;
import com.zalsano.nextel.models.mainmodels.AlbumImageModel;
import com.zalsano.nextel.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

import uk.co.senab.photoview.PhotoView;

/**
 * Fullscreen image gallery adapter.
 */
public class GalleryPagerAdapter extends PagerAdapter {

    /** Image list */ private List<AlbumImageModel> images;
    /** View inflater */ private LayoutInflater inflater;
    /** Display options */ private DisplayImageOptions options;
    /** Image loader */ private ImageLoader imageLoader;

    /**
     * Constructor.
     * @param context context
     * @param images image list
     * @param options display options
     * @param imageLoader image loader
     */
    public GalleryPagerAdapter(Context context, List<AlbumImageModel> images, DisplayImageOptions options, ImageLoader imageLoader) {
        // The list is kept by reference, so getCount reflects later changes that the caller makes
        // to it.
        this.images = images;
        this.options = options;
        this.imageLoader = imageLoader;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the page root that instantiateItem returned, so removing it takes the
        // whole page, spinner included, out of the pager.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup view, int position) {
        View imageLayout = inflater.inflate(R.layout.gallery_pager_item, view, false);
        assert imageLayout != null;
        final PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.gallery_item_image);
        final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.progress_bar);
        imageLoader.displayImage(String.format("file://%s", ImageUtils.getImageFile(images.get(position).getImage().getId()).getAbsolutePath()), imageView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                spinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                spinner.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                spinner.setVisibility(View.GONE);

                /* Calculate the scale in which the image should show */
                try {
                    // A failure in this block, such as a null bitmap, is printed and leaves the
                    // zoom settings as they were.
                    float bmHeight = loadedImage.getHeight(), bmWidth = loadedImage.getWidth();
                    float dispHeight = view.getHeight(), dispWidth = view.getWidth();
                    // Zoom is limited by the longer side of the bitmap against the same side of
                    // the view. A 3000 px tall portrait bitmap in a 1000 px tall view gives a
                    // maximum scale of 3 and a medium scale of 2. When the view side is not
                    // smaller than the bitmap side, zooming is turned off.
                    if (bmHeight >= bmWidth) { // portrait
                        if (dispHeight < bmHeight) {
                            float heightScale = bmHeight / dispHeight;
                            imageView.setZoomable(true);
                            applyZoomScales(imageView, heightScale);
                        } else
                            imageView.setZoomable(false);
                    } else { // landscape
                        if (dispWidth < bmWidth) {
                            float widthScale = bmWidth / dispWidth;
                            imageView.setZoomable(true);
                            applyZoomScales(imageView, widthScale);
                        } else
                            imageView.setZoomable(false);
                    }
                } catch (Exception e) { e.printStackTrace(); }
            }
        });

        // Index 0 places the page first among the container's children. The returned layout is the
        // key the pager later hands to isViewFromObject and destroyItem.
        view.addView(imageLayout, 0);
        return imageLayout;
    }

    private static void applyZoomScales(PhotoView imageView, float maxScale) {
        // The medium scale sits halfway between 1 and the maximum: a maximum of 3 gives 2, and a
        // maximum of 1.5 gives 1.25. The branch picks the order of the two calls so that medium
        // stays below maximum after each one. When the new maximum exceeds the current medium, the
        // maximum is raised first; otherwise the medium is lowered first.
        float mediumScale = (float) (1 + (maxScale - 1) / 2);
        if (maxScale > imageView.getMediumScale()) {
            imageView.setMaximumScale(maxScale);
            imageView.setMediumScale(mediumScale);
        } else {
            imageView.setMediumScale(mediumScale);
            imageView.setMaximumScale(maxScale);
        }
    }
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
    @Override
    public Parcelable saveState() {
        return null;
    }

}
