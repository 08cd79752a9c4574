/*
 * Holds the carousel view of the home list's slideshow row, found once when the row is created.
 */
package hh85.com.bee.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jude.rollviewpager.RollPagerView;

import hh85.com.bee.R;

/**
 * 首页图片轮播 (item_home_side)
 */
public class SideHolder extends RecyclerView.ViewHolder {

    public RollPagerView mRollViewPager;

    public SideHolder(View itemView) {
        super(itemView);
        mRollViewPager = (RollPagerView) itemView.findViewById(R.id.roll_view_pager);
    }
}
