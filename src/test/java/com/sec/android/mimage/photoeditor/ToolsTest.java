/*
 * Drives the editor's tools as a finger would. Most tests open a generated red image with a blue
 * square from the launcher, select the square with the rectangle marquee, keep the selection with
 * Done, pick a tool from the tools popup and then read pixels from the image data. The tools'
 * workers run on real threads that the looper does not advance, so done and waitDoneEnabled poll
 * with real sleeps until the editor is back in mode 0 with one more history file. The last test
 * also calls MITool directly to check the eraser's region limit and the order of its states.
 */
package com.sec.android.mimage.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import com.sec.android.mimage.photoeditor.jni.MITool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Tools (copy to another image, copy to original, eraser) and the copy notice. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Opens a 300x200 red image with a 60x60 blue square at (120, 70) from the launcher. */
    private PhotoEditorMainActivity openObjectImage() throws Exception {
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        Paint p = new Paint();
        p.setColor(Color.BLUE);
        // Canvas excludes the right and bottom edges, so the square covers pixels 120..179 by
        // 70..129.
        new Canvas(b).drawRect(120, 70, 180, 130, p);
        Phone.boot();
        return Phone.openFromLauncher(Phone.write(b, new File(folder.getRoot(), "obj.png")));
    }

    /** Rectangle marquee over the image rectangle [l,t]-[r,b], after the marquee is started. */
    private static void rectangle(PhotoEditorMainActivity a, int l, int t, int r, int b) throws Exception {
        // In selectObject the first marquee tap starts marquee mode; this second tap opens the
        // mode popup, which is read as the latest dialog.
        Phone.tap(a.findViewById(R.id.menu_marquee));
        Phone.tap(ShadowDialog.getLatestDialog().findViewById(R.id.popup_s_marquee));
        ImageData d = a.mImageData;
        // Image coordinates become view coordinates as padding plus coordinate times scale; at
        // scale 0.5 with padding 10, image x 110 is view x 65.
        float s = d.getScaleFromOriginal(), x = d.getOrgPaddingX() + l * s, y = d.getOrgPaddingY() + t * s;
        // The drag starts 25 px to the left so that it passes the 20 px touch slop exactly at (x,
        // y), where the rectangle then begins.
        Phone.drag(a, x - 25, y, x, y, d.getOrgPaddingX() + r * s, d.getOrgPaddingY() + b * s);
    }

    /** Selects around the blue square and keeps the selection with Done. */
    private static void selectObject(PhotoEditorMainActivity a) throws Exception {
        Phone.tap(a.findViewById(R.id.menu_marquee));
        // The box 110..190 by 60..140 leaves a 10 px margin around the square.
        rectangle(a, 110, 60, 190, 140);
        Phone.tap(a.findViewById(R.id.action_bar_done1));
    }

    private static void tool(PhotoEditorMainActivity a, int button) {
        Phone.tap(a.findViewById(R.id.menu_tools));
        Phone.tap(ShadowDialog.getLatestDialog().findViewById(button));
    }

    /** A finger dragging the tool object; the main layout takes those touches (view coordinates given). */
    private static void dragObject(PhotoEditorMainActivity a, float x0, float y0, float dx, float dy) {
        // Touches go to the main layout, so the view offsets are shifted by the image view's
        // position relative to that layout.
        View main = a.findViewById(R.id.main_activity_layout);
        int[] m = new int[2], v = new int[2];
        main.getLocationInWindow(m);
        a.mImageView.getLocationInWindow(v);
        x0 += v[0] - m[0];
        y0 += v[1] - m[1];
        Phone.touch(main, MotionEvent.ACTION_DOWN, x0, y0);
        // Four moves, each a quarter of the way; a dx of 30 gives 7.5, 15, 22.5 and 30.
        for (int i = 1; i <= 4; i++)
            Phone.touch(main, MotionEvent.ACTION_MOVE, x0 + dx * i / 4, y0 + dy * i / 4);
        Phone.touch(main, MotionEvent.ACTION_UP, x0 + dx, y0 + dy);
        Phone.idle();
    }

    /** Lets worker threads run for real time (idle alone only moves the looper's clock). */
    private static void pause() throws InterruptedException {
        Phone.idle();
        Thread.sleep(50);
    }

    /** Taps Done and waits for its worker to add a history step and return to normal mode. */
    private static void done(PhotoEditorMainActivity a) throws InterruptedException {
        // A history step shows as mFileNum rising by one; the count is taken before the tap so the
        // loop can tell when the worker has finished.
        int files = a.mFileData.mFileNum;
        Phone.tap(a.findViewById(R.id.action_bar_done1));
        // Stops once the mode is 0 and the file count has changed, or after 600 pauses; the
        // assertion below catches a timeout.
        for (int i = 0; i < 600 && (a.mImageView.getImageViewMode() != 0 || a.mFileData.mFileNum == files); i++)
            pause();
        Phone.idle();
        assertEquals("Done makes a history step", files + 1, a.mFileData.mFileNum);
    }

    /** The eraser's threads enable Done when the fill is finished. */
    private static void waitDoneEnabled(PhotoEditorMainActivity a) throws InterruptedException {
        // Gives up silently after 600 pauses; the done call that follows asserts the result.
        for (int i = 0; i < 600 && !a.findViewById(R.id.action_bar_done1).isEnabled(); i++)
            pause();
    }

    private static int pixel(PhotoEditorMainActivity a, int x, int y) {
        return a.mImageData.getInput()[y * a.mImageData.getWidth() + x];
    }

    private static boolean near(int c, int expected) {
        // Each channel must lie within 39 of the expected value, so pixels need not match exactly.
        return Math.abs(Color.red(c) - Color.red(expected)) < 40 && Math.abs(Color.green(c) - Color.green(expected)) < 40
                && Math.abs(Color.blue(c) - Color.blue(expected)) < 40;
    }

    @Test
    public void copyToAnotherImagePastesTheObjectWhereDropped() throws Exception {
        PhotoEditorMainActivity a = openObjectImage();
        Uri green = Phone.addImage(Phone.image(folder.getRoot(), "green.png", 240, 160, Color.GREEN));
        selectObject(a);

        tool(a, R.id.popup_copy_to_another_image);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue("notice shown", notice instanceof NotifyDialog && notice.isShowing());
        ((CheckBox) notice.findViewById(R.id.checkbox)).setChecked(true);
        Phone.tap(notice.findViewById(R.id.btn_notify_ok));
        // The gallery pick is answered with the green image's uri, as the picker would return it.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(green));
        Phone.idle();

        // The object starts centred on the second image; drag it 30, 20 view pixels.
        ImageData d = a.mImageData;
        // The drag starts at the centre of the tool preview in view coordinates, where the object
        // first sits.
        float cx = d.getToolPaddingX() + d.getToolOrgPreviewWidth() / 2f, cy = d.getToolPaddingY() + d.getToolOrgPreviewHeight() / 2f;
        dragObject(a, cx, cy, 30, 20);
        // The drop point goes back to the second image's coordinates: subtract the tool padding,
        // divide by the tool scale, then truncate.
        int x = (int) ((cx + 30 - d.getToolPaddingX()) / d.getToolScaleFromOriginal());
        int y = (int) ((cy + 20 - d.getToolPaddingY()) / d.getToolScaleFromOriginal());
        done(a);

        // After Done the editor holds the 240x160 green image, not the original.
        assertEquals(240, a.mImageData.getWidth());
        assertEquals(160, a.mImageData.getHeight());
        assertTrue(String.format("dropped at %d,%d: %08x", x, y, pixel(a, x, y)), near(pixel(a, x, y), Color.BLUE));
        assertTrue(near(pixel(a, 10, 10), Color.GREEN));
        Rect roi = a.mImageData.getRoi();
        // The selection must hold the drop point and lie inside the new image's bounds.
        assertTrue("selection is the pasted object " + roi, roi.contains(x, y) && roi.right < 240 && roi.bottom < 160);

        // Ticked, the notice does not show again: the gallery opens at once.
        tool(a, R.id.popup_copy_to_another_image);
        Dialog latest = ShadowDialog.getLatestDialog();
        assertFalse("notice again", latest instanceof NotifyDialog && latest.isShowing());
        assertNotNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void copyToOriginalMovesACopyOfTheObject() throws Exception {
        PhotoEditorMainActivity a = openObjectImage();
        selectObject(a);
        tool(a, R.id.popup_copy_to_original_image);

        ImageData d = a.mImageData;
        float s = d.getScaleFromOriginal();
        // Starts at the square's centre (150, 100) and moves by (-80, -40) image pixels scaled to
        // the view, so the copy's centre should land near (70, 60).
        dragObject(a, d.getOrgPaddingX() + 150 * s, d.getOrgPaddingY() + 100 * s, -80 * s, -40 * s);
        done(a);

        assertTrue("moved copy", near(pixel(a, 70, 60), Color.BLUE));
        // The source square stays: this tool copies and does not cut.
        assertTrue("original stays", near(pixel(a, 150, 100), Color.BLUE));
        assertTrue(near(pixel(a, 20, 180), Color.RED));
        assertEquals(300, a.mImageData.getWidth());
    }

    @Test
    public void eraserFillsTheSelectedObjectFromItsSurroundings() throws Exception {
        PhotoEditorMainActivity a = openObjectImage();
        selectObject(a);
        tool(a, R.id.popup_context_fill);
        waitDoneEnabled(a);
        done(a);

        // The centre and two points near opposite corners of the square must now be close to the
        // surrounding red.
        for (int[] p : new int[][] { { 150, 100 }, { 125, 75 }, { 175, 125 } })
            assertTrue(String.format("%08x", pixel(a, p[0], p[1])), near(pixel(a, p[0], p[1]), Color.RED));
        assertTrue("selection cleared", a.mImageData.getRoi().isEmpty());
    }

    @Test
    public void withoutSelectionTheToolAsksToSelectThenNext() throws Exception {
        PhotoEditorMainActivity a = openObjectImage();
        tool(a, R.id.popup_context_fill);
        // With no selection the tool asks for one first; bar type 3 is the Next/Cancel bar, and no
        // toast appears.
        assertEquals("Next/Cancel bar", 3, a.getActionBarType());
        assertNull(ShadowToast.getTextOfLatestToast());

        rectangle(a, 110, 60, 190, 140);
        Phone.tap(a.findViewById(R.id.action_bar_next));
        waitDoneEnabled(a);
        done(a);
        assertTrue(near(pixel(a, 150, 100), Color.RED));
    }

    @Test
    public void eraserRegionCheckAndStates() throws Exception {
        // Through the editor: a selection over 20 percent of the image gives the toast, no eraser.
        PhotoEditorMainActivity a = openObjectImage();
        Phone.tap(a.findViewById(R.id.menu_marquee));
        // 181 by 161 inclusive pixels is 29141 of 60000, about 49 percent, well over the 20
        // percent limit.
        rectangle(a, 20, 20, 200, 180);
        Phone.tap(a.findViewById(R.id.action_bar_done1));
        tool(a, R.id.popup_context_fill);
        assertEquals(a.getString(R.string.alert_dialog_over_region_20percent), ShadowToast.getTextOfLatestToast());
        assertEquals(0, a.getActionBarType());
        assertTrue(near(pixel(a, 150, 100), Color.BLUE));

        // The region check: empty, at most 20 percent, over it (right and bottom inclusive).
        assertEquals(MITool.MI_ERR_NO_SELECTED_REGION, MITool.check_eraser_region(100, 100, new Rect(5, 5, 5, 9)));
        // Inclusive sizes: 40 by 50 is 2000 of 10000, exactly 20 percent, and passes; 41 by 50 is
        // 2050 and fails. The zero-width Rect above counts as no region.
        assertEquals(MITool.MI_SUCCESS, MITool.check_eraser_region(100, 100, new Rect(0, 0, 39, 49)));
        assertEquals(MITool.MI_ERR_OVER_ERASE_REGION, MITool.check_eraser_region(100, 100, new Rect(0, 0, 40, 49)));

        // The eraser's states: processing, done with the masked pixels filled, recovered.
        int w = 40, h = 30;
        int[] px = new int[w * h];
        byte[] mask = new byte[w * h];
        java.util.Arrays.fill(px, Color.RED);
        for (int y = 10; y <= 19; y++)
            for (int x = 10; x <= 19; x++) {
                px[y * w + x] = Color.BLUE;
                mask[y * w + x] = 1;
            }
        // A green pixel outside the mask shows whether start_eraser touches anything beyond the
        // masked block.
        px[0] = Color.GREEN;
        Rect roi = new Rect(10, 10, 19, 19);
        // The order tested is init, then set_status (processing), then start, which fills the
        // block and leaves the status at already done.
        assertEquals(MITool.MI_SUCCESS, MITool.init_eraser(px, mask, w, h, roi));
        MITool.set_status_eraser();
        assertEquals(MITool.MI_FLAG_PROCESSING, MITool.get_status_eraser());
        assertEquals(MITool.MI_SUCCESS, MITool.start_eraser(px, mask, w, h, roi));
        assertEquals(MITool.MI_FLAG_ALREADY_DONE, MITool.get_status_eraser());
        assertEquals(Color.RED, px[15 * w + 15]);
        assertEquals("outside the mask unchanged", Color.GREEN, px[0]);
        // Recover puts back the blue pixels that start replaced.
        assertEquals(MITool.MI_SUCCESS, MITool.recover_eraser(px, mask, w, h, roi));
        assertEquals(Color.BLUE, px[15 * w + 15]);

        // Stopped or destroyed: start does not fill.
        MITool.init_eraser(px, mask, w, h, roi);
        // exit_eraser sets the stop flag, so the next start reports a user cancel instead of
        // filling.
        assertEquals(MITool.MI_SUCCESS, MITool.exit_eraser());
        assertEquals(MITool.MI_FLAG_STOP_PROCESS, MITool.get_status_eraser());
        assertEquals(MITool.MI_ERR_USER_CANCEL, MITool.start_eraser(px, mask, w, h, roi));
        // A second destroy must not fail; after it, start reports an init error and the pixels
        // stay blue.
        MITool.destroy_eraser();
        MITool.destroy_eraser();
        assertEquals(MITool.MI_ERR_INIT_ERASER, MITool.start_eraser(px, mask, w, h, roi));
        assertEquals(Color.BLUE, px[15 * w + 15]);
    }
}
