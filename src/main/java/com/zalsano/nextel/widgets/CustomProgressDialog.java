package com.zalsano.nextel.widgets;

import android.app.ProgressDialog;
import android.content.Context;

import com.zalsano.nextel.R;

/**
 * Progress dialog with the app's own loading layout. It shows itself when created; callers only
 * set it up (cancelable, cancel listener) and dismiss it. It is cancelable unless told otherwise.
 */
public class CustomProgressDialog extends ProgressDialog {

    public CustomProgressDialog(Context context) {
        super(context, R.style.ProgressDialog);
        // show() comes first: the dialog builds its default content when first shown, and the
        // loading layout set afterwards replaces it.
        show();
        setContentView(R.layout.load_dialog);
    }
}
