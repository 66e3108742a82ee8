/*
 * Tests the details panel's media adapters against the backend: BroadcastImageAdapter for a
 * broadcast's picture gallery and YoutubeAdapter for a trailer search. Both fill in
 * asynchronously, so each test first polls device.runUntil until the items have arrived, then
 * again until a loaded image has replaced the placeholder that is shown first.
 */
package de.evlator.klack.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.evlator.klack.AppTestBase;
import de.evlator.klack.model.broadcast.BroadcastDataNG;
import de.evlator.klack.model.broadcast.BroadcastFactoryNG;
import de.evlator.klack.model.broadcast.BroadcastNG;
import de.evlator.klack.model.youtube.YoutubeAdapter;
import de.evlator.ui.ScaleFitImageView;

import org.junit.Test;

import evlator.klack.base.R;

/** The details panel's pictures: the gallery with its images, and the trailer tab's video feed. */
public class MediaTest extends AppTestBase {

	@Test
	public void galleryListsTheBroadcastsImagesAndDrawsThem() {
		// Tomorrow's program for channel 1: now plus one day, aligned by alignLocalDay.
		final BroadcastDataNG lDay = BroadcastDataNG.obtainProgramByStation(
				BroadcastFactoryNG.alignLocalDay((int) (System.currentTimeMillis() / 1000) + 86400), (short) 1);
		BroadcastFactoryNG.getInstance(app()).enqueue(lDay);
		assertTrue(device.runUntil(() -> !lDay.isLoading(), 20000));
		BroadcastNG lBroadcast = null;
		for (final BroadcastNG lEach : lDay.rows[0].broadcasts) {
			// Takes the first broadcast of the row whose flags include FLAG_HAS_GALLERY.
			if (lBroadcast == null && (lEach.flags & BroadcastNG.FLAG_HAS_GALLERY) != 0) {
				lBroadcast = lEach;
			}
		}

		final BroadcastImageAdapter lAdapter = new BroadcastImageAdapter();
		lAdapter.setBroadcast(app(), lBroadcast, false);
		// More than one item means the gallery's images arrived after the broadcast's own.
		assertTrue(device.runUntil(() -> lAdapter.getCount() > 1, 20000));
		// the broadcast's own picture, then the gallery's
		assertEquals(lBroadcast.image, lAdapter.aImages[0]);
		assertTrue(lAdapter.aImages[1], lAdapter.aImages[1].endsWith("/images/gallery/" + lBroadcast.id + "/1.png"));

		final ImageView lView = (ImageView) lAdapter.getView(1, null, new FrameLayout(app()));
		final Drawable lDrawable = lView.getDrawable();
		// Bounds must be set before the drawable can be drawn onto the 320 by 180 canvas.
		lDrawable.setBounds(0, 0, 320, 180);
		// Before loading, the current layer is the placeholder; this reference tells when it has
		// been replaced.
		final Drawable lPlaceholder = lDrawable.getCurrent();
		final Canvas lCanvas = new Canvas(Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888));
		// The drawable is drawn on each poll until its current layer is something other than the
		// placeholder.
		assertTrue(device.runUntil(() -> {
			lDrawable.draw(lCanvas);
			return lDrawable.getCurrent() != lPlaceholder;
		}, 20000));
		// A positive intrinsic width shows that a real image now fills the slot.
		assertTrue(lDrawable.getCurrent().getIntrinsicWidth() > 0);
	}

	@Test
	public void trailerFeedForATitleWithThumbnails() {
		final YoutubeAdapter lAdapter = new YoutubeAdapter(app());
		// as the trailer tab asks: the title in lower case plus " trailer"
		lAdapter.update(app(), "das gasthaus am see trailer", 300);
		// Nothing is listed right after update; the results arrive asynchronously.
		assertEquals(0, lAdapter.getCount());
		assertTrue(device.runUntil(() -> lAdapter.getCount() > 1, 20000));
		assertEquals(2, lAdapter.getCount());

		final FrameLayout lParent = new FrameLayout(app());
		final View lRow = lAdapter.getView(1, null, lParent);
		assertEquals("Das Gasthaus am See – Hinter den Kulissen", ((TextView) lRow.findViewById(R.id.item_title)).getText().toString());
		final ScaleFitImageView lImage = (ScaleFitImageView) lRow.findViewById(R.id.item_image);
		// Until its thumbnail is loaded, the row shows a ColorDrawable.
		assertTrue(lImage.getDrawable() instanceof ColorDrawable);

		assertTrue(device.runUntil(() -> !lAdapter.isLoading(), 20000));
		// Binding again with lRow as the recycled view updates the same image view, which now
		// holds the loaded bitmap.
		lAdapter.getView(1, lRow, lParent);
		assertTrue(lImage.getDrawable() instanceof BitmapDrawable);
		// The thumbnail is expected 320 pixels wide.
		assertEquals(320, lImage.getDrawable().getIntrinsicWidth());
	}
}
