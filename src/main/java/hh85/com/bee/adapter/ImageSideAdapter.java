/*
 * Pages through a fixed list of ready-made views in a ViewPager: instantiateItem adds the view at
 * a position to the container and returns that same view as the page key, isViewFromObject matches
 * key and view by identity, and destroyItem removes the view again.
 */
package hh85.com.bee.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ImageSideAdapter extends PagerAdapter {

    private ArrayList<View> list;
    private Context context;

    public ImageSideAdapter(Context context, ArrayList<View> list) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(list.get(position));

        return list.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(list.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


}
