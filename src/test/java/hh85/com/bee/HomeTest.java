/*
 * Tests of the home tab's RecyclerView feed, the search screen and the share menu. The feed is
 * checked through its sequence of view types: type 0 first, then a -1 row, newest posts as type 1,
 * another -1 row, and articles as type 2. Rows are checked off screen by creating and binding
 * holders directly. Sharing is observed by replacing the static App.api with a dynamic proxy that
 * records each sendReq request.
 */
package hh85.com.bee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import hh85.com.bee.holder.ForumHolder;
import hh85.com.bee.ui.SearchActivity;
import hh85.com.bee.ui.article.ViewArticleActivity;
import hh85.com.bee.ui.forum.ViewForumActivity;

/** The home feed, opening its rows, search, and sharing the app. */
public class HomeTest extends AppTest {

    /** Replaces WeChat's api: returns the requests that the app sends it. */
    static List<SendMessageToWX.Req> recordShares() {
        final List<SendMessageToWX.Req> sent = new ArrayList<>();
        // The handler records the request and returns true for sendReq; any other call returns
        // false and does nothing.
        App.api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class},
                (proxy, method, args) -> method.getName().equals("sendReq") && sent.add((SendMessageToWX.Req) args[0]));
        // The list keeps filling for the rest of the test, so shares can be read from it in order.
        return sent;
    }

    static List<Integer> types(RecyclerView.Adapter<?> adapter) {
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Collecting every position's type lets the assertions below check the feed's layout
            // row by row.
            types.add(adapter.getItemViewType(i));
        }
        return types;
    }

    @SuppressWarnings("unchecked")
    static RecyclerView.ViewHolder bind(RecyclerView recycler, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recycler.getAdapter();
        // Creating and binding a holder directly gives a populated row at any position, even one
        // not laid out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void feedShowsCarouselNewestPostsThenArticlesAndRefreshReloads() throws Exception {
        String[] user = login();
        String first = "feed" + System.nanoTime();
        // Category 2 is expected to show as the label checked on the newest row.
        String id = addPost(user, first, "2");
        MainActivity main = start(MainActivity.class);
        final RecyclerView recycler = main.findViewById(R.id.recyclerView);
        waitFor(() -> recycler.getAdapter().getItemCount() > 0);

        List<Integer> types = types(recycler.getAdapter());
        // lastIndexOf(-1) finds the second -1 row, after which only articles follow. For example,
        // types [0,-1,1,1,-1,2,2] give articles = 4.
        int articles = types.lastIndexOf(-1);
        assertEquals(Integer.valueOf(0), types.get(0));
        assertEquals(Integer.valueOf(-1), types.get(1));
        assertTrue(types.subList(2, articles).stream().allMatch(t -> t == 1));
        assertTrue(articles > 2 && types.subList(articles + 1, types.size()).stream().allMatch(t -> t == 2));
        // Position 2 is the first post row, which must be the post just added, since it is the
        // newest.
        ForumHolder newest = (ForumHolder) bind(recycler, 2);
        assertEquals("技术交流", newest.cateText.getText().toString());
        // A new post has no comments, so its comment text shows zero.
        assertEquals("0人评论", newest.commentText.getText().toString());

        newest.viewForum.performClick();
        assertEquals(id, started(main, ViewForumActivity.class).getStringExtra("id"));
        // The first article row must open ViewArticleActivity with id 3.
        bind(recycler, articles + 1).itemView.performClick();
        assertEquals("3", started(main, ViewArticleActivity.class).getStringExtra("id"));

        final String later = "later" + System.nanoTime();
        addPost(user, later, "1");
        // The private mListener of the refresh layout is read by reflection and fired as if the
        // user pulled.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(main.findViewById(R.id.refresh), "mListener");
        refresh.onRefresh();
        // Moves the looper clock 1 s for delayed work that the refresh posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor(() -> ((ForumHolder) bind(recycler, 2)).titleText.getText().toString().equals(later));
        // refreshed, not added after the old rows
        assertTrue(recycler.getAdapter().getItemCount() <= types.size() + 1);
        // The previous newest post moves to position 3, and the item count grows by at most one:
        // the rows were replaced, not appended to.
        assertEquals(first, ((ForumHolder) bind(recycler, 3)).titleText.getText().toString());

        // an answer without the lists empties the feed, and the list is told so
        final boolean[] told = {false};
        recycler.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                // Set only by a full onChanged, which notifyDataSetChanged triggers, not by range
                // notifications.
                told[0] = true;
            }
        });
        // The home fragment is found by its tag tab0; its index/home request now receives an empty
        // JSON object.
        answer(main.getSupportFragmentManager().findFragmentByTag("tab0"), "index/home", "{}");
        refresh.onRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The feed must be emptied, and the adapter must report a full change.
        waitFor(() -> told[0] && recycler.getAdapter().getItemCount() == 0);
    }

    @Test
    public void searchListsMatchingPostsAndOpensOne() throws Exception {
        // Taps search on the main screen; the search screen itself is started directly below.
        click(start(MainActivity.class), R.id.search);
        String title = "search" + System.nanoTime();
        String id = addPost(login(), title, "3");
        final SearchActivity search = start(SearchActivity.class);
        final ListView list = search.findViewById(R.id.listview);

        // An empty keyword is rejected with a toast.
        click(search, R.id.search);
        assertEquals("请输入关键词", ShadowToast.getTextOfLatestToast());

        ((TextView) search.findViewById(R.id.keyword)).setText(title);
        click(search, R.id.search);
        waitFor(() -> list.getCount() == 1);
        // populateItems lays out the list's child views so that getChildAt(0) exists.
        shadowOf(list).populateItems();
        assertEquals(title, ((TextView) list.getChildAt(0).findViewById(R.id.forum_title)).getText().toString());
        // The row click must open the matching post by its id.
        shadowOf(list).performItemClick(0);
        assertEquals(id, started(search, ViewForumActivity.class).getStringExtra("id"));
    }

    @Test
    public void shareSendsTheAppPageToTimelineOrSession() throws Exception {
        List<SendMessageToWX.Req> sent = recordShares();
        MainActivity main = start(MainActivity.class);
        // Item 0 of the share dialog must send to the timeline scene, and item 1 to the session
        // scene.
        for (int index = 0; index < 2; index++) {
            click(main, R.id.share);
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        }
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.get(0).scene);
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.get(1).scene);
        // The shared page's URL is only checked to start with http.
        assertTrue(((WXWebpageObject) sent.get(0).message.mediaObject).webpageUrl.startsWith("http"));
    }
}
