package co.soltera.tube;

oneway interface IPlayingCallback {
    void onStop();
    void onStart();
    void onBufferingUpdate(int percent);
    void onChangedDuration(int duration, int position);
    void onError();
    void onStartLoading();
    void onFinishLoading();
    void onCompletion();
}
