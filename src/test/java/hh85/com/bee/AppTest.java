/*
 * Shared helpers for the Robolectric UI tests. They seed server data over HttpURLConnection with
 * post and get, and create a logged-in user by storing uid and auth through AppTools. They also
 * start activities with string extras, drive clicks and dialog buttons, and poll the main looper
 * until asynchronous answers land. answer swaps a screen's private Volley queue by reflection, so
 * one URL suffix returns a canned body or a connection error while other requests still reach the
 * network.
 */
package hh85.com.bee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Callable;

import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import hh85.com.bee.helper.AppTools;

/** Helpers: the app runs against the stand-in backend, which the test command starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String API = "https://api.bee-app.example/";

    /** Runs the main looper until the condition holds (Volley and OSS answer on their own threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds with a 50 ms sleep give roughly ten seconds before failing. The looper is
        // idled before each check so that callbacks posted from worker threads have run.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Gives the screen a queue that answers body (null: no connection) for URLs ending in path; others reach the stand-in. */
    static void answer(Object screen, final String path, final String body) {
        final BasicNetwork network = new BasicNetwork(new HurlStack());
        // The lambda is the queue's Network. It matches by URL suffix, so path must not also end
        // other URLs the screen requests.
        RequestQueue queue = new RequestQueue(new NoCache(), request -> {
            if (!request.getUrl().endsWith(path)) {
                return network.performRequest(request);
            } else if (body == null) {
                // A null body makes every matching request fail with NoConnectionError, which
                // reaches that request's error listener.
                throw new NoConnectionError();
            }
            return new NetworkResponse(body.getBytes());
        });
        queue.start();
        // The screen must have a field named mQueue. Once it is replaced, the screen's later
        // requests go through the network above.
        ReflectionHelpers.setField(screen, "mQueue", queue);
    }

    /** POSTs name/value pairs straight to the stand-in. */
    static JSONObject post(String path, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            // pairs alternates name and value, and only values are URL-encoded. For example, ("a",
            // "x y", "b", "1") gives a=x+y&b=1.
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        // setDoOutput makes HttpURLConnection send the body as a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes("UTF-8"));
        }
        // The reply must be a JSON object; tests read status and result from it.
        return new JSONObject(read(c));
    }

    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Any status other than 200 gives null. Tests use this to see that an uploaded object is
        // absent or deleted.
        return c.getResponseCode() == 200 ? read(c) : null;
    }

    private static String read(HttpURLConnection c) throws Exception {
        // The \A delimiter makes Scanner return the whole stream as one token. An empty body has
        // no token and yields "".
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** A new user, logged in as the registration screen leaves it. Returns {uid, auth}. */
    static String[] login() throws Exception {
        // The nanoTime suffix keeps usernames distinct between tests that share one server.
        JSONObject r = post("user/reg", "username", "u" + System.nanoTime(), "password", "pw").getJSONObject("result");
        AppTools tools = new AppTools(RuntimeEnvironment.getApplication());
        // Storing the new uid and auth means screens started afterwards find a logged-in user.
        tools.setSharedVal("uid", r.getString("uid"));
        tools.setSharedVal("auth", r.getString("auth"));
        return new String[]{r.getString("uid"), r.getString("auth")};
    }

    /** A new post by that user, returning its id. */
    static String addPost(String[] user, String title, String cid) throws Exception {
        // status 1 marks success. photo is empty, so the post has no pictures.
        assertEquals(1, post("forum/add_forum", "uid", user[0], "auth", user[1], "title", title,
                "info", "post text " + title, "cid", cid, "photo", "").getInt("status"));
        // Searching by the unique title and taking the first hit yields the new post's id. This
        // relies on no other post matching the title.
        return post("forum/search", "keyword", title).getJSONArray("result").getJSONObject(0).getString("id");
    }

    static <T extends Activity> T start(Class<T> type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // extras come as key/value pairs, all strings.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup() runs create through resume and makes the activity visible, so the returned
        // screen is laid out and has sent its first requests.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        // Idling runs whatever the click posted to the main thread before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the app's latest dialog. */
    static void press(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // The latest dialog must be an AppCompat AlertDialog, or the cast throws.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent that the app started last, checked to name that activity. */
    static Intent started(Activity from, Class<?> type) {
        // getNextStartedActivity consumes the intent, so successive calls check successive
        // launches in order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
