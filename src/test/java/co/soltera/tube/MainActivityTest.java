/*
 * Exercises the main screen under Robolectric: the site page and its JavaScript interface, the
 * state check, the rating dialog counted over starts, and playback driven by the page through the
 * bound service. launch binds the service, builds the activity, waits for the state check and
 * fetches the interface registered as "auto". play adds a surface and a video made ready. Time
 * moves only through Host.idle, so each wait is chosen to pass the 500 ms preparation delay, whole
 * seconds of playback or the five-second end of video "a".
 */
package co.soltera.tube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;
import android.widget.TextView;

import app.example.SiteStub;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE_URL = "https://app.example/app_android4/index/1";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private PlayingService service;
    private MainActivity.JSInterface page;

    private void launch() throws Exception {
        service = Host.bindService();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.waitForState();
        page = (MainActivity.JSInterface) shadowOf(webView()).getJavascriptInterface("auto");
    }

    @Before
    public void addVideo() {
        Host.addVideo("a", 5000);
    }

    /* the page chooses a video, which is ready some 530 ms later */
    private void play(String id) throws Exception {
        launch();
        Host.surface(activity, true);
        page.onReady(id, "name", 2, 7);
        Host.idle(600);
    }

    private WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    private String lastCall() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return activity.findViewById(R.id.seekbar);
    }

    private boolean shows(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Each pause, stop, restart and resume cycle counts as one more start and reruns the state
     * check; the result is the latest dialog only if it is still showing, otherwise null.
     */
    private AlertDialog restartUntilDialog(int starts) throws Exception {
        for (int i = 0; i < starts; i++) {
            controller.pause().stop().restart().resume();
            Host.waitForState();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * The activity must have fired an ACTION_VIEW intent for exactly this URL;
     * getNextStartedActivity also removes that intent from the queue.
     */
    static void assertOpened(Activity activity, String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    private void click(AlertDialog dialog, int which) {
        // Goes through the real button so the dialog's own listener runs, then idles so the work
        // it posts takes effect.
        dialog.getButton(which).performClick();
        Host.idle(0);
    }

    @Test
    public void startShowsTheSitePageWithItsInterface() throws Exception {
        launch();
        assertNotNull(activity.findViewById(R.id.surface));
        assertEquals(SITE_URL, lastCall());
        assertNotNull(page);
    }

    @Test
    public void stateCheckHandsOverOnlyWhenInactive() throws Exception {
        // This first launch has no server answering, and the activity is expected to stay open
        // anyway.
        launch();
        assertFalse(activity.isFinishing());
        for (int state : new int[]{1, 0}) {
            HttpServer site = SiteStub.start(state);
            try {
                launch();
            } finally {
                site.stop(0);
            }
            // State 1 keeps the screen and state 0 finishes it, so after the loop activity is the
            // state-0 one whose hand-over is checked below.
            assertEquals(state == 0, activity.isFinishing());
        }
        assertEquals(WebViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fifthStartAsksForRatingAndOpensMarket() throws Exception {
        launch();
        // launch is start 1, so three restarts reach start 4 with no dialog, and one more reaches
        // start 5, which asks.
        assertEquals(null, restartUntilDialog(3));
        AlertDialog dialog = restartUntilDialog(1);
        assertEquals(activity.getString(R.string.rep_title), shadowOf(dialog).getTitle());
        assertEquals("しない", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertOpened(activity, "market://details?id=co.soltera.youtube.dec.ak69");
    }

    @Test
    public void laterAsksAgainFourStartsOnButNeverDoesNot() throws Exception {
        launch();
        // Start 5 asks; the negative button postpones, so starts 6 to 8 pass quietly and start 9
        // asks again.
        AlertDialog dialog = restartUntilDialog(4);
        assertEquals("後で", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(null, restartUntilDialog(3));
        dialog = restartUntilDialog(1);
        // The neutral button opens nothing, and the four starts after it show no dialog.
        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals(null, restartUntilDialog(4));
    }

    @Test
    public void readyVideoPlaysWithTitle() throws Exception {
        launch();
        Host.addVideo("b", 3000);
        Host.surface(activity, true);
        for (String id : new String[]{"a", "b"}) {
            page.onReady(id, "name " + id, 2, 7);
            Host.idle(0);
            // Title is the name, two spaces, then index/total in brackets; onReady("b", "name b",
            // 2, 7) gives "name b  (2/7)", replacing video a's title.
            assertEquals("name " + id + "  (2/7)", activity.getTitle().toString());
            assertTrue(shows(R.id.loader));
            Host.idle(600);
            assertFalse(shows(R.id.loader));
            assertEquals("javascript:onStart()", lastCall());
        }
    }

    @Test
    public void progressFollowsPlayback() throws Exception {
        play("a");
        Host.idle(1000);
        // After 1000 ms of a 5000 ms video the bar reads 200, which puts its full scale at 1000;
        // the remaining time shows 5 - 1 = 4 seconds.
        assertEquals(200, seekBar().getProgress());
        assertEquals("0:01", text(R.id.position));
        assertEquals("−0:04", text(R.id.duraion));
        service.onBufferingUpdate(null, 40);
        // 40 percent buffered on a 1000-unit bar gives 400 as secondary progress.
        assertEquals(400, seekBar().getSecondaryProgress());
    }

    @Test
    public void pageStopsAndResumes() throws Exception {
        play("a");
        page.stop();
        Host.idle(2000);
        assertEquals("javascript:onStop()", lastCall());
        // Two seconds pass while stopped and the position stays 0:00, so the stop really paused
        // the player.
        assertEquals("0:00", text(R.id.position));
        page.start();
        Host.idle(1000);
        assertEquals("javascript:onStart()", lastCall());
        assertEquals("0:01", text(R.id.position));
    }

    /* touches the seek bar at progress; the times show the new place and playback goes on from there */
    private void seek(int progress, String position, String remaining) {
        seekBar().setProgress(progress);
        seekBar().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(position, text(R.id.position));
        assertEquals(remaining, text(R.id.duraion));
        Host.idle(1000);
        assertEquals(position, text(R.id.position));
    }

    @Test
    public void touchingSeekBarSeeks() throws Exception {
        Host.addVideo("long", 40 * 60000);
        play("a");
        // 600 of 1000 on a 5-second video is 3 s, leaving 2 s.
        seek(600, "0:03", "−0:02");
        page.onReady("long", "name", 3, 7);
        Host.idle(600);
        // 900 of 1000 on a 40-minute video is 36:00, leaving 4:00; a second more is under half a
        // unit, so the bar stays at 900.
        seek(900, "36:00", "−4:00");
        assertEquals(900, seekBar().getProgress());
    }

    @Test
    public void endOfVideoTellsPage() throws Exception {
        play("a");
        // Five more seconds run past the end of the 5000 ms video.
        Host.idle(5000);
        assertEquals("javascript:onCompletion()", lastCall());
    }

    @Test
    public void unplayableVideoShowsErrorThenTellsPage() throws Exception {
        // The video "missing" was never added, and the test expects an error message, no loader
        // and a zero duration, with the page told a second later.
        play("missing");
        assertTrue(shows(R.id.message));
        assertFalse(shows(R.id.loader));
        assertEquals("0:00", text(R.id.duraion));
        Host.idle(1000);
        assertEquals("javascript:onError()", lastCall());
    }

    @Test
    public void siteLinksStayAndOtherLinksLeave() throws Exception {
        play("a");
        Host.idle(1000);
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        String next = SITE_URL + "/next";
        assertFalse(client.shouldOverrideUrlLoading(webView(), next));
        // Starting a same-site page is expected to stop playback, reset the bar and times and show
        // the loader again.
        client.onPageStarted(webView(), next, null);
        Host.idle(0);
        assertEquals("javascript:onStop()", lastCall());
        assertEquals(0, seekBar().getProgress());
        assertEquals("0:00", text(R.id.position));
        assertTrue(shows(R.id.loader));

        assertTrue(client.shouldOverrideUrlLoading(webView(), "http://other.example/"));
        assertOpened(activity, "http://other.example/");
    }

    @Test
    public void pageOpensRecommendations() throws Exception {
        launch();
        page.startRecommendActivity();
        Host.idle(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent the page asked for is used to build RecommendActivity, so the URL it loads
        // can be checked.
        RecommendActivity recommend = Robolectric.buildActivity(RecommendActivity.class, intent).setup().get();
        assertEquals("http://app.example/app_android4/recommend/1",
                shadowOf((WebView) recommend.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void playbackGoesOnWhileAwayAndBindsAgain() throws Exception {
        play("a");
        // While the surface is gone the times are expected to stay at 0:00 though playback
        // continues; the real 0:02 must appear as soon as the surface is back.
        Host.surface(activity, false);
        Host.idle(2000);
        assertEquals("0:00", text(R.id.position));
        Host.surface(activity, true);
        assertEquals("0:02", text(R.id.position));
        Host.idle(1000);
        assertEquals("0:03", text(R.id.position));
    }

    @Test
    public void backTwiceExits() throws Exception {
        play("a");
        // Only the second back press in a row is expected to stop the service and finish; the
        // first just shows the toast.
        activity.onBackPressed();
        assertEquals("「バックキー」をもう一度押すと終了します。", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(activity.isFinishing());
    }
}
