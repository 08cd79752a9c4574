/*
 * Runs the home tab: it fetches one JSON document with Volley, flattens it into the datalist that
 * HomeAdapter draws, and lets the user refresh or share the app. On a response loadData clears the
 * list when page is 1, then appends a carousel row, a heading, the post rows, a second heading and
 * the article rows before notifying the adapter once. Pull-to-refresh resets page to 1 and
 * reloads. The share button opens an action sheet whose choice picks the timeline or chat scene
 * passed to weixinWebShare.
 */
package hh85.com.bee.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.baoyz.actionsheet.ActionSheet;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import hh85.com.bee.App;
import hh85.com.bee.R;
import hh85.com.bee.adapter.HomeAdapter;
import hh85.com.bee.helper.AppTools;
import hh85.com.bee.model.HomeData;
import hh85.com.bee.ui.SearchActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * The first onCreateView inflates it, builds the views and starts the first load; later calls
     * only return it.
     */
    private View rootView;  //缓存fragment布局
    /**
     * Created in initView, which onCreateView calls before loadData, so the queue exists by the
     * first request.
     */
    private RequestQueue mQueue;

    private RecyclerView mRecyclerView;  //主体
    private HomeAdapter mAdapter;
    /**
     * The same list object is handed to HomeAdapter, so every clear or add here changes what the
     * adapter draws once it is notified.
     */
    private ArrayList<HomeData> datalist; //数据集

    private TextView searchText;
    private TextView shareText;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Reset to 1 by refresh; a response that arrives while it is 1 clears the old rows before
     * appending.
     */
    private int page = 1;

    private AppTools mTools;


    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home, container, false);
            initView();
            loadData();
        }

        return rootView;
    }

    private void initView() {
        searchText = (TextView) rootView.findViewById(R.id.search);
        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SearchActivity.class);
                startActivity(intent);
            }
        });

        shareText = (TextView) rootView.findViewById(R.id.share);
        shareText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the action sheet style on the host activity's theme before the builder
                // creates the sheet.
                getActivity().setTheme(R.style.ActionSheetStyleiOS7);
                ActionSheet.createBuilder(getActivity(), getFragmentManager())
                        .setCancelButtonTitle("取消")
                        .setOtherButtonTitles("分享到微信朋友圈", "分享到微信好友")
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                // Index 0 is the first other button, 分享到微信朋友圈, which maps to the
                                // timeline scene; any other index shares to a single chat.
                                if (index == 0) {
                                    weixinWebShare(SendMessageToWX.Req.WXSceneTimeline);
                                } else {
                                    weixinWebShare(SendMessageToWX.Req.WXSceneSession);
                                }

                            }
                        }).show();
            }
        });

        mQueue = Volley.newRequestQueue(getActivity());
        mTools = new AppTools(getActivity());

        datalist = new ArrayList<>();
        mAdapter = new HomeAdapter(getActivity(), datalist);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        // Three columns, but the lookup gives every view type, and any unlisted one, all three
        // spans, so each row fills the width and the grid behaves as a single column.
        GridLayoutManager manager = new GridLayoutManager(getActivity(), 3);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (mRecyclerView.getAdapter().getItemViewType(position)) {
                    case 0:
                        return 3;
                    case 1:
                        return 3;
                    case 2:
                        return 3;
                    case -1:
                        return 3;
                }
                return 3;
            }
        });

        mRecyclerView.setLayoutManager(manager);

        mRecyclerView.setAdapter(mAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                Log.i("TAG", "刷新");

                // The reload is posted one second later on the UI thread; the spinner stops as
                // soon as the request is queued, not when the response arrives.
                mSwipeRefreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Resetting to 1 makes the response handler clear the old rows instead of
                        // appending a second copy.
                        page = 1;
                        loadData();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }, 1000);
            }
        });

    }

    //加载数据
    private void loadData() {
        // POSTs to the home endpoint; Volley calls the listener on the main thread, so it can
        // change datalist and notify the adapter directly.
        StringRequest request = new StringRequest(Request.Method.POST, "https://api.honeyfarm.example/index/home",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {

                        if (page == 1) {
                            datalist.clear();  //第一页时，刷新，避免数据厚加
                        }

                        try {
                            // A missing side, forum or article key throws here, before any row is
                            // appended.
                            JSONObject res = new JSONObject(s);
                            JSONArray side = res.getJSONArray("side");
                            JSONArray forum = res.getJSONArray("forum");
                            JSONArray article = res.getJSONArray("article");

                            // Row order built below, e.g. 2 posts and 3 articles give 8 rows:
                            // carousel at 0, heading at 1, posts at 2 and 3, heading at 4,
                            // articles at 5 to 7.
                            getSideData(side);

                            // Heading rows carry type -1 and a title only.
                            HomeData forumTitle = new HomeData();
                            forumTitle.setType("-1");  //title
                            forumTitle.setTitle("最新帖子");
                            datalist.add(forumTitle);
                            getForumData(forum);

                            HomeData articleTitle = new HomeData();
                            articleTitle.setType("-1");  //title
                            articleTitle.setTitle("最新文章");
                            datalist.add(articleTitle);
                            getArticleData(article);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(rootView.getContext(), "加载失败", Toast.LENGTH_SHORT).show();
                        }
                        // One notification, sent after every row has been added, or after a bad
                        // response has left the list cleared.
                        mAdapter.notifyDataSetChanged();

                    }
                }, new Response.ErrorListener() {
            // A failed request changes nothing, so the rows from the last good response stay on
            // screen.
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // An empty map gives a POST with no form fields.
                Map<String, String> map = new HashMap<>();

                return map;
            }
        };

        mQueue.add(request);
    }

    //轮播数据
    private void getSideData(JSONArray jsonArray) {
        // Always appends exactly one carousel row, even when the array is empty; an entry without
        // a cover string is skipped on its own while the others are kept.
        HomeData mHomeData = new HomeData();
        ArrayList<HashMap<String, String>> data = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                HashMap<String, String> item = new HashMap<>();
                JSONObject js = jsonArray.getJSONObject(i);
                item.put("cover", js.getString("cover"));

                data.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mHomeData.setType("0");
        mHomeData.setSideData(data);
        datalist.add(mHomeData);
    }

    //帖子数据
    private void getForumData(JSONArray jsonArray) {
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // A post is added only after every field is read, so an item missing any of
                    // id, title, info, shijian, hits, cate or reply is dropped whole and the loop
                    // moves on.
                    JSONObject obj = jsonArray.getJSONObject(i);
                    HomeData forum = new HomeData();
                    forum.setType("1");  //帖子
                    forum.setId(obj.getString("id"));
                    forum.setTitle(obj.getString("title"));
                    forum.setInfo(obj.getString("info"));
                    forum.setShijian(obj.getString("shijian"));
                    forum.setHits(obj.getString("hits"));
                    forum.setCate(obj.getString("cate"));
                    // The server's reply field feeds the comment count shown on the card.
                    forum.setComment(obj.getString("reply"));
                    datalist.add(forum);

                    Log.i("TAG", datalist.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    //文章数据
    private void getArticleData(JSONArray jsonArray) {
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // Articles follow the same drop-the-whole-item rule as posts but read no cate
                    // or reply.
                    JSONObject obj = jsonArray.getJSONObject(i);
                    HomeData article = new HomeData();
                    article.setType("2");  //文章
                    article.setId(obj.getString("id"));
                    article.setTitle(obj.getString("title"));
                    article.setInfo(obj.getString("info"));
                    article.setShijian(obj.getString("shijian"));
                    article.setHits(obj.getString("hits"));
                    datalist.add(article);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Builds a web-page share message with fixed title and description for the given scene
     * constant and hands the request to App.api.
     */
    private void weixinWebShare(int type) {

        String url = "http://a.app.qq.com/o/simple.jsp?pkgname=com.hh85.bee";

        final WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "蜂农技术交流，蜂产品直销";
        msg.description = "蜂农技术交流，蜂产品直销";

        // The launcher icon, re-encoded as PNG, becomes the thumbnail; PNG is lossless, so the
        // quality argument of 100 has no effect.
        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        thumb.compress(Bitmap.CompressFormat.PNG, 100, baos);

        msg.thumbData = baos.toByteArray();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage";
        req.message = msg;
        req.scene = type;  //WXSceneSession 聊天    WXSceneTimeline朋友圈
        App.api.sendReq(req);
    }

}
