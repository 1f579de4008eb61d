package com.zalsano.nextel.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalsano.nextel.R;
import com.zalsano.nextel.models.mainmodels.AlbumImageModel;
import com.zalsano.nextel.utils.AsyncImageLoader;

import java.util.List;

/**
 * Horizontal strip of an album's thumbnails under the full-screen gallery. setData takes the
 * images and one ImageView per image; a tapped thumbnail becomes the selection and is reported to
 * the listener, while setSelection only moves the highlight (it reports nothing, so the pager and
 * the strip do not call each other back). Each thumbnail reads out its position, and whether it is
 * the image shown.
 */
public class GalleryListView extends HorizontalScrollView {

    private LinearLayout container;
    private List<AlbumImageModel> images;
    private ImageView[] views;
    private int selection = -1;
    private OnSelectionChangedListener listener;

    public GalleryListView(Context context) {
        super(context);
        init();
    }

    public GalleryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GalleryListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setHorizontalScrollBarEnabled(false);
        container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.HORIZONTAL);
        addView(container, new HorizontalScrollView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * views[i] shows images.get(i); both must have the same length. The first image is selected.
     */
    public void setData(List<AlbumImageModel> images, ImageView[] views) {
        this.images = images;
        this.views = views;
        container.removeAllViews();

        int size = (int) getResources().getDimension(R.dimen.gallery_preview_item_size);
        int padding = (int) getResources().getDimension(R.dimen.gallery_preview_item_padding);
        for (int i = 0; i < views.length; i++) {
            final int position = i;
            ImageView view = views[i];
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setPadding(padding, padding, padding, padding);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelection(position);
                    if (listener != null) {
                        listener.onSelectionChanged(position,
                                String.valueOf(getItem(position).getId()));
                    }
                }
            });
            markSelected(i, false);
            container.addView(view, new LinearLayout.LayoutParams(size, ViewGroup.LayoutParams.MATCH_PARENT));
            AsyncImageLoader.displayImage(view, images.get(i).getImage());
        }

        selection = -1;
        if (views.length > 0) {
            setSelection(0);
        }
    }

    /**
     * Highlights the thumbnail at position and scrolls it to the middle of the strip.
     */
    public void setSelection(int position) {
        if (selection >= 0) {
            images.get(selection).setSelected(false);
            markSelected(selection, false);
        }
        selection = position;
        images.get(position).setSelected(true);
        markSelected(position, true);

        final View selected = views[position];
        // Before the first layout the thumbnail has no position yet, so the scroll waits for it.
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
            }
        });
    }

    public AlbumImageModel getItem(int position) {
        return images.get(position);
    }

    public void setOnSelectionChangeListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    private void markSelected(int position, boolean selected) {
        View view = views[position];
        view.setBackgroundColor(getResources().getColor(
                selected ? R.color.gallery_preview_selected : android.R.color.transparent));
        view.setAlpha(selected ? 1f : 0.6f);
        view.setContentDescription(getResources().getString(
                selected ? R.string.gallery_preview_image_selected : R.string.gallery_preview_image,
                position + 1, views.length));
    }

    public interface OnSelectionChangedListener {
        /**
         * position is the thumbnail's index, currentId the id of its album image row.
         */
        void onSelectionChanged(int position, String currentId);
    }
}
