/*
 * Exercises the effect popup's blur, motion, filter and frame groups through the editor's
 * controls, and calls the Effect and Motion natives directly. open() paints a 10 px blue/green
 * checker with a flat skin-toned block at x 120..180, y 80..120. Each UI test goes through
 * menu_effect, then the group, then the effect. It adjusts by taps, drags or pinches, then
 * compares mImageData's input with a clone taken before. mUnRedoCount starts at 1 for the opened
 * image and must gain exactly one step on each Done. frames() draws the decor so waits tied to
 * onDraw can end; the native tests use a 40x30 two-colour checker to check masks, rects, step 0
 * and padding bounds.
 */
package com.sec.android.mimage.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.sec.android.mimage.photoeditor.jni.Effect;
import com.sec.android.mimage.photoeditor.jni.Motion;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The effect popup's four groups (blur, motion, filters, frames) driven as a user does, and the natives' rules. */
@RunWith(RobolectricTestRunner.class)
public class EffectTest {
    private static final int W = 300, H = 200;
    /**
     * A flat colour, so the beauty filter has little to smooth inside the object.
     */
    private static final int SKIN = Color.rgb(224, 172, 140);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A 10 px blue/green checker with a flat skin-toned object in the middle, opened from the launcher. */
    private PhotoEditorMainActivity open() throws Exception {
        Phone.boot();
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++)
                b.setPixel(x, y, x >= 120 && x < 180 && y >= 80 && y < 120 ? SKIN
                        : ((x / 10 + y / 10) & 1) == 0 ? Color.rgb(20, 60, 220) : Color.rgb(30, 160, 60));
        return Phone.openFromLauncher(Phone.write(b, new File(folder.getRoot(), "check.png")));
    }

    /** Robolectric draws no windows: draw the editor as the display's frames would, so waits on onDraw end. */
    private static void frames(PhotoEditorMainActivity a) {
        View decor = a.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 2; i++) {
            Phone.idle();
            decor.draw(new Canvas(screen));
        }
    }

    /**
     * Returns the latest dialog after the tap. If the tap opens no new dialog, this is whatever
     * dialog was shown last.
     */
    private static Dialog tapIn(Dialog d, int id) {
        Phone.tap(d.findViewById(id));
        return ShadowDialog.getLatestDialog();
    }

    /** menu_effect, then the group's button: returns the group's popup. */
    private static Dialog effect(PhotoEditorMainActivity a, int group) {
        Phone.tap(a.findViewById(R.id.menu_effect));
        return tapIn(ShadowDialog.getLatestDialog(), group);
    }

    /**
     * Down, four equal moves with the looper idled after each, then up, so the view sees a steady
     * drag of (dx, dy).
     */
    private static void drag(PhotoEditorMainActivity a, float x, float y, float dx, float dy) {
        View v = a.mImageView;
        Phone.touch(v, MotionEvent.ACTION_DOWN, x, y);
        for (int k = 1; k <= 4; k++) {
            Phone.touch(v, MotionEvent.ACTION_MOVE, x + dx * k / 4, y + dy * k / 4);
            Phone.idle();
        }
        Phone.touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
        frames(a);
    }

    /** A finger's rectangle drag from (x, y) by (dx, dy); it starts where it passes the slop. */
    private static void select(PhotoEditorMainActivity a, float x, float y, float dx, float dy) throws Exception {
        Phone.drag(a, x - 25, y, x, y, x + dx, y + dy);
        frames(a);
        // A non-empty object ROI shows the drag registered as a selection.
        assertFalse(a.mObjectSelFilter.getObjectRoi().isEmpty());
    }

    /** Action-bar Done; waits for the history step. */
    private static void done(PhotoEditorMainActivity a, int hist) {
        a.findViewById(R.id.action_bar_done1).performClick();
        // Up to 20 rounds of frames until the count moves. One more round then lets the edited
        // image settle before the exact +1 check.
        for (int i = 0; i < 20 && a.mFileData.mUnRedoCount == hist; i++)
            frames(a);
        frames(a);
        assertEquals("Done makes a history step", hist + 1, a.mFileData.mUnRedoCount);
    }

    /** Pixels of [x0..x1)x[y0..y1) that differ. */
    private static int changed(int[] p, int[] q, int w, int x0, int y0, int x1, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++)
            for (int x = x0; x < x1; x++)
                if (p[y * w + x] != q[y * w + x])
                    n++;
        return n;
    }

    /**
     * Whole-image form for W x H inputs.
     */
    private static int changed(int[] p, int[] q) {
        return changed(p, q, W, 0, 0, W, H);
    }

    @Test
    public void blursPreviewThenApplyAndCancelKeepsTheImage() throws Exception {
        PhotoEditorMainActivity a = open();
        View v = a.mImageView;
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;

        // Gaussian: + three times, preview, slider popup's Done.
        int[] before = a.mImageData.getInput().clone();
        Dialog slider = tapIn(effect(a, R.id.popup_blur), R.id.popup_gaussian_blur);
        for (int i = 0; i < 3; i++)
            Phone.tap(slider.findViewById(R.id.popup_plus));
        frames(a);
        // The preview buffers are compared over the view's pixel count. Any difference shows that
        // the preview output was rendered from the preview input.
        assertTrue(changed(a.mImageData.getPreviewImage(), a.mImageData.getPreviewOutputImage(), 1, 0, 0, v.getWidth() * v.getHeight(), 1) > 0);
        slider.findViewById(R.id.popup_blur_gaussian_btn_done).performClick();
        // The opened image is history step 1, so this waits for the count to leave 1.
        for (int i = 0; i < 20 && a.mFileData.mUnRedoCount == 1; i++)
            frames(a);
        frames(a);
        assertEquals(2, a.mFileData.mUnRedoCount);
        int[] after = a.mImageData.getInput().clone();
        // A three-step gaussian must change over half of the 60000 pixels, since the 10 px checker
        // puts many pixels near an edge.
        assertTrue("checker edges softened", changed(before, after) > W * H / 2);
        assertFalse(slider.isShowing());

        // Lens: + then Cancel tapped twice while the preview renders: no thread crashes, the image and history stay.
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        slider = tapIn(effect(a, R.id.popup_blur), R.id.popup_lens_blur);
        slider.findViewById(R.id.popup_plus).performClick();
        slider.findViewById(R.id.popup_blur_lens_btn_cancel).performClick();
        Thread.sleep(50);
        slider.findViewById(R.id.popup_blur_lens_btn_cancel).performClick();
        for (int i = 0; i < 10; i++)
            frames(a);
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // The list's text is "[]" only when it is empty, and otherwise names the exceptions in the
        // failure message.
        assertEquals("[]", crashes.toString());
        assertFalse(slider.isShowing());
        assertEquals(0, changed(after, a.mImageData.getInput()));
        assertEquals(2, a.mFileData.mUnRedoCount);

        // Linear: drag, Done.
        before = after;
        tapIn(effect(a, R.id.popup_blur), R.id.popup_linear_blur);
        drag(a, cx, cy, 200, 0);
        done(a, 2);
        after = a.mImageData.getInput().clone();
        assertTrue(changed(before, after) > W * H / 4);

        // Radial with no selection: zooms about the image centre, not a corner.
        before = after;
        tapIn(effect(a, R.id.popup_blur), R.id.popup_radial_blur);
        // Radial blur zooms about the image centre, so the 10x10 box around (150, 100) stays the
        // same while both opposite corners change.
        drag(a, cx, cy, 120, 60);
        done(a, 3);
        after = a.mImageData.getInput().clone();
        assertEquals("centre stays sharp", 0, changed(before, after, W, 145, 95, 155, 105));
        assertTrue(changed(before, after, W, 0, 0, 20, 20) > 100);
        assertTrue(changed(before, after, W, W - 20, H - 20, W, H) > 100);

        // Tilt shift: drag the band's centre down, pinch it wider, Done.
        before = after;
        tapIn(effect(a, R.id.popup_blur), R.id.popup_tilt_shift);
        // Moves the band's centre down 10 px, then pinches at its new centre to widen it. Rows
        // 60..170 stay sharp and over half of rows 0..10 blur.
        drag(a, cx, cy, 0, 10);
        Phone.pinch(a.mImageView, cx, cy + 10, 60, 160);
        frames(a);
        done(a, 4);
        after = a.mImageData.getInput().clone();
        assertEquals("the band stays sharp", 0, changed(before, after, W, 0, 60, W, 170));
        assertTrue("far rows blurred", changed(before, after, W, 0, 0, W, 10) > W * 5);

        // With a rectangle selection (marquee, rectangle, Done) gaussian blurs inside it only.
        Phone.tap(a.findViewById(R.id.menu_marquee));
        select(a, cx - 60, cy - 40, 120, 80);
        a.findViewById(R.id.action_bar_done1).performClick();
        frames(a);
        before = after;
        slider = tapIn(effect(a, R.id.popup_blur), R.id.popup_gaussian_blur);
        for (int i = 0; i < 3; i++)
            Phone.tap(slider.findViewById(R.id.popup_plus));
        frames(a);
        slider.findViewById(R.id.popup_blur_gaussian_btn_done).performClick();
        // The four earlier applies bring the count to 5, and this gaussian must make it 6.
        for (int i = 0; i < 20 && a.mFileData.mUnRedoCount == 5; i++)
            frames(a);
        assertEquals(6, a.mFileData.mUnRedoCount);
        after = a.mImageData.getInput();
        // Any pixel that changed must have a nonzero mask entry, and at least one must have
        // changed.
        byte[] mask = a.mImageData.getMaskBuff();
        int in = 0, out = 0;
        for (int i = 0; i < W * H; i++)
            if (before[i] != after[i]) {
                if (mask[i] != 0) in++;
                else out++;
            }
        assertEquals(0, out);
        assertTrue(in > 0);
    }

    @Test
    public void motionEffectsMoveTheSelectedObject() throws Exception {
        PhotoEditorMainActivity a = open();
        View v = a.mImageView;
        float cx = v.getWidth() / 2f, cy = v.getHeight() / 2f;
        int[] effects = {R.id.popup_ghost_effect, R.id.popup_speed_line};
        for (int k = 0; k < 2; k++) {
            int hist = a.mFileData.mUnRedoCount;
            int[] before = a.mImageData.getInput().clone();
            tapIn(effect(a, R.id.popup_motion), effects[k]);
            // The ghost effect, when first opened with no selection, needs a rectangle selection
            // and Next first. The speed line on the second pass reuses that selection.
            if (k == 0) {
                // No selection yet: select first (rectangle), then Next.
                select(a, cx - 40, cy - 30, 60, 50);
                a.findViewById(R.id.action_bar_next).performClick();
                frames(a);
            }
            // Drags 90 px right and 20 down. The preview must differ from its input before Done.
            drag(a, cx, cy, 90, 20);
            assertTrue(changed(a.mImageData.getPreviewImage(), a.mImageData.getPreviewOutputImage(), 1, 0, 0, v.getWidth() * v.getHeight(), 1) > 0);
            done(a, hist);
            int[] after = a.mImageData.getInput();
            Rect roi = new Rect(a.mImageData.getRoi());
            byte[] mask = a.mImageData.getMaskBuff();
            // Every pixel with mask 1 keeps its value, so the object is drawn over its own copies.
            for (int i = 0; i < W * H; i++)
                if (mask[i] == 1)
                    assertEquals("the object stays on top", before[i], after[i]);
            // The ROI is copied before the checks. Copies must appear right of the object, and
            // nothing left of its ROI may change.
            assertTrue("copies trail to the right", changed(before, after, W, roi.right + 1, roi.top, W, H) > 50);
            assertEquals("nothing left of the object", 0, changed(before, after, W, 0, 0, roi.left, H));
        }
    }

    @Test
    public void filtersPreviewThenApply() throws Exception {
        PhotoEditorMainActivity a = open();
        int[] buttons = {R.id.popup_lomo, R.id.popup_softglow, R.id.popup_invert, R.id.popup_graduated_filter,
                R.id.popup_faded_colours, R.id.popup_sepia, R.id.popup_beauty};
        int[] icons = {R.id.btn_lomo, R.id.btn_softglow, R.id.btn_invert, R.id.btn_graduated_filter,
                R.id.btn_faded_colours, R.id.btn_sepia, R.id.btn_beauty};
        Dialog popup = effect(a, R.id.popup_filter);
        // The icons are the image run through each filter (beauty's is the plain image).
        Bitmap plain = ((BitmapDrawable) ((ImageView) popup.findViewById(icons[6])).getDrawable()).getBitmap();
        for (int j = 0; j < 6; j++) {
            Bitmap icon = ((BitmapDrawable) ((ImageView) popup.findViewById(icons[j])).getDrawable()).getBitmap();
            assertNotEquals(plain.getPixel(20, 20), icon.getPixel(20, 20));
        }
        // Cancel after a preview leaves the image.
        int[] start = a.mImageData.getInput().clone();
        Phone.tap(popup.findViewById(R.id.popup_invert));
        frames(a);
        a.findViewById(R.id.action_bar_cancel1).performClick();
        frames(a);
        assertEquals(0, changed(start, a.mImageData.getInput()));
        assertEquals(1, a.mFileData.mUnRedoCount);

        for (int k = 0; k < buttons.length; k++) {
            int[] before = a.mImageData.getInput().clone();
            Phone.tap(effect(a, R.id.popup_filter).findViewById(buttons[k]));
            frames(a);
            assertTrue(changed(a.mImageData.getPreviewImage(), a.mImageData.getPreviewOutputImage(), 1, 0, 0, a.mImageView.getWidth() * a.mImageView.getHeight(), 1) > 0);
            // Filter k starts from k + 1 steps, since each earlier filter added one.
            done(a, k + 1);
            int[] after = a.mImageData.getInput();
            assertTrue("filter " + k, changed(before, after) > 0);
            // Pixel (150, 100) lies inside the skin block: p after the filter, q before.
            int p = after[100 * W + 150], q = before[100 * W + 150];
            switch (k) {
            case 0: // lomo: vignette
                // The lomo vignette makes corner (0,0) darker in red plus green than the centre.
                assertTrue(Color.red(after[0]) + Color.green(after[0]) < Color.red(p) + Color.green(p));
                break;
            case 2: // invert
                // XOR with 0xFFFFFF flips R, G and B and keeps alpha, so invert must match it
                // exactly at every pixel.
                for (int i = 0; i < W * H; i++)
                    assertEquals(before[i] ^ 0xFFFFFF, after[i]);
                break;
            case 3: // graduated: the top, not the bottom half
                // The graduated filter changes over half of rows 0..10 and nothing in the bottom
                // half.
                assertTrue(changed(before, after, W, 0, 0, W, 10) > W * 5);
                assertEquals(0, changed(before, after, W, 0, H / 2, W, H));
                break;
            case 5: // sepia
                assertTrue(Color.red(p) >= Color.green(p) && Color.green(p) >= Color.blue(p));
                break;
            case 6: // beauty: the flat skin object barely moves
                // The beauty filter may move the centre's red by under 8.
                assertTrue(Math.abs(Color.red(p) - Color.red(q)) < 8);
                break;
            }
        }
    }

    @Test
    public void framesPreviewThenApply() throws Exception {
        PhotoEditorMainActivity a = open();
        int[] buttons = {R.id.popup_instant_film, R.id.popup_matte, R.id.popup_solid_border};
        for (int k = 0; k < buttons.length; k++) {
            int[] before = a.mImageData.getInput().clone();
            Dialog popup = effect(a, R.id.popup_frame);
            // The frame popup's instant film button must show an icon each time it opens.
            assertTrue(((ImageView) popup.findViewById(R.id.btn_instant_film)).getDrawable() != null);
            Phone.tap(popup.findViewById(buttons[k]));
            frames(a);
            done(a, k + 1);
            int[] after = a.mImageData.getInput();
            // Frames are drawn over the image rather than adding to it: the size stays W x H,
            // while corner (0,0) and pixel (150, 2) near the top edge both change.
            assertEquals(W, a.mImageData.getWidth());
            assertEquals(H, a.mImageData.getHeight());
            assertNotEquals("frame " + k, before[0], after[0]);
            assertNotEquals(before[2 * W + W / 2], after[2 * W + W / 2]);
        }
    }

    private static int[] checker(int w, int h) {
        int[] p = new int[w * h];
        for (int i = 0; i < p.length; i++)
            p[i] = ((i % w / 2 + i / w / 2) & 1) == 0 ? 0xFF2040E0 : 0xFFE04020;
        return p;
    }

    @Test
    public void blurNativesFollowMaskRoiAndStep() {
        int w = 40, h = 30, n = w * h;
        // out and mask have 7 spare entries past w*h.
        int[] in = checker(w, h), out = new int[n + 7];
        byte[] mask = new byte[n + 7];
        // No selection: empty rect, zero mask: the whole image.
        Effect.applyGaussianBlur(in, mask, out, w, h, 2, new Rect());
        assertEquals(n, changed(in, out, w, 0, 0, w, h));
        // Step 0 copies.
        Effect.applyLensBlur(in, mask, out, w, h, 0, new Rect());
        assertEquals(0, changed(in, out, w, 0, 0, w, h));
        // Masked: only mask != 0 inside the rect changes.
        for (int y = 10; y < 20; y++)
            for (int x = 10; x < 30; x++)
                mask[y * w + x] = (byte) (x < 20 ? 1 : 0);
        for (int lens = 0; lens < 2; lens++) {
            if (lens == 0)
                Effect.applyGaussianBlur(in, mask, out, w, h, 2, new Rect(10, 10, 29, 19));
            else
                Effect.applyLensBlur(in, mask, out, w, h, 2, new Rect(10, 10, 29, 19));
            // All 100 masked pixels change, row 19 included, so the rect's right and bottom are
            // inclusive here. Nothing outside them changes.
            assertEquals(100, changed(in, out, w, 10, 10, 20, 20));
            assertEquals(100, changed(in, out, w, 0, 0, w, h));
        }
    }

    @Test
    public void motionNativesKeepTheObjectAndStayInsideThePadding() {
        int w = 40, h = 30, n = w * h;
        int[] in = checker(w, h), out = new int[n];
        byte[] mask = new byte[n];
        // Covers x 5..34 and y 4..25 inclusive: 30 columns by 22 rows.
        Rect pad = new Rect(5, 4, 34, 25);
        // No selection: linear and radial blur every pixel inside the padding, none outside.
        java.util.Arrays.fill(out, 7);
        // Direction (1, 0) with length 6. Only the 30 * 22 padded pixels are written; every other
        // entry keeps the 7 it was filled with.
        Motion.LinearPanningWithPad(in, mask, out, w, h, 1f, 0f, 6, pad);
        assertTrue(changed(in, out, w, 5, 4, 35, 26) > 100);
        assertEquals(n - 30 * 22, count(out, 7));
        java.util.Arrays.fill(out, 7);
        // Returns 8, the value passed after 3. It leaves the zoom centre (20, 15) unchanged and
        // changes the pad's top-left corner.
        assertEquals(8, Motion.RadialPanningWithPad(in, mask, out, w, h, 3, 8, 20, 15, pad));
        assertEquals(n - 30 * 22, count(out, 7));
        assertTrue(changed(in, out, w, 5, 4, 10, 9) > 5);
        assertEquals("the zoom centre stays", in[15 * w + 20], out[15 * w + 20]);
        // A selected object stays sharp; the background blurs.
        for (int y = 10; y < 20; y++)
            for (int x = 15; x < 25; x++)
                mask[y * w + x] = 1;
        // Without padding, the masked 10x10 block at x 15..24, y 10..19 stays sharp while the
        // top-left background blurs.
        Motion.LinearPanning(in, mask, out, w, h, 1f, 0f, 6);
        assertEquals(0, changed(in, out, w, 15, 10, 25, 20));
        assertTrue(changed(in, out, w, 0, 0, 10, 10) > 50);
        // Ghosts: none for N = 0; otherwise copies at k*(dx, dy) under the (green) object.
        Rect obj = new Rect(15, 10, 24, 19);
        for (int i = 0; i < n; i++)
            if (mask[i] == 1)
                in[i] = 0xFF20E040;
        // With N = 0, out ends up equal to in everywhere, even though it held the linear blur's
        // result before.
        Motion.MakeGhostTrans(in, mask, out, w, h, 0, 5, 0, obj);
        assertEquals(0, changed(in, out, w, 0, 0, w, h));
        // Two ghosts 5 px apart land in x 25..34. Columns 0..19 must stay unchanged.
        Motion.MakeGhostTrans(in, mask, out, w, h, 2, 5, 0, obj);
        assertEquals(0, changed(in, out, w, 0, 0, 20, h));
        assertTrue(changed(in, out, w, 25, 10, 35, 20) > 50);
        // Speed lines start only from edge pixels with a side value.
        byte[] side = new byte[n];
        Motion.MakeSLineTrans(in, mask, out, w, h, side, 10, 0, obj, 1f);
        assertEquals(0, changed(in, out, w, 0, 0, w, h));
        // A side value at (24, 15), the object's right edge pixel, draws a line along row 15 to
        // the right. Rows 0..14 stay unchanged.
        side[15 * w + 24] = 100;
        Motion.MakeSLineTransWithPad(in, mask, out, w, h, side, 10, 0, obj, pad);
        assertTrue(changed(in, out, w, 25, 15, 34, 16) > 5);
        assertEquals(0, changed(in, out, w, 0, 0, w, 15));
    }

    private static int count(int[] p, int v) {
        int c = 0;
        for (int x : p)
            if (x == v)
                c++;
        return c;
    }
}
