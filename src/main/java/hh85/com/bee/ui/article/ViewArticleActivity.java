/*
 * Shows one article in a WebView with a header that has a back button, the page title and a share
 * button. onCreate builds the article URL from the "id" extra, then runs initHeader before
 * initView, because the chrome client writes page titles into the title view that initHeader looks
 * up. The page loads with system=app added, links are rerouted through the WebViewClient, and the
 * page script can reach an object named beeschina. Sharing sends the current header title and the
 * article URL with system=weixin to AppTools.weixinWebShare, either to the WeChat timeline or to a
 * chat session.
 */
package hh85.com.bee.ui.article;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.baoyz.actionsheet.ActionSheet;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import hh85.com.bee.R;
import hh85.com.bee.helper.AppTools;

/**
 * 浏览文章
 */
public class ViewArticleActivity extends AppCompatActivity {

    private String id = "";
    /**
     * Base article address that already carries a query, so the load and share code can add their
     * own parameters with a plain "&" suffix.
     */
    private String url = "";
    private WebView webView;
    private TextView textView;
    private AppTools mTools;
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Translucent status flag lets the layout draw underneath the status bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_view_article);
        mTools = new AppTools(this);
        id = getIntent().getStringExtra("id");
        url = "https://api.hive-portal.example/article/view?id=" + id;
        // Must come before initView, since onReceivedTitle writes into textView, which initHeader
        // assigns.
        initHeader();
        initView();
    }

    private void initView(){
        webView = (WebView) findViewById(R.id.webview); // 获取 webview 控件的方式
        // JavaScript is needed for the page's own scripts and for the beeschina bridge registered
        // below.
        webView.getSettings().setJavaScriptEnabled(true);

        // Web视图
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every web link the page opens is reloaded with system=app added to its query,
                // before any fragment. Returning true stops the WebView from also loading the
                // original URL.
                Uri uri = Uri.parse(url);
                view.loadUrl(uri.isHierarchical() ? uri.buildUpon().appendQueryParameter("system", "app").toString() : url);
                return true;
            }
        });
        // Web chrome
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page title becomes the header text, which the share sheet later reads back
                // as both title and description.
                textView.setText(title);
            }
        });
        // 加载Url
        webView.loadUrl(url+"&system=app");
        // webview 和 JS 交互
        webView.addJavascriptInterface(new Object(){
            @JavascriptInterface
            public void zan(String productId){
                // Shows a short toast with the passed id appended to the message.
                Toast.makeText(getBaseContext(), "点赞成功"+productId, Toast.LENGTH_SHORT).show();
            }
        }, "beeschina");

    }
    /**
     * Wires the back button to finish, keeps the title view for later updates, and turns the
     * right-hand header text into a share button.
     */
    private void initHeader(){
        // 返回
        LinearLayout back = (LinearLayout) findViewById(R.id.nav_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // 标题
        textView = (TextView) findViewById(R.id.nav_title);
        // 分享
        TextView edit = (TextView) findViewById(R.id.nav_right);
        edit.setText("分享");
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 弹出菜单的样式
                ViewArticleActivity.this.setTheme(R.style.ActionSheetStyleiOS7);
                ActionSheet.createBuilder(ViewArticleActivity.this, getSupportFragmentManager())
                        .setCancelButtonTitle("取消")
                        .setOtherButtonTitles("分享到微信朋友圈", "分享到微信好友")
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                String title = textView.getText().toString();
                                // Description is read from the same header text, so it always
                                // equals the title.
                                String desc = textView.getText().toString();
                                // Shared links carry system=weixin instead of the system=app used
                                // inside this screen.
                                String shareUrl = url+"&system=weixin";
                                // Index 0 is the first button title and shares to the timeline. Any
                                // other button shares to a chat session.
                                if(index==0){
                                    mTools.weixinWebShare(ViewArticleActivity.this, SendMessageToWX.Req.WXSceneTimeline, title, desc, shareUrl);
                                }else{
                                    mTools.weixinWebShare(ViewArticleActivity.this, SendMessageToWX.Req.WXSceneSession, title, desc, shareUrl);
                                }
                            }
                        }).show();
            }
        });
    }
}
