/*
 * Displays a stored QR image as a square overlay, added to the activity's content view through a
 * fragment transaction instead of a dialog window. onCreateView sizes the image view from the
 * container and records that size in qrImageScreenSize. onActivityCreated, which runs after it,
 * hands the image id and that size to a background task that decodes the file, down-sampled toward
 * that size. The decoded bitmap is shown with an expand animation, and dismiss pops the back-stack
 * entry recorded when the fragment was shown.
 */
package com.zalsano.nextel.fragments;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.utils.ImageUtils;

import java.io.File;

public class ShowQRDialogFragment extends DialogFragment {

    /**
     * Bundle key shared by the creation arguments and the saved instance state.
     */
    private static final String ARG_IMAGE_ID = "image_id";

    private int mImageId;
    private ImageView vImage;
    private View vContent;
    /**
     * Non-null only while a decode is pending; cleared when it finishes or when the fragment
     * detaches.
     */
    private AsyncTaskCompat<Integer, Void, Bitmap> mShowImageTask;
    private Animation mAnimationExpand;
    /**
     * Side length in pixels of the square image view, and the target size for decoding; it is 0
     * until onCreateView has run.
     */
    private int qrImageScreenSize;
    /**
     * Back-stack entry id returned by commit in show(FragmentTransaction); dismiss resets it to -1
     * after popping that entry.
     */
    private int backSztackId;

    public static ShowQRDialogFragment newInstance(int imageId) {
        ShowQRDialogFragment fragment = new ShowQRDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_IMAGE_ID, imageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view inflated in an earlier call is reused; it is first removed from the container so
        // that it can be returned and attached again.
        if (vContent != null) {
            container.removeView(vContent);
        } else {
            vContent = inflater.inflate(R.layout.qr_show_dialog, container, false);
        }

        vImage = (ImageView) vContent.findViewById(R.id.image);

        int padding = getResources().getDimensionPixelSize(R.dimen.settings_qr_full_screen_padding);
        // The square side is the shorter measured side minus padding on both sides. For example,
        // 1080x1920 with padding 48 gives 1080 - 96 = 984. Before the container is measured both
        // sides are 0 (a view restored after rotation); the screen's size stands in for them then.
        int width = container.getMeasuredWidth() > 0 ? container.getMeasuredWidth() : getResources().getDisplayMetrics().widthPixels;
        int height = container.getMeasuredHeight() > 0 ? container.getMeasuredHeight() : getResources().getDisplayMetrics().heightPixels;
        int imgViewSize = (width > height ? height : width) - padding * 2;
        vImage.getLayoutParams().width = imgViewSize;
        vImage.getLayoutParams().height = imgViewSize;

        // Only a changed size triggers another layout pass, and the stored size is also what the
        // decode task will request.
        if (qrImageScreenSize != imgViewSize) {
            qrImageScreenSize = imgViewSize;
            vContent.invalidate();
            vContent.requestLayout();
        }

        return vContent;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // After recreation the id comes from the saved state, which onSaveInstanceState writes
        // under the same key; otherwise it comes from the arguments set by newInstance.
        mImageId = savedInstanceState == null ? getArguments().getInt(ARG_IMAGE_ID) : savedInstanceState.getInt(ARG_IMAGE_ID);

        mShowImageTask = new AsyncTaskCompat<Integer, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Integer... params) {
                Bitmap bitmap = null;
                // params[0] is the image id and params[1] the target size. A size of 0 means
                // nothing was measured, so no bitmap is decoded and the result stays null.
                int reqSize = params[1];

                if (reqSize != 0) {
                    File f = ImageUtils.getImageFile(params[0]);

                    if (f.exists()) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // The first pass reads only the dimensions. Zero dimensions mean the file
                        // could not be decoded, which leaves the result null.
                        opts.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
                        if (opts.outWidth != 0 && opts.outHeight != 0) {
                            // The shorter image side is divided by the target size, rounding down.
                            // For a 2000x2400 image and a 984 target this gives 2000 / 984 = 2, so
                            // the image is decoded at half size. A quotient of 0 or 1 means the
                            // shorter side is under twice the target, so the file is decoded at
                            // full size.
                            int sampleSize = Math.min(opts.outWidth,
                                    opts.outHeight) / reqSize;
                            if (sampleSize > 1) {
                                opts.inJustDecodeBounds = false;
                                opts.inSampleSize = sampleSize;
                                bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
                            } else {
                                bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                            }
                        }
                    }
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // Clearing the reference first marks the task as finished, so onDetach will not
                // try to cancel it.
                mShowImageTask = null;
                showImageWithAnimation(bitmap);
            }

        };
        mShowImageTask.safeExecute(mImageId, qrImageScreenSize);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // A decode still pending is cancelled with interruption allowed, and the reference is
        // dropped.
        if (mShowImageTask != null) {
            mShowImageTask.cancel(true);
            mShowImageTask = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(ARG_IMAGE_ID, mImageId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Showing through a FragmentManager is refused. Callers must use the transaction overload,
        // which records the back-stack id that dismiss relies on.
        throw new IllegalStateException("This method not supported. Use show(FragmentTransaction transaction, String tag)");
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        // The fragment is added as an ordinary fragment into android.R.id.content and pushed onto
        // the back stack. commit returns the back-stack id, which is kept for dismiss.
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        backSztackId = transaction.add(android.R.id.content, this, tag).addToBackStack(null).commit();
        return backSztackId;
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // A non-negative id means an entry was recorded. Popping it inclusively removes this
        // fragment's transaction, and setting -1 keeps a second dismiss from popping again.
        if (backSztackId >= 0) {
            getFragmentManager().popBackStack(backSztackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            backSztackId = -1;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    private void showImageWithAnimation(Bitmap bitmap) {
        // A null bitmap (zero size, missing file or undecodable file) leaves the view untouched.
        // The animation is loaded on first use and reused afterwards, and the white background is
        // applied once the animation has started.
        if (bitmap != null) {
            vImage.setImageBitmap(bitmap);

            if (mAnimationExpand == null) {
                mAnimationExpand = AnimationUtils.loadAnimation(getActivity(), R.anim.qr_code_expand);
            }

            vImage.startAnimation(mAnimationExpand);
            vImage.setBackgroundColor(Color.WHITE);
        }
    }
}
