/*
 * Drives each colour adjustment through the editor's own controls under Robolectric and checks the
 * edited pixels. open() writes a W x H image with a second colour in its middle half and launches
 * the editor. tapColor opens an adjustment's popup, slide or the plus and minus buttons change it,
 * and apply taps Done. The pixels are then read from mImageData's input. steps holds the history
 * count taken after opening, or after a selection, so each check can expect exactly one new step
 * on Done and none on cancel. waitFor polls in real time because the previews come from worker
 * threads, and a last test calls the MIColor natives directly on tiny arrays.
 */
package com.sec.android.mimage.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.widget.SeekBar;

import com.sec.android.mimage.photoeditor.jni.MIColor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The colour adjustments, each driven through popup_color as a user would, and their natives. */
@RunWith(RobolectricTestRunner.class)
public class ColorTest {
    /**
     * pixel() uses W as the row stride of the editor's input, so the tests expect the editor to
     * keep the opened width.
     */
    private static final int W = 300, H = 200;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhotoEditorMainActivity activity;
    /**
     * History count that checks compare against: taken in open() and again after selectRectangle,
     * so apply's steps + 1 counts only the adjustment.
     */
    private int steps;

    @Test
    public void autoAdjustStretchesTheLevelsOnTheActionBarsDone() throws Exception {
        // The outer colour is the darkest in the image and the middle the lightest, so stretching
        // the levels maps them to black and white. W / 8 (37) lies left of the box, which starts
        // at x 75, and W / 2 lies inside it. The preview is read before Done, so it already shows
        // the result.
        open(0xff605850, 0xffa09890);
        tapColor(R.id.popup_auto_adjust);
        int preview = screenCentre();
        activity.findViewById(R.id.action_bar_done1).performClick();
        // Auto adjust has no slider popup, so this waits for the new history step and for the view
        // mode to return to 0 instead of calling apply.
        waitFor(() -> activity.mFileData.mUnRedoCount > steps && activity.mImageView.getImageViewMode() == 0);

        assertPixel(0xff000000, W / 8, H / 2);
        assertPixel(0xffffffff, W / 2, H / 2);
        assertEquals(0xffffffff, preview);
        assertEquals(steps + 1, activity.mFileData.mUnRedoCount);
    }

    @Test
    public void exposureMultipliesTheLevels() throws Exception {
        // Progress 150 scales each channel by 1.5: 0x80 (128) becomes 0xc0 (192), 0x60 (96)
        // becomes 0x90 (144) and 0x40 (64) becomes 0x60 (96).
        open(0xff806040, 0xff806040);
        Dialog slider = tapColor(R.id.popup_exposure);
        int preview = slide(slider, R.id.popup_exposure_seekbar, 150);
        apply(slider, R.id.popup_exposure_btn_done);

        assertPixel(0xffc09060, W / 2, H / 2);
        assertEquals(0xffc09060, preview);
    }

