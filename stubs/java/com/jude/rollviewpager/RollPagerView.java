// Stand-in for com.jude.rollviewpager (not served by any registry here): only the members this app calls.
package com.jude.rollviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.jude.rollviewpager.hintview.ColorPointHintView;

public class RollPagerView extends FrameLayout {
    private final ViewPager pager;
    private ColorPointHintView hintView;
    private int delay;

    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            if (count() > 1) pager.setCurrentItem((pager.getCurrentItem() + 1) % count());
            schedule();
        }
    };

    public RollPagerView(Context context) {
        this(context, null);
    }

    /**
     * The attribute set only reaches FrameLayout. This stub reads none of the library's XML
     * attributes, such as its play delay, so the delay stays 0 and pages do not auto-play until
     * setPlayDelay is called.
     */
    public RollPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new ViewPager(context);
        addView(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (hintView != null) hintView.setCurrent(position);
            }
        });
    }

    public void setAdapter(PagerAdapter adapter) {
        pager.setAdapter(adapter);
        syncHint();
        schedule();
    }

    public void setPlayDelay(int ms) {
        delay = ms;
        schedule();
    }

    public void setHintView(ColorPointHintView view) {
        if (hintView != null) removeView(hintView);
        hintView = view;
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        syncHint();
    }

    private int count() {
        return pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    private void syncHint() {
        if (hintView == null) return;
        hintView.setTotal(count());
        hintView.setCurrent(pager.getCurrentItem());
    }

    private void schedule() {
        removeCallbacks(next);
        if (delay > 0 && ViewCompat.isAttachedToWindow(this)) postDelayed(next, delay);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(next);
        super.onDetachedFromWindow();
    }
}
