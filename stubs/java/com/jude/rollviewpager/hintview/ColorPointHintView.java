// Stand-in for com.jude.rollviewpager (not served by any registry here): only the members this app calls.
package com.jude.rollviewpager.hintview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/** A row of round dots, one a page; the current page's dot is in focusColor, the rest in normalColor. */
public class ColorPointHintView extends LinearLayout {
    private final int focusColor;
    private final int normalColor;
    private final int dot;

    public ColorPointHintView(Context context, int focusColor, int normalColor) {
        super(context);
        this.focusColor = focusColor;
        this.normalColor = normalColor;
        dot = (int) (8 * getResources().getDisplayMetrics().density);
        setGravity(Gravity.CENTER);
        setPadding(dot, dot, dot, dot);
    }

    public void setTotal(int count) {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            LayoutParams params = new LayoutParams(dot, dot);
            params.setMargins(dot / 2, 0, dot / 2, 0);
            addView(new View(getContext()), params);
        }
    }

    public void setCurrent(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == position ? focusColor : normalColor);
            ViewCompat.setBackground(getChildAt(i), shape);
        }
    }
}
