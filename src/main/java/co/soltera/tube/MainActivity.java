/*
 * Hosts a web page whose script drives a video playback service. The activity shows the video on a
 * SurfaceView and mirrors playback in a seek bar and two time labels. The page calls JSInterface,
 * which posts to the main thread to load an id into the service or to start or stop it. The
 * service reports back through mCallback, which calls script functions in the page. The service is
 * started and bound when the surface is created and unbound when it is destroyed, so mService may
 * be null outside that window. Each onStart also queries a state endpoint and bumps the launch
 * counter, offering a rating dialog on the fifth start.
 */
package co.soltera.tube;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements SurfaceHolder.Callback, AlertDialogFragment.Callbacks{
    private WebView mWebView;
    private SurfaceView mSurfaceView;
    private SeekBar mSeekBar;
    private View mLoader;

    private IPlayingService mService;
    private ServiceConnection mConnection;

    private TextView mTextError;
    private TextView mTextPosition;
    private TextView mTextDuration;
    private LaunchCounter mLaunchCounter;

    private static final String TAG_DIALOG_REP = "rep_dialog";

    /**
     * Public and static, so the holder can be reached outside this instance; every onCreate
     * reassigns it.
     */
    public static SurfaceHolder mSurfaceHolder;

    /**
     * Both URLs have "/" plus the app_seq integer resource appended in onCreate, so they must only
     * be read after that.
     */
    private String SITE_URL = "https://app.example/app_android4/index";
    private String GET_STATE_URL = "http://app.example/app_android4/get_state";

    /**
     * Main-thread handler for the one-second polling loop, the delayed goNext and the calls
     * relayed from JavaScript.
     */
    private Handler mHandler = new Handler();
    /**
     * Duration in milliseconds from onChangedDuration. It is zero until then, which makes
     * seekUpdate do nothing.
     */
    private int mDuration = 0;

    private boolean isBind = false;
    /**
     * Set by the first back press; nothing shown clears it, so every later press finishes the
     * service and the activity.
     */
    private boolean isFinishing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSPARENT);

        setContentView(R.layout.activity_main);

        mLaunchCounter = new LaunchCounter(this);

        int app_seq = getResources().getInteger(R.integer.app_seq);
        // Appended once per onCreate; for example, an app_seq of 3 adds "/3" to each base URL, and
        // page loads are treated as in-app only under that prefix.
        SITE_URL += "/" + app_seq;
        GET_STATE_URL += "/" + app_seq;

        mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName component, IBinder binder) {
                // isBind prevents a second bind in startVideoService and tells surfaceDestroyed
                // whether to unbind.
                mService = IPlayingService.Stub.asInterface(binder);
                isBind = true;

                try {
                    // Registering the callback is what lets the service update the UI; a failure
                    // here is only logged.
                    mService.registerCallback(mCallback);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            public void onServiceDisconnected(ComponentName component) {
                mService = null;
            }
        };

        mSurfaceView = findViewById(R.id.surface);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Surface callbacks drive the service lifecycle: creation starts and binds it, destruction
        // unbinds it.
        mSurfaceHolder.addCallback(this);

        mLoader = findViewById(R.id.loader);

        mSeekBar = findViewById(R.id.seekbar);
        // Progress runs from 0 to 1000, a permille of the duration; buffering percent is scaled by
        // 10 to fit the same range.
        mSeekBar.setMax(1000);
        mSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Seeks on every touch event, including moves. Returning false lets the SeekBar
                // handle the touch itself. Because this listener runs before that handling,
                // seekChange reads the progress left by the previous event.
                seekChange(v);
                return false;
            }
        });

        mTextPosition = findViewById(R.id.position);
        mTextDuration = findViewById(R.id.duraion);
        mTextError = findViewById(R.id.message);

        setWebView();
    }

    /*
    * WebViewのセットアップ
    * */
    @SuppressLint("SetJavaScriptEnabled")
    private void setWebView(){
        mWebView = findViewById(R.id.webview);
        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Pages outside SITE_URL are navigated back from, so the WebView stays on the
                // app's own pages.
                if(url.startsWith(SITE_URL)) {
                    super.onPageFinished(view, url);
                }else{
                    view.goBack();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                // Cancels any pending goNext, so an error from the previous video can't advance
                // the page now loading.
                mHandler.removeCallbacks(goNext);
                // For in-app pages, playback is stopped and the UI reset before the new page's
                // script calls onReady.
                if(url.startsWith(SITE_URL)) {
                    stop();
                    resetSeekBar();
                    resetTexts();
                    startLoading();

                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(getApplicationContext(), description,Toast.LENGTH_SHORT).show();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for outside URLs keeps the WebView from loading them. Instead the
                // activity's own onStop is called and the URL is opened with ACTION_VIEW.
                boolean ret = true;

                if(url.startsWith(SITE_URL)) {
                    ret = super.shouldOverrideUrlLoading(view, url);
                }else{
                    onStop();

                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                return ret;
            }
        });
        WebSettings webSettings = mWebView.getSettings();

        webSettings.setSupportMultipleWindows(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLightTouchEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        // Exposes JSInterface to page script under the name auto; only its @JavascriptInterface
        // methods can be called.
        mWebView.addJavascriptInterface(new JSInterface(this), "auto");
        mWebView.loadUrl(SITE_URL);
    }

    private void resetSeekBar(){
        mSeekBar.setProgress(0);
        mSeekBar.setSecondaryProgress(0);
        try {
            // Rewinds the service as well; any failure, including one from an unbound service, is
            // only logged.
            mService.seekTo(0);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void resetTexts(){
        mTextPosition.setText("0:00");
        mTextDuration.setText("0:00");
    }

    private void startLoading(){
        // Stops the one-second position polling until onChangedDuration posts it again.
        mHandler.removeCallbacks(seekUpdate);
        mLoader.setVisibility(View.VISIBLE);
        mTextError.setVisibility(View.GONE);
    }

    private void finishLoading(){
        mLoader.setVisibility(View.GONE);
        mTextError.setVisibility(View.GONE);
    }
    private void startVideoService(){
        Intent intent = new Intent(this, PlayingService.class);
        // Binds only once but always calls startService, so the service is started independently
        // of the binding.
        if(isBind == false){
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanWebView();
    }

    private void cleanWebView(){
        if(mWebView != null){
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            unregisterForContextMenu(mWebView);
            mWebView.destroy();
            mWebView = null;
        }
    }

    @Override
    public void onStart(){
        super.onStart();

        //web版変更チェック
        checkState();
        // The count rises on every onStart, not only on process launch, so returning to the
        // activity also counts.
        updateLaunchCount();
        checkLaunchCount();
    }

    @Override
    public void onBackPressed(){
        if(isFinishing){
            try {
                mService.finish();
            }catch (Exception e){
                e.printStackTrace();
            }
            finish();
        }else {
            Toast.makeText(getApplicationContext(), "「バックキー」をもう一度押すと終了します。", Toast.LENGTH_SHORT).show();
            isFinishing = true;
        }
    }

    private void checkState(){
        new GetStateTask().execute(GET_STATE_URL);
    }

    private class GetStateTask extends AsyncTask<String, Void, Integer> {
        /**
         * Any state other than ACTIVE replaces this activity with WebViewActivity.
         */
        private final static int ACTIVE = 1;

        @Override
        protected Integer doInBackground(String... params) {
            String response = null;

            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams httpParams = client.getParams();
            // 20-second connect and read timeouts; on a timeout or any other error, response stays
            // null.
            HttpConnectionParams.setConnectionTimeout(httpParams, 20000);
            HttpConnectionParams.setSoTimeout(httpParams, 20000);

            try {
                HttpUriRequest request = new HttpGet(new URI(params[0]));
                HttpResponse httpResponse = client.execute(request);

                // Only status codes below 400 are read; other codes leave response null.
                if (httpResponse.getStatusLine().getStatusCode() < 400) {
                    BasicResponseHandler handler = new BasicResponseHandler();
                    response = handler.handleResponse(httpResponse);
                }

            }catch (Exception e){
                e.printStackTrace();
            }finally {
                client.getConnectionManager().shutdown();
            }

            // Defaults to ACTIVE, so network or JSON failures never close the activity; a reply of
            // {"app_state":2} would trigger the switch.
            Integer state = ACTIVE;
            if(response != null) {
                try {
                    JSONObject json = new JSONObject(response);
                    state = json.getInt("app_state");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return state;
        }

        @Override
        protected void onPostExecute(Integer response) {
            // The Integer is unboxed to compare with the int constant, so the values are compared,
            // not references.
            if(response != ACTIVE) {
                startWebViewActivity();
            }
        }
    }

    private void updateLaunchCount(){
        mLaunchCounter.updateLaunchCount();
    }

    private void checkLaunchCount(){
        // Requires exactly 5, so the dialog appears on the fifth start. Choosing the negative
        // button resets the count to 1, and the dialog returns four starts later (2, 3, 4, 5). The
        // neutral button leaves the count at 5, so it only grows past 5 and the dialog never
        // returns.
        if(mLaunchCounter.isFifthLaunch()){
            makeRepDialog();
        }
    }

    private void makeRepDialog(){
        AlertDialogFragment.Builder b = new AlertDialogFragment.Builder();

        b.setIcon(android.R.drawable.ic_dialog_info);
        b.setTitle(getString(R.string.rep_title));
        b.setMessage(getString(R.string.rep_message));

        b.setPositiveText("評価する");
        b.setNeutralText("しない");
        b.setNegativeText("後で");

        b.create().show(getSupportFragmentManager(), TAG_DIALOG_REP);
    }

    /*
    * シークバー更新
    * */
    private Runnable seekUpdate = new Runnable() {
        public void run() {
            int position = 0;

            try {
                position = mService.getPosition();
            }catch (Exception e){
                e.printStackTrace();
            }

            seekUpdate(position);
            // Reschedules itself every second. The removeCallbacks calls in startLoading and
            // surfaceDestroyed are the only places that stop the loop.
            mHandler.postDelayed(seekUpdate, 1000);
        }
    };

    private Runnable goNext = new Runnable() {
        public void run() {
            if(mWebView != null){
                // Lets the page script handle a failed video; onError posts this one second later.
                mWebView.loadUrl("javascript:onError()");
            }
        }
    };

    public void seekUpdate(int position){
        if(mDuration != 0) {
            // Converts to permille using long arithmetic to avoid int overflow: 90,000 ms into
            // 180,000 ms gives 90,000,000 / 180,000 = 500.
            int progress = (int) ((long) position*1000 / mDuration);
            mSeekBar.setProgress(progress);

            int pos = position / 1000;
            String pTime = encodeTime(pos);
            // The right label shows remaining time as a negative value: 90 s into 180 s gives
            // encodeTime(-90), which is "−1:30".
            String dTime = encodeTime(pos - mDuration / 1000);

            mTextPosition.setText(pTime);
            mTextDuration.setText(dTime);
        }
    }

    public void seekChange(View v){
        SeekBar sb = (SeekBar)v;
        int progress = sb.getProgress();
        // Inverse of seekUpdate: a progress of 250 with a 180,000 ms duration seeks to 45,000 ms.
        int position = (int) ((long) mDuration*progress / 1000);

        try {
            mService.seekTo(position);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Converts to whole seconds for the labels, using the same format as seekUpdate.
        position = position / 1000;
        String pTime = encodeTime(position);
        String dTime = encodeTime(position - mDuration/1000);

        mTextPosition.setText(pTime);
        mTextDuration.setText(dTime);
    }

    public String encodeTime(int sec){
        String ret;

        // Formats minutes and zero-padded seconds, e.g. 125 gives "2:05"; a negative value is
        // formatted from its absolute value with a leading minus sign.
        if(sec >= 0){
            int min = sec / 60;
            ret = String.format("%d:%02d", min, sec - min * 60);
        }else{
            int min = -sec / 60;
            ret = String.format("−%d:%02d", min, -sec - min * 60);
        }

        return ret;
    }

    public void start(){
        // Does nothing while the service is not connected; stop below follows the same rule.
        if(mService != null){
            try{
                mService.start();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    public void stop(){
        if(mService != null) {
            try {
                mService.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private IPlayingCallback mCallback = new IPlayingCallback.Stub() {
        @Override
        public void onStop() throws RemoteException {
            // Relays the service event to the page script as a JavaScript call; onStart and
            // onCompletion do the same.
            mWebView.loadUrl("javascript:onStop()");
        }

        @Override
        public void onStart() throws RemoteException {
            mWebView.loadUrl("javascript:onStart()");
        }

        @Override
        public void onBufferingUpdate(int percent) throws RemoteException {
            // Scales buffering percent to the seek bar's 0–1000 range, e.g. 45 becomes 450.
            percent *= 10;
            mSeekBar.setSecondaryProgress(percent);
        }

        @Override
        public void onChangedDuration(int duration, int position) throws RemoteException {
            mDuration = duration;
            // A new duration restarts position polling at once.
            mHandler.post(seekUpdate);
        }

        @Override
        public void onError() throws RemoteException {
            mTextError.setVisibility(View.VISIBLE);
            mLoader.setVisibility(View.GONE);
            mTextPosition.setText("0:00");
            mTextDuration.setText("0:00");

            // After one second, goNext lets the page move on; onPageStarted cancels it if a new
            // page starts loading first.
            mHandler.postDelayed(goNext, 1000);
        }

        @Override
        public void onStartLoading() throws RemoteException {
            startLoading();
        }

        @Override
        public void onFinishLoading() throws RemoteException {
            finishLoading();
        }

        @Override
        public void onCompletion() throws RemoteException {
            mWebView.loadUrl("javascript:onCompletion()");
        }
    };

    public class JSInterface {
        private MainActivity activity;

        public JSInterface(MainActivity ma){
            activity = ma;
        }

        @JavascriptInterface
        public void onReady(final String id, final String title, final int position, final int count){
            // JavaScript bridge calls run off the main thread, so each one is posted to mHandler
            // before it touches the activity or its views.
            mHandler.post(new Runnable(){
                public void run(){
                    activity.onReady(id, title, position, count);
                }
            });
        }

        @JavascriptInterface
        public void start(){
            mHandler.post(new Runnable(){
                public void run(){
                    activity.start();
                }
            });
        }

        @JavascriptInterface
        public void stop(){
            mHandler.post(new Runnable(){
                public void run(){
                    activity.stop();
                }
            });
        }

        @JavascriptInterface
        public void startRecommendActivity(){
            mHandler.post(new Runnable(){
                public void run(){
                    activity.startRecommendActivity();
                }
            });
        }
    }

    private void onReady(String id, String youtuberName, int position, int count){
        // A name, position 2 and count 10 give "name  (2/10)" as the activity title.
        String title = youtuberName + "  (" + position + "/" + count +  ")";
        setTitle(title);

        try{
            // The page supplies the id; the service loads it and reports back through mCallback.
            mService.load(id);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void startRecommendActivity(){
        Intent intent = new Intent(this, RecommendActivity.class);
        startActivity(intent);
    }

    private void startWebViewActivity(){
        Intent intent = new Intent(this, WebViewActivity.class);
        startActivity(intent);
        try {
            // Finishes the service as well as this activity, the same pair of steps as the second
            // back press.
            mService.finish();
        }catch (Exception e){
            e.printStackTrace();
        }
        finish();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startVideoService();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        try {
            // Clears the service's bind flag before unbinding; any failure here, including a null
            // service, is only logged.
            mService.setBindFlag(false);
            if (isBind == true) {
                unbindService(mConnection);
                isBind = false;
                // Polling stops with the binding, since positions come from the bound service.
                mHandler.removeCallbacks(seekUpdate);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDialogClicked(String tag, Bundle args, int which, boolean isChecked) {
        // The positive button opens the store listing, the negative button resets the launch count
        // to 1, and the neutral button only dismisses.
        if(tag.equals(TAG_DIALOG_REP)){
            switch(which){
                case Dialog.BUTTON_POSITIVE:
                    jumpToMarket();
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    resetCount();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onDialogCancelled(String tag, Bundle args) {
    }

    private void jumpToMarket(){
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void resetCount(){
        mLaunchCounter.resetCount();
    }
}
