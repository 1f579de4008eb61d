/*
 * Backs a cross navigation list with item models, each holding a title, a title color, an icon
 * image id, a badge count and a content string. getView reuses rows through a holder that looks up
 * its child views lazily. It shows the icon only for a positive image id other than the default,
 * and the badge only for a positive count on an item with a title. updateBadge reloads badge
 * counts from the database for items whose content matches the given module numbers, then redraws
 * the list once.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.db.SQLiteDataHelper;
import com.zalsano.nextel.models.mainmodels.ContentListModel;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.LFUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class CrossNavigationListAdapter extends ArrayAdapter<CrossNavigationListAdapter.CrossNavigationItemModel> {

    public CrossNavigationListAdapter(Context context, int rowLayoutId, int defaultIconId, List<CrossNavigationItemModel> data) {
        super(context, rowLayoutId, data);
        inflater = LayoutInflater.from(context);
        rowLayoutResId = rowLayoutId;
        this.defaultIconId = defaultIconId;
    }

    private int rowLayoutResId;
    private int defaultIconId;

    /**
     * Only its badge count can change after construction, and updateBadge rewrites that count in
     * place.
     */
    public static class CrossNavigationItemModel {

        private String content;
        private ContentListModel.ContentType contentType;
        private String title;
        private int imageId;
        private int titleTextColor;
        private int badgeNumber;

        public CrossNavigationItemModel(String content, ContentListModel.ContentType contentType,
                String title, int imageId, int titleTextColor, int badgeNumber) {

            this.content = content;
            this.contentType = contentType;
            this.title = title;
            this.imageId = imageId;
            this.titleTextColor = titleTextColor;
            this.badgeNumber = badgeNumber;
        }

        public String getContent() {
            return content;
        }

        public ContentListModel.ContentType getContentType() {
            return contentType;
        }

        public String getTitle() {
            return title;
        }

        public int getImageId() {
            return imageId;
        }

        public int getTitleTextColor() {
            return titleTextColor;
        }

        public int getBadgeNumber() {
            return badgeNumber;
        }

        public void setBadgeNumber(int badgeNumber) {
            this.badgeNumber = badgeNumber;
        }

    }

    /**
     * Caches child view lookups per row, so each view is searched for at most once per row.
     */
    private static class ViewHolder {
        private ImageView icon;
        private TextView title;
        private TextView badge;

        private View base;

        public ViewHolder(View v) {
            base = v;
        }

        public ImageView getIcon() {
            if (icon == null) {
                icon = (ImageView) base.findViewById(R.id.icon);
            }
            return icon;
        }

        public TextView getTitle() {
            if (title == null) {
                title = (TextView) base.findViewById(R.id.text);
            }
            return title;
        }

        public TextView getBadge() {
            if (badge == null) {
                badge = (TextView) base.findViewById(R.id.number_badge);
            }
            return badge;
        }

    }

    LayoutInflater inflater;

    /**
     * Matching compares the item's content with the decimal text of each number, so content "57"
     * matches argument 57 and takes its count from LFUtils, while items that match nothing keep
     * their count. The helper comes from OpenHelperManager and is released in finally even if a
     * count lookup throws.
     */
    public void updateBadge(int... contents) {
        SQLiteDataHelper helper = OpenHelperManager.getHelper(getContext(), SQLiteDataHelper.class);
        try {

            // Each item is checked against every argument, so the work grows with the item count
            // times the argument count.
            for (int i = 0; i < getCount(); i++) {

                CrossNavigationItemModel item = getItem(i);
                if (item != null && item.getContent() != null)
                    for (int content: contents) {
                        if (item.getContent().equals(String.valueOf(content))) {
                                item.setBadgeNumber(LFUtils.getModuleBadgeCount(content, helper));
                        }
                    }
            }

            // One refresh after all counts are updated, rather than one per item.
            notifyDataSetChanged();

        } finally {
            if (helper != null)
                OpenHelperManager.releaseHelper();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        ViewHolder holder;

        if (convertView == null) {
            row = inflater.inflate(rowLayoutResId, parent, false);
            holder = new ViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        CrossNavigationItemModel item = getItem(position);

        holder.getTitle().setText(item.getTitle());

        holder.getTitle().setTextColor(item.getTitleTextColor());

        // The default icon id counts as no icon; INVISIBLE, unlike GONE, keeps the space the icon
        // takes.
        if (item.getImageId() > 0 && item.getImageId() != defaultIconId) {
            holder.getIcon().setVisibility(View.VISIBLE);
            AsyncImageLoader.displayImage(holder.getIcon(), item.getImageId());
        } else {
            holder.getIcon().setVisibility(View.INVISIBLE);
        }

        // For example, a count of 3 on an item with a title shows "3", while an item with an empty
        // title hides the badge even when its count is positive.
        if (item.getBadgeNumber() > 0 && !TextUtils.isEmpty(item.getTitle())) {
            holder.getBadge().setVisibility(View.VISIBLE);
            holder.getBadge().setText(Integer.toString(item.getBadgeNumber()));
        } else {
            holder.getBadge().setVisibility(View.INVISIBLE);
        }

        return row;
    }

}
