/*
 * Lists the signed-in user's favourite forum posts, with pull-to-refresh and load-more paging.
 * Both gestures set the page counter and call loadData, which posts uid, auth and page to the
 * endpoint named by mAction. The response handler uses the same counter to decide whether to
 * replace or extend datalist, the list the adapter shows. Tapping a row opens ViewForumActivity
 * with that row's id.
 */
package hh85.com.bee.ui.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import hh85.com.bee.R;
import hh85.com.bee.adapter.ForumAdapter;
import hh85.com.bee.helper.AppTools;
import hh85.com.bee.ui.forum.ViewForumActivity;
import hh85.com.bee.view.MyRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Favourites screen: the header (a back button that closes the screen and the title) and the
 * user's favourite posts, a page at a time. MyForumActivity shows the user's own posts the same way.
 */
public class MyFavActivity extends AppCompatActivity {

    private ListView listView;
    private MyRefreshLayout myRefreshLayout;

    /**
     * Endpoint path appended to the base address. Because the field is protected, a subclass can
     * point loadData at another list.
     */
    protected String mAction = "forum/my_fav";
    /**
     * Rows shared by the adapter and the click handler; a ListView position indexes this list
     * directly.
     */
    private ArrayList<HashMap<String, String>> datalist;
    private ForumAdapter mAdapter;
    /**
     * Page number sent to the server: reset to 1 by a refresh and raised by one for each
     * load-more.
     */
    private int page = 1;
    private AppTools mTools;
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_my_fav);
        this.initHeader();
        this.initView();
    }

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
        mQueue = Volley.newRequestQueue(this);
        mTools = new AppTools(this);
        datalist = new ArrayList<HashMap<String, String>>();

        myRefreshLayout = findViewById(R.id.refresh);
        myRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh restarts at page 1 so that the response clears the old rows.
                page = 1;
                loadData();
            }
        });
        myRefreshLayout.setOnLoadListener(new MyRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // The counter rises before the request is sent. For example, once pages 1 and 2
                // are shown, the next load asks for page 3.
                page += 1;
                loadData();
            }
        });

        listView = findViewById(R.id.listview);
        mAdapter = new ForumAdapter(this, datalist);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent viewForumI = new Intent(MyFavActivity.this, ViewForumActivity.class);
                viewForumI.putExtra("id", datalist.get(position).get("id"));
                startActivity(viewForumI);
            }
        });
        // The first load uses the initial page value of 1.
        loadData();
    }

    private void loadData(){
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.bee-app.example/" + mAction,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Page 1 replaces the rows, a later page is added after them.
                        if (page == 1) {
                            datalist.clear();
                            myRefreshLayout.setRefreshing(false);
                        } else {
                            myRefreshLayout.setLoading(false);
                        }
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.getInt("status") == 1) {
                                JSONArray jsonArray = obj.getJSONArray("result");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // ForumAdapter.row turns each JSON object into a row map; the
                                    // map's "id" entry is what the item click passes on.
                                    datalist.add(ForumAdapter.row(jsonArray.getJSONObject(i)));
                                }
                            } else {
                                // On a non-1 status on page 1 the rows were already cleared, so
                                // the list ends up empty with the server's message.
                                Toast.makeText(MyFavActivity.this, obj.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after a parse error too, so the list matches the cleared or partly
                        // filled rows.
                        mAdapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("uid", mTools.getSharedVal("uid"));
                map.put("auth", mTools.getSharedVal("auth"));
                map.put("page", page + "");
                return map;
            }
        };
        mQueue.add(stringRequest);
    }
}
