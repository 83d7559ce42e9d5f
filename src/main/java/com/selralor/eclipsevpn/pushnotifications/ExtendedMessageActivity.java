/*
 * The activity has no layout of its own: onCreate shows one AlertDialog built from the two intent
 * extras, and any dismissal, OK or otherwise, finishes the activity.
 */
package com.selralor.eclipsevpn.pushnotifications;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/** Shows a push message's extended text (ExtendedMessageAction); closing the dialog closes it. */
public class ExtendedMessageActivity extends AppCompatActivity {

    /**
     * A missing extra reads as null from getStringExtra, so the dialog then shows no title or no
     * message.
     */
    public static final String EXTRA_TITLE = "extendedMessageTitle";
    public static final String EXTRA_MESSAGE = "extendedMessage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra(EXTRA_TITLE))
                .setMessage(getIntent().getStringExtra(EXTRA_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }
}
