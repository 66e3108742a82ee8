/*
 * Frames content in a standard popup layout. Each constructor calls initialize() after the Dialog
 * constructor, so the frame, body group and title exist before any subclass code runs. Every
 * setContentView variant then strips the body down to the title before adding the new content, so
 * the title survives while content is replaced. show(long) can also close the dialog automatically
 * after a delay.
 */
package de.evlator.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import evlator.klack.base.R;

/**
 * Wrapper for a standardized popup
 */
public class PopupDialog extends Dialog {

    private TextView title;

    private ViewGroup body;

    private void initialize() {
        // This has to come before any content is set, because window features are fixed once a
        // content view exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // install the popup frame; content is placed into its body
        super.setContentView(R.layout.popup_dialog);

        body = (ViewGroup) findViewById(R.id.popupdialog_body);
        title = (TextView) findViewById(R.id.popupdialog_title);
    }

    public PopupDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

        initialize();
    }

    public PopupDialog(Context context, int theme) {
        super(context, theme);

        initialize();
    }

    public PopupDialog(Context context) {
        super(context);

        initialize();
    }

    @Override
    public void setTitle(int titleId) {
        title.setText(titleId);
        title.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Null or empty text hides the title row, while setTitle(int) always shows it.
        if (title == null || title.length() == 0) {
            this.title.setVisibility(View.GONE);
        } else {
            this.title.setText(title);
            this.title.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Removes every body child except the title. Example: children [A, title, B, C] give first 1
     * and last 4, so B and C are removed, then A, leaving [title]. If the title is not a child,
     * first is -1 and all children are removed.
     */
    private ViewGroup getRetainedBody() {
        final int first = body.indexOfChild(title);
        final int last = body.getChildCount();

        if (first + 1 < last) {
            body.removeViews(first + 1, (last - first - 1));
        }

        if (first > 0) {
            body.removeViews(0, first);
        }

        return body;
    }

    @Override
    public void setContentView(int layoutResID) {
        getLayoutInflater().inflate(layoutResID, getRetainedBody());
    }

    @Override
    public void setContentView(View view) {
        // The content spans the body's width and takes its own height.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        getRetainedBody().addView(view, params);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getRetainedBody().addView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        // Unlike setContentView, this appends to the body without clearing earlier content.
        body.addView(view, params);
    }

    public void show(long delay) {
        // A delay of zero or less shows the dialog with no automatic close. Otherwise dismiss() is
        // posted to run after delay milliseconds, whether or not the dialog is still showing.
        if (delay > 0) {
            body.postDelayed(new Runnable() {
                public void run() {
                    PopupDialog.this.dismiss();
                }
            }, delay);
        }
        show();
    }

}
