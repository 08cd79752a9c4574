/*
 * Holds the heading text and the "more" link of a home list section header.
 */
package hh85.com.bee.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import hh85.com.bee.R;

/**
 * 首页栏目标题 (item_home_title)
 */
public class TitleHolder extends RecyclerView.ViewHolder {

    public TextView title;
    public TextView more;

    public TitleHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.title);
        more = (TextView) itemView.findViewById(R.id.more);
    }
}
