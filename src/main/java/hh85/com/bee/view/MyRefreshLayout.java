/*
 * Adds load-more to a swipe-refresh container. After inflation it finds a ListView child and
 * registers itself as that list's scroll listener. When scrolling stops with the last row visible
 * and no load is running, it sets the loading flag and calls the OnLoadListener. The flag blocks
 * further calls until the owner clears it with setLoading(false), so only one page request is
 * outstanding at a time.
 */
package hh85.com.bee.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Pull to refresh, and load more when its ListView is scrolled to the last row.
 */
public class MyRefreshLayout extends SwipeRefreshLayout implements AbsListView.OnScrollListener {

    private ListView mListView;
    private OnLoadListener mOnLoadListener;
    /**
     * Guards against repeated onLoad calls while one page is still being fetched.
     */
    private boolean isLoading = false;

    public MyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every direct child is scanned. If several are ListViews, each gets this as its scroll
        // listener, but only the last is kept in mListView.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ListView) {
                mListView = (ListView) getChildAt(i);
                mListView.setOnScrollListener(this);
            }
        }
    }

    public void setOnLoadListener(OnLoadListener listener) {
        mOnLoadListener = listener;
    }

    /**
     * The owner sets it back to false when the next page has arrived.
     */
    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 滑到最后一行时加载更多
        if (scrollState == SCROLL_STATE_IDLE && mOnLoadListener != null && !isLoading
                && view.getCount() > 0 && view.getLastVisiblePosition() == view.getCount() - 1) {
            // The flag is set before onLoad so that another idle event at the bottom is ignored.
            // For example, a 10-row list whose last visible position is 9 triggers one load. The
            // count > 0 check means an empty list never loads.
            setLoading(true);
            mOnLoadListener.onLoad();
        }
    }

    /**
     * Load-more is decided only when scrolling settles, so per-frame scroll callbacks do nothing.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public interface OnLoadListener {
        void onLoad();
    }
}
