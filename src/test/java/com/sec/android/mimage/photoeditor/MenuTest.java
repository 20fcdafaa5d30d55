/*
 * Tests the editor's overflow menu entries (open, capture, share via, set as), Back and home, and
 * the media-scanner broadcast. Most tests start from SaveTest.edited, an image turned once so the
 * editor counts it as edited. They pick menu items through onOptionsItemSelected, then call
 * Phone.idle so the editor's worker threads can post back. Other apps are played through
 * ShadowActivity: the test reads the intent the editor started and answers it with receiveResult.
 * On an edited image each of these actions first asks whether to save, and the started intent
 * appears only after that dialog is answered.
 */
package com.sec.android.mimage.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

/** The overflow menu (open, capture, share via, set as), Back and home, and the media-scanner broadcast. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The editor's overflow menu as the action bar prepares it. */
    private static Menu menu(PhotoEditorMainActivity a) {
        // The PopupMenu only supplies an empty Menu anchored to the file-name view;
        // onPrepareOptionsMenu fills it, since callers look items up by id afterwards. A fresh
        // menu on each call reflects the editor's current state.
        Menu menu = new android.widget.PopupMenu(a, a.findViewById(R.id.file_name)).getMenu();
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Delivers Back as a key-up straight to onKeyUp, then runs the looper so a dialog, the
     * launcher or finishing has taken effect before the caller asserts.
     */
    private static void back(PhotoEditorMainActivity a) throws Exception {
        Thread.sleep(300); // Back is ignored for 250 ms after onResume
        a.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Phone.idle();
    }

    /**
     * Clicks a dialog button by view id and lets the work it posts run.
     */
    private static void click(android.app.Dialog d, int id) {
        d.findViewById(id).performClick();
        Phone.idle();
    }

    @Test
    public void openAndCaptureFromTheMenuAskingToSaveWhenEdited() throws Exception {
        PhotoEditorMainActivity a = SaveTest.edited(folder.getRoot());
        Uri other = Phone.addImage(Phone.image(folder.getRoot(), "cyan.png", 240, 160, Color.CYAN));
        ShadowActivity shadow = shadowOf(a);

        // The image is edited, so Open asks to save first; Cancel closes the question and starts
        // nothing.
        a.onOptionsItemSelected(menu(a).findItem(R.id.photoeditor_menu_open));
        Phone.idle();
        assertTrue(a.mSaveQuestionDialog.isShowing());
        click(a.mSaveQuestionDialog, R.id.popup_question_btn_cancel);
        assertNull(shadow.getNextStartedActivity());

        // No drops the edit and starts the gallery pick at once; answering with the cyan row's URI
        // makes the editor load that image.
        a.onOptionsItemSelected(menu(a).findItem(R.id.photoeditor_menu_open));
        Phone.idle();
        click(a.mSaveQuestionDialog, R.id.popup_question_btn_no);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(other));
        Phone.idle();
        OpenImageTest.assertEditorShows(a, 240, 160, Color.CYAN);

        // Unedited: the camera at once.
        a.onOptionsItemSelected(menu(a).findItem(R.id.photoeditor_menu_capture));
        Phone.idle();
        // The camera's part: the test writes a JPEG to the EXTRA_OUTPUT URI the editor chose, then
        // returns RESULT_OK with no data, so the editor must read the photo from that URI.
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        File photo = Phone.image(folder.getRoot(), "photo.jpg", 320, 240, Color.YELLOW);
        try (OutputStream out = a.getContentResolver().openOutputStream(
                (Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(Files.readAllBytes(photo.toPath()));
        }
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        Phone.idle();
        OpenImageTest.assertEditorShows(a, 320, 240, Color.YELLOW);
    }

    @Test
    public void yesSavesBeforeTheGalleryOpens() throws Exception {
        // Yes on the question opens the save dialog; the capture intent is started only after the
        // save has finished.
        PhotoEditorMainActivity a = SaveTest.edited(folder.getRoot());
        a.onOptionsItemSelected(menu(a).findItem(R.id.photoeditor_menu_capture));
        Phone.idle();
        click(a.mSaveQuestionDialog, R.id.popup_question_btn_yes);
        assertTrue(a.mSaveDialog.isShowing());
        SaveTest.yes(a);
        assertTrue(SaveTest.saved("quad").exists());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void shareViaAndSetAs() throws Exception {
        // A share target registered for ACTION_SEND of image/jpeg, so the share submenu lists it
        // first and its label and component can be checked.
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "com.example.mail";
        target.activityInfo.name = "com.example.mail.Compose";
        target.nonLocalizedLabel = "Mail";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), target);
        // The unedited image's URI is what share and set as must send as they are.
        PhotoEditorMainActivity a = TransformTest.open(folder.getRoot(), 300, 200);
        Uri opened = a.mCurrentImageUri;

        // Unedited: the opened image goes out at once.
        MenuItem share = menu(a).findItem(R.id.photoeditor_menu_share);
        // Selecting share fills its submenu from the package manager; performIdentifierAction then
        // acts as a tap on its first entry.
        a.onOptionsItemSelected(share);
        assertEquals("Mail", share.getSubMenu().getItem(0).getTitle().toString());
        share.getSubMenu().performIdentifierAction(share.getSubMenu().getItem(0).getItemId(), 0);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.example.mail.Compose", sent.getComponent().getClassName());
        assertEquals(opened, sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // Set as goes out wrapped in a chooser; the ACTION_ATTACH_DATA intent itself is the
        // chooser's EXTRA_INTENT.
        a.onOptionsItemSelected(menu(a).findItem(R.id.photoeditor_menu_setas));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent setas = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setas.getAction());
        assertEquals(opened, setas.getData());

        // Edited: saved first, then the saved file's media-store row goes out.
        Phone.tap(a.findViewById(R.id.menu_rotation));
        TransformTest.click(a, R.id.action_bar_rotation_90);
        TransformTest.done(a);
        share = menu(a).findItem(R.id.photoeditor_menu_share);
        a.onOptionsItemSelected(share);
        share.getSubMenu().performIdentifierAction(share.getSubMenu().getItem(0).getItemId(), 0);
        // Nothing starts until the save is confirmed; after Yes the stream is a content URI of the
        // saved file's media row, checked through its _data path.
        assertNull(shadowOf(a).getNextStartedActivity());
        SaveTest.yes(a);
        sent = shadowOf(a).getNextStartedActivity();
        Uri row = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", row.getScheme());
        try (android.database.Cursor c = a.getContentResolver().query(row, new String[] {"_data"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(SaveTest.saved("quad").getPath(), c.getString(0));
        }

        // A second turn makes the image edited again; quad.jpg now exists, so the save becomes
        // quad(1), and set as sends a file URI to it rather than a media row.
        Phone.tap(a.findViewById(R.id.menu_rotation));
        TransformTest.click(a, R.id.action_bar_rotation_90);
        TransformTest.done(a);
        a.onOptionsItemSelected(menu(a).findItem(R.id.photoeditor_menu_setas));
        Phone.idle();
        SaveTest.yes(a);
        setas = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, setas.getAction());
        assertEquals(Uri.fromFile(SaveTest.saved("quad(1)")), setas.getData());
    }

    @Test
    public void backCancelsAToolThenAsksToSaveThenShowsTheLauncher() throws Exception {
        PhotoEditorMainActivity a = SaveTest.edited(folder.getRoot());
        Phone.tap(a.findViewById(R.id.menu_rotation));
        TransformTest.click(a, R.id.action_bar_rotation_90);
        back(a); // in a tool: cancel
        // Mode 0 and width 200 show the pending 90-degree turn was dropped: the 300 by 200 image
        // is 200 wide after its one committed turn.
        assertEquals(0, a.mImageView.getImageViewMode());
        assertEquals(200, a.mImageData.getWidth());
        Phone.tap(a.findViewById(R.id.menu_crop));
        a.onOptionsItemSelected(android.R.id.home); // home as up: the same
        Phone.idle();
        assertEquals(0, a.mImageView.getImageViewMode());
        assertEquals(200, a.mImageData.getWidth());

        // With no tool open, Back on an edited image asks to save; No returns to the launcher
        // instead of finishing, and a further Back from the launcher finishes.
        back(a);
        assertTrue(a.mSaveDialog.isShowing());
        click(a.mSaveDialog, R.id.popup_question_btn_no);
        assertTrue(a.mIsLauncher);
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void backFinishesForASharedImage() throws Exception {
        // Back on an image received through ACTION_SEND finishes the activity at once instead of
        // showing the launcher.
        Phone.boot();
        Uri shared = Phone.addImage(Phone.image(folder.getRoot(), "s.png", 200, 150, Color.GREEN));
        PhotoEditorMainActivity a = Phone.launch(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, shared)).get();
        back(a);
        assertTrue(a.isFinishing());
    }

    /** Delivered as the host does (Robolectric's own registration drops the filter's file scheme). */
    @Test
    public void mediaScannerFinishedSetsTheScanState() throws Exception {
        // Starts from the state initScanState sets, so the final assertion shows what the
        // broadcast changed.
        MediaReceiver.initScanState();
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent finished = new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///mnt/sdcard"));
        // The receiver is looked up with the finished intent and its file data URI, must match
        // once, and is then built by class name and called directly.
        java.util.List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(finished, 0);
        assertEquals(1, receivers.size());
        for (ResolveInfo r : receivers)
            ((android.content.BroadcastReceiver) Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, finished);
        assertTrue(MediaReceiver.getScanState());
    }
}
