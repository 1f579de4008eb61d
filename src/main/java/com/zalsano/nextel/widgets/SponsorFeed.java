package com.zalsano.nextel.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalsano.nextel.models.mainmodels.SponsorModel;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.ViewUtils;

import java.util.List;

/**
 * Home screen sponsor strip without animation: a horizontally scrolling row of logos, so many of
 * them side by side as setCountOfDisplayedLogos says. Its only child is the LinearLayout that
 * holds the logos. A tap on a logo goes through ViewUtils.sponsorFeedClicked.
 */
public class SponsorFeed extends HorizontalScrollView {

    private LinearLayout mLogosContainer;
    private int countOfDisplayedLogos = 1;

    public SponsorFeed(Context context) {
        super(context);
        init(context);
    }

    public SponsorFeed(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SponsorFeed(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setHorizontalScrollBarEnabled(false);
        mLogosContainer = new LinearLayout(context);
        mLogosContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mLogosContainer, new HorizontalScrollView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setCountOfDisplayedLogos(int count) {
        countOfDisplayedLogos = Math.max(1, count);
    }

    /**
     * Replaces the logos with those of the given sponsors, each as wide as the feed divided by the
     * count of displayed logos.
     */
    public void loadImages(List<SponsorModel> sponsors) {
        mLogosContainer.removeAllViews();
        int logoWidth = getFeedWidth() / countOfDisplayedLogos;
        for (final SponsorModel sponsor : sponsors) {
            ImageView logo = new ImageView(getContext());
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewUtils.sponsorFeedClicked((Activity) getContext(), sponsor);
                }
            });
            mLogosContainer.addView(logo, new LinearLayout.LayoutParams(logoWidth,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            AsyncImageLoader.displayImage(logo, sponsor.getImage());
        }
    }

    /**
     * The feed may still be hidden (not measured) when the logos are loaded; its width is then
     * that of its parent without its margins.
     */
    private int getFeedWidth() {
        int width = getWidth();
        if (width == 0 && getParent() instanceof View) {
            width = ((View) getParent()).getWidth();
            if (getLayoutParams() instanceof MarginLayoutParams) {
                MarginLayoutParams lp = (MarginLayoutParams) getLayoutParams();
                width -= lp.leftMargin + lp.rightMargin;
            }
        }
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        return width - getPaddingLeft() - getPaddingRight();
    }
}
