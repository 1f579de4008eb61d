/*
 * Shows tags as checkbox rows whose checked state lives in each TagModel rather than in the views.
 * getView copies the model's state onto the row. clickOnItem flips the state in the model, updates
 * the tapped row's checkbox and tells the TagsListener, so the models hold the current selection.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.models.mainmodels.TagModel;

import java.util.ArrayList;
import java.util.List;

public class TagsAdapter extends ArrayAdapter<TagModel> {
    private LayoutInflater inflater = null;
    private final List<TagModel> list;
    private MessageBoardTagsWrapper wrapper = null;
    private TagsListener listener;
    private ArrayList<Integer> savedTags = new ArrayList<>();

    public TagsAdapter(Context context, List<TagModel> list) {
        super(context, R.layout.tags_row, list);

        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        View row = rowView;

        if (row == null) {
            row = inflater.inflate(R.layout.tags_row, parent, false);
            // Each new row gets a wrapper kept in its tag, so recycled rows reuse the child views
            // already found.
            wrapper = new MessageBoardTagsWrapper(row);
            row.setTag(wrapper);
        } else {
            wrapper = (MessageBoardTagsWrapper) row.getTag();
        }

        TagModel model = list.get(position);
        // The checkbox is set on every bind because a recycled row still shows the state of the
        // tag it showed before.
        wrapper.getCheckbox().setChecked(model.isChecked());
        wrapper.getTags().setText(model.getTitle());

        return row;
    }

    /**
     * The caller passes the tapped row's view, whose checkbox is updated directly instead of
     * rebinding the list. The listener runs after the model has changed, so it sees the new state.
     */
    public void clickOnItem(int position, View view) {
        TagModel model = list.get(position);
        model.setChecked(!model.isChecked());
        CheckBox ch = (CheckBox) view.findViewById(R.id.checkBoxTags);
        ch.setChecked(model.isChecked());
        if (listener != null) {
            listener.onChanged();
        }
    }

    public void setListener(TagsListener listener) {
        this.listener = listener;
    }

    public ArrayList<Integer> getSavedTags() {
        return savedTags;
    }

    /**
     * Finds the checkbox and title on first request and keeps them for later binds.
     */
    class MessageBoardTagsWrapper {
        private CheckBox checker;
        private TextView tag;
        private View base;

        public MessageBoardTagsWrapper(View base) {
            this.base = base;
        }

        public TextView getTags() {
            if (tag == null) {
                tag = (TextView) base.findViewById(R.id.textViewTags);
            }
            return tag;
        }

        public CheckBox getCheckbox() {
            if (checker == null) {
                checker = (CheckBox) base.findViewById(R.id.checkBoxTags);
            }
            return checker;
        }
    }

    public interface TagsListener {
        void onChanged();
    }
}
