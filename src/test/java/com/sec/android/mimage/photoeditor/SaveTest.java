/*
 * Tests saving an edited image under a new name: the JPEG under photoeditor/ on external storage,
 * its media-store row and its toast. It also covers the name checks in the save dialog and what
 * happens when storage is low or not mounted. MenuTest uses the helpers here too: edited gives an
 * opened 300 by 200 image turned once, and yes presses Yes and waits for the worker. saved maps a
 * name to the file the editor should write. Results are read from the latest toast, so each check
 * must come right after the action that raised it.
 */
package com.sec.android.mimage.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Save under a new name with its checks, "nothing to save", and the storage checks. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The opened image turned once, so it is edited. */
    static PhotoEditorMainActivity edited(File dir) throws Exception {
        PhotoEditorMainActivity a = TransformTest.open(dir, 300, 200);
        Phone.tap(a.findViewById(R.id.menu_rotation));
        TransformTest.click(a, R.id.action_bar_rotation_90);
        TransformTest.done(a);
        return a;
    }

    static File saved(String name) {
        // The name is given without extension; the editor writes JPEG files to photoeditor/ under
        // external storage.
        return new File(Environment.getExternalStorageDirectory(), "photoeditor/" + name + ".jpg");
    }

    static EditText nameField(PhotoEditorMainActivity a) {
        return a.mSaveDialog.findViewById(R.id.filename_edit);
    }

    /** Yes on the save dialog; the save follows on the AsyncTask worker. */
    static void yes(PhotoEditorMainActivity a) throws Exception {
        a.mSaveDialog.findViewById(R.id.popup_question_btn_yes).performClick();
        // The save runs on a worker, so waitWorker must return before the file, the row or the
        // toast are checked.
        TransformTest.waitWorker();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    static String string(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    @Test
    public void saveWritesJpegMediaRowAndToast() throws Exception {
        PhotoEditorMainActivity a = edited(folder.getRoot());
        TransformTest.click(a, R.id.action_bar_save);
        assertTrue(a.mSaveDialog.isShowing());
        // With no quad.jpg present, the dialog proposes quad.
        assertEquals("quad", nameField(a).getText().toString());
        yes(a);

        File jpeg = saved("quad");
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpeg.getPath(), o);
        assertEquals("image/jpeg", o.outMimeType);
        // A 300 by 200 image turned 90 degrees is saved 200 wide and 300 high, which shows the
        // edit was applied.
        assertEquals(200, o.outWidth);
        assertEquals(300, o.outHeight);
        // The row is found by its _data path; its size must equal the file's length.
        try (Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.TITLE, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE},
                MediaStore.Images.Media.DATA + " = ?", new String[] {jpeg.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("quad", c.getString(0));
            assertEquals("image/jpeg", c.getString(1));
            assertEquals(jpeg.length(), c.getLong(2));
        }
        assertEquals(string(R.string.alert_dialog_save_success), toast());
        // The save clears the edited flag, so a second Save finds nothing to save.
        assertFalse(a.mIsEdited);

        // Nothing changed since: nothing to save.
        TransformTest.click(a, R.id.action_bar_save);
        assertEquals(string(R.string.alert_dialog_nothing_to_save), toast());
    }

    @Test
    public void fileNameChecks() throws Exception {
        PhotoEditorMainActivity a = edited(folder.getRoot());
        // An empty quad.jpg already present makes the dialog propose quad(1), the next free
        // number.
        saved("quad").getParentFile().mkdirs();
        saved("quad").createNewFile();
        TransformTest.click(a, R.id.action_bar_save);
        EditText name = nameField(a);
        assertEquals("quad(1)", name.getText().toString()); // the next free name is proposed
        // The number in parentheses is read back: quad(12) gives 12.
        assertEquals(12, a.mSaveDialog.findFileNumberInString("quad(12)"));

        // Blanks alone count as no name.
        name.setText("  ");
        yes(a);
        assertEquals(string(R.string.alert_dialog_enter_filename), toast());

        name.setText("ab");
        // The field refuses "/" as it is typed, keeps "ab" and says why in a toast.
        name.append("/");
        assertEquals("ab", name.getText().toString());
        assertEquals(string(R.string.alert_dialog_invalid_character), toast());

        // At 50 characters a further one is refused, and the toast formats the limit 50.
        name.setText("x".repeat(50));
        name.append("y");
        assertEquals(50, name.getText().length());
        assertEquals(String.format(string(R.string.alert_dialog_over_character), 50), toast());

        // An existing name is refused on Yes; the dialog stays open and the image stays edited.
        name.setText("quad");
        yes(a);
        assertEquals(string(R.string.alert_dialog_file_name_already_exists), toast());
        assertTrue(a.mSaveDialog.isShowing());
        assertTrue(a.mIsEdited);
    }

    @Test
    public void storageNotMountedOrLow() throws Exception {
        PhotoEditorMainActivity a = edited(folder.getRoot());
        TransformTest.click(a, R.id.action_bar_save);
        // Low: the notice, the dialog stays and nothing is written.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        yes(a);
        assertEquals(string(R.string.alert_dialog_not_enough_mem_unable_save_file), toast());
        assertFalse(saved("quad").exists());
        assertTrue(a.mSaveDialog.isShowing());

        // Not mounted: the notice; nothing saved, undone or opened.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        yes(a);
        assertEquals(string(R.string.alert_dialog_sdcard_not_available), toast());
        assertFalse(saved("quad").exists());
        ShadowToast.reset();
        TransformTest.click(a, R.id.action_bar_undo);
        assertEquals(string(R.string.alert_dialog_sdcard_not_available), toast());
        assertEquals(200, a.mImageData.getWidth());
        a.onOptionsItemSelected(R.id.photoeditor_menu_open);
        assertEquals(string(R.string.alert_dialog_sdcard_not_available), toast());
        assertNull(shadowOf(a).getNextStartedActivity());

        // Low at start: the notice and the activity finishes.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PhotoEditorMainActivity b = org.robolectric.Robolectric.buildActivity(PhotoEditorMainActivity.class).create().get();
        assertTrue(b.isFinishing());
        assertEquals(string(R.string.alert_dialog_not_enough_mem_unable_launch_app), toast());
    }
}
