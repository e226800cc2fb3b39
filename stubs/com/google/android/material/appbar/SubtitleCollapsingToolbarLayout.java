// Stand-in for SubtitleCollapsingToolbarLayout (com.hendraanggrian.material:collapsingtoolbarlayout-subtitle), written for this app.
package com.google.android.material.appbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

/** A plain frame; the title and subtitle are shown on the Toolbar inside it, when there is one. */
public class SubtitleCollapsingToolbarLayout extends FrameLayout {

    public SubtitleCollapsingToolbarLayout(Context context) {
        super(context);
    }

    public SubtitleCollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SubtitleCollapsingToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * With no Toolbar below this view, the title is dropped here. The library layout draws its
     * title and subtitle itself.
     */
    public void setTitle(CharSequence title) {
        Toolbar toolbar = findToolbar(this);
        if (toolbar != null) toolbar.setTitle(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        Toolbar toolbar = findToolbar(this);
        if (toolbar != null) toolbar.setSubtitle(subtitle);
    }

    private static Toolbar findToolbar(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Toolbar) return (Toolbar) child;
            if (child instanceof ViewGroup) {
                Toolbar found = findToolbar((ViewGroup) child);
                if (found != null) return found;
            }
        }
        return null;
    }
}
