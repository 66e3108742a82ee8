/*
 * Shows a message as plain text or as HTML in one TextView placed in the PopupDialog body, and
 * lets the back key or an outside touch close it. setMessage picks the mode from the content.
 */
package de.evlator.ui.dialog;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

/**
 * Wrapper for the build-in TextView inclosed by a dialog
 * 
 * @see PopupDialog
 */
public class MessageDialog extends PopupDialog {

    private View view;

    public MessageDialog(Context context) {
        super(context);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    public void setText(String text) {
        // The TextView is created on first use and then reused. The PopupDialog setContentView
        // clears the body down to the title before adding it.
        if (!(view instanceof TextView)) {
            setContentView(view = new TextView(getContext()));
        }
        ((TextView) view).setText(text);
        view.setVisibility(View.VISIBLE);
    }

    public void setHtml(String html) {
        if (!(view instanceof TextView)) {
            setContentView(view = new TextView(getContext()));
            ((TextView) view).setLinksClickable(true);
        }
        ((TextView) view).setText(Html.fromHtml(html));
        view.setVisibility(View.VISIBLE);
    }

    public void setMessage(String msg) {
        // An empty or null message hides the existing view rather than clearing its text, and the
        // next non-empty message shows it again.
        if (msg == null || msg.length() == 0) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        } else if (msg.contains("</")) {
            setHtml(msg);
        } else {
            setText(msg);
        }
    }

}
