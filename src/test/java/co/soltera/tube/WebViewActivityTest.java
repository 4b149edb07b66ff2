/*
 * Checks WebViewActivity alone: the URL it builds from the page name and app_seq, the progress bar
 * following page start and finish, and which links stay in the view.
 */
package co.soltera.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    @Test
    public void showsWebVersionWithProgressAndOpensOtherLinksOutside() {
        WebViewActivity activity = Robolectric.setupActivity(WebViewActivity.class);
        WebView webView = activity.findViewById(R.id.webview);
        View progressBar = activity.findViewById(R.id.progressBar);
        // The default page web with app_seq 1 gives this URL.
        assertEquals("http://app.example/app_android4/web/1", shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "http://app.example/app_android4/web/1", null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        client.onPageFinished(webView, "http://app.example/app_android4/web/1");
        assertEquals(View.GONE, progressBar.getVisibility());

        // Same-host links return false and stay in the view; another host returns true and must
        // have been sent out as ACTION_VIEW, which the shared assertOpened checks.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://app.example/app_android4/web/2"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://other.example/"));
        MainActivityTest.assertOpened(activity, "http://other.example/");
    }
}
