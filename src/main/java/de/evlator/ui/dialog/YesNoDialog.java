/*
 * Asks a yes/no question in a PopupDialog that closes only through its buttons. Subclasses
 * override onYesPressed and onNoPressed, and onClick runs the matching hook before dismissing. A
 * programmatic cancel also runs onNoPressed.
 */
package de.evlator.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import evlator.klack.base.R;

public abstract class YesNoDialog extends PopupDialog implements View.OnClickListener {

    private TextView text;

    public YesNoDialog(Context context) {
        this(context, R.style.Theme_Dialog);
    }

    public YesNoDialog(Context context, int resid) {
        super(context, resid);

        // The back key and outside touches are disabled, so the user has to answer with a button.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // The layout is inflated into the popup body under the title, and the message view and
        // both buttons are looked up from it.
        setContentView(R.layout.popup_yesno);
        text = (TextView) findViewById(R.id.popupdialog_message);
        findViewById(R.id.popupdialog_button_yes).setOnClickListener(this);
        findViewById(R.id.popupdialog_button_no).setOnClickListener(this);

        setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                onNoPressed();
            }

        });
    }

    public void setMessage(String msg) {
        text.setText(msg);
    }

    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.popupdialog_button_yes) {
            onYesPressed();
            dismiss();
        } else if (view.getId() == R.id.popupdialog_button_no) {
            onNoPressed();
            dismiss();
        }
    }

    public void onYesPressed() {
    }

    public void onNoPressed() {
    }

}
