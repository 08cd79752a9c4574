/*
 * Shows the user's nickname and avatar and sends taps to profile editing, own posts, favourites,
 * an about page and a customer-service chat. onCreateView inflates and wires the view once,
 * keeping it in rootView. onActivityCreated registers with EventBus and loads the profile when
 * AppTools reports a login, and a "viewuser" message reloads it later. onDestroyView unregisters,
 * pairing each registration with one removal. Each login-dependent tap opens RegActivity instead
 * when checkLogin is false, and loadData posts the stored uid and auth values, then fills the
 * nickname text and loads the avatar image.
 */
package hh85.com.bee.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.ImageLoader;

import hh85.com.bee.R;
import hh85.com.bee.WebActivity;
import hh85.com.bee.helper.AppTools;
import hh85.com.bee.model.MessageEvent;
import hh85.com.bee.ui.RegActivity;
import hh85.com.bee.ui.user.EditUserActivity;
import hh85.com.bee.ui.user.MyFavActivity;
import hh85.com.bee.ui.user.MyForumActivity;

import io.rong.imkit.RongIM;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFragment extends Fragment {
    
    /**
     * Kept across onCreateView calls so the view is inflated and its click listeners set only
     * once.
     */
    private View rootView;
    private AppTools mTools;
    private RequestQueue mQueue;

    private ImageView avatarImg;
    private TextView nicknameText;
    private LinearLayout userForum;
    private LinearLayout userFav;
    private LinearLayout about;
    private LinearLayout kefu;
    
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The tools are rebuilt on every call, even when the view below is reused. The queue is made
        // once.
        mTools = new AppTools(getActivity());
        if (mQueue == null) {
            mQueue = Volley.newRequestQueue(getActivity());
        }
        
        // On later calls the kept view is returned as is, with the nickname and avatar it last
        // showed.
        if (rootView == null){
            rootView = inflater.inflate(R.layout.fragment_user, container,false);
            //初始化控件
            initView();
        }
        
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //注册EventBus
        EventBus.getDefault().register(this);
        
        //加载数据
        if(mTools.checkLogin()) {
            loadData();
        }
    }

    private void initView(){
        avatarImg = (ImageView)rootView.findViewById(R.id.user_avatar);
        avatarImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkLogin is asked at tap time, not at wiring time, so logging in later changes
                // where the tap leads without re-wiring.
                if (mTools.checkLogin()) {
                    Intent userEditI = new Intent(getActivity(), EditUserActivity.class);
                    startActivity(userEditI);
                }else{
                    Intent regI = new Intent(getActivity(), RegActivity.class);
                    startActivity(regI);
                }
            }
        });


        nicknameText = (TextView)rootView.findViewById(R.id.user_nickname);
        nicknameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTools.checkLogin()) {
                    Intent userEditI = new Intent(getActivity(), EditUserActivity.class);
                    startActivity(userEditI);
                }else{
                    Intent regI = new Intent(getActivity(), RegActivity.class);
                    startActivity(regI);
                }
            }
        });

        userForum = (LinearLayout)rootView.findViewById(R.id.user_forum);
        userForum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same gate: own posts only for a logged-in user, registration otherwise.
                if (mTools.checkLogin()){
                    Intent userForumI = new Intent(getActivity(), MyForumActivity.class);
                    startActivity(userForumI);
                }else{
                    Intent regI = new Intent(getActivity(), RegActivity.class);
                    startActivity(regI);
                }
            }
        });

        userFav = (LinearLayout)rootView.findViewById(R.id.user_fav);
        userFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTools.checkLogin()){
                    Intent favI = new Intent(getActivity(), MyFavActivity.class);
                    startActivity(favI);
                }else{
                    Intent regI = new Intent(getActivity(), RegActivity.class);
                    startActivity(regI);
                }
            }
        });

        about = (LinearLayout)rootView.findViewById(R.id.about);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The about page needs no login and is shown in WebActivity from the URL passed as
                // the "url" extra.
                Intent webI = new Intent(getActivity(), WebActivity.class);
                webI.putExtra("url", "https://api.bee-app.example/index/about");
                startActivity(webI);
            }
        });

        kefu = (LinearLayout)rootView.findViewById(R.id.kefu);
        kefu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chat also needs a login; it opens a private conversation with the fixed user
                // id "1" under a fixed title.
                if (mTools.checkLogin()){
                    String title = "客服";
                    String uid = "1";
                    RongIM.getInstance().startPrivateChat(getActivity(), uid, title);
                }else{
                    Intent regI = new Intent(getActivity(), RegActivity.class);
                    startActivity(regI);
                }
            }
        });
        
    }

    private void loadData(){

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://api.bee-app.example/user/view",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {

                        Log.i("TAG", result);
                        JSONObject obj = null;
                        try {
                            obj = new JSONObject(result);

                            //判断状态
                            if(obj.getInt("status")==1) {
                                JSONObject userObj = obj.getJSONObject("result");
                                nicknameText.setText(userObj.getString("nickname"));
                                //头像
                                ImageLoader.getInstance().displayImage(userObj.getString("avatar"), avatarImg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(rootView.getContext(), "加载失败", Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                // The user id and auth token come from values stored by AppTools; both are sent as
                // form parameters of the POST.
                params.put("uid", mTools.getSharedVal("uid"));
                params.put("auth", mTools.getSharedVal("auth"));
                return params;
            }
        };
        mQueue.add(stringRequest);
    }

    /**
     * With no threadMode given, EventBus calls this on the posting thread; loadData only enqueues
     * a request, and Volley delivers its callbacks on the main thread.
     */
    @Subscribe
    public void OnEventMainThread(MessageEvent event) {
        Log.i("TAG", "接受的通知：" + event.getMessage());

        // Only the "viewuser" message reloads the profile; any other message is just logged.
        if (event.getMessage().equals("viewuser")){
            //刷新数据
            loadData();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unregistering here matches the register in onActivityCreated, so events stop reaching
        // this fragment once its view is gone.
        EventBus.getDefault().unregister(this);
    }
}
