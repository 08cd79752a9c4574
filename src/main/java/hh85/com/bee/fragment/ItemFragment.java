/*
 * Shows a paged list of forum posts for one category, fetched by POST with the page number and the
 * category id taken from the fragment's arguments. onCreateView builds the view and list wiring
 * once, keeps it in rootView, then loads page 1. Pull-to-refresh resets page to 1 and reloads,
 * while load-more waits 1.5 seconds, advances page and fetches the next one. Each response is
 * parsed into string maps in datalist, which the adapter reads directly: a page-1 response
 * replaces the rows and a later page appends to them. Tapping a row opens ViewForumActivity with
 * that row's id.
 */
package hh85.com.bee.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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
import hh85.com.bee.helper.AppTools;
import hh85.com.bee.ui.forum.ViewForumActivity;
import hh85.com.bee.view.MyRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemFragment extends Fragment {

    /**
     * Kept across onCreateView calls so a re-created view hierarchy reuses this inflated view
     * instead of wiring the list and loading page 1 again.
     */
    private View rootView;

    private AppTools mTools;
    private RequestQueue mQueue;

    private ListView listView;
    private BaseAdapter mAdapter;
    /**
     * Shared by the adapter and loadData; each map holds the keys id, cate, title, info, shijian
     * and hits, all as strings.
     */
    private ArrayList<HashMap<String, String>> datalist;
    private MyRefreshLayout myRefreshLayout;

    /**
     * Next page to request; 1 means the response replaces the list. Refresh resets it to 1,
     * load-more adds 1, and a failed load-more steps it back.
     */
    private int page = 1;
    /**
     * Category id sent with every request, read from the "id" argument.
     */
    private String cid = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The tools are rebuilt on every call, even when the view below is reused. The queue is made
        // once.
        mTools = new AppTools(getActivity());
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(getContext());
        }

        Bundle bundle = getArguments();
        // The fragment must be created with an arguments bundle; if getArguments returned null
        // this call would throw a NullPointerException.
        cid = bundle.getString("id");

        // Only the first call inflates, wires and loads, so returning to the fragment keeps the
        // loaded rows and the current page.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_item, container,false);

            //初始化控件
            initView();

            //加载数据
            loadData();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    private void initView(){

        datalist = new ArrayList<HashMap<String,String>>();

        myRefreshLayout = (MyRefreshLayout)rootView.findViewById(R.id.refresh);
        myRefreshLayout.setOnLoadListener(new MyRefreshLayout.OnLoadListener() {
            @Override
            public void onLoad() {
                // After a 1500 ms delay the page advances before loading, e.g. with page 2 shown
                // this requests page 3 and appends it.
                myRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        page+=1;
                        loadData();
                    }
                }, 1500);
            }
        });
        myRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to 1 makes loadData's response clear the list and stop the refresh
                // spinner instead of the load-more one.
                page = 1;
                loadData();
            }
        });

        listView = (ListView)rootView.findViewById(R.id.listview);
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return datalist.size();
            }

            @Override
            public Object getItem(int position) {
                // Returns the position, not the row map; the click listener reads datalist
                // directly instead.
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // A recycled row is reused, and every text field below is set again, so no text
                // from an earlier row is left showing.
                if (convertView == null){
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_home_forum, parent, false);
                }

                TextView cateText = (TextView)convertView.findViewById(R.id.forum_cate);
                cateText.setText(datalist.get(position).get("cate"));

                TextView titleText = (TextView)convertView.findViewById(R.id.forum_title);
                titleText.setText(datalist.get(position).get("title"));

                TextView infoText = (TextView)convertView.findViewById(R.id.forum_info);
                infoText.setText(datalist.get(position).get("info"));

                TextView shijianText = (TextView)convertView.findViewById(R.id.forum_shijian);
                shijianText.setText(datalist.get(position).get("shijian"));

                TextView hitsText = (TextView)convertView.findViewById(R.id.forum_hits);
                // The view count is shown with a fixed text suffix appended.
                hitsText.setText(datalist.get(position).get("hits")+"人查看");

                TextView commentText = (TextView)convertView.findViewById(R.id.forum_comment);

                return convertView;
            }
        };
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent viewForumI = new Intent(getActivity(), ViewForumActivity.class);
                // The post id from the row map is the only extra handed to the detail screen.
                viewForumI.putExtra("id", datalist.get(position).get("id"));
                startActivity(viewForumI);
            }
        });

    }

    private void loadData(){
        // The page of this request, so that a refresh still in flight when load-more starts
        // still replaces the list.
        final int sent = page;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.bee-app.example/forum/forumlist",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {

                        // The branch also picks which spinner to stop.
                        if(sent==1) {
                            // Cleared before parsing, so a refresh shows only the new page 1 rows.
                            datalist.clear();
                            //停止刷新样式
                            myRefreshLayout.setRefreshing(false);
                        }else{
                            //停止刷新样式
                            myRefreshLayout.setLoading(false);
                        }

                        JSONObject obj = null;
                        try {
                            obj = new JSONObject(result);

                            //判断状态
                            if(obj.getInt("status")==1) {
                                JSONArray jsonArray = obj.getJSONArray("result");
                                // A post missing one of these keys throws JSONException and ends
                                // the loop, so the posts before it stay added and the rest are
                                // dropped.
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject forumObj = jsonArray.getJSONObject(i);
                                    HashMap<String, String> map = new HashMap<String, String>();
                                    map.put("id", forumObj.getString("id"));
                                    map.put("cate", forumObj.getString("cate"));
                                    map.put("title", forumObj.getString("title"));
                                    map.put("info", forumObj.getString("info"));
                                    map.put("shijian", forumObj.getString("shijian"));
                                    map.put("hits", forumObj.getString("hits"));

                                    datalist.add(map);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Also sent when a bad response has left page 1 cleared.
                        mAdapter.notifyDataSetChanged();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The spinner stops, and a failed load-more asks for the same page next time.
                if(sent==1) {
                    myRefreshLayout.setRefreshing(false);
                }else{
                    myRefreshLayout.setLoading(false);
                    // Steps back so the next load-more asks again, e.g. a failed request for page
                    // 3 sets page to 2, and the next load-more adds 1 and requests 3.
                    page = sent-1;
                }
                Toast.makeText(rootView.getContext(), "加载失败", Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                // The page of this request is sent as a decimal string.
                params.put("page", sent+"");
                params.put("cid", cid);
                return params;
            }
        };
        // Volley runs the request off the main thread and delivers either listener on the main
        // thread, so the list and spinners are touched safely from the callbacks.
        mQueue.add(stringRequest);
    }
}
