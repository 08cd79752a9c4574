/*
 * Holds the views of one post row for the list to bind: category, title, summary, time, hit count
 * and comment count. The row root is kept separately as the tap target.
 */
package hh85.com.bee.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import hh85.com.bee.R;

/**
 * 首页帖子 (item_home_forum). viewForum is the whole row, which opens the post.
 */
public class ForumHolder extends RecyclerView.ViewHolder {

    public TextView cateText;
    public TextView titleText;
    public TextView infoText;
    public TextView shijianText;
    public TextView hitsText;
    /**
     * Post rows have a comment count that article rows lack.
     */
    public TextView commentText;
    public View viewForum;

    public ForumHolder(View itemView) {
        super(itemView);
        viewForum = itemView;
        cateText = (TextView) itemView.findViewById(R.id.forum_cate);
        titleText = (TextView) itemView.findViewById(R.id.forum_title);
        infoText = (TextView) itemView.findViewById(R.id.forum_info);
        shijianText = (TextView) itemView.findViewById(R.id.forum_shijian);
        hitsText = (TextView) itemView.findViewById(R.id.forum_hits);
        commentText = (TextView) itemView.findViewById(R.id.forum_comment);
    }
}
