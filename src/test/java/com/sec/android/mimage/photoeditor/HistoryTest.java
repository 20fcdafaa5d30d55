package com.sec.android.mimage.photoeditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Undo, redo, undo all and redo all from the action bar, and FileData's history ring. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static void assertSize(PhotoEditorMainActivity a, int w, int h) {
        assertEquals(w + "x" + h, a.mImageData.getWidth() + "x" + a.mImageData.getHeight());
    }

    /** The image's pixels as the editor holds them. */
    private static int[] shown(PhotoEditorMainActivity a) {
        return java.util.Arrays.copyOf(a.mImageData.getInput(), a.mImageData.getWidth() * a.mImageData.getHeight());
    }

    /** A red and blue image: each step back and forth returns exactly the pixels that were pushed. */
    @Test
    public void undoRedoAndTheirLongPresses() throws Exception {
        PhotoEditorMainActivity a = TransformTest.open(folder.getRoot(), 300, 200);
        int[] opened = shown(a);
        View undo = a.findViewById(R.id.action_bar_undo), redo = a.findViewById(R.id.action_bar_redo);
        assertFalse(undo.isEnabled());
        Phone.tap(a.findViewById(R.id.menu_rotation));
        TransformTest.click(a, R.id.action_bar_rotation_90);
        TransformTest.done(a);
        int[] rotated = shown(a);
        Phone.tap(a.findViewById(R.id.menu_scale));
        TransformTest.click(a, R.id.action_bar_scale_btn);
        Phone.tap(a.mButtonTouchMain.mScaleDialog.findViewById(R.id.scale_50));
        TransformTest.done(a);
        int[] scaled = shown(a);
        assertSize(a, 100, 150);
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());

        TransformTest.click(a, R.id.action_bar_undo);
        assertSize(a, 200, 300);
        assertArrayEquals(rotated, shown(a));
        assertTrue(redo.isEnabled());
        TransformTest.click(a, R.id.action_bar_undo);
        assertSize(a, 300, 200);
        assertArrayEquals(opened, shown(a));
        assertFalse(undo.isEnabled());
        TransformTest.click(a, R.id.action_bar_redo);
        assertSize(a, 200, 300);
        assertArrayEquals(rotated, shown(a));
        TransformTest.assertQuad(a, 200, 300, false, true);

        redo.performLongClick(); // redo all: the newest step, in its place
        Phone.idle();
        assertSize(a, 100, 150);
        assertArrayEquals(scaled, shown(a));
        assertEquals(3, a.mFileData.mUnRedoCount);
        undo.performLongClick(); // undo all: the opened image, pushed as a new one
        Phone.idle();
        assertArrayEquals(opened, shown(a));
        TransformTest.assertQuad(a, 300, 200, true, true);
        assertEquals(4, a.mFileData.mUnRedoCount);
        assertFalse(redo.isEnabled());
        assertTrue(a.mIsEdited);
    }

    private static int[] pixels(int color) {
        return new int[] {color, color, color, color};
    }

    private static int grey(int level) {
        return 0xff000000 | level * 0x010101;
    }

    private static int color(Bitmap b) {
        return b.getPixel(1, 1);
    }

    /** Twelve slots: the original stays in slot 0, later pushes wrap over slots 1..11, 10 undos at most. */
    @Test
    public void historyRingCounters() throws Exception {
        PhotoEditorMainActivity a = TransformTest.open(folder.getRoot(), 200, 150);
        // The hidden history folder is gone: the first snapshot makes it again.
        java.io.File hidden = new java.io.File(android.os.Environment.getExternalStorageDirectory(), ".photoeditor");
        for (java.io.File old : hidden.listFiles())
            old.delete();
        assertTrue(hidden.delete());
        FileData f = new FileData(a, pixels(grey(0)), 2, 2);
        for (int i = 1; i <= 14; i++)
            f.pushBitmapToHistory(pixels(grey(i)), 2, 2);
        assertEquals(11, f.mUnRedoCount);
        assertEquals(12, f.mFileNum);
        for (int i = 13; i >= 4; i--)
            assertEquals(grey(i), color(f.UndoFromFile()));
        assertEquals(1, f.mUnRedoCount);
        assertNull(f.UndoFromFile());
        assertEquals(10, f.mPossibleRedoCount);
        for (int i = 5; i <= 14; i++)
            assertEquals(grey(i), color(f.RedoFromFile()));
        assertNull(f.RedoFromFile());

        // A push after an undo drops the redo chain.
        f.UndoFromFile();
        f.UndoFromFile();
        f.pushBitmapToHistory(pixels(grey(200)), 2, 2);
        assertEquals(0, f.mPossibleRedoCount);
        assertNull(f.RedoFromFile());
        assertEquals(grey(0), color(f.UndoAllFromFile()));
        assertEquals(grey(200), color(f.UndoFromFile()));
    }
}
