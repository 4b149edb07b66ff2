/*
 * Plays a video in a background service and reports player events to one bound client through a
 * remote callback. A client binds, registers its IPlayingCallback and calls load with an id. The
 * service then builds a fresh MediaPlayer for the video URL and prepares it asynchronously;
 * onPrepared sends the duration, signals that loading has finished and starts playback. isPrepared
 * gates every call that touches the player. isBind silences callbacks and detaches the display
 * while the client is away, and playback carries on meanwhile.
 */
package co.soltera.tube;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.RemoteException;

/*
* 動画をバックグラウンドで再生するサービス
* */
public class PlayingService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String VIDEO_URL = "http://app.example/app_android4/video/";

    private MediaPlayer mPlayer;
    private IPlayingCallback mCallback;
    /**
     * Starts true so that events reach a newly registered callback before any setBindFlag call.
     */
    private boolean isBind = true;
    private boolean isPrepared = false;

    private interface Call {
        void to(IPlayingCallback callback) throws RemoteException;
    }

    /**
     * Sends one event only while bound and registered; a RemoteException from a vanished client is
     * printed and dropped, so player listeners never throw.
     */
    private void callBack(Call call) {
        if(isBind && mCallback != null) {
            try {
                call.to(mCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private final IPlayingService.Stub mBinder = new IPlayingService.Stub() {
        @Override
        public void registerCallback(IPlayingCallback callback) {
            mCallback = callback;
            setBindFlag(true);
            // Lets a client that binds again mid-playback catch up at once with the duration and
            // current position, instead of waiting for a new prepare.
            if(isPrepared) {
                callBack(cb -> cb.onChangedDuration(mPlayer.getDuration(), mPlayer.getCurrentPosition()));
            }
        }

        @Override
        public void load(String id) {
            // Releasing first keeps at most one MediaPlayer alive, so the old player's listeners
            // stop firing.
            release();
            callBack(IPlayingCallback::onStartLoading);

            mPlayer = new MediaPlayer();
            mPlayer.setOnPreparedListener(PlayingService.this);
            mPlayer.setOnBufferingUpdateListener(PlayingService.this);
            mPlayer.setOnCompletionListener(PlayingService.this);
            mPlayer.setOnErrorListener(PlayingService.this);
            try {
                mPlayer.setDataSource(VIDEO_URL + id);
                mPlayer.setDisplay(MainActivity.mSurfaceHolder);
                mPlayer.prepareAsync();
            } catch (Exception e) {
                // Setup failures take the same path as player errors, so the client gets onError
                // either way.
                onError(mPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }

        @Override
        public void start() {
            play();
        }

        @Override
        public void stop() {
            if(isPrepared) {
                mPlayer.pause();
                callBack(IPlayingCallback::onStop);
            }
        }

        @Override
        public void seekTo(int position) {
            if(isPrepared) {
                mPlayer.seekTo(position);
            }
        }

        @Override
        public int getPosition() {
            return isPrepared ? mPlayer.getCurrentPosition() : 0;
        }

        @Override
        public void setBindFlag(boolean flag) {
            isBind = flag;
            if(mPlayer != null) {
                // Unbinding drops the display and rebinding reattaches the holder kept in
                // MainActivity, while the player itself keeps running.
                mPlayer.setDisplay(flag ? MainActivity.mSurfaceHolder : null);
            }
        }

        @Override
        public void finish() {
            release();
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    private void release() {
        isPrepared = false;
        if(mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        isPrepared = true;
        callBack(cb -> cb.onChangedDuration(mp.getDuration(), 0));
        callBack(IPlayingCallback::onFinishLoading);
        play();
    }

    private void play() {
        if(isPrepared) {
            mPlayer.start();
            callBack(IPlayingCallback::onStart);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        callBack(cb -> cb.onBufferingUpdate(percent));
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        callBack(IPlayingCallback::onCompletion);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Clearing isPrepared makes stop, seek and start ignore the broken player; returning true
        // tells MediaPlayer the error was handled, so onCompletion is not also called.
        isPrepared = false;
        callBack(IPlayingCallback::onError);
        return true;
    }
}
