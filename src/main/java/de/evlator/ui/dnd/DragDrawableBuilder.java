/*
 * Builds a drag image from a view's current look. A snapshot with a shadow margin is layered under
 * a state list that shows an empty drawable for ENABLED_STATE_SET and a tinted inset fill for
 * DISABLED_STATE_SET, so DragAdapter's state changes show whether a target accepts.
 */
package de.evlator.ui.dnd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import evlator.klack.base.R;

public class DragDrawableBuilder {

    /* package */DragDrawableBuilder() {
    }

    public static Drawable build(View view) {
        // The margin is a fifth of the shorter side. Example: a 100x50 view gives pad 10, pad2 5
        // and a 115x65 bitmap. The view is drawn at (5,5), and the inset fill covers (5,5) to
        // (105,55), exactly the view's area. A zero width or height makes createBitmap throw.
        int pad = Math.round(Math.min(view.getWidth(), view.getHeight()) / 5f);
        int pad2 = pad / 2;

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth() + pad + pad2, view.getHeight() + pad
                + pad2,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        // The opaque rectangle casts a soft shadow of radius pad around the area where the view is
        // drawn.
        paint.setShadowLayer(pad, 0, 0, 0x7f000000);
        paint.setColor(0xff000000);
        canvas.drawRect(pad, pad, bitmap.getWidth() - pad, bitmap.getHeight() - pad, paint);

        canvas.translate(pad2, pad2);

        view.draw(canvas);

        StateListDrawable states = new StateListDrawable();
        states.addState(DragAdapter.ENABLED_STATE_SET,
                view.getResources().getDrawable(R.drawable.empty));
        states.addState(DragAdapter.DISABLED_STATE_SET,
                new InsetDrawable(new ColorDrawable(0x2FFF0000), pad2, pad2, pad, pad));

        return new LayerDrawable(new Drawable[] {
                new BitmapDrawable(view.getResources(), bitmap), states});
    }

}
