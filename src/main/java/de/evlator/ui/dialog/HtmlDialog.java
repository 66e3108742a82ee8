/*
 * Shows a string of HTML in a cancelable AlertDialog whose only view is a WebView from the klack
 * UI package. setHtml returns the wrapper so a caller can chain show(), and closing is reported
 * through the listener passed to setOnDismissListener.
 */
package de.evlator.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import de.evlator.klack.ui.WebView;

public class HtmlDialog {

    private WebView webview;
    private Dialog dialog;

    @SuppressWarnings("deprecation")
    public HtmlDialog(Context context) {
        super();

        this.webview = new WebView(context);

        this.dialog = new AlertDialog.Builder(context).setView(this.webview).
                setCancelable(true).
                create();

    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    public HtmlDialog setHtml(String html) {

        // The content is wrapped in a font element with a fixed colour before loading, and no base
        // URL is given.
        String h = "<font color=\"#ffffff\">" + html + "</font>";

        webview.loadDataWithBaseURL(null, h, "text/html", "UTF-8", null);


        return this;

    }

    public final void show() {

        dialog.show();
    }

    public final void dismiss() {
        dialog.dismiss();
    }

}
