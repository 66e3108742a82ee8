package de.evlator.klack.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

/**
 * Hands a recommendation on to the share targets of the device and finishes at once. Normal
 * targets get the subject and the full text; the short text (at most 140 characters) goes to the
 * short-message app, offered first in the chooser.
 */
public class ShareActivity extends Activity {

    private static final String EXTRA_SHORT_TEXT = "shortText";

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        final Intent vIntent = getIntent();
        final String vSubject = vIntent.getStringExtra(Intent.EXTRA_SUBJECT);

        final Intent vSend = new Intent(Intent.ACTION_SEND);
        vSend.setType("text/plain");
        vSend.putExtra(Intent.EXTRA_SUBJECT, vSubject);
        vSend.putExtra(Intent.EXTRA_TEXT, vIntent.getStringExtra(Intent.EXTRA_TEXT));

        // The short-message app is offered with the short text; the chooser leaves it out on
        // devices without one.
        final Intent vShortMessage = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        vShortMessage.putExtra("sms_body", vIntent.getStringExtra(EXTRA_SHORT_TEXT));

        final Intent vChooser = Intent.createChooser(vSend, vSubject);
        vChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[] { vShortMessage });
        startActivity(vChooser);
        finish();
    }

    /**
     * Returns the intent that starts the share for the given texts. The picture URL is not passed
     * on: a text/plain share carries no picture.
     */
    public static Intent createIntent(Context pContext, String pSubject, String pText, String pShortText, String pImageUrl) {
        final Intent vIntent = new Intent(pContext, ShareActivity.class);
        vIntent.putExtra(Intent.EXTRA_SUBJECT, pSubject);
        vIntent.putExtra(Intent.EXTRA_TEXT, pText);
        vIntent.putExtra(EXTRA_SHORT_TEXT, pShortText);
        return vIntent;
    }
}