    @Test
    public void saturationAtItsMinimumTurnsGrey() throws Exception {
        // At zero saturation each channel should equal the luma of (200, 100, 40): 0.299*200 +
        // 0.587*100 + 0.114*40 ≈ 123.1, within 2.
        open(0xffc86428, 0xffc86428);
        Dialog slider = tapColor(R.id.popup_saturation);
        slide(slider, R.id.popup_saturation_seekbar, 0);
        apply(slider, R.id.popup_saturation_btn_done);

        int p = pixel(W / 2, H / 2);
        assertTrue(Integer.toHexString(p), Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p));
        assertEquals(0.299 * 200 + 0.587 * 100 + 0.114 * 40, Color.red(p), 2);
    }

    @Test
    public void contrastStretchesAwayFromMidGrey() throws Exception {
        // Progress 20 doubles each channel's distance from 128: 96 becomes 64, 80 becomes 32, and
        // 64 becomes 0.
        open(0xff605040, 0xff605040);
        Dialog slider = tapColor(R.id.popup_contrast);
        slide(slider, R.id.popup_contrast_seekbar, 20);
        apply(slider, R.id.popup_contrast_btn_done);

        assertPixel(0xff402000, W / 2, H / 2);
    }

    @Test
    public void brightnessMinusButtonsDarken() throws Exception {
        // Three minus taps take 0x80 (128) to 0x62 (98), 10 per tap. The screen is drawn once
        // before the taps because previews wait for a finished draw.
        open(0xff808080, 0xff808080);
        Dialog slider = tapColor(R.id.popup_brightness);
        screenCentre();
        for (int i = 0; i < 3; i++)
            slider.findViewById(R.id.popup_minus).performClick();
        waitFor(() -> screenCentre() == 0xff626262);
        apply(slider, R.id.popup_brightness_btn_done);

        assertPixel(0xff626262, W / 2, H / 2);
    }

    @Test
    public void hueRotatesRedTowardGreen() throws Exception {
        // The slider's value 180 is the unchanged starting point, so 180 + 120 moves the hue by
        // 120, taking the red-dominant colour to a green-dominant one.
        open(0xffc83228, 0xffc83228);
        Dialog slider = tapColor(R.id.popup_hue);
        slide(slider, R.id.popup_hue_seekbar, 180 + 120);
        apply(slider, R.id.popup_hue_btn_done);

        int p = pixel(W / 2, H / 2);
        assertTrue(Integer.toHexString(p), Color.green(p) > 100 && Color.red(p) < 30 && Color.blue(p) < 30);
    }

    @Test
    public void grayscaleIsDoneAtOnce() throws Exception {
        // Grayscale has no slider to move, so Done is tapped straight away.
        open(0xffc86428, 0xffc86428);
        Dialog slider = tapColor(R.id.popup_grayscale);
        apply(slider, R.id.popup_grayscale_btn_done);

        int p = pixel(W / 2, H / 2);
        assertTrue(Integer.toHexString(p), Color.red(p) == Color.green(p) && Color.green(p) == Color.blue(p));
    }

    @Test
    public void temperaturePlusButtonsWarm() throws Exception {
        // Four plus taps give red +20 (128 to 148) and blue -20 (128 to 108), 5 per tap, and leave
        // green at 128.
        open(0xff808080, 0xff808080);
        Dialog slider = tapColor(R.id.popup_temperature);
        for (int i = 0; i < 4; i++)
            slider.findViewById(R.id.popup_plus).performClick();
        apply(slider, R.id.popup_temperature_btn_done);

        assertPixel(0xff94806c, W / 2, H / 2);
    }

    @Test
    public void cancelLeavesTheImageAsItWas() throws Exception {
        open(0xff808080, 0xff808080);
        Dialog slider = tapColor(R.id.popup_brightness);
        // Progress 20 previews 0x80 as 0xe4 (+100). After cancel, both the stored image and the
        // screen must show 0x80 again, and the history must have no new step.
        assertEquals(0xffe4e4e4, slide(slider, R.id.popup_brightness_seekbar, 20));
        slider.findViewById(R.id.popup_brightness_btn_cancel).performClick();
        waitFor(() -> !slider.isShowing());

        assertPixel(0xff808080, W / 2, H / 2);
        assertEquals(0xff808080, screenCentre());
        assertEquals(steps, activity.mFileData.mUnRedoCount);
    }

    @Test
    public void adjustmentStaysInsideTheSelection() throws Exception {
        open(0xff808080, 0xff808080);
        // Selects the middle 40% of the image: x 90..210 and y 60..140. W / 10, H / 10 and the
        // bottom-right corner lie outside it.
        selectRectangle(0.3f, 0.3f, 0.7f, 0.7f);
        Dialog slider = tapColor(R.id.popup_brightness);
        slide(slider, R.id.popup_brightness_seekbar, 15);
        apply(slider, R.id.popup_brightness_btn_done);

        // Progress 15 brightens 128 to 0xb2 (178) inside the selection.
        assertPixel(0xffb2b2b2, W / 2, H / 2);
        assertPixel(0xff808080, W / 10, H / 10);
        assertPixel(0xff808080, W - 5, H - 5);
    }

    /** Both natives' paths: no selection (empty rect, zero mask) and a masked box. */
    @Test
    public void nativesAdjustTheSelectionOrTheWholeImage() {
        // Two extra entries after w*h. out[n] set to 7 shows that the native writes no further
        // than w*h.
        int w = 4, h = 3, n = w * h;
        int[] in = new int[n + 2];
        java.util.Arrays.fill(in, 0x80808080);
        int[] out = new int[n + 2];
        out[n] = 7;
        // An empty Rect with an all-zero mask means the whole image: every pixel goes from 0x80 to
        // 0x94 (+20) and keeps its 0x80 alpha.
        assertEquals(MIColor.MI_SUCCESS, MIColor.brightness(in, new byte[n], out, w, h, 2, new Rect()));
        for (int i = 0; i < n; i++)
            assertEquals(0x80949494, out[i]);
        assertEquals(7, out[n]);

        byte[] mask = new byte[n];
        mask[1 * w + 1] = 1;
        mask[1 * w + 3] = 1;   // selected but outside the box
        // Only index 5, pixel (1,1), is both masked and inside the box (0,0)-(2,2). Exposure 200
        // doubles 0x80, which clamps at 0xff. Index 7, pixel (3,1), is masked but outside the box
        // and stays as it was.
        MIColor.run_exposure(in, mask, out, w, h, 200, new Rect(0, 0, 2, 2));
        for (int i = 0; i < n; i++)
            assertEquals("pixel " + i, i == 1 * w + 1 ? 0x80ffffff : 0x80808080, out[i]);

        // Auto adjust leaves transparent padding out of its levels.
        int[] pad = {0, 0, 0xff404040, 0xff808080};
        int[] res = new int[4];
        // The two transparent pixels are left out of the levels, so 0x40 stretches to black and
        // 0x80 to white, while the transparent ones stay 0.
        MIColor.run_autoadjust(pad, res, 2, 2);
        assertEquals(0, res[0]);
        assertEquals(0xff000000, res[2]);
        assertEquals(0xffffffff, res[3]);
    }

    // --- helpers ---

    /** Opens a W x H image of one colour with a box of another in its middle half, in the editor. */
    private void open(int outer, int middle) throws Exception {
        Phone.boot();
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        b.eraseColor(outer);
        Canvas c = new Canvas(b);
        // The clip covers x 75..225 and y 50..150, the middle half in each direction.
        c.clipRect(W / 4, H / 4, 3 * W / 4, 3 * H / 4);
        c.drawColor(middle);
        activity = Phone.openFromLauncher(Phone.write(b, new File(folder.getRoot(), "image.png")));
        // Records the history count of the opened image as the baseline.
        steps = activity.mFileData.mUnRedoCount;
    }

    /** Taps menu_color, then the adjustment's button in popup_color; returns the dialog now shown. */
    private Dialog tapColor(int button) {
        Phone.tap(activity.findViewById(R.id.menu_color));
        Dialog colors = ShadowDialog.getLatestDialog();
        Phone.tap(colors.findViewById(button));
        // Tapping an adjustment must close popup_color; the latest dialog is then the adjustment's
        // own popup.
        assertFalse(colors.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Moves the slider and returns the screen's centre once the preview shows. */
    private int slide(Dialog slider, int seekBar, int progress) {
        // The centre is read before moving the slider. A progress that leaves the centre's colour
        // unchanged makes preview time out.
        int before = screenCentre();
        ((SeekBar) slider.findViewById(seekBar)).setProgress(progress);
        return preview(before);
    }

    private int preview(int before) {
        waitFor(() -> screenCentre() != before);
        return screenCentre();
    }

    /** Taps the slider popup's Done and waits for the new history step and the popup to close. */
    private void apply(Dialog slider, int done) {
        // Done must already be enabled. Afterwards the popup closes, exactly one history step is
        // added and the view mode returns to 0.
        assertTrue(slider.findViewById(done).isEnabled());
        slider.findViewById(done).performClick();
        waitFor(() -> !slider.isShowing());
        assertEquals(steps + 1, activity.mFileData.mUnRedoCount);
        assertEquals(0, activity.mImageView.getImageViewMode());
    }

    /**
     * menu_marquee, popup_select_mode's rectangle, a finger's drag over the image (fractions of
     * it), then the action bar's Done.
     */
    private void selectRectangle(float l, float t, float r, float b) throws Exception {
        View marquee = activity.findViewById(R.id.menu_marquee);
        Phone.tap(marquee);
        Dialog notice = ShadowDialog.getLatestDialog();
        // The first marquee tap may show a notice instead of the mode popup. It is dismissed and
        // marquee is tapped again.
        if (notice != null && notice.isShowing())
            notice.findViewById(R.id.btn_notify_ok).performClick();
        Phone.tap(marquee);
        Phone.tap(ShadowDialog.getLatestDialog().findViewById(R.id.popup_s_marquee));
        ImageData d = activity.mImageData;
        // Fractions of the image become view coordinates through the preview's padding and full
        // size. The drag starts 25 px to the left so the finger is past the touch slop when it
        // reaches (x0, y0).
        float x0 = d.getPaddingX() + l * d.getPreviewFullWidth(), y0 = d.getPaddingY() + t * d.getPreviewFullHeight();
        Phone.drag(activity, x0 - 25, y0, x0, y0, d.getPaddingX() + r * d.getPreviewFullWidth(),
                d.getPaddingY() + b * d.getPreviewFullHeight());
        // Rebuilds the action bar so its Done button reflects the new selection before it is
        // polled.
        activity.invalidateOptionsMenu();
        View done = activity.findViewById(R.id.action_bar_done1);
        waitFor(done::isEnabled);
        done.performClick();
        waitFor(() -> activity.getActionBarType() == 0 && activity.mImageView.getImageViewMode() == 0);
        Phone.idle();
        // Re-reads the baseline so the selection's own changes to the history don't count toward
        // the adjustment.
        steps = activity.mFileData.mUnRedoCount;
    }

    /**
     * Runs the main looper and draws the screen, as a device does, in real time for the editor's
     * worker threads (its previews wait for a finished draw), until done.
     */
    private void waitFor(BooleanSupplier done) {
        // At most 200 rounds of 25 ms, about 5 s, before the timeout assertion.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            Phone.idle();
            screen();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private int pixel(int x, int y) {
        return activity.mImageData.getInput()[y * W + x];
    }

    private void assertPixel(int expected, int x, int y) {
        int p = pixel(x, y);
        // Each colour channel may be off by 2 to allow for rounding. Alpha is not compared.
        assertTrue(String.format("(%d,%d) %08x, expected %08x", x, y, p, expected),
                Math.abs(Color.red(p) - Color.red(expected)) <= 2 && Math.abs(Color.green(p) - Color.green(expected)) <= 2
                        && Math.abs(Color.blue(p) - Color.blue(expected)) <= 2);
    }

    private Bitmap screen() {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        return screen;
    }

    /** The pixel the user sees at the centre of the image. */
    private int screenCentre() {
        Bitmap screen = screen();
        int[] at = new int[2];
        activity.mImageView.getLocationInWindow(at);
        // The centre of mImageView in window coordinates: its location plus half its size.
        int x = at[0] + activity.mImageView.getWidth() / 2;
        return screen.getPixel(x, at[1] + activity.mImageView.getHeight() / 2);
    }
}
