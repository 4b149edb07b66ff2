package co.soltera.tube;

import co.soltera.tube.IPlayingCallback;

interface IPlayingService {
    void registerCallback(IPlayingCallback callback);
    void load(String id);
    void start();
    void stop();
    void seekTo(int position);
    int getPosition();
    void setBindFlag(boolean flag);
    void finish();
}
