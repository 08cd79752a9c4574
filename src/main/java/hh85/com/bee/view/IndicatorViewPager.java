/*
 * Builds a row of equal-width text tabs tied to a ViewPager. setTabItems creates one tab per
 * title, and setViewPager links the pager so tab taps and page changes stay in step. markTab keeps
 * exactly one tab selected with a white background. The tab count is expected to match the pager's
 * page count, and tabs need setViewPager to have run before they are tapped.
 */
package hh85.com.bee.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Tab strip over a ViewPager: a tap on a tab turns the pager, a page change marks its tab.
 */
public class IndicatorViewPager extends LinearLayout {

    private ViewPager mViewPager;

    public IndicatorViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTabItems(String[] titles) {
        // Clears old tabs, so calling this again replaces the row instead of adding to it.
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            TextView tab = new TextView(getContext());
            tab.setText(titles[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setTextColor(Color.parseColor("#333333"));
            final int index = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads mViewPager when tapped, so a tap before setViewPager has stored it
                    // throws NullPointerException.
                    mViewPager.setCurrentItem(index);
                }
            });
            // Width 0 with weight 1 splits the row evenly; with 3 titles, each tab takes a third.
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
    }

    public void setViewPager(ViewPager viewPager, int position) {
        mViewPager = viewPager;
        // Adds a new listener on each call, so calling this twice on one pager marks tabs twice
        // per change.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markTab(position);
            }
        });
        mViewPager.setCurrentItem(position);
        // Called directly because setCurrentItem on the page already shown, such as 0 on a new
        // pager, does not fire onPageSelected.
        markTab(position);
    }

    private void markTab(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // Casts every child to TextView, which holds only while setTabItems is the sole way
            // children are added.
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == position);
            tab.setBackgroundColor(i == position ? Color.WHITE : Color.TRANSPARENT);
        }
    }
}
