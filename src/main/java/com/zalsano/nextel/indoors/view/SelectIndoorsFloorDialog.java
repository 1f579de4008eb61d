/*
 * Bottom-anchored dialog that lets the user pick a floor on a vertical wheel and passes the chosen
 * level id to a listener. The constructor splits the level-to-name map into parallel arrays,
 * preselects the current floor and builds the view before the dialog is created. onCreate installs
 * that view and sizes the window to the screen width minus a margin. Pressing OK maps the wheel's
 * index back to a level id through mLevels, then dismisses.
 */
package com.zalsano.nextel.indoors.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.zalsano.nextel.R;
import com.zalsano.nextel.utils.ImageUtils;
import com.zalsano.nextel.widgets.spinnerwheel.WheelVerticalView;

import java.util.Map;

public class SelectIndoorsFloorDialog extends AlertDialog {

	
	public interface OnFloorSelectionListener {
		
		public void onFloorSelected(int levelId);
		
	}


	private int mDialogWidth;
	private View vContent;
	private WheelVerticalView vFloorsSpinner;
	private OnFloorSelectionListener mExtListener;
	/**
	 * Level ids in the same order as the wheel rows, so row i always stands for mLevels[i].
	 */
	private Integer[] mLevels;
	
	
	public SelectIndoorsFloorDialog(Activity activity, Map<Integer, String> data, int currentFloorLevel, OnFloorSelectionListener listener) {
		super(activity, R.style.IndoorsSelectFloorDialog);
		mExtListener = listener;
		// Key order comes from the map implementation; names are filled in that same order below.
		mLevels = new Integer[data.keySet().size()];
		data.keySet().toArray(mLevels);
		
		String[] names = new String[mLevels.length];
		// Stays 0, the first row, when no key equals currentFloorLevel; for example, keys [-1, 0,
		// 2] with current level 2 start at row 2.
		int startPosition = 0;
		for (int i = 0; i < names.length; i++) {
			int level = mLevels[i];
			names[i] = data.get(level); 
			// should be used to determine the floor where the user currently is and set this floor as default selection
			if(level == currentFloorLevel){
				startPosition = i;
			}
		}
		
		// Width is computed once here, so the dialog does not follow later changes to the window
		// size.
		mDialogWidth = (int) ImageUtils.getXWindowSize(activity) - activity.getResources().getDimensionPixelSize(R.dimen.base_margin);
		vContent = createView(activity, names, startPosition);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(vContent);
		
		Window window = getWindow();
		WindowManager.LayoutParams wlp = getWindow().getAttributes();

		wlp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		wlp.width = mDialogWidth;
		wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(wlp);
	};
	
	
	@Override
	public void show() {
		super.show();
	}
	

	private View createView(Context context, String[] items, int startPosition){
		View view = LayoutInflater.from(context).inflate(R.layout.select_floor_dialog, null, false);
		// Without a listener the OK button gets no click handler from this code.
		if(mExtListener != null){
			view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mExtListener.onFloorSelected(mLevels[vFloorsSpinner.getCurrentItem()]);
					dismiss();
				}
			});
		}
		
		ViewGroup spinnersContainer = (ViewGroup) view.findViewById(R.id.spinners_container);
		// The container is passed only so the inflated wheel gets layout params; they are then
		// replaced by full-width, weighted LinearLayout params.
		vFloorsSpinner = (WheelVerticalView) LayoutInflater.from(context).inflate(R.layout.spinner_wheel, spinnersContainer, false);
		vFloorsSpinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		vFloorsSpinner.setViewAdapter(new SpinnerWheelAdapter(context, items));
		vFloorsSpinner.setCurrentItem(startPosition);
		spinnersContainer.addView(vFloorsSpinner);
		return view;
	}

	
}
