/*
 * Shows poll answers as rows with a radio button, a title and an info icon. While enabled, one
 * choice is tracked in checkedPosition: checking a radio or tapping its row stores that row's
 * position and redraws the list, so getView checks only that position. When disabled, the radios
 * are locked and each shows its answer's own isChecked state instead. The info icon opens
 * PollAnswerActivity with the answer id and the poll title passed to the constructor.
 */
package com.zalsano.nextel.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalsano.nextel.R;
import com.zalsano.nextel.activities.PollAnswerActivity;
import com.zalsano.nextel.models.mainmodels.PollAnswerModel;

import java.util.List;

public class PollAnswersAdapter extends ArrayAdapter<PollAnswerModel> {
	
	private LayoutInflater inflater;
	private String title;
	private boolean enabled = true;
	/**
	 * Holds the position of the chosen answer, stays -1 until a radio is checked, and is read
	 * through getCheckedPosition.
	 */
	private int checkedPosition = -1;
	
	public PollAnswersAdapter(Context context, List<PollAnswerModel> list, String title) {
		super(context, R.layout.poll_answer_row, list);
		this.inflater = LayoutInflater.from(context);
		this.title = title;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		// Redraws so every row switches between the tracked choice and the stored isChecked state.
		notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position) {
		// Ids come from the model, so they identify the answer rather than its position.
		return getItem(position).getId();
	}
	
	public int getCheckedPosition() {
		return checkedPosition;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			v = inflater.inflate(R.layout.poll_answer_row, parent, false);
			// Listeners are attached only when a view is inflated, and each is shared by all rows,
			// which are told apart by tags refreshed on every bind.
			v.setOnClickListener(onRowClickListener);
			holder = new ViewHolder();
			holder.radio = (RadioButton) v.findViewById(R.id.poll_answer_radio);
			holder.radio.setOnCheckedChangeListener(onRadioCheckedChangeListener);
			holder.title = (TextView) v.findViewById(R.id.poll_answer_title);
			holder.info = (ImageView) v.findViewById(R.id.poll_answer_info);
			holder.info.setOnClickListener(OnInfoClickListener);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}
		PollAnswerModel item = getItem(position);
		// The position tag is rewritten on every bind because the view may be recycled for another
		// row.
		holder.radio.setTag(position);
		// For example, enabled with checkedPosition 2 checks only row 2. A setChecked that changes
		// the state also calls onRadioCheckedChangeListener, which stores that position when it
		// becomes checked.
		holder.radio.setChecked(enabled ? position == checkedPosition : item.isChecked());
		holder.radio.setEnabled(enabled);
		holder.title.setText(item.getTitle());
		// INVISIBLE rather than GONE keeps the icon's space in the row.
		holder.info.setVisibility(TextUtils.isEmpty(item.getDescription()) ? View.INVISIBLE : View.VISIBLE);
		holder.info.setTag(item.getId());
		return v;
	}
	
	private CompoundButton.OnCheckedChangeListener onRadioCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Only the radio that becomes checked is acted on, and the redraw then leaves every
			// other position unchecked.
			if (isChecked) {
				checkedPosition = (Integer) buttonView.getTag();
				notifyDataSetChanged();
			}
		}
	};
	
	private View.OnClickListener OnInfoClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent ii = new Intent(getContext(), PollAnswerActivity.class);
			// The tag holds the answer id set in getView.
			ii.putExtra("id", (Integer) v.getTag());
			ii.putExtra("title", title);
			getContext().startActivity(ii);
		}
	};
	
	private View.OnClickListener onRowClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Row taps are ignored while disabled. Otherwise they check the radio, which goes
			// through the checked-change listener.
			if (enabled) {
				ViewHolder holder = (ViewHolder) v.getTag();
				holder.radio.setChecked(true);
			}
		}
	};
	
	static class ViewHolder {
		RadioButton radio;
		TextView title;
		ImageView info;
	}

}
