/*
 * Starts the app the way the launcher does, by resolving the launch intent's activity class, then
 * checks the three tab fragments and their visibility. Once the home feed has laid out rows, it
 * prints every shown non-empty text and renders the decor view into target/screen.png using native
 * graphics. It then switches to the user tab.
 */
package hh85.com.bee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import hh85.com.bee.fragment.ForumFragment;
import hh85.com.bee.fragment.HomeFragment;
import hh85.com.bee.fragment.UserFragment;

/** Opening the app, and the README's start: the launcher activity opens home first; prints it, saves target/screen.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends AppTest {

    @Test
    public void launcherShowsThreeTabsWithHomeFirst() throws Exception {
        // The launch intent comes from the package, so the activity follows the manifest. The cast
        // below requires it to be MainActivity.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("hh85.com.bee");
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        final MainActivity activity = (MainActivity) Robolectric.buildActivity(type, launch).setup().get();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The fragment manager must hold home, forum and user, in that order.
        assertTrue(fragments.get(0) instanceof HomeFragment && fragments.get(1) instanceof ForumFragment
                && fragments.get(2) instanceof UserFragment);
        // Only home is visible at start; the other two are added but hidden.
        assertTrue(fragments.get(0).isVisible() && fragments.get(1).isHidden() && fragments.get(2).isHidden());

        // More than three laid-out children means server data has filled the feed.
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.recyclerView)).getChildCount() > 3);
        View root = activity.getWindow().getDecorView();
        StringBuilder shown = new StringBuilder();
        texts(root, shown);
        System.out.println("First screen:\n" + shown);
        // The bitmap takes the decor view's laid-out size; native graphics mode makes the drawing
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        activity.findViewById(R.id.tab_user).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Switching tabs shows the user fragment and hides home.
        assertTrue(fragments.get(2).isVisible() && fragments.get(0).isHidden());
        assertEquals("我的", ((TextView) activity.findViewById(R.id.tab_user)).getText().toString());
    }

    private static void texts(View view, StringBuilder out) {
        // Texts are collected depth-first in view order. Views with empty text or that are not
        // shown are skipped, but the children of such a group are still visited and checked in
        // turn.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
