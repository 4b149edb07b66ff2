/*
 * Thin wrapper over the app's default SharedPreferences: it reads ints with a fallback and hands
 * out an editor whose changes count only once committed or applied.
 */
package co.soltera.tube;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preference {
    private SharedPreferences mPref;

    public Preference(Context context){
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getInt(String key, int defValue){
        return mPref.getInt(key, defValue);
    }

    public SharedPreferences.Editor edit(){
        return mPref.edit();
    }
}
