/*
 * Rows are built lazily in getView, reusing the view the list hands back and setting only its
 * title. getItem and getItemId read the list directly, while getCount guards against a null list.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.models.BaseLocalizableModel;

import java.util.List;

/**
 * Plain list of models of any type, one row each showing the model's title. The item id is the
 * model's id.
 */
public class PrettyModelAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final List<BaseLocalizableModel> list;

    public PrettyModelAdapter(Context context, List<BaseLocalizableModel> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list never asks getItem or getItemId for a position.
        return list != null ? list.size() : 0;
    }

    @Override
    public BaseLocalizableModel getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the models, so two models with the same id share an item id.
        return list.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A new row is inflated only when the list has none to recycle. A reused row just gets its
        // title replaced.
        if (row == null) {
            row = inflater.inflate(R.layout.pretty_model_adapter, parent, false);
        }
        ((TextView) row.findViewById(R.id.title)).setText(getItem(position).getTitle());
        return row;
    }
}
