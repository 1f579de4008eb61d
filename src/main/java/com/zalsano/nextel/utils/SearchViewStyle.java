package com.zalsano.nextel.utils;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.widget.SearchView;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

/**
 * Styles the parts of a support SearchView that it offers no setters for (text colours, cursor,
 * close button, search icon), in a chain: SearchViewStyle.on(view).setTextColor(...)...
 */
public class SearchViewStyle {

    private final SearchView mSearchView;

    private SearchViewStyle(SearchView searchView) {
        mSearchView = searchView;
    }

    public static SearchViewStyle on(SearchView searchView) {
        return new SearchViewStyle(searchView);
    }

    private TextView getSearchText() {
        return (TextView) mSearchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
    }

    public SearchViewStyle setTextColor(int color) {
        TextView text = getSearchText();
        if (text != null) {
            text.setTextColor(color);
        }
        return this;
    }

    public SearchViewStyle setHintTextColor(int color) {
        TextView text = getSearchText();
        if (text != null) {
            text.setHintTextColor(color);
        }
        return this;
    }

    /**
     * A 2 dp wide cursor of the given colour. TextView has a setter for it from API 29; before,
     * the editor's cursor drawables are replaced.
     */
    public SearchViewStyle setCursorColor(int color) {
        TextView text = getSearchText();
        if (text == null) {
            return this;
        }
        GradientDrawable cursor = new GradientDrawable();
        cursor.setColor(color);
        cursor.setSize(LFUtils.getPixelsFromDp(mSearchView.getContext(), 2), (int) text.getTextSize());
        if (Build.VERSION.SDK_INT >= 29) {
            text.setTextCursorDrawable(cursor);
        } else {
            try {
                Field editorField = TextView.class.getDeclaredField("mEditor");
                editorField.setAccessible(true);
                Object editor = editorField.get(text);
                Field drawablesField = editor.getClass().getDeclaredField("mCursorDrawable");
                drawablesField.setAccessible(true);
                drawablesField.set(editor, new Drawable[]{cursor, cursor});
            } catch (Exception e) {
                // The default cursor stays.
                e.printStackTrace();
            }
        }
        return this;
    }

    public SearchViewStyle setCloseBtnImageResource(int resId) {
        ImageView close = (ImageView) mSearchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
        if (close != null) {
            close.setImageResource(resId);
        }
        return this;
    }

    /**
     * The search icon shown before the query hint, and next to the field when the view is not
     * iconified.
     */
    public SearchViewStyle setSearchHintDrawable(int resId) {
        ImageView magIcon = (ImageView) mSearchView.findViewById(android.support.v7.appcompat.R.id.search_mag_icon);
        if (magIcon != null) {
            magIcon.setImageResource(resId);
        }
        try {
            Field hintIconField = SearchView.class.getDeclaredField("mSearchHintIcon");
            hintIconField.setAccessible(true);
            hintIconField.set(mSearchView, mSearchView.getContext().getResources().getDrawable(resId));
            // Setting the hint again rebuilds the decorated hint with the new icon.
            mSearchView.setQueryHint(mSearchView.getQueryHint());
        } catch (Exception e) {
            // The default hint icon stays.
            e.printStackTrace();
        }
        return this;
    }
}
