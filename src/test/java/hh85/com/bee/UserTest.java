/*
 * Tests of registration, login and the user pages, driven through the screens, with server state
 * checked by direct POSTs. fill is declared for RegActivity yet is also given the LoginActivity,
 * which therefore extends it. editText digs a dialog's input out of its view tree. The gate test
 * clicks each entry while logged out and expects RegActivity, then logs in and expects the real
 * screens.
 */
package hh85.com.bee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hh85.com.bee.helper.AppTools;
import hh85.com.bee.model.MessageEvent;
import hh85.com.bee.ui.LoginActivity;
import hh85.com.bee.ui.RegActivity;
import hh85.com.bee.ui.forum.AddForumActivity;
import hh85.com.bee.ui.forum.ViewForumActivity;
import hh85.com.bee.ui.user.EditUserActivity;
import hh85.com.bee.ui.user.MyFavActivity;
import hh85.com.bee.ui.user.MyForumActivity;

/** Registering and logging in, the user page and what it opens, and the login gates. */
public class UserTest extends AppTest {

    /**
     * Both screens share the username, password and submit ids.
     */
    static void fill(RegActivity screen, String username, String password) {
        ((TextView) screen.findViewById(R.id.username)).setText(username);
        ((TextView) screen.findViewById(R.id.password)).setText(password);
        click(screen, R.id.submit);
    }

    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // A depth-first search that returns the first EditText found, or null if the tree has
        // none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void registerThenLogInStoresUidAndAuth() throws Exception {
        // AppTools is built here only to read and write the app's stored values.
        final AppTools tools = new AppTools(start(MainActivity.class));
        final RegActivity reg = start(RegActivity.class);
        fill(reg, "", "pw");
        // An empty username is rejected locally with a toast.
        assertEquals("请输入用户名和密码", ShadowToast.getTextOfLatestToast());
        String name = "bee" + System.nanoTime();
        fill(reg, name, "pw");
        // Success closes the registration screen. The check is polled because the request is
        // asynchronous.
        waitFor(reg::isFinishing);
        String uid = tools.getSharedVal("uid");
        assertTrue(tools.checkLogin());

        final RegActivity again = start(RegActivity.class);
        fill(again, name, "pw");
        // Registering the same username again is refused by the server, and the screen stays open.
        waitFor(() -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
        // nav_right on the registration screen leads to the login screen.
        click(again, R.id.nav_right);
        started(again, LoginActivity.class);

        // Clearing uid logs the app out, while auth stays stored.
        tools.setSharedVal("uid", "");
        final LoginActivity login = start(LoginActivity.class);
        fill(login, name, "wrong");
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // After a wrong password, the same screen retries. Success finishes it and stores the same
        // uid as before.
        fill(login, name, "pw");
        waitFor(login::isFinishing);
        assertEquals(uid, tools.getSharedVal("uid"));
        // The stored auth must be accepted by user/view with status 1.
        assertEquals(1, post("user/view", "uid", uid, "auth", tools.getSharedVal("auth")).getInt("status"));
    }

    @Test
    public void userPageShowsNicknameAndReloadsOnViewuser() throws Exception {
        String[] user = login();
        // The nickname is set on the server before the user page loads.
        post("user/save", "uid", user[0], "auth", user[1], "key", "nickname", "val", "Queen");
        final MainActivity main = start(MainActivity.class);
        final TextView nickname = main.findViewById(R.id.user_nickname);
        waitFor(() -> nickname.getText().toString().equals("Queen"));
        post("user/save", "uid", user[0], "auth", user[1], "key", "nickname", "val", "Drone");
        // A viewuser MessageEvent on the default EventBus makes the user page fetch the profile
        // again.
        EventBus.getDefault().post(new MessageEvent("viewuser"));
        waitFor(() -> nickname.getText().toString().equals("Drone"));
    }

