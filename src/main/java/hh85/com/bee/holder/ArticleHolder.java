/*
 * Holds the text views of one article row so the list binds them without searching the layout
 * again. The row view itself is kept as well, for attaching its click handler.
 */
package hh85.com.bee.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import hh85.com.bee.R;

/**
 * 首页文章 (item_home_article). viewArticle is the whole row, which opens the article.
 */
public class ArticleHolder extends RecyclerView.ViewHolder {

    public TextView titleText;
    public TextView infoText;
    public TextView shijianText;
    public TextView hitsText;
    public View viewArticle;

    public ArticleHolder(View itemView) {
        super(itemView);
        // The row root, not a child view, so a tap anywhere on the row counts.
        viewArticle = itemView;
        titleText = (TextView) itemView.findViewById(R.id.article_title);
        infoText = (TextView) itemView.findViewById(R.id.article_info);
        shijianText = (TextView) itemView.findViewById(R.id.article_shijian);
        hitsText = (TextView) itemView.findViewById(R.id.article_hits);
    }
}
