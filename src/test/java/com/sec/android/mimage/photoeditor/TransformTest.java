package com.sec.android.mimage.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Rotate/flip, scale and crop through the editor's buttons, then Done. */
@RunWith(RobolectricTestRunner.class)
public class TransformTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A w x h PNG, blue with a red top-left quarter, opened from its launcher thumbnail. */
    static PhotoEditorMainActivity open(File dir, int w, int h) throws Exception {
        Phone.boot();
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        Paint p = new Paint();
        p.setColor(Color.RED);
        new Canvas(b).drawRect(0, 0, w / 2, h / 2, p);
        return Phone.openFromLauncher(Phone.write(b, new File(dir, "quad.png")));
    }

    static void click(PhotoEditorMainActivity a, int id) {
        a.findViewById(id).performClick();
        Phone.idle();
    }

    /** Done runs on the AsyncTask worker: waits for it before the main looper draws again. */
    static void done(PhotoEditorMainActivity a) throws Exception {
        a.findViewById(R.id.action_bar_done1).performClick();
        waitWorker();
    }

    /** A finger taps Done where the action bar shows it, whole inside the window. */
    static void tapDoneOnScreen(PhotoEditorMainActivity a) throws Exception {
        View done = a.findViewById(R.id.action_bar_done1), decor = a.getWindow().getDecorView();
        Rect r = new Rect();
        assertTrue(done.getGlobalVisibleRect(r));
        assertEquals("Done shown whole", done.getWidth() + "x" + done.getHeight(), r.width() + "x" + r.height());
        Phone.touch(decor, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY());
        Phone.touch(decor, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY());
        waitWorker();
    }

    /** Waits for the AsyncTask worker, then runs the main looper. */
    static void waitWorker() throws Exception {
        java.util.concurrent.CountDownLatch end = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(end::countDown);
        assertTrue(end.await(20, java.util.concurrent.TimeUnit.SECONDS));
        Phone.idle();
    }

    static int pixel(PhotoEditorMainActivity a, int x, int y) {
        return a.mImageData.getInput()[y * a.mImageData.getWidth() + x];
    }

    static void assertQuad(PhotoEditorMainActivity a, int w, int h, boolean redLeft, boolean redTop) {
        assertEquals(w, a.mImageData.getWidth());
        assertEquals(h, a.mImageData.getHeight());
        int bx = redLeft ? w / 4 : w * 3 / 4, by = redTop ? h / 4 : h * 3 / 4;
        assertEquals(Color.RED, pixel(a, bx, by));
        assertEquals(Color.BLUE, pixel(a, w - 1 - bx, by));
        assertEquals(Color.BLUE, pixel(a, bx, h - 1 - by));
    }

    @Test
    public void rotateAndFlipFromTheRotateBar() throws Exception {
        PhotoEditorMainActivity a = open(folder.getRoot(), 300, 200);
        int[][] steps = {{R.id.action_bar_rotation_90, 200, 300, 0, 1}, {R.id.action_bar_rotation_minus_90, 300, 200, 1, 1},
                {R.id.action_bar_horizontal_flip, 300, 200, 0, 1}, {R.id.action_bar_vertical_flip, 300, 200, 0, 0}};
        for (int[] step : steps) {
            Phone.tap(a.findViewById(R.id.menu_rotation));
            click(a, step[0]);
            tapDoneOnScreen(a);
            assertQuad(a, step[1], step[2], step[3] == 1, step[4] == 1);
        }
        assertEquals(5, a.mFileData.mUnRedoCount); // the opened image and one step per Done
    }

    @Test
    public void scaleByPercentageThenByDrag() throws Exception {
        PhotoEditorMainActivity a = open(folder.getRoot(), 300, 200);
        Phone.tap(a.findViewById(R.id.menu_scale));
        click(a, R.id.action_bar_scale_btn);
        Phone.tap(a.mButtonTouchMain.mScaleDialog.findViewById(R.id.scale_50));
        done(a);
        assertQuad(a, 150, 100, true, true);

        // The bottom-right handle dragged a quarter of the way in: the image shrinks about its centre.
        Phone.tap(a.findViewById(R.id.menu_scale));
        ImageData d = a.mImageData;
        float r = d.getOrgPaddingX() + d.getOrgPreviewWidth() - 1, b = d.getOrgPaddingY() + d.getOrgPreviewHeight() - 1;
        drag(a, r, b, r - d.getOrgPreviewWidth() / 4f, b - d.getOrgPreviewHeight() / 4f);
        float scale = d.getScaleScale();
        assertTrue("scale " + scale, scale > 0.2f && scale < 0.9f);
        done(a);
        assertEquals(Math.round(150 * scale), a.mImageData.getWidth(), 1);
        assertEquals(Math.round(100 * scale), a.mImageData.getHeight(), 1);
    }

    @Test
    public void cropFrameDraggedOntoTheRedQuarter() throws Exception {
        PhotoEditorMainActivity a = open(folder.getRoot(), 300, 200);
        Phone.tap(a.findViewById(R.id.menu_crop));
        // The frame starts centred at half size; dragged from its middle a quarter up and left.
        ImageData d = a.mImageData;
        float cx = d.getOrgPaddingX() + d.getOrgPreviewWidth() / 2f, cy = d.getOrgPaddingY() + d.getOrgPreviewHeight() / 2f;
        drag(a, cx, cy, cx - d.getOrgPreviewWidth() / 4f, cy - d.getOrgPreviewHeight() / 4f);
        done(a);
        assertEquals(150, a.mImageData.getWidth(), 3);
        assertEquals(100, a.mImageData.getHeight(), 3);
        for (int[] p : new int[][] {{2, 2}, {a.mImageData.getWidth() - 3, a.mImageData.getHeight() - 3}})
            assertEquals(Color.RED, pixel(a, p[0], p[1]));
    }

    /**
     * The top-left handle, held 25 px right of the corner, dragged out past the left edge on a
     * shallow slant: the corner stops where its path meets the edge, and a lift outside the image
     * ends that drag, so the next one inside the frame moves it.
     */
    @Test
    public void cropCornerStopsOnItsPathAtTheEdgeAndTheNextDragMoves() throws Exception {
        PhotoEditorMainActivity a = open(folder.getRoot(), 300, 200);
        Phone.tap(a.findViewById(R.id.menu_crop));
        ImageData d = a.mImageData;
        float x = d.getOrgPaddingX(), y = d.getOrgPaddingY();
        drag(a, x + 100, y + 62, x - 20, y + 22); // the corner from (75, 50) by 30 left, 10 up a step
        drag(a, x + 110, y + 90, x + 130, y + 100);
        done(a);
        // The corner's third step, (15, 30) to (-15, 20), meets the edge at (1, 25): the frame is
        // (1, 25)-(225, 150), then moved by (20, 10).
        assertEquals(224, a.mImageData.getWidth(), 1);
        assertEquals(125, a.mImageData.getHeight(), 1);
        assertEquals(Color.RED, pixel(a, 125, 60));
        assertEquals(Color.BLUE, pixel(a, 133, 60));
        assertEquals(Color.BLUE, pixel(a, 125, 68));
    }

    /** A finger at (x, y) of the image view, given to the window as the screen would. */
    static void drag(PhotoEditorMainActivity a, float x0, float y0, float x1, float y1) {
        int[] at = new int[2];
        a.findViewById(R.id.editview).getLocationInWindow(at);
        View decor = a.getWindow().getDecorView();
        for (int i = 0; i <= 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float f = Math.min(i, 4) / 4f;
            Phone.touch(decor, action, at[0] + x0 + (x1 - x0) * f, at[1] + y0 + (y1 - y0) * f);
            Phone.idle(); // the screen redraws between a finger's events
        }
    }

}
