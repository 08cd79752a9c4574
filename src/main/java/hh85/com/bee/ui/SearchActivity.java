/*
 * Searches posts by keyword and lists the matches. A tap on a match opens that post by its id.
 * Each search posts the keyword and rebuilds datalist from the reply's result array with
 * ForumAdapter.row. datalist is the adapter's own list, so it is changed in place and then
 * notifyDataSetChanged redraws it.
 */
package hh85.com.bee.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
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
import hh85.com.bee.ui.forum.ViewForumActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索帖子
 */
public class SearchActivity extends AppCompatActivity {

    private EditText keywordText;
    /**
     * Shared with mAdapter by reference; replacing this list instead of changing it would leave
     * the ListView showing the old one.
     */
    private ArrayList<HashMap<String, String>> datalist = new ArrayList<>();
    private ForumAdapter mAdapter;
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_search);
        mQueue = Volley.newRequestQueue(this);
        initHeader();
        initView();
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
        textView.setText("搜索");
    }

    private void initView() {
        keywordText = findViewById(R.id.keyword);
        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (keywordText.getText().length() == 0) {
                    Toast.makeText(SearchActivity.this, "请输入关键词", Toast.LENGTH_SHORT).show();
                } else {
                    // The text is copied here, so later typing does not change a search already
                    // sent.
                    search(keywordText.getText().toString());
                }
            }
        });
        ListView listView = findViewById(R.id.listview);
        mAdapter = new ForumAdapter(this, datalist);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent viewForumI = new Intent(SearchActivity.this, ViewForumActivity.class);
                // position indexes datalist directly, since the adapter shows exactly that list.
                viewForumI.putExtra("id", datalist.get(position).get("id"));
                startActivity(viewForumI);
            }
        });
    }

    private void search(final String keyword) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.bee-app.example/forum/search",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Cleared before parsing, so old results disappear even when the new reply
                        // fails or is empty.
                        datalist.clear();
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.getInt("status") == 1) {
                                JSONArray jsonArray = obj.getJSONArray("result");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    // A JSONException on a later post stops the loop; the posts
                                    // already added stay in the list.
                                    datalist.add(ForumAdapter.row(jsonArray.getJSONObject(i)));
                                }
                            }
                            // Covers both a status other than 1 and a successful reply with no
                            // posts.
                            if (datalist.size() == 0) {
                                Toast.makeText(SearchActivity.this, "没有找到相关帖子", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after the catch too, so the list redraws with whatever was parsed,
                        // possibly nothing.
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
                // The final parameter is captured here because Volley calls getParams later, when
                // it sends the request.
                map.put("keyword", keyword);
                return map;
            }
        };
        mQueue.add(stringRequest);
    }
}
