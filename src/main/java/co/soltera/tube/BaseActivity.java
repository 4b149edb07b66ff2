/*
 * Common FragmentActivity parent of the web screens, adding no behaviour of its own.
 */
package co.soltera.tube;

import android.support.v4.app.FragmentActivity;

public class BaseActivity extends FragmentActivity {
}
