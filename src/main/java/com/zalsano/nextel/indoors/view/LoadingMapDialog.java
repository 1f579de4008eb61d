/*
 * Progress dialog with its own layout. onCreate binds the bar, title, message and percentage
 * views, and the setters write straight into them, so the setters must be called only after the
 * dialog is created.
 */
package com.zalsano.nextel.indoors.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsano.nextel.R;

public class LoadingMapDialog extends ProgressDialog {

	private ProgressBar progressBar;
	private TextView title;
	private TextView message;
	private TextView percentage;

	public LoadingMapDialog(Context context) {
		super(context);
	}

	@Override
	public void onCreate(Bundle saveInstance) {
		setContentView(R.layout.loading_map_dialog);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		title = (TextView) findViewById(R.id.title);
		message = (TextView) findViewById(R.id.message);
		percentage = (TextView) findViewById(R.id.percentage);
	}

	public void setProgressMessage(String message) {
		this.message.setText(message);
	}

	public void setProgressTitle(String tilte) {
		this.title.setText(tilte);
	}

	@Override
	public void setProgress(int progress) {
		progressBar.setProgress(progress);
		// The label shows the value as given, e.g. 42 becomes "42%", without scaling by the bar's
		// maximum.
		percentage.setText(String.valueOf(progress) + "%");
	}
}
