/*
 * Keeps chat messages in its own list and draws each one as a bubble on the left or right of its
 * row. The caller fills and edits that list only through addAll, remove and clear, and each of
 * these notifies the list view. getView reuses rows through a holder stored as the view tag. It
 * picks the side, spacers and colour by comparing each message's author with the other user's ID.
 * Message times are formatted in the given time zone.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.models.mainmodels.MMBasemodel;
import com.zalsano.nextel.models.mainmodels.MMChatModel;
import com.zalsano.nextel.utils.DateUtils;
import com.zalsano.nextel.widgets.TriangleView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Networking chat adapter
 */
public class NetworkingChatAdapter extends BaseAdapter {

    /** Layout inflater */ private LayoutInflater mInflater;
    /** ID of the user to whom you are chatting */ private int mUserId;
    /** Background color of the other user's messages */ private int messageColorLeft;
    /** Background color of own messages */ private int messageColorRight;
    /** List items */ private List<MMChatModel> list;
    /** Shift timezone ID for the networking chat (if needed) */ private String timeZoneID;

    /**
     * Constructor
     * @param context       context
     * @param otherUserId   ID of the user to whom you are chatting
     * @param userHash      interactive color
     * @param timeZoneID    Shift timezone ID (if needed)
     */
    public NetworkingChatAdapter(Context context, int otherUserId, int userHash, String timeZoneID) {
        mInflater = LayoutInflater.from(context);
        this.list = new ArrayList<MMChatModel>();
        this.mUserId = otherUserId;
        // The colour passed in as userHash paints the other user's bubbles; own bubbles use the
        // networking_chat colour resource.
        this.messageColorLeft = userHash;
        this.messageColorRight = context.getResources().getColor(R.color.networking_chat);
        this.timeZoneID = timeZoneID;
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public MMBasemodel getItem(int position) {
        return list != null ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports ID 0, so item IDs do not tell messages apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.networking_chat_row, parent, false);
            holder = new ViewHolder();
            holder.left = (TriangleView) view.findViewById(R.id.triangle_left);
            holder.text = (TextView) view.findViewById(R.id.networking_row_text);
            holder.date = (TextView) view.findViewById(R.id.networking_row_date);
            holder.right = (TriangleView) view.findViewById(R.id.triangle_right);
            holder.spaceLeft = view.findViewById(R.id.space_left);
            holder.spaceRight = view.findViewById(R.id.space_right);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Both branches below set every view they touch, so a recycled row keeps nothing from the
        // message it showed before.
        MMBasemodel current = list.get(position);
        holder.text.setText(current.getText());
        Date date = new Date(current.getCreated());
        // The formatted time is lowercased and its dots are removed, so a formatter output of
        // 10:30 P.M. becomes 10:30 pm.
        holder.date.setText(DateUtils.getNetworkingChatWithTimeZone(timeZoneID).
                format(date).toLowerCase().replaceAll("\\.", ""));

        // Check for the message visibility
        if (current.getAuthorId() == mUserId) {
            ((View) holder.left.getParent()).setVisibility(View.VISIBLE);
            ((View) holder.right.getParent()).setVisibility(View.INVISIBLE);
            // For the other user's messages, the left triangle's parent is shown and the right
            // one's is made INVISIBLE, which keeps its space. The left spacer collapses and the
            // right spacer pushes the bubble to the left.
            holder.spaceLeft.setVisibility(View.GONE);
            holder.spaceRight.setVisibility(View.VISIBLE);
            holder.left.setPaintColor(messageColorLeft);
            ((View) holder.text.getParent()).setBackgroundColor(messageColorLeft);
        } else {
            ((View) holder.left.getParent()).setVisibility(View.INVISIBLE);
            ((View) holder.right.getParent()).setVisibility(View.VISIBLE);
            // Own messages mirror this: the right triangle and own colour are used, and the left
            // spacer pushes the bubble to the right.
            holder.spaceLeft.setVisibility(View.VISIBLE);
            holder.spaceRight.setVisibility(View.GONE);
            holder.right.setPaintColor(messageColorRight);
            ((View) holder.text.getParent()).setBackgroundColor(messageColorRight);
        }
        return view;
    }

    /** Removes the message from list */
    public void remove(MMChatModel message) {
        // Removal matches by equals, so only the first equal message is removed. Each change calls
        // notifyDataSetChanged so that the list redraws.
        list.remove(message);
        notifyDataSetChanged();
    }

    /** Clears the list */
    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    /** Adds all messages to list */
    public void addAll(Collection<? extends MMChatModel> collection) {
        list.addAll(collection);
        notifyDataSetChanged();
    }

    /** Views holder for list items */
    static class ViewHolder {
        TriangleView left;
        TriangleView right;
        TextView text;
        TextView date;
        View spaceLeft;
        View spaceRight;
    }

}
