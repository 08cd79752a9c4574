/*
 * Shows the page at the "url" intent extra full screen. The header's back button closes the
 * screen, and the header title follows each page title the WebView reports.
 */
package hh85.com.bee;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * 网页: shows the page of the "url" extra, with its title in the header.
 */
public class WebActivity extends AppCompatActivity {

    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_web);

        findViewById(R.id.nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        textView = (TextView) findViewById(R.id.nav_title);

        WebView webView = (WebView) findViewById(R.id.webview);
        // With a WebViewClient set, links tapped inside the page load in this WebView instead of
        // being handed to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Called again for each page loaded, so after a link is followed the header shows
                // the new page's title.
                textView.setText(title);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