    @Test
    public void editNicknameAndAvatar() throws Exception {
        final String[] user = login();
        final EditUserActivity edit = start(EditUserActivity.class);
        waitFor(() -> ((TextView) edit.findViewById(R.id.username)).getText().length() > 0);
        click(edit, R.id.select_nickname);
        // The nickname dialog's input is found by walking its decor view.
        EditText input = editText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        input.setText("a");
        // This dialog saves from its negative button; a one-letter nickname is rejected.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        click(edit, R.id.select_nickname);
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Worker");
        press(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The server now holds the new nickname.
        assertEquals("Worker", post("user/view", "uid", user[0], "auth", user[1]).getJSONObject("result").getString("nickname"));

        // Puts the album pictures in place for the avatar picker.
        ForumTest.picture();
        click(edit, R.id.select_avatar);
        android.app.AlertDialog album = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        album.getListView().performItemClick(null, 0, 0);
        album.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polled until the profile has a non-empty avatar URL that itself answers 200.
        waitFor(() -> {
            String avatar = post("user/view", "uid", user[0], "auth", user[1]).getJSONObject("result").getString("avatar");
            return !avatar.isEmpty() && get(avatar) != null;
        });

        // a save that fails says so, and the stored nickname is shown again
        answer(edit, "user/save", null);
        click(edit, R.id.select_nickname);
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("Drone");
        press(DialogInterface.BUTTON_NEGATIVE);
        // showedToast searches every toast, not only the latest. The nickname field must show the
        // stored Worker again.
        waitFor(() -> ShadowToast.showedToast("保存失败")
                && ((TextView) edit.findViewById(R.id.nickname)).getText().toString().equals("Worker"));
    }

    @Test
    public void myPostsAndFavouritesListAndOpenPosts() throws Exception {
        String[] user = login();
        final String mine = "mine" + System.nanoTime();
        String id = addPost(user, mine, "1");
        // Ten newer posts fill the first page of 10, so mine arrives as row 10 only after a
        // load-more.
        for (int i = 0; i < 10; i++) {
            addPost(user, "own" + i + System.nanoTime(), "2");
        }
        // Adds post id 1 to favourites; that post must exist on the server.
        post("forum/add_fav", "uid", user[0], "auth", user[1], "id", "1");
        MyForumActivity posts = start(MyForumActivity.class);
        assertEquals("我的帖子", ((TextView) posts.findViewById(R.id.nav_title)).getText().toString());
        final ListView list = posts.findViewById(R.id.listview);
        waitFor(() -> list.getCount() == 10);
        // The my-posts list is paged with the same helper as the forum tab.
        ForumTest.loadMore(list);
        waitFor(() -> list.getCount() == 11 && ForumTest.title(list, 10).equals(mine));
        shadowOf(list).performItemClick(10);
        assertEquals(id, started(posts, ViewForumActivity.class).getStringExtra("id"));

        MyFavActivity favs = start(MyFavActivity.class);
        final ListView favList = favs.findViewById(R.id.listview);
        waitFor(() -> favList.getCount() == 1);
        shadowOf(favList).performItemClick(0);
        assertEquals("1", started(favs, ViewForumActivity.class).getStringExtra("id"));

        // A wrong auth makes the favourites request refused, and a new favourites screen asks the
        // user to log in.
        new AppTools(favs).setSharedVal("auth", "stale");
        start(MyFavActivity.class);
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aboutPageAndCustomerService() throws Exception {
        login();
        MainActivity main = start(MainActivity.class);
        click(main, R.id.about);
        // The about entry starts WebActivity with a url extra, which must be loaded into its
        // webview.
        String url = started(main, WebActivity.class).getStringExtra("url");
        WebActivity web = start(WebActivity.class, "url", url);
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        // The page served at that URL must contain the expected text.
        assertTrue(get(url).contains("蜂农技术交流"));
        click(main, R.id.kefu);
        // When logged in, the customer-service entry only shows this toast.
        assertEquals("客服 (1)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggedOutEntriesGoToRegisterLoggedInOpenTheirScreens() throws Exception {
        MainActivity main = start(MainActivity.class);
        // While logged out, each entry opens registration. started() consumes each intent, so they
        // are checked one by one.
        for (int id : new int[]{R.id.add_forum, R.id.user_avatar, R.id.user_nickname, R.id.user_forum, R.id.user_fav, R.id.kefu}) {
            click(main, id);
            started(main, RegActivity.class);
        }
        // uid and auth are stored while the activity is already running; the clicks below read
        // them at click time.
        login();
        click(main, R.id.add_forum);
        started(main, AddForumActivity.class);
        click(main, R.id.user_avatar);
        started(main, EditUserActivity.class);
        click(main, R.id.user_fav);
        started(main, MyFavActivity.class);
    }
}
