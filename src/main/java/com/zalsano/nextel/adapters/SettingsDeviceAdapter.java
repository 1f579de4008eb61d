/*
 * Lists devices as deletable rows and reports each change in the row count to an
 * OnItemsNumberChangedListener. Data arrives through the constructor or setData. Rows leave
 * through removeItemById, either at once or batched on the main thread by removeItemByIdDelayed.
 * Each row's remove button gets the shared deletion listener once and is re-tagged with its
 * current DeviceModel on every bind, so that listener can tell which device was tapped.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.models.mainmodels.DeviceModel;
import com.zalsano.nextel.utils.AsyncImageLoader;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SettingsDeviceAdapter extends BaseAdapter {

    private List<DeviceModel> mData;
    private LayoutInflater inflater;
    private View.OnClickListener mRequestItemDeletionListener;
    private OnItemsNumberChangedListener mItemNumChangedListener;
    /**
     * Bound to the main looper, so delayed removals change the list and notify on the UI thread
     * whatever thread schedules them.
     */
    private Handler mUiHandler;

    public SettingsDeviceAdapter(Context context, List<DeviceModel> list, View.OnClickListener requestItemDeletionListener,
                                 OnItemsNumberChangedListener itemNumChangedListener) {
        mData = list;
        mRequestItemDeletionListener = requestItemDeletionListener;
        mItemNumChangedListener = itemNumChangedListener;
        inflater = LayoutInflater.from(context);
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Handles each null/non-null pair separately so the count listener fires only on a real count
     * change. Going from null to a list always notifies, but reports the size only if the list is
     * not empty. Going from a list to null notifies and reports 0 only if the old list had rows.
     * Going from one list to another always notifies but reports only when the sizes differ, so 3
     * rows then 3 rows gives no callback. Null to null does nothing.
     */
    public void setData(List<DeviceModel> newData) {
        if ((mData == null) && (newData != null)) {
            mData = newData;
            notifyDataSetChanged();
            if ((newData.size() > 0) && (mItemNumChangedListener != null)) {
                mItemNumChangedListener.onItemsNumberChanged(mData.size());
            }
        } else if ((mData != null) && (newData == null)) {
            int prevSize = mData.size();
            mData = null;
            if (prevSize > 0) {
                notifyDataSetChanged();
                if (mItemNumChangedListener != null) {
                    mItemNumChangedListener.onItemsNumberChanged(0);
                }
            }
        } else if ((mData != null) && (newData != null)) {
            int prevSize = mData.size();
            mData = newData;
            notifyDataSetChanged();
            if ((prevSize != mData.size()) && (mItemNumChangedListener != null)) {
                mItemNumChangedListener.onItemsNumberChanged(mData.size());
            }
        }
    }

    /**
     * Ids waiting for a delayed removal; the set makes a repeat request for the same id a no-op
     * until the runnable clears it.
     */
    private Set<Integer> mItemIdsToDelete = new HashSet<Integer>();

    /**
     * Removes every pending id in one pass and empties the set, so the first posted run handles
     * all ids queued so far: ids 5 and 7 posted with delays of 100 and 200 ms are both removed at
     * 100 ms, and the second run finds nothing.
     */
    private Runnable mDeleteItemRunnable = new Runnable() {
        @Override
        public void run() {
            for (Integer id : mItemIdsToDelete) {
                removeItemById(id);
            }
            mItemIdsToDelete.clear();
        }
    };

    public void removeItemByIdDelayed(int id, long delay) {
        // add returns false for an id already pending, so a duplicate request neither posts again
        // nor restarts its delay.
        if (mItemIdsToDelete.add(id)) {
            mUiHandler.postDelayed(mDeleteItemRunnable, delay);
        }
    }

    //returns position of removed item, -1 if nothing removed
    public int removeItemById(int id) {
        int removeIndex = -1;
        if (mData != null) {
            int index = 0;
            for(DeviceModel item : mData) {
                if (item.getId() == id) {
                    removeIndex = index;
                    break;
                }
                index++;
            }

            if (removeIndex >= 0) {
                mData.remove(removeIndex);
                notifyDataSetChanged();
                if (mItemNumChangedListener != null) {
                    mItemNumChangedListener.onItemsNumberChanged(mData.size());
                }
            }
        }

        return removeIndex;
    }

    @Override
    public int getCount() {
        return (mData != null) ? mData.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return (mData != null) ? mData.get(position).getId() : -1;
    }

    @Override
    public DeviceModel getItem(int position) {
        return (mData != null) ? mData.get(position) : null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder = null;

        if (v == null) {
            v = inflater.inflate(R.layout.device_list_deletable_item, parent, false);
            holder = new ViewHolder(v);
            v.setTag(holder);

            // The deletion listener is attached only when a row is first inflated; recycled rows
            // keep it, and the tag set below tells it which device the row shows now.
            holder.getBtnRemove().setOnClickListener(mRequestItemDeletionListener);
        } else {
            holder = (ViewHolder)v.getTag();
        }

        DeviceModel model = getItem(position);
        holder.getText().setText(model.getName());
        AsyncImageLoader.displayImage(holder.getIcon(), model.getImage());

        holder.getBtnRemove().setTag(model);

        return v;
    }

    /**
     * Looks up each child view on its first use and keeps it, so recycled rows skip repeated
     * findViewById calls.
     */
    private class ViewHolder {
        private View base;
        private ImageView icon;
        private TextView text;
        private View btnRemove;

        public ViewHolder(View v) {
            base = v;
        }

        public ImageView getIcon() {
            if (icon == null) icon = (ImageView)base.findViewById(R.id.icon);
            return icon;
        }

        public TextView getText() {
            if (text == null) text = (TextView)base.findViewById(R.id.text);
            return text;
        }

        public View getBtnRemove() {
            if (btnRemove == null) btnRemove = base.findViewById(R.id.btn_remove);
            return btnRemove;
        }
    }

    public static interface OnItemsNumberChangedListener {
        void onItemsNumberChanged(int i);
    }
}
