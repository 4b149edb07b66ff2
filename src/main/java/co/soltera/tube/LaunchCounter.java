/*
 * Keeps a launch count saved under one preference key. The constructor loads it, updateLaunchCount
 * increments and saves it, and the two checks compare the in-memory value with 1 and 5.
 */
package co.soltera.tube;

import android.content.Context;
import android.content.SharedPreferences;

public class LaunchCounter{
    private Preference pref;
    private int launchCount;
    private static final String PREF_KEY_LAUNCH_COUNT = "launch_count";

    public LaunchCounter(Context context){
        pref = new Preference(context);
        setLaunchCount();
    }

    private void setLaunchCount(){
        launchCount = pref.getInt(PREF_KEY_LAUNCH_COUNT, 0);
    }

    /**
     * Increments the cached value and writes it back with a synchronous commit, so a first launch
     * goes from 0 to 1.
     */
    public void updateLaunchCount(){
        launchCount++;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PREF_KEY_LAUNCH_COUNT, launchCount);
        editor.commit();
    }

    public boolean isFifthLaunch(){
        if(launchCount == 5){
            return true;
        }
        return false;
    }

    public boolean isFirstLaunch(){
        if(launchCount == 1){
            return true;
        }
        return false;
    }

    public void resetCount(){
        launchCount = 1;
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(PREF_KEY_LAUNCH_COUNT, 1);
        editor.commit();
    }
}
