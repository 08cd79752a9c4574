/*
 * Renders the home screen's mixed list in a RecyclerView, choosing one of four row layouts from
 * each HomeData row's numeric type string: a section heading, an auto-playing image carousel, a
 * forum post card or an article card. getItemViewType parses the type, onCreateViewHolder inflates
 * the matching holder, and onBindViewHolder switches on that same type so each cast matches the
 * holder made for it. The row list is held by reference, so rows its owner adds or clears show up
 * once the adapter is notified. Tapping a post or article card opens its detail screen with the
 * row's id.
 */
package hh85.com.bee.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jude.rollviewpager.adapter.StaticPagerAdapter;
import com.jude.rollviewpager.hintview.ColorPointHintView;
import com.nostra13.universalimageloader.core.ImageLoader;

import hh85.com.bee.R;
import hh85.com.bee.holder.ArticleHolder;
import hh85.com.bee.holder.ForumHolder;
import hh85.com.bee.holder.SideHolder;
import hh85.com.bee.holder.TitleHolder;
import hh85.com.bee.model.HomeData;
import hh85.com.bee.ui.article.ViewArticleActivity;
import hh85.com.bee.ui.forum.ViewForumActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Stored as the caller's own list object, so the owner can fill or clear it and then notify
     * this adapter; each entry's type string picks its layout.
     */
    private ArrayList<HomeData> list;  //要绑定的
    /**
     * Used both to inflate row layouts and to start the detail activities.
     */
    private Context context;


    public HomeAdapter(Context context,ArrayList<HomeData> list) {
        this.list = list;
        this.context = context;
    }

    /**
     * Turns the row's type string into the view type, e.g. "-1" gives -1 for a heading; a string
     * that is not an integer makes Integer.parseInt throw NumberFormatException. The same value
     * drives onBindViewHolder and the span lookup of the grid in HomeFragment.
     */
    @Override
    public int getItemViewType(int position) {
        Log.i("TAG", "type:" + list.get(position).getType());
        return Integer.parseInt(list.get(position).getType());
    }

    /**
     * Inflates a new row layout for the given type without attaching it to the parent, because
     * RecyclerView adds it itself; the case numbers match the values getItemViewType returns.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:  //图片轮播
                return new SideHolder(LayoutInflater.from(context).inflate(R.layout.item_home_side, parent, false));

            case 1:  //帖子
                return new ForumHolder(LayoutInflater.from(context).inflate(R.layout.item_home_forum, parent, false));

            case 2:  //文章
                return new ArticleHolder(LayoutInflater.from(context).inflate(R.layout.item_home_article, parent, false));

            case -1:  //头部
                return new TitleHolder(LayoutInflater.from(context).inflate(R.layout.item_home_title, parent, false));

            default:
                break;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Re-derives the type from the same row, so each cast below matches the holder
        // onCreateViewHolder built for this position.
        switch (getItemViewType(position)) {
            case -1:
                TitleHolder mTitleHolder = (TitleHolder) holder;
                mTitleHolder.title.setText(list.get(position).getTitle());
                mTitleHolder.more.setText(list.get(position).getInfo());
                break;

            case 0:
                SideHolder mSideHolder = (SideHolder) holder;

                //设置动画时间
                mSideHolder.mRollViewPager.setPlayDelay(4000);

                mSideHolder.mRollViewPager.setHintView(new ColorPointHintView(context, Color.parseColor("#EF2555"), Color.WHITE));

                // Captured by the pager adapter below, which reads this list of cover maps each
                // time it builds a page.
                final ArrayList<HashMap<String, String>> sideData = list.get(position).getSideData();

                //切换图片
                mSideHolder.mRollViewPager.setAdapter(new StaticPagerAdapter() {

                    // Here position is the carousel page index into sideData, shadowing the row
                    // position; each call builds a new full-size ImageView and lets ImageLoader
                    // fill it asynchronously from that page's cover URL.
                    @Override
                    public View getView(ViewGroup container, int position) {

                        ImageView view = new ImageView(container.getContext());
                        view.setScaleType(ImageView.ScaleType.FIT_XY);  //铺满

                        String img = sideData.get(position).get("cover");
                        ImageLoader.getInstance().displayImage(img, view);

                        return view;
                    }

                    // The page count equals the number of cover entries, so an empty side array
                    // gives a carousel with no pages.
                    @Override
                    public int getCount() {
                        return sideData.size();
                    }
                });

                break;

            case 1:
                final ForumHolder mForumHolder = (ForumHolder) holder;
                mForumHolder.cateText.setText(list.get(position).getCate());
                mForumHolder.titleText.setText(list.get(position).getTitle());
                mForumHolder.infoText.setText(list.get(position).getInfo());
                mForumHolder.shijianText.setText(list.get(position).getShijian());

                mForumHolder.viewForum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                // Counts arrive as strings and are shown with a suffix, e.g. hits "12" is
                // displayed as "12人查看".
                mForumHolder.hitsText.setText(list.get(position).getHits() + "人查看");
                mForumHolder.commentText.setText(list.get(position).getComment() + "人评论");

                //查看帖子
                mForumHolder.viewForum.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the row at click time through the captured position and passes its
                        // id as the "id" extra to the post detail screen.
                        Intent intent = new Intent(context, ViewForumActivity.class);
                        intent.putExtra("id", list.get(position).getId());
                        context.startActivity(intent);
                    }
                });

                break;

            case 2:
                ArticleHolder mArticleHolder = (ArticleHolder) holder;
                mArticleHolder.titleText.setText(list.get(position).getTitle());
                mArticleHolder.infoText.setText(list.get(position).getInfo());
                mArticleHolder.shijianText.setText(list.get(position).getShijian());
                mArticleHolder.hitsText.setText(list.get(position).getHits() + "人查看");

                //查看文章
                mArticleHolder.viewArticle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same pattern as the post card: the row's id goes as the "id" extra to
                        // the article detail screen.
                        Intent intent = new Intent(context, ViewArticleActivity.class);
                        intent.putExtra("id", list.get(position).getId());
                        context.startActivity(intent);
                    }
                });

                break;

            default:
                break;
        }
    }

    /**
     * One row per list entry, headings and the carousel included.
     */
    @Override
    public int getItemCount() {
        return list.size();
    }


}
