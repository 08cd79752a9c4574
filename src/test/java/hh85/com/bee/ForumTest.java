/*
 * End-to-end checks of the forum tab and the post editor. The helpers place two PNGs in the public
 * pictures folder so the editor's album dialog has entries, tick album entries and confirm, fetch
 * a tab's ListView from the pager adapter, and simulate reaching a list's bottom to trigger
 * paging. The tests seed posts on the server, then assert paging, refresh and failure behaviour
 * through views and private fields. For photos, they follow each upload key to the object store to
 * see it appear and later disappear.
 */
package hh85.com.bee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import hh85.com.bee.ui.forum.AddForumActivity;
import hh85.com.bee.ui.forum.ViewForumActivity;
import hh85.com.bee.view.IndicatorViewPager;

/** The forum by category, and writing a post with photos. */
public class ForumTest extends AppTest {

    /**
     * Uploaded photos are checked with GETs on this base plus the key the editor recorded.
     */
    static final String OSS = "https://oss.bee-app.example/";

    /** Pictures in the folder that the album lists. */
    static void picture() throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // Files.copy without options throws if the target already exists, so this helper is meant
        // to run once per test.
        Files.copy(Paths.get("src/main/res/mipmap-xhdpi/ic_launcher.png"), new File(dir, "hive.png").toPath());
        Files.copy(Paths.get("src/main/res/mipmap-xhdpi/add_picture_normal.png"), new File(dir, "comb.png").toPath());
    }

    /** Taps the grid's add image, checks the album's first pictures and confirms. */
    static void addPhoto(AddForumActivity add, int pictures) {
        GridView grid = add.findViewById(R.id.photo_list);
        // Position 0 is the add image. The album dialog it opens is then the latest dialog.
        grid.performItemClick(null, 0, 0);
        android.app.AlertDialog album = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < pictures; i++) {
            // Clicks the first pictures entries of the album in turn.
            album.getListView().performItemClick(null, i, i);
        }
        album.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView list(ViewPager pager, int page) {
        // The fragment returned by getItem for that page must already have a view, or getView()
        // gives null.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(R.id.listview);
    }

    /** Scrolls the list to its last row, which asks for the next page. */
    static void loadMore(ListView list) {
        // Selecting the last row makes it the last visible position, one half of the load-more
        // condition.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // No real scroll happens, so the list's scroll listener is told by hand that scrolling
        // stopped, which is what decides load-more.
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // Advancing the clock by 1.5 s lets delayed work posted by the load run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    static String title(ListView list, int row) {
        // A fresh row view is built from the adapter, so titles can be read even for rows not on
        // screen.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.forum_title)).getText().toString();
    }

    @Test
    public void tabsListCategoriesLoadMoreRefreshAndOpenPost() throws Exception {
        String[] user = login();
        final String title = "bees" + System.nanoTime();
        String id = addPost(user, title, "3");
        // Ten newer posts fill the newest tab's first page of 10. The category-3 post therefore
        // shows at index 10 only after a load-more.
        for (int i = 0; i < 10; i++) {
            addPost(user, "more" + i + System.nanoTime(), "1");
        }
        MainActivity main = start(MainActivity.class);
        click(main, R.id.tab_forum);
        IndicatorViewPager indicator = main.findViewById(R.id.indicator);
        // The indicator has four tab views; the label of the fourth, index 3, is checked next.
        assertEquals(4, indicator.getChildCount());
        assertEquals("蜜源信息", ((TextView) indicator.getChildAt(3)).getText().toString());
        indicator.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = main.findViewById(R.id.id_viewpager);
        // Page 3 belongs to the fourth tab that was just tapped.
        final ListView honey = list(pager, 3);
        // The first row of this tab must be the category-3 post just added.
        waitFor(() -> honey.getCount() > 0 && title(honey, 0).equals(title));
        // A row click must open ViewForumActivity with the post's id as the id extra.
        shadowOf(honey).performItemClick(0);
        assertEquals(id, started(main, ViewForumActivity.class).getStringExtra("id"));

        final ListView newest = list(pager, 0);
        waitFor(() -> newest.getCount() == 10);
        loadMore(newest);
        waitFor(() -> newest.getCount() > 10);
        assertEquals(title, title(newest, 10));

        // The refresh callback is read from SwipeRefreshLayout's private mListener on the list's
        // parent and called directly, as a pull would call it.
        SwipeRefreshLayout.OnRefreshListener refresh = ReflectionHelpers.getField(newest.getParent(), "mListener");
        refresh.onRefresh();
        // A refresh goes back to the first page, so the count drops from 11 to 10.
        waitFor(() -> newest.getCount() == 10);

        // a load-more that fails says so, and the next one asks for the same page again
        Object item = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        // Requests ending in forum/forumlist now fail with no connection.
        answer(item, "forum/forumlist", null);
        loadMore(newest);
        // The next loadMore below only proceeds if this failed load left the loading flag off.
        waitFor(() -> "加载失败".equals(ShadowToast.getTextOfLatestToast()));
        // No URL ends with this suffix, so every request goes back to the real network.
        answer(item, "no such path", null);
        loadMore(newest);
        waitFor(() -> newest.getCount() > 10);
        // Row 10 is again the category-3 post, so the retry asked for the same second page rather
        // than skipping it.
        assertEquals(title, title(newest, 10));

        // a refused refresh empties the list, and the ListView is told so
        answer(item, "forum/forumlist", "{\"status\":0,\"msg\":\"busy\"}");
        // A status of 0 is a refusal, and the list must end up empty rather than keep its old
        // rows.
        refresh.onRefresh();
        waitFor(() -> newest.getCount() == 0);
    }

    @Test
    public void postWithCategoryAndPhotosIsStoredAfterLengthRules() throws Exception {
        login();
        picture();
        final AddForumActivity add = start(AddForumActivity.class);
        // The categories arrive asynchronously, and the category dialog needs cateData first.
        waitFor(() -> ReflectionHelpers.getField(add, "cateData") != null);
        click(add, R.id.forum_cate);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The label chosen from dialog item 1 is shown in the field, and the server later reports
        // it as the post's cate.
        assertEquals("技术交流", ((TextView) add.findViewById(R.id.forum_cate)).getText().toString());
        addPhoto(add, 2);
        // ossPhotoData holds one upload key per picked photo, in pick order.
        final List<String> keys = ReflectionHelpers.getField(add, "ossPhotoData");
        assertEquals(2, keys.size());
        // Both keys must answer 200 from the object store, showing that the uploads finished
        // before posting.
        waitFor(() -> get(OSS + keys.get(0)) != null && get(OSS + keys.get(1)) != null);

        TextView title = add.findViewById(R.id.forum_title), info = add.findViewById(R.id.forum_info);
        String name = "photos" + System.nanoTime();
        // A one-character title is rejected locally with a toast.
        title.setText("a");
        info.setText("enough text");
        click(add, R.id.nav_right);
        assertEquals("标题不少于2个字符", ShadowToast.getTextOfLatestToast());
        title.setText(name);
        info.setText("short");
        click(add, R.id.nav_right);
        assertEquals("话题内容不少于6个字符", ShadowToast.getTextOfLatestToast());
        // Neither rejected attempt reached the server: a search for the unique title finds
        // nothing.
        assertEquals(0, post("forum/search", "keyword", name).getJSONArray("result").length());

        info.setText("enough text");
        click(add, R.id.nav_right);
        // Posting is asynchronous, so the search is polled until exactly one hit appears.
        waitFor(() -> post("forum/search", "keyword", name).getJSONArray("result").length() == 1);
        JSONArray found = post("forum/search", "keyword", name).getJSONArray("result");
        assertEquals("技术交流", found.getJSONObject(0).getString("cate"));
        // The post's page, fetched over HTTP, must contain both keys, showing that the photos were
        // attached.
        String page = get("https://api.apiary-app.example/forum/view?id=" + found.getJSONObject(0).getString("id"));
        assertTrue(page.contains(keys.get(0)) && page.contains(keys.get(1)));
    }

    @Test
    public void sixPhotosAtMostRemovedAndAbandonedUploadsAreDeleted() throws Exception {
        login();
        picture();
        AddForumActivity add = start(AddForumActivity.class);
        // Five single picks plus one double pick push against the six-photo cap.
        for (int i = 0; i < 5; i++) {
            addPhoto(add, 1);
        }
        // one slot is left: the album takes one of the two
        addPhoto(add, 2);
        // There are seven entries for six photos. Entry 0 is the add image at grid position 0, so
        // photo i sits at grid position i and at key index i - 1.
        assertEquals(7, ReflectionHelpers.<List<Object>>getField(add, "photoData").size());
        // With six photos, tapping add only shows a toast. The latest dialog staying the same
        // object shows that no album opened.
        Object dialog = ShadowDialog.getLatestDialog();
        ((GridView) add.findViewById(R.id.photo_list)).performItemClick(null, 0, 0);
        assertEquals("图片数6张已满", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog == ShadowDialog.getLatestDialog());

        final List<String> keys = new ArrayList<>(ReflectionHelpers.<List<String>>getField(add, "ossPhotoData"));
        // Waits for the sixth upload, key index 5, before removing a photo.
        waitFor(() -> get(OSS + keys.get(5)) != null);
        ((GridView) add.findViewById(R.id.photo_list)).performItemClick(null, 2, 2);
        // Grid position 2 is the second photo, key index 1. The positive button of its dialog
        // removes it.
        press(DialogInterface.BUTTON_POSITIVE);
        List<Object> photos = ReflectionHelpers.getField(add, "photoData");
        assertEquals(6, photos.size());
        // remove(1) returns the removed key and leaves the five expected keys in order.
        final String removed = keys.remove(1);
        assertEquals(keys, ReflectionHelpers.getField(add, "ossPhotoData"));
        // The removed photo's object is deleted from the store, while the first remaining one
        // stays.
        waitFor(() -> get(OSS + removed) == null);
        assertNotNull(get(OSS + keys.get(0)));

        // Backing out with photos asks for confirmation; its negative button leaves, and the
        // activity finishes.
        click(add, R.id.nav_back);
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(add.isFinishing());
        // Leaving without posting must delete every remaining upload, so the loop waits until each
        // key's GET is non-200.
        waitFor(() -> {
            for (String key : keys) {
                if (get(OSS + key) != null) {
                    return false;
                }
            }
            return true;
        });
    }
}
