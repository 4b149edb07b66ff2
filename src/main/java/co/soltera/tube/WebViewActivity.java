/*
 * Shows one page of the site in a WebView with JavaScript on, with a progress bar visible while a
 * page loads. Subclasses choose the layout and page name through getLayoutId and getPage, which
 * onCreate calls to build the URL.
 */
package co.soltera.tube;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/*
* サイトのWeb版を表示する画面
* */
public class WebViewActivity extends BaseActivity {
    private static final String HOST_URL = "http://app.example/";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());

        final View progressBar = findViewById(R.id.progressBar);
        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url.startsWith(HOST_URL)) {
                    return false;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }
        });
        webView.loadUrl(HOST_URL + "app_android4/" + getPage() + "/" + getResources().getInteger(R.integer.app_seq));
    }

    protected int getLayoutId() {
        return R.layout.activity_webview;
    }

    protected String getPage() {
        return "web";
    }
}
