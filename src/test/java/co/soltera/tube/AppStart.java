/*
 * Runs the app's launch activity under Robolectric against a local HTTP server that answers the
 * state check with the chosen state, then prints what the screen shows at each step. The service
 * binding is installed before the activity is built, and waitForState lets the state check finish
 * before the server stops. If the check hands over to another activity, the run prints that target
 * and ends. Otherwise a 5-second video is played through the page's JavaScript interface, and the
 * times, seek bar, loader, message and last loaded URL are printed after ready, playback, stop and
 * resume.
 */
package co.soltera.tube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.example.SiteStub;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/*
 * The app's start in its host, Robolectric, with the site's stand-in answering -Dstate (1 by default):
 * mvn -q test -Dtest=AppStart -Dstate=1
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private Activity activity;

    @Test
    public void start() throws Exception {
        HttpServer site = SiteStub.start(Integer.getInteger("state", 1));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // Registered before setup, so any bind made while the activity starts is answered by
            // the service's binder.
            Host.bindService();
            activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            Host.waitForState();
        } finally {
            // The server is stopped even on failure because it holds port 80 for the next run.
            site.stop(0);
        }
        // A finishing activity means the state check handed over to another screen, so there is
        // nothing left to drive here.
        if (activity.isFinishing()) {
            System.out.println("state check: hand-over to " + shadowOf(activity).getNextStartedActivity().getComponent());
            return;
        }
        show("start");
        Host.addVideo("1", 5000);
        Host.surface(activity, true);
        MainActivity.JSInterface page = (MainActivity.JSInterface) shadowOf(webView()).getJavascriptInterface("auto");
        page.onReady("1", "first video", 1, 3);
        // idle(0) runs the posted main-thread work without advancing time; the following 600 ms
        // passes the 500 ms preparation delay set by addVideo.
        Host.idle(0);
        show("auto.onReady(\"1\", \"first video\", 1, 3)");
        Host.idle(600);
        show("video ready");
        Host.idle(1000);
        show("a second of playback");
        page.stop();
        Host.idle(0);
        show("auto.stop()");
        page.start();
        Host.idle(1000);
        show("auto.start(), a second of playback");
    }

    private WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    private void show(String step) {
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        System.out.println("== " + step + "\n  title: " + activity.getTitle()
                + "\n  times: " + text(R.id.position) + " / " + text(R.id.duraion)
                + "   seek bar: " + seekBar.getProgress() + " (buffered " + seekBar.getSecondaryProgress() + ") of " + seekBar.getMax()
                + "\n  loader: " + shown(R.id.loader) + "   message: " + (shown(R.id.message) ? text(R.id.message) : "hidden")
                + "\n  page: " + shadowOf(webView()).getLastLoadedUrl());
    }
}
