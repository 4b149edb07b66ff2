/*
 * Builds an alert dialog from values kept in the fragment's arguments and passes the user's answer
 * to the hosting activity. The Builder puts the icon, title, message and three button labels into
 * one Bundle under fixed keys, and create() attaches that Bundle. onCreateDialog reads it back
 * whenever the dialog is built. Clicks and cancels go to the activity, which must implement
 * Callbacks or the cast throws, together with the fragment's tag and its arguments so that one
 * handler can tell dialogs apart.
 */
package co.soltera.tube;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    private static final String ICON = "icon";
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private static final String POSITIVE = "positive";
    private static final String NEUTRAL = "neutral";
    private static final String NEGATIVE = "negative";

    public interface Callbacks {
        void onDialogClicked(String tag, Bundle args, int which, boolean isChecked);
        void onDialogCancelled(String tag, Bundle args);
    }

    public static class Builder {
        /**
         * create() hands over this same Bundle each time, so fragments made by one Builder share
         * it and later setters change their arguments too.
         */
        private Bundle mArgs = new Bundle();

        public Builder setIcon(int icon){ mArgs.putInt(ICON, icon); return this; }
        public Builder setTitle(String title){ mArgs.putString(TITLE, title); return this; }
        public Builder setMessage(String message){ mArgs.putString(MESSAGE, message); return this; }
        public Builder setPositiveText(String text){ mArgs.putString(POSITIVE, text); return this; }
        public Builder setNeutralText(String text){ mArgs.putString(NEUTRAL, text); return this; }
        public Builder setNegativeText(String text){ mArgs.putString(NEGATIVE, text); return this; }

        public AlertDialogFragment create(){
            AlertDialogFragment fragment = new AlertDialogFragment();
            fragment.setArguments(mArgs);
            return fragment;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        // Keys the Builder never set read back as 0 or null, so those parts are left out of the
        // dialog.
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setIcon(args.getInt(ICON))
                .setTitle(args.getString(TITLE))
                .setMessage(args.getString(MESSAGE))
                .setPositiveButton(args.getString(POSITIVE), this)
                .setNeutralButton(args.getString(NEUTRAL), this)
                .setNegativeButton(args.getString(NEGATIVE), this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which){
        ((Callbacks) getActivity()).onDialogClicked(getTag(), getArguments(), which, false);
    }

    @Override
    public void onCancel(DialogInterface dialog){
        super.onCancel(dialog);
        ((Callbacks) getActivity()).onDialogCancelled(getTag(), getArguments());
    }
}
