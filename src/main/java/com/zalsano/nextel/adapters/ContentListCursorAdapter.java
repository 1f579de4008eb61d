/*
 * Binds rows of a content menu from a cursor. Each row is a text button with a left icon and a
 * right arrow, and a click reports the row's content type, content and title to a listener. Left
 * icons are decoded from image files on background tasks and kept in a shared cache keyed by image
 * id, so a row bound again to the same id gets its icon at once. A row's holder and its pending
 * task point at each other through weak references. Rebinding a row cancels its previous task, so
 * a late result cannot land on a row that now shows other data.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.models.mainmodels.ContentListModel;
import com.zalsano.nextel.tasks.AsyncTaskCompat;
import com.zalsano.nextel.utils.ImageUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class ContentListCursorAdapter extends CursorAdapter {

    /**
     * Written by background tasks and read on the UI thread, so every access holds its lock.
     */
    private final SparseArray<Drawable> mLeftDrawablesCache = new SparseArray<Drawable>();
    private int titleIndex;
    private int iconIndex;
    private int contentTypeIndex;
    private int contentIndex;

    private Resources mRes;

    int mRowId;

    private Drawable mRightDrawable;

    private LayoutInflater inflater;

    private int mIconSizePx;

    public ContentListCursorAdapter(Context ctx, Cursor c, int rowId, OnContentClickListener l) {
        // The third argument turns on auto-requery, so the cursor is requeried when its content
        // changes.
        super(ctx, c, true);
        mListener = l;
        inflater = LayoutInflater.from(ctx);

        mRes = ctx.getResources();

        mRowId = rowId;

        // Resolved once from this cursor and reused for every bind; a column the cursor lacks
        // gives -1.
        titleIndex = c.getColumnIndex("localized_title");
        iconIndex = c.getColumnIndex("image");
        contentTypeIndex = c.getColumnIndex("content_type");
        contentIndex = c.getColumnIndex("content");

        mIconSizePx = mRes.getDimensionPixelSize(R.dimen.content_page_menu_icon_size);
        mRightDrawable = ctx.getResources().getDrawable(R.drawable.ic_arrow_right);
        // setCompoundDrawables uses a drawable's bounds as they stand, so they are set here once
        // to the intrinsic size.
        mRightDrawable.setBounds(0, 0, mRightDrawable.getIntrinsicWidth(), mRightDrawable.getIntrinsicHeight());
    }

    private OnContentClickListener mListener;

    /**
     * Columns a query should select for this adapter: "_id" is needed by CursorAdapter, and the
     * rest are read through the indexes above.
     */
    public static final String[] COLUMN_NAMES_TO_SELECT = new String[] {
            "_id", "image", "localized_title",
            "content_type", "content"
            };

    private class ViewHolder {
        private TextView textButton;
        private View base;
        public WeakReference<SetCompDrawablesTask> childTask;
        public ContentListModel.ContentType contentType;
        public String content;
        public String title;

        public ViewHolder(View v) {
            base = v;
        }

        public TextView getTextButton() {
            if (textButton == null) {
                textButton = (TextView) base.findViewById(R.id.content_list_button);
            }
            return textButton;
        }

        /**
         * Cancels the linked task only while it is still running, then drops the link so the
         * holder stops referring to it.
         */
        public void cancelTaskAndRemoveLink() {
            if (childTask != null) {
                SetCompDrawablesTask task = childTask.get();
                if (task != null) {
                    if (!task.isCancelled() && !task.isDone()) {
                        task.cancel(true);
                    }
                    childTask.clear();
                }
                childTask = null;
            }
        }

    }

    private class SetCompDrawablesTask extends AsyncTaskCompat<Integer, Void, Drawable> {

        private boolean done = false;

        public SetCompDrawablesTask(ViewHolder vh) {
            parentHolder = new WeakReference<ContentListCursorAdapter.ViewHolder>(vh);
        }

        /**
         * Turns true only in onPostExecute, after the icon has been applied.
         */
        public boolean isDone() {
            return done;
        }

        private WeakReference<ViewHolder> parentHolder;

        /**
         * Decodes the file for the given image id, wraps it in a drawable bounded to the square
         * icon size, and caches it before returning so later binds skip the decode.
         */
        @Override
        protected Drawable doInBackground(Integer... imageId) {
            File f = ImageUtils.getImageFile(imageId[0]);
            Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath());
            Drawable dr = new BitmapDrawable(mRes, bm);
            dr.setBounds(0, 0, mIconSizePx, mIconSizePx);
            synchronized (mLeftDrawablesCache) {
                mLeftDrawablesCache.put(imageId[0], dr);
            }
            return dr;
        }

        @Override
        protected void onCancelled(Drawable drawable) {
            if (parentHolder != null) {
                ViewHolder vh = parentHolder.get();
                if (vh != null) {
                    // Unlinks only when the holder still points at this task, so a newer task
                    // started by a rebind keeps its link.
                    if (vh.childTask != null && vh.childTask.get() == this) {
                        vh.cancelTaskAndRemoveLink();
                    }
                    parentHolder.clear();
                }
                parentHolder = null;
            }
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            done = true;
            if (parentHolder != null) {
                ViewHolder vh = parentHolder.get();
                if (vh != null) {
                    // Puts the decoded icon on the left and the arrow on the right, then clears
                    // the finished link in both directions.
                    vh.getTextButton().setCompoundDrawables(drawable, null, mRightDrawable, null);
                    vh.cancelTaskAndRemoveLink();
                    parentHolder.clear();
                }
                parentHolder = null;
            }
        }
    }; 

    private View.OnClickListener mBtnListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // The row's tag holds the holder whose fields the last bindView filled in.
                ViewHolder holder = (ViewHolder) v.getTag();
                mListener.onClick(holder.contentType, holder.content, holder.title);
            }
        }
    };

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View v = inflater.inflate(mRowId, parent, false);
        ViewHolder holder = new ViewHolder(v);
        v.setTag(holder);
        v.setOnClickListener(mBtnListener);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();

        holder.getTextButton().setText(cursor.getString(titleIndex));

        int iconId = cursor.getInt(iconIndex);

        Drawable drLeft;
        synchronized (mLeftDrawablesCache) {
            drLeft = mLeftDrawablesCache.get(iconId);
        }

        // Drops any task started for this row's earlier position before getting the new icon; on a
        // cache miss the row keeps its current left drawable until the new task finishes.
        holder.cancelTaskAndRemoveLink();

        if (drLeft != null)
            holder.getTextButton().setCompoundDrawables(drLeft, null, mRightDrawable, null);
        else {
            SetCompDrawablesTask task = new SetCompDrawablesTask(holder);
            holder.childTask = new WeakReference<SetCompDrawablesTask>(task);
            task.safeExecute(iconId);
        }

            // Enum.valueOf needs the stored text to match a constant name exactly, and any other
            // value throws.
            holder.contentType = ContentListModel.ContentType.valueOf(cursor.getString(contentTypeIndex));
        holder.content = cursor.getString(contentIndex);
        holder.title = cursor.getString(titleIndex);
    }

    public interface OnContentClickListener {
        void onClick(ContentListModel.ContentType cType, String content, String title);
    }

}
