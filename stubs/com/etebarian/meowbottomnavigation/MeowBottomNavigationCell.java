// Stand-in for MeowBottomNavigation (com.etebarian:meow-bottom-navigation), written for this app.
package com.etebarian.meowbottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/** One tab: its icon, drawn on a circle of the circle colour while the cell is selected. */
public class MeowBottomNavigationCell extends RelativeLayout {

    private final ImageView iconView;
    private final GradientDrawable circle = new GradientDrawable();

    MeowBottomNavigationCell(Context context, int icon) {
        super(context);
        float dp = context.getResources().getDisplayMetrics().density;
        setMinimumHeight((int) (56 * dp));
        setClickable(true);
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.WHITE);
        iconView = new ImageView(context);
        iconView.setImageResource(icon);
        int pad = (int) (12 * dp);
        iconView.setPadding(pad, pad, pad, pad);
        LayoutParams lp = new LayoutParams((int) (48 * dp), (int) (48 * dp));
        lp.addRule(CENTER_IN_PARENT);
        addView(iconView, lp);
    }

    public void setCircleColor(int color) {
        circle.setColor(color);
        iconView.invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        iconView.setBackground(selected ? circle : null);
    }
}
