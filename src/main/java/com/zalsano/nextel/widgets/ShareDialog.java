package com.zalsano.nextel.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.View;

import com.zalsano.nextel.R;

/**
 * Lets the user pick the channel to share through. E-mail, Twitter and LinkedIn are always
 * offered, Facebook only in the SHOW_FACEBOOK modes and WhatsApp only in
 * SHOW_FACEBOOK_AND_WHATS_APP. The dialog shows itself when built. The context must implement
 * SelectListener, or construction throws; it gets the picked channel, or cancel() when the dialog
 * is cancelled by its button, back or a touch outside.
 */
public class ShareDialog extends AppCompatDialog {

    public enum Mode {DEFAULT, SHOW_FACEBOOK, SHOW_FACEBOOK_AND_WHATS_APP}

    public interface SelectListener {
        void selectEmail();

        void selectTwitter();

        void selectLinkedIn();

        void selectFacebook();

        void selectWhatsApp();

        void cancel();
    }

    private SelectListener selectListener;
    private Mode mode;

    public ShareDialog(Context context, int themeResId, Mode mode) {
        super(context, themeResId);

        if (!(context instanceof SelectListener))
            throw new IllegalArgumentException("Activity must implement SelectListener interface");

        this.selectListener = (SelectListener) context;
        this.mode = mode;

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                selectListener.cancel();
            }
        });
        // show() runs onCreate, so the buttons are bound inside the constructor.
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_dialog);

        findViewById(R.id.share_email).setOnClickListener(onClickListener);
        findViewById(R.id.share_twitter).setOnClickListener(onClickListener);
        findViewById(R.id.share_linkedin).setOnClickListener(onClickListener);
        findViewById(R.id.share_cancel).setOnClickListener(onClickListener);

        View facebook = findViewById(R.id.share_facebook);
        facebook.setVisibility(mode != Mode.DEFAULT ? View.VISIBLE : View.GONE);
        facebook.setOnClickListener(onClickListener);

        View whatsApp = findViewById(R.id.share_whats_app);
        whatsApp.setVisibility(mode == Mode.SHOW_FACEBOOK_AND_WHATS_APP ? View.VISIBLE : View.GONE);
        whatsApp.setOnClickListener(onClickListener);
    }

    /**
     * A picked channel closes the dialog first, so the listener may finish its activity without
     * leaving the dialog's window behind. Dismissing does not report cancel().
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.share_email:
                    dismiss();
                    selectListener.selectEmail();
                    break;
                case R.id.share_twitter:
                    dismiss();
                    selectListener.selectTwitter();
                    break;
                case R.id.share_linkedin:
                    dismiss();
                    selectListener.selectLinkedIn();
                    break;
                case R.id.share_facebook:
                    dismiss();
                    selectListener.selectFacebook();
                    break;
                case R.id.share_whats_app:
                    dismiss();
                    selectListener.selectWhatsApp();
                    break;
                case R.id.share_cancel:
                    // Goes through the cancel listener, which reports cancel().
                    cancel();
                    break;
            }
        }
    };
}
