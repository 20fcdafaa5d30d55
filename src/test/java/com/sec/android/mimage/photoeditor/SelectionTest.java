package com.sec.android.mimage.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.sec.android.mimage.photoeditor.jni.ObjectSel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Selection (jobs 6 and 7), driven by touches on the editor as a finger would. The image is
 * 300x200 blue with a red block at [100..199]x[70..129]; the editor shows it 1:1, and the tests'
 * points are screen pixels from the image's top-left corner.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PhotoEditorMainActivity a;

    @Test
    public void rectangleDragSelectsThatRectangleWithAnOutlineAndDoneKeepsIt() throws Exception {
        open();
        assertFalse("Done before a selection", a.findViewById(R.id.action_bar_done1).isEnabled());
        // The rectangle starts where the drag passes the 20 px touch slop.
        drag(43, 36, 75, 58, 214, 154);
        Rect r = box(75, 58, 214, 154);
        assertMask(r, 0);
        assertEquals(r, a.mObjectSelFilter.getObjectRoi());
        assertTrue("Done with a selection", a.findViewById(R.id.action_bar_done1).isEnabled());
        assertOutline(r);
        assertFalse("tools off while selecting", a.findViewById(R.id.menu_tools).isEnabled());

        a.findViewById(R.id.action_bar_done1).performClick();
        Phone.idle();
        assertEquals(0, a.mImageView.getImageViewMode());
        assertMask(r, 0);
        assertEquals(r, a.mObjectSelFilter.getObjectRoi());
        assertTrue("tools after Done", a.findViewById(R.id.menu_tools).isEnabled());
        assertTrue("effects after Done", a.findViewById(R.id.menu_effect).isEnabled());
        assertOutline(r);
    }

    @Test
    public void ellipseDragSelectsAnEllipse() throws Exception {
        open();
        mode(R.id.popup_c_marquee);
        drag(43, 36, 75, 58, 214, 154);
        Rect r = box(75, 58, 214, 154);
        byte[] m = a.mImageData.getMaskBuff();
        int w = a.mImageData.getWidth();
        assertEquals(1, m[r.centerY() * w + r.centerX()]);
        assertEquals(1, m[r.centerY() * w + r.left + 1]);
        assertEquals(0, m[(r.top + 3) * w + r.left + 3]);
        assertEquals(0, m[(r.bottom - 3) * w + r.right - 3]);
        double area = Math.PI * r.width() * r.height() / 4;
        assertEquals(area, selected(), area * 0.03);
        assertOutline(r);
    }

    @Test
    public void lassoSelectsTheDrawnLoop() throws Exception {
        open();
        mode(R.id.popup_lasso);
        // A diamond: its first point is where the drag passes the slop; the loop closes itself.
        drag(160, 25, 160, 52, 198, 81, 235, 110, 198, 139, 160, 168, 122, 139, 85, 110, 122, 81);
        byte[] m = a.mImageData.getMaskBuff();
        int w = a.mImageData.getWidth();
        Point c = image(160, 110);
        assertEquals(1, m[c.y * w + c.x]);
        Point p = image(214, 79);
        assertEquals("outside the loop", 0, m[p.y * w + p.x]);
        p = image(160, 58);
        assertEquals("inside near the top", 1, m[p.y * w + p.x]);
        double area = 150 * 116 / 2 / Math.pow(a.mImageData.getZoomScaleFromOriginal(), 2);
        assertEquals(area, selected(), area * 0.05);
        assertOutline(box(85, 52, 235, 168));
    }

    @Test
    public void magneticBrushSelectsTheObjectAndStopsAtItsEdge() throws Exception {
        open();
        mode(R.id.popup_rub);
        // A stroke along the block's top edge, the brush (radius 10) half over the blue.
        drag(91, 68, 118, 73, 150, 73, 188, 73);
        byte[] m = a.mImageData.getMaskBuff();
        int[] in = a.mImageData.getInput();
        int w = a.mImageData.getWidth();
        assertTrue(selected() > 300);
        for (int i = 0; i < w * a.mImageData.getHeight(); i++)
            if (m[i] != 0)
                assertEquals("selected pixel " + i % w + "," + i / w, Color.RED, in[i]);
        Point p = image(150, 73);
        assertEquals(1, m[(p.y + 5) * w + p.x]);
        assertOutline(a.mObjectSelFilter.getObjectRoi());
    }

    @Test
    public void addSubtractAndNewChangeTheSelection() throws Exception {
        open();
        drag(43, 36, 75, 58, 161, 133);
        tap(R.id.menu_add_slt);
        drag(155, 133, 182, 144, 246, 186);
        Rect r1 = box(75, 58, 161, 133), r2 = box(182, 144, 246, 186);
        assertMask(r1, 0, r2);
        tap(R.id.menu_subtract_slt);
        drag(80, 69, 107, 79, 139, 111);
        Rect hole = box(107, 79, 139, 111);
        byte[] m = a.mImageData.getMaskBuff();
        int w = a.mImageData.getWidth();
        assertEquals(0, m[hole.centerY() * w + hole.centerX()]);
        assertEquals(size(r1) + size(r2) - size(hole), selected());
        tap(R.id.menu_new_select);
        assertEquals(0, selected());
        assertTrue(a.mObjectSelFilter.getObjectRoi().isEmpty());
    }

    @Test
    public void inverseFlipsTheSelection() throws Exception {
        open();
        drag(43, 36, 75, 58, 161, 133);
        Rect r = box(75, 58, 161, 133);
        tap(R.id.menu_invers_slt);
        assertMask(r, 1);
        assertEquals(new Rect(0, 0, 299, 199), a.mObjectSelFilter.getObjectRoi());
        assertOutline(new Rect(0, 0, 299, 199));
    }

    /** Shown at zoom 0.66, below its size, the hole that Inverse leaves is outlined on all four sides. */
    @Test
    public void inverseOutlinesEverySideOfTheHoleWhenZoomedOut() throws Exception {
        open(1200, 900);
        assertTrue(a.mImageData.getZoomScaleFromOriginal() < 0.7f);
        drag(43, 36, 75, 58, 400, 300);
        tap(R.id.menu_invers_slt);
        Bitmap s = screen();
        int[] at = new int[2];
        a.mImageView.getLocationInWindow(at);
        int x0 = at[0] + a.mImageData.getPaddingX(), y0 = at[1] + a.mImageData.getPaddingY();
        // Each side as its start, direction and length; a dash is looked for across it, 3 px either way.
        int[][] sides = {{75, 58, 1, 0, 325}, {75, 300, 1, 0, 325}, {75, 58, 0, 1, 242}, {400, 58, 0, 1, 242}};
        for (int[] side : sides) {
            int missing = 0;
            for (int t = 5; t < side[4] - 5; t++) {
                int x = x0 + side[0] + side[2] * t, y = y0 + side[1] + side[3] * t;
                boolean dash = false;
                for (int d = -3; d <= 3; d++) {
                    int c = s.getPixel(x + side[3] * d, y + side[2] * d);
                    dash |= c == Color.WHITE || c == Color.BLACK;
                }
                if (!dash)
                    missing++;
            }
            assertEquals("gaps in the outline along " + java.util.Arrays.toString(side), 0, missing);
        }
    }

    /** A pinch past the 3x limit keeps the last zoom, and a rectangle then selects the rows under the finger. */
    @Test
    public void pinchPastTheZoomLimitKeepsTheSelectionUnderTheFinger() throws Exception {
        open(400, 100);
        Phone.pinch(a.mImageView, a.mImageData.getViewWidth() / 2f, a.mImageData.getViewHeight() / 2f, 100, 320);
        Phone.idle();
        assertEquals(2.1f, a.mImageData.getZoomScaleFromOriginal(), 0.01f);
        drag(10, 10, 40, 40, 100, 60);
        Rect r = box(40, 40, 100, 60);
        assertEquals(r.top, a.mObjectSelFilter.getObjectRoi().top);
        assertEquals(r.bottom, a.mObjectSelFilter.getObjectRoi().bottom);
    }

    /** Crop stops the kept selection's outline thread and Cancel at once starts it again: the old one ends, one runs. */
    @Test
    public void cropCancelledAtOnceKeepsOneOutlineThread() throws Exception {
        open();
        drag(43, 36, 75, 58, 161, 133);
        a.findViewById(R.id.action_bar_done1).performClick();
        Phone.idle();
        long before = outlineThreads();
        View crop = a.findViewById(R.id.menu_crop);
        Phone.touch(crop, MotionEvent.ACTION_DOWN, 5, 5);
        Phone.touch(crop, MotionEvent.ACTION_UP, 5, 5);
        a.findViewById(R.id.action_bar_cancel1).performClick();
        Phone.idle();
        Thread.sleep(300);
        assertEquals(before, outlineThreads());
    }

    private static long outlineThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof SelectRegionView.PathThread).count();
    }

    @Test
    public void brushSizePopupWidensTheMagneticBrush() throws Exception {
        open();
        mode(R.id.popup_rub);
        tap(R.id.menu_slt_size_back);
        // The finger slides the size bar to its end; lifting it closes the popup.
        SeekBar bar = a.mButtonTouchMain.mCurrentDialog.findViewById(R.id.popup_control_seekbar);
        float y = bar.getHeight() / 2f;
        Phone.touch(bar, MotionEvent.ACTION_DOWN, 20, y);
        Phone.touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y);
        Phone.touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() - 1, y);
        Phone.touch(bar, MotionEvent.ACTION_UP, bar.getWidth() - 1, y);
        Phone.idle();
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals(80, ObjectSel.get_brush_radius());
        // One dab in the middle of the block now takes all of it and nothing around it.
        drag(161, 133, 150, 101, 150, 101);
        assertEquals(6000, selected());
        assertEquals(new Rect(100, 70, 199, 129), a.mObjectSelFilter.getObjectRoi());
    }

    @Test
    public void tapOutsideTheSelectionClearsIt() throws Exception {
        open();
        drag(43, 36, 75, 58, 161, 133);
        int n = selected();
        View v = a.mImageView;
        ImageData d = a.mImageData;
        Phone.touch(v, MotionEvent.ACTION_DOWN, d.getPaddingX() + 107, d.getPaddingY() + 79);
        Phone.touch(v, MotionEvent.ACTION_UP, d.getPaddingX() + 107, d.getPaddingY() + 79);
        Phone.idle();
        assertEquals("a tap inside keeps it", n, selected());
        Phone.touch(v, MotionEvent.ACTION_DOWN, d.getPaddingX() + 214, d.getPaddingY() + 165);
        Phone.touch(v, MotionEvent.ACTION_UP, d.getPaddingX() + 214, d.getPaddingY() + 165);
        Phone.idle();
        assertEquals(0, selected());
        assertTrue(a.mObjectSelFilter.getObjectRoi().isEmpty());
    }

    /** fill_mask: the inside of a closed outline is added or removed; a leaking outline adds nothing. */
    @Test
    public void fillMaskFillsTheInsideOfTheOutline() {
        byte[] m = new byte[12 * 10];
        outline(m, 12, 2, 2, 8, 7, 1);
        assertEquals(0xA000, ObjectSel.fill_mask(m, 12, 10, new Rect(2, 2, 8, 7), 0xB005));
        assertBlock(m, 12, 10, new Rect(2, 2, 8, 7), 1, 0);
        // Subtract a smaller outline of 3: its inside and the outline go, no 3 is left.
        outline(m, 12, 3, 3, 6, 6, 3);
        assertEquals(0xA000, ObjectSel.fill_mask(m, 12, 10, new Rect(3, 3, 6, 6), 0xB006));
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 12; x++)
                assertEquals(x + "," + y, x >= 2 && x <= 8 && y >= 2 && y <= 7 && !(x >= 3 && x <= 6 && y >= 3 && y <= 6) ? 1 : 0, m[y * 12 + x]);
        // An outline with a gap lets the outside in: only the outline stays.
        byte[] g = new byte[12 * 10];
        outline(g, 12, 2, 2, 8, 7, 1);
        g[2 * 12 + 5] = 0;
        ObjectSel.fill_mask(g, 12, 10, new Rect(2, 2, 8, 7), 0xB005);
        assertEquals(0, g[4 * 12 + 5]);
        assertEquals(1, g[4 * 12 + 2]);
    }

    /** The smart brush: colour-close pixels within the radius, add and delete, the seed per stroke. */
    @Test
    public void smartBrushFollowsTheSeedColourWithinTheRadius() {
        int w = 40, h = 20;
        int[] img = new int[w * h];
        for (int i = 0; i < img.length; i++)
            img[i] = i % w < 20 ? Color.RED : Color.BLUE;
        byte[] m = new byte[w * h];
        ObjectSel.init_objectsel(w, h);
        ObjectSel.set_brush_radius(30);
        Rect out = new Rect();
        ObjectSel.modify_objectsel(img, m, w, h, new Point(10, 10), 0xB001, 0xC001, out);
        assertBlock(m, w, h, new Rect(0, 0, 19, 19), 1, 0);
        assertEquals(new Rect(0, 0, 19, 19), out);
        // The seed stays red during the stroke: a move onto the blue half adds nothing there.
        ObjectSel.modify_objectsel(img, m, w, h, new Point(30, 10), 0xB001, 0xC002, out);
        assertBlock(m, w, h, new Rect(0, 0, 19, 19), 1, 0);
        ObjectSel.modify_objectsel(img, m, w, h, new Point(30, 10), 0xB001, 0xC003, out);
        // A small brush deletes a disc of red and no more.
        ObjectSel.set_brush_radius(3);
        ObjectSel.modify_objectsel(img, m, w, h, new Point(10, 10), 0xB002, 0xC001, out);
        assertEquals(0, m[10 * w + 10]);
        assertEquals(0, m[10 * w + 13]);
        assertEquals(1, m[10 * w + 14]);
        assertEquals(1, m[7 * w + 7]);
        assertEquals(new Rect(7, 7, 13, 13), out);
        Rect roi = new Rect();
        ObjectSel.get_objectROI(roi);
        assertEquals(new Rect(0, 0, 19, 19), roi);
        ObjectSel.reset_objectsel(m, w, h);
        ObjectSel.get_objectROI(roi);
        assertTrue(roi.isEmpty());
        ObjectSel.destroy_objectsel();
    }

    private void open() throws Exception {
        open(300, 200);
    }

    private void open(int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(b).drawRect(100, 70, 200, 130, red);
        File f = Phone.write(b, new File(folder.getRoot(), "object.png"));
        Phone.boot();
        a = Phone.launch(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Phone.addImage(f))).get();
        tap(R.id.menu_marquee);
    }

    private void tap(int id) {
        Phone.tap(a.findViewById(id));
    }

    /** The marquee button again opens the mode popup; a tap there picks the mode. */
    private void mode(int button) {
        tap(R.id.menu_marquee);
        Phone.tap(a.mButtonTouchMain.mCurrentDialog.findViewById(button));
    }

    /** A finger's drag through points given from the image's top-left on the screen. */
    private void drag(float... xy) throws Exception {
        for (int i = 0; i < xy.length; i += 2) {
            xy[i] += a.mImageData.getPaddingX();
            xy[i + 1] += a.mImageData.getPaddingY();
        }
        Phone.drag(a, xy);
    }

    private Point image(float x, float y) {
        return Phone.imagePoint(a, x + a.mImageData.getPaddingX(), y + a.mImageData.getPaddingY());
    }

    /** The image box of a drag, rounded as the rectangle tool rounds it (inclusive). */
    private Rect box(float x0, float y0, float x1, float y1) {
        float z = a.mImageData.getZoomScaleFromOriginal();
        return new Rect(Math.round(x0 / z), Math.round(y0 / z), Math.round(x1 / z), Math.round(y1 / z));
    }

    private static int size(Rect r) {
        return (r.width() + 1) * (r.height() + 1);
    }

    private int selected() {
        int c = 0;
        byte[] m = a.mImageData.getMaskBuff();
        for (int i = 0; i < a.mImageData.getWidth() * a.mImageData.getHeight(); i++)
            if (m[i] != 0)
                c++;
        return c;
    }

    /** The mask is 1 - outside in the (inclusive) boxes and outside elsewhere. */
    private void assertMask(Rect r, int outside, Rect... more) {
        int w = a.mImageData.getWidth(), h = a.mImageData.getHeight();
        byte[] m = a.mImageData.getMaskBuff();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                boolean in = x >= r.left && x <= r.right && y >= r.top && y <= r.bottom;
                for (Rect o : more)
                    in |= x >= o.left && x <= o.right && y >= o.top && y <= o.bottom;
                assertEquals(x + "," + y, in ? 1 - outside : outside, m[y * w + x]);
            }
    }

    private static void assertBlock(byte[] m, int w, int h, Rect r, int in, int out) {
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                assertEquals(x + "," + y, x >= r.left && x <= r.right && y >= r.top && y <= r.bottom ? in : out, m[y * w + x]);
    }

    private static void outline(byte[] m, int w, int l, int t, int r, int b, int v) {
        for (int x = l; x <= r; x++)
            m[t * w + x] = m[b * w + x] = (byte) v;
        for (int y = t; y <= b; y++)
            m[y * w + l] = m[y * w + r] = (byte) v;
    }

    /** The screen once the outline's timer has drawn it. */
    private Bitmap screen() throws Exception {
        Thread.sleep(300);
        Phone.idle();
        File png = Phone.screenshot(a, new File(folder.getRoot(), "screen.png"));
        return android.graphics.BitmapFactory.decodeFile(png.getPath());
    }

    /**
     * The screen shows the animated outline: white and black dashes (the image is red and blue),
     * none outside the selection's box.
     */
    private void assertOutline(Rect r) throws Exception {
        Bitmap s = screen();
        int[] at = new int[2];
        a.mImageView.getLocationInWindow(at);
        ImageData d = a.mImageData;
        float z = d.getZoomScaleFromOriginal();
        int white = 0, black = 0;
        for (int y = 0; y < d.getViewHeight(); y++)
            for (int x = 0; x < d.getViewWidth(); x++) {
                int c = s.getPixel(at[0] + x, at[1] + y);
                if (c != Color.WHITE && c != Color.BLACK)
                    continue;
                float ix = (x - d.getPaddingX()) / z, iy = (y - d.getPaddingY()) / z;
                if (ix < 0 || iy < 0 || ix >= d.getWidth() || iy >= d.getHeight())
                    continue;
                assertTrue("dash away from the selection at " + x + "," + y,
                        ix > r.left - 3 && ix < r.right + 3 && iy > r.top - 3 && iy < r.bottom + 3);
                if (c == Color.WHITE)
                    white++;
                else
                    black++;
            }
        assertTrue("outline on the screen: " + white + " white, " + black + " black", white > 20 && black > 20);
    }
}
