/*
 * Robolectric tests that start the forum post and article screens with an "id" extra and check the
 * URL their WebView loaded, the page the server returns for it, the toasts shown, the reply popup,
 * and the WeChat share requests sent. Tests that need a post first log in and create one whose
 * title ends in System.nanoTime(), so a search or page match can only hit that test's own post.
 * Outcomes that appear only after a server round-trip, shown as toasts, are polled with waitFor
 * instead of asserted at once.
 */
package hh85.com.bee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hh85.com.bee.ui.LoginActivity;
import hh85.com.bee.ui.RegActivity;
import hh85.com.bee.ui.article.ViewArticleActivity;
import hh85.com.bee.ui.forum.ViewForumActivity;

/** Reading a post, replying, favourites, sharing, and reading an article. */
public class ViewForumTest extends AppTest {

    /**
     * Base view URL: the activity loads it with "&system=app" and shares it with "&system=weixin".
     */
    static final String VIEW = "https://api.apiary-app.example/forum/view?id=";

    @Test
    public void postPageLoadsWithAppTagAndZanToasts() throws Exception {
        String title = "read" + System.nanoTime();
        String id = addPost(login(), title, "1");
        ViewForumActivity view = start(ViewForumActivity.class, "id", id);
        WebView web = view.findViewById(R.id.webview);
        // The in-app load must carry system=app; the weixin form is checked in the share test.
        assertEquals(VIEW + id + "&system=app", shadowOf(web).getLastLoadedUrl());
        String page = get(shadowOf(web).getLastLoadedUrl());
        assertTrue(page.contains("<title>" + title + "</title>") && page.contains("beeschina.zan('" + id + "')"));
        // Robolectric's WebView only records the URL, so the single fetch by get above is what
        // makes the search report one hit.
        assertEquals("1", post("forum/search", "keyword", title).getJSONArray("result").getJSONObject(0).getString("hits"));

        // The activity registers this object as the page's "beeschina" bridge, the same name the
        // page calls in beeschina.zan(id).
        Object js = shadowOf(web).getJavascriptInterface("beeschina");
        Method zan = js.getClass().getMethod("zan", String.class);
        // setAccessible lets the reflective call through when the bridge class itself is not
        // public.
        zan.setAccessible(true);
        zan.invoke(js, id);
        // The toast appends the id to the fixed text, so for id 42 the expected text ends in "42".
        assertEquals("点赞成功" + id, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyOfTwoCharsOrMoreIsStoredAndPageReloads() throws Exception {
        String id = addPost(login(), "reply" + System.nanoTime(), "2");
        ViewForumActivity view = start(ViewForumActivity.class, "id", id);
        click(view, R.id.publish);
        // The reply box is a PopupWindow, not part of the activity's views, so it is taken from
        // the application shadow; the publish button used next is the one inside the popup.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = window.getContentView();
        EditText reply = content.findViewById(R.id.reply_info);
        // One character is under the two-character minimum, so a warning toast is expected.
        reply.setText("a");
        content.findViewById(R.id.publish).performClick();
        assertEquals("评论内容不少于2个字符", ShadowToast.getTextOfLatestToast());

        reply.setText("sweet clover honey");
        content.findViewById(R.id.publish).performClick();
        // Success is shown only after the server answers, so the toast is polled.
        waitFor(() -> "发布评论成功！".equals(ShadowToast.getTextOfLatestToast()));
        // After a stored reply the page is reloaded exactly once and the popup is closed.
        assertEquals(1, shadowOf((WebView) view.findViewById(R.id.webview)).getReloadInvocations());
        assertFalse(window.isShowing());
        assertTrue(get(VIEW + id).contains("sweet clover honey"));
    }

    @Test
    public void favouriteOnceThenServerRefusesAgain() throws Exception {
        String id = addPost(login(), "fav" + System.nanoTime(), "3");
        ViewForumActivity view = start(ViewForumActivity.class, "id", id);
        click(view, R.id.fav);
        waitFor(() -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
        // The same post favourited a second time must give the already-favourited toast instead of
        // success.
        click(view, R.id.fav);
        waitFor(() -> "已收藏".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void loggedOutReplyGoesToRegisterAndFavouriteToLogin() throws Exception {
        // No login() is made here, so both buttons take the logged-out path: reply opens
        // RegActivity, favourite opens LoginActivity.
        ViewForumActivity view = start(ViewForumActivity.class, "id", "1");
        click(view, R.id.publish);
        started(view, RegActivity.class);
        click(view, R.id.fav);
        started(view, LoginActivity.class);
    }

    @Test
    public void sharePostAndArticleWithWeixinTag() throws Exception {
        // Share requests are recorded in the order they are sent: index 0 is the post, index 1 the
        // article.
        List<SendMessageToWX.Req> sent = HomeTest.recordShares();
        String title = "share" + System.nanoTime();
        String id = addPost(login(), title, "1");
        ViewForumActivity view = start(ViewForumActivity.class, "id", id);
        WebView web = view.findViewById(R.id.webview);
        // Robolectric loads no page, so the title the share uses is fed in by firing
        // onReceivedTitle by hand.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
        click(view, R.id.nav_right);
        // Item 1 of the share sheet sends to a chat session; the article test below picks item 0
        // for the timeline.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent.get(0).scene);
        assertEquals(title, sent.get(0).message.title);
        assertEquals(VIEW + id + "&system=weixin", ((WXWebpageObject) sent.get(0).message.mediaObject).webpageUrl);

        // Articles are served from a different host than forum posts, as the expected URL shows.
        ViewArticleActivity article = start(ViewArticleActivity.class, "id", "2");
        click(article, R.id.nav_right);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.get(1).scene);
        assertEquals("https://api.hive-portal.example/article/view?id=2&system=weixin",
                ((WXWebpageObject) sent.get(1).message.mediaObject).webpageUrl);
    }

    @Test
    public void articlePageLoadsWithAppTag() throws Exception {
        ViewArticleActivity article = start(ViewArticleActivity.class, "id", "2");
        String url = shadowOf((WebView) article.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("https://api.hive-portal.example/article/view?id=2&system=app", url);
        // Article 2 must already exist on the server with this title.
        assertTrue(get(url).contains("<title>如何预防蜂群分蜂热</title>"));
    }
}
