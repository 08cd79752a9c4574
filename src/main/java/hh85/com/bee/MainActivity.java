/*
 * Runs three tab fragments in one container, with a row of tab labels below that switches them.
 * onCreate adds each fragment once under the tag "tab"+i, or reuses the one the fragment manager
 * restored, and then shows the home tab. Every switch goes through showTab, which shows one
 * fragment, hides the other two and colours the labels to match. The fragments and tabs arrays are
 * parallel: index i of one belongs to index i of the other.
 */
package hh85.com.bee;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import hh85.com.bee.fragment.ForumFragment;
import hh85.com.bee.fragment.HomeFragment;
import hh85.com.bee.fragment.UserFragment;

/**
 * 首页、论坛、我的 as three tabs over one container.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Created fresh with every activity instance; after recreation onCreate swaps in the restored
     * instances, so these new objects are then never added.
     */
    private Fragment[] fragments = {new HomeFragment(), new ForumFragment(), new UserFragment()};
    /**
     * Must have the same length and order as fragments: showTab and the click loop index both
     * arrays with the same i.
     */
    private int[] tabs = {R.id.tab_home, R.id.tab_forum, R.id.tab_user};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_main);

        // One transaction adds every missing fragment, so all three sit in the container and later
        // switches only show and hide them instead of rebuilding them.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            // A recreated activity gets its tabs back from the fragment manager
            Fragment restored = getSupportFragmentManager().findFragmentByTag("tab" + i);
            if (restored != null) {
                fragments[i] = restored;
            } else {
                // The tag is what findFragmentByTag looks up after recreation; changing it here
                // without changing the lookup would add a second copy of each tab.
                transaction.add(R.id.container, fragments[i], "tab" + i);
            }
            // A final copy of i for the listener; the loop variable itself changes and can't be
            // captured.
            final int index = i;
            findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(index);
                }
            });
        }
        transaction.commit();
        // Runs on recreation too, so the screen always comes back on the home tab; its transaction
        // is committed after the add above and fragment transactions run in commit order, so the
        // fragments exist when show and hide apply.
        showTab(0);
    }

    /**
     * Shows the fragment at index and hides the rest in one transaction, so two fragments are
     * never visible together. The selected label turns orange (#F5A623) and the others grey
     * (#888888).
     */
    private void showTab(int index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == index) {
                transaction.show(fragments[i]);
            } else {
                transaction.hide(fragments[i]);
            }
            TextView tab = (TextView) findViewById(tabs[i]);
            tab.setTextColor(i == index ? Color.parseColor("#F5A623") : Color.parseColor("#888888"));
        }
        transaction.commit();
    }
}
