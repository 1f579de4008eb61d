package com.zalsano.nextel.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView for the full description on details screens. Once an interactive text colour is set,
 * HTML loaded through loadDataWithBaseURL shows its links in that colour.
 */
public class DetailsWebView extends WebView {

    private static final String LINK_STYLE = "<style type=\"text/css\">a { color: #%06X; }</style>";

    private String linkStyle;

    public DetailsWebView(Context context) {
        super(context);
    }

    public DetailsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailsWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Call before loading the content; the alpha part of the colour is dropped.
     */
    public void setInteractiveTextColor(int color) {
        linkStyle = String.format(LINK_STYLE, color & 0xFFFFFF);
    }

    /**
     * For text/html data the link style is put in front of the content.
     */
    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (linkStyle != null && data != null && "text/html".equals(mimeType)) {
            data = linkStyle + data;
        }
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}
