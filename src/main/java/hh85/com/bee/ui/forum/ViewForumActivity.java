/*
 * Shows one forum post in a WebView and lets the user share it, favourite it and reply to it.
 * onCreate reads the post id from the launching intent and builds the page address. The WebView,
 * the share sheet and the favourite and reply requests all reuse that id and address. The page
 * title reported by the WebView becomes the header title, and the share sheet later reads it back
 * as both share title and description. Favourite and reply first check login through AppTools. A
 * reply is typed in a full-screen popup held in popupWindow, which showWindow opens and closeWin
 * dismisses, and a successful reply reloads the page.
 */
package hh85.com.bee.ui.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import hh85.com.bee.helper.AppTools;
import hh85.com.bee.ui.LoginActivity;
import hh85.com.bee.ui.RegActivity;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewForumActivity extends AppCompatActivity {
    /**
     * Reply popup; showWindow creates it and closeWin dismisses it, so both depend on this single
     * field.
     */
    private PopupWindow popupWindow;
    private WebView webView;
    /**
     * Header title view; initHeader assigns it, the WebView title callback writes into it, and the
     * share listener reads it back.
     */
    private TextView textView;
    private TextView publishText;
    /**
     * Post id from the launching intent, sent as "id" by both the favourite and the reply
     * requests.
     */
    private String id = "";
    private ImageView favImg;
    /**
     * Page address without the system parameter. Callers append "&system=app" or "&system=weixin",
     * which only works because the address already carries a query.
     */
    private String url = "";

    private AppTools mTools;
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_view_forum);
        this.mQueue = Volley.newRequestQueue(this);
        this.mTools = new AppTools(this);
        this.id = getIntent().getStringExtra("id");
        // For id "7" this gives ".../forum/view?id=7". If the extra is absent, getStringExtra
        // returns null and the string ends in "id=null".
        this.url = "https://api.apiary-app.example/forum/view?id=" + this.id;
        // initHeader runs first so textView is assigned before the WebView can report a title into
        // it.
        this.initHeader();
        this.initView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's worker threads, which would otherwise outlive the screen.
        mQueue.stop();
    }

    private void initView(){
        this.webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // JavaScript is enabled so the page scripts run and can reach the beeschina bridge
        // registered below.
        settings.setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Every web link the page follows gets system=app added to its query, before any
                // fragment. For example "view?id=7" becomes "view?id=7&system=app". Returning true
                // keeps navigation inside this WebView.
                Uri uri = Uri.parse(url);
                // Non-hierarchical URIs such as mailto: links cannot take a query parameter, so
                // they are loaded unchanged.
                webView.loadUrl(uri.isHierarchical() ? uri.buildUpon().appendQueryParameter("system", "app").toString() : url);
                return true;
            }
        });
        this.webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
                // The header shows whatever title the page reports, and the share sheet reuses
                // this text.
                textView.setText(title);
            }
        });
        // The first load is tagged system=app, the same tag shouldOverrideUrlLoading adds to every
        // link followed afterwards.
        this.webView.loadUrl(this.url+"&system=app");
        // Page scripts can call beeschina.zan(id). The call only shows a toast containing the
        // given id; nothing is sent to the server.
        this.webView.addJavascriptInterface(new Object(){
            @JavascriptInterface
            public void zan(String productId){
                Toast.makeText(getBaseContext(),"点赞成功"+productId,Toast.LENGTH_SHORT).show();
            }
        },"beeschina");
        this.publishText = findViewById(R.id.publish);
        this.publishText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a login, replying opens the registration screen, whereas the favourite
                // button below opens the login screen.
                if(mTools.checkLogin()){
                    showReplyWin();
                }else {
                    Intent i = new Intent(ViewForumActivity.this,RegActivity.class);
                    startActivity(i);
                }

            }
        });
        this.favImg = findViewById(R.id.fav);
        this.favImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mTools.checkLogin()){
                    favForum();
                }else {
                    Intent i = new Intent(ViewForumActivity.this,LoginActivity.class);
                    startActivity(i);
                }
            }
        });
    }

    private void initHeader() {
        LinearLayout btnBack = findViewById(R.id.nav_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Kept in a field because the WebView title callback and the share listener both use it.
        this.textView = (TextView) findViewById(R.id.nav_title);
        TextView navText = (TextView) findViewById(R.id.nav_right);
        navText.setText("分享");
        navText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Applies the sheet's iOS-7 style to the activity theme just before the sheet is
                // built.
                setTheme(R.style.ActionSheetStyleiOS7);
                ActionSheet.createBuilder(ViewForumActivity.this, getSupportFragmentManager())
                        .setCancelButtonTitle("取消")
                        .setOtherButtonTitles("分享到微信朋友圈", "分享到微信好友")
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                            }
                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                // Title and description are the same text, the current page title.
                                // The shared link carries system=weixin in place of system=app.
                                String title = textView.getText().toString();
                                String info = textView.getText().toString();
                                String url = ViewForumActivity.this.url+"&system=weixin";
                                // Button 0 shares to the WeChat timeline scene and any other
                                // button to a single chat session.
                                if(index==0){
                                    mTools.weixinWebShare(ViewForumActivity.this,SendMessageToWX.Req.WXSceneTimeline,title, info,url);
                                }else{
                                    mTools.weixinWebShare(ViewForumActivity.this,SendMessageToWX.Req.WXSceneSession,title, info,url);
                                }

                            }
                        }).show();
            }
        });
    }

    private void showReplyWin(){
        // Inflated with no parent; the popup in showWindow supplies the size, which is full
        // screen.
        View contentView = getLayoutInflater().inflate(R.layout.window_reply, null);
        TextView closeText = (TextView) contentView.findViewById(R.id.close);
        final EditText replyinfo = contentView.findViewById(R.id.reply_info);
        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeWin();
            }
        });
        TextView publishText = (TextView) contentView.findViewById(R.id.publish);
        publishText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replies under two characters are refused locally with a toast. For example "好"
                // (length 1) is rejected and "好的" (length 2) is sent.
                if(replyinfo.getText().length()<2){
                    Toast.makeText(ViewForumActivity.this,"评论内容不少于2个字符",Toast.LENGTH_SHORT).show();
                }else{
                    replyDo(replyinfo.getText().toString());
                }
            }
        });
        // Touching the outer area of the layout closes the popup, the same as the close button
        // does.
        LinearLayout closewin = contentView.findViewById(R.id.close_window);
        closewin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeWin();
            }
        });
        showWindow(contentView, getWindow().getDecorView());
    }

    private void favForum(){
        // Posts uid, auth and id, and expects a JSON reply with status and msg.
        String url = "https://api.apiary-app.example/forum/add_fav";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The status value is read but not used. A reply without status throws
                            // here, so no toast is shown. Otherwise the server's msg is shown for
                            // success and failure alike.
                            jsonObject.getInt("status");
                            Toast.makeText(ViewForumActivity.this,jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network or HTTP failure ends here with a fixed toast.
                Toast.makeText(ViewForumActivity.this,"收藏失败",Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                // Credentials are read from the AppTools shared values when Volley builds the
                // body, not when the request is created.
                map.put("uid", mTools.getSharedVal("uid"));
                map.put("auth", mTools.getSharedVal("auth"));
                map.put("id",id);
                return map;

            }
        };
        mQueue.add(stringRequest);
    }

    private void replyDo(final String info){
        String url = "https://api.apiary-app.example/forum/add_reply";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // Only status 1 counts as success: the WebView reloads to show the new
                            // reply and the popup is dismissed. Any other status shows the
                            // server's msg and leaves the popup open with the typed text.
                            int status = jsonObject.getInt("status");
                            if(status==1){
                                webView.reload();
                                closeWin();
                                Toast.makeText(ViewForumActivity.this,"发布评论成功！",Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(ViewForumActivity.this,jsonObject.getString("msg"),Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(ViewForumActivity.this,"评论失败",Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("uid", mTools.getSharedVal("uid"));
                map.put("auth", mTools.getSharedVal("auth"));
                // info is the reply text as typed; id ties the reply to this post.
                map.put("info",info);
                map.put("id",id);
                return map;

            }
        };
        mQueue.add(stringRequest);
    }

    private void showWindow(View view, View parent) {
        // A call made while the popup is up acts as a toggle: it dismisses the popup and returns
        // without showing the new content.
        if (this.popupWindow != null && this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
            return;
        }
        // Full screen and focusable so the EditText can receive keyboard input. Touches outside
        // the popup also dismiss it.
        this.popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setTouchable(true);
        this.popupWindow.setOutsideTouchable(true);
        showAsDropDown(this.popupWindow, parent, 0, 1);
    }

    /**
     * On API 24 and above the popup is placed by screen coordinates instead of showAsDropDown. Its
     * top goes at the anchor's top plus the anchor's height plus yOff. For example, an anchor top
     * of 200, height 100 and yOff 1 give y = 301.
     */
    public static void showAsDropDown(PopupWindow popupWindow, View anchor, int xOff, int yOff) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                // Only on API 25 the height is also cut to the space below that point. A display
                // height of 1920 with the numbers above gives 1920 − 200 − 100 − 1 = 1619.
                popupWindow.setHeight(((WindowManager) popupWindow.getContentView().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight() - location[1] - anchor.getHeight() - yOff);
            }
            popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xOff, location[1] + anchor.getHeight() + yOff);
            return;
        }
        // Below API 24 the framework's drop-down placement is used with the same offsets.
        popupWindow.showAsDropDown(anchor, xOff, yOff);
    }

    protected void closeWin() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            // Reached when no popup has been created yet or it is already closed; the method then
            // only logs.
            Log.i("TAG", "没有初始化");
        }
    }

    /**
     * Shares the bare post address to WeChat with a fixed title and description and the launcher
     * icon as thumbnail. scene selects timeline or session, as in the share sheet.
     */
    private void weixinWebShare(int scene) {

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = this.url;

        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "蜂农技术交流，蜂产品直销";
        msg.description = "蜂农技术交流，蜂产品直销";

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The icon is encoded as PNG into thumbData; PNG is lossless, so the quality argument of
        // 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        msg.thumbData = baos.toByteArray();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webpage";
        req.message = msg;
        req.scene = scene;
        // The request goes through the App.api instance held by the application class.
        App.api.sendReq(req);

    }
}
