package com.zalsano.nextel.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import com.zalsano.nextel.models.mainmodels.SponsorModel;
import com.zalsano.nextel.utils.AsyncImageLoader;
import com.zalsano.nextel.utils.ViewUtils;

import java.util.List;

/**
 * Home screen sponsor feed that flips between groups of logos with the in/out animations and the
 * interval set on it. A tap on a logo goes through ViewUtils.sponsorFeedClicked.
 */
public class AnimatedSponsorFeed extends ViewFlipper {

    private int countOfDisplayedLogos = 1;

    public AnimatedSponsorFeed(Context context) {
        super(context);
    }

    public AnimatedSponsorFeed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCountOfDisplayedLogos(int count) {
        countOfDisplayedLogos = Math.max(1, count);
    }

    /**
     * Replaces the pages with the given sponsors and starts flipping when there is more than one
     * page.
     *
     * @param logoHeight height of each logo in pixels; 0 or less fills the feed's height
     * @param inRows     true: each page is a row of as many logos as are displayed at once (the
     *                   last row padded with empty space); false: each page is one logo
     */
    public void loadImages(List<SponsorModel> sponsors, int logoHeight, boolean inRows) {
        stopFlipping();
        removeAllViews();
        int height = logoHeight > 0 ? logoHeight : ViewGroup.LayoutParams.MATCH_PARENT;
        int perPage = inRows ? countOfDisplayedLogos : 1;

        for (int first = 0; first < sponsors.size(); first += perPage) {
            if (inRows) {
                LinearLayout row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                for (int i = first; i < first + perPage; i++) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, height, 1f);
                    lp.gravity = Gravity.CENTER_VERTICAL;
                    row.addView(i < sponsors.size() ? createLogo(sponsors.get(i)) : new View(getContext()), lp);
                }
                addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            } else {
                addView(createLogo(sponsors.get(first)), new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.CENTER));
            }
        }

        if (getChildCount() > 1) {
            startFlipping();
        }
    }

    private ImageView createLogo(final SponsorModel sponsor) {
        ImageView logo = new ImageView(getContext());
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.sponsorFeedClicked((Activity) getContext(), sponsor);
            }
        });
        AsyncImageLoader.displayImage(logo, sponsor.getImage());
        return logo;
    }
}
