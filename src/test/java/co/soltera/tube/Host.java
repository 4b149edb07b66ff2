/*
 * Helpers that supply what Robolectric does not wire up by itself: video data for the shadow
 * player, the service binding, surface lifecycle events and control of the main looper's clock.
 */
package co.soltera.tube;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.shadows.util.DataSource;

/* The host's part that Robolectric leaves out, for the tests and the start. */
class Host {
    /**
     * Registered under the exact URL PlayingService builds from an id, with the given length and a
     * 500 ms preparation delay.
     */
    static void addVideo(String id, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://app.example/app_android4/video/" + id),
                new ShadowMediaPlayer.MediaInfo(durationMs, 500));
    }

    static PlayingService bindService() {
        Application app = RuntimeEnvironment.getApplication();
        PlayingService service = Robolectric.setupService(PlayingService.class);
        // Makes bindService for PlayingService return this instance's binder, so the activity and
        // the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayingService.class), service.onBind(null));
        return service;
    }

    static void surface(Activity activity, boolean created) {
        FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.surface)).getFakeSurfaceHolder();
        // Iterates over a copy, so callbacks that add or remove themselves during the loop cannot
        // disturb it.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
        idle(0);
    }

    /* waits for the state check's AsyncTask, then runs its result */
    static void waitForState() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in order, so when this no-op finishes, every
        // task queued before it has finished too.
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get();
        idle(0);
    }

    static void idle(long ms) {
        // Runs due main-thread work while moving the clock forward by ms, which is what makes
        // player preparation, playback time and completion advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
