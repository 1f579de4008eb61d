/*
 * A WebView that renders a block of text as HTML, with an optional image floated beside it.
 * setContent turns plain line breaks into HTML breaks and keeps the result, and setImgPath stores
 * the image path. Each of these setters rebuilds the page from the stored content, image path,
 * position and size, and loads it against the app cache directory.
 */
package com.zalsano.nextel.widgets;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

public class NewFlowView extends WebView {

    private static final String urlPattrn = "<a href=\"%s\">%s</a>";
    /**
     * Its three placeholders are filled in order with the image source, the float side (an
     * ImagePosition name) and the width.
     */
    private static final String imagePattern = "<img src=\"%s\" style=\"float:%s; margin:10px 0 0 0; width:%s;\"/>";

    public static enum ImagePosition {
        right, left, top, bottom;
    }

    private String content;
    private String urlMathcerPattern;
    private String imgPath;
    private ImagePosition imagePos;
    /**
     * Fixed width used for the image; no setter changes it.
     */
    private String imageSize = "35%";

    /**
     * The first placeholder takes the image tag or nothing, and the second takes the body text
     * inside a paragraph.
     */
    private static final String PAGE_PATTERN =
            "<html>" +
                    "<head>" +
                    "</head>" +
                    "<body style=\"margin:0; padding:0\">" +
                    "%s" +
                    "<p>%s</p>" +
                    "</body>" +
                    "</html>";


    public NewFlowView(Context context) {
        super(context);
        init();
    }

    public NewFlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NewFlowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    private void init() {

    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        // CRLF is replaced first so it becomes one break and leaves no stray carriage return; the
        // last pattern matches a literal backslash followed by n. The round trip through Html
        // re-encodes the text as HTML.
        Spanned parsedText = Html.fromHtml(content.replaceAll("\r\n", "<br/>")
                .replaceAll("\n", "<br/>").replaceAll("\\\\n", "<br/>"));
        this.content = Html.toHtml(parsedText);
        // A base URL in the cache directory lets a relative image path such as "a.png" resolve to
        // a file cached there.
        loadDataWithBaseURL("file://" + getContext().getCacheDir().getAbsolutePath() + "/", generateContent(), "text/html", "utf-8", null);
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
        loadDataWithBaseURL("file://" + getContext().getCacheDir().getAbsolutePath() + "/", generateContent(), "text/html", "utf-8", null);
    }

    /**
     * Does not reload the page; the new side only shows after the next setContent or setImgPath
     * call.
     */
    public void setImagePosition(ImagePosition pos) {
        this.imagePos = pos;
    }

    private String generateContent() {

        // With imgPath "a.png" and no position set, this gives an img tag with src "a.png", float
        // right and width 35%; an empty path gives no image at all.
        final String imagePart = TextUtils.isEmpty(imgPath) ? "" :
                String
                        .format(
                                imagePattern,
                                imgPath,
                                imagePos == null ? ImagePosition.right.name() : imagePos.name(),
                                imageSize
                        );

        return
                String
                        .format(
                                PAGE_PATTERN,
                                TextUtils.isEmpty(imagePart) ? "" : imagePart,
                                TextUtils.isEmpty(content) ? "" : content
                        );
    }
}
