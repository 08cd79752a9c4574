package hh85.com.bee.ui.user;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hh85.com.bee.R;
import hh85.com.bee.view.MyRefreshLayout;

/**
 * Favourites screen. Only the header is wired up: a back button that closes the screen and the
 * title.
 */
public class MyFavActivity extends AppCompatActivity {

    private ListView listView;
    private MyRefreshLayout myRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_my_fav);
        this.initHeader();
        this.initView();
    }

    /**
     * Back finishes this activity, and the title is fixed text.
     */
    private void initHeader() {
        LinearLayout btnBack = findViewById(R.id.nav_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView textView = findViewById(R.id.nav_title);
        textView.setText("我的收藏");
    }

    private void initView(){
    }
}
