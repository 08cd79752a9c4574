package hh85.com.bee.ui.user;

import android.os.Bundle;
import android.widget.TextView;

import hh85.com.bee.R;

/**
 * 我的帖子: the favourites screen's list, over the user's own posts.
 */
public class MyForumActivity extends MyFavActivity {

    public MyForumActivity() {
        mAction = "forum/my_forum";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = findViewById(R.id.nav_title);
        textView.setText("我的帖子");
    }
}
