/*
 * Tests the routes by which an image reaches the editor: a tap on a launcher thumbnail, Enter on a
 * focused one, a gallery pick, a camera photo, and a share from another app. Each test writes a
 * one-colour image through Phone and opens it by one route. assertEditorShows then checks that the
 * editor's ImageData has that image's size and colour. The gallery and camera are played through
 * ShadowActivity results, and the share arrives as the launch intent.
 */
package com.sec.android.mimage.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** The four ways an image reaches the editor; each checks the editor holds its pixels. */
@RunWith(RobolectricTestRunner.class)
public class OpenImageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Width and height must match exactly; the centre pixel may differ by up to 7 per channel so
     * that JPEG loss is allowed for.
     */
    static void assertEditorShows(PhotoEditorMainActivity activity, int w, int h, int color) {
        ImageData data = activity.mImageData;
        assertNotNull("editor holds no image", data);
        assertEquals(w, data.getWidth());
        assertEquals(h, data.getHeight());
        // getInput is read as row-major ARGB, w pixels per row; for 320 by 240 the index is 120 *
        // 320 + 160 = 38560.
        int centre = data.getInput()[h / 2 * w + w / 2];
        assertTrue(String.format("centre %08x", centre), Math.abs(Color.red(centre) - Color.red(color)) < 8
                && Math.abs(Color.green(centre) - Color.green(color)) < 8
                && Math.abs(Color.blue(centre) - Color.blue(color)) < 8);
    }

    @Test
    public void tapOnThumbnailOpensItsImage() throws Exception {
        Phone.boot();
        PhotoEditorMainActivity activity = Phone.openFromLauncher(
                Phone.image(folder.getRoot(), "red.png", 300, 200, Color.RED));

        assertEditorShows(activity, 300, 200, Color.RED);
        // The title view shows the opened file's name.
        assertEquals("red.png", ((TextView) activity.findViewById(R.id.file_name)).getText().toString());
    }

    @Test
    public void enterOnFocusedThumbnailOpensItsImage() throws Exception {
        Phone.boot();
        Phone.addImage(Phone.image(folder.getRoot(), "red.png", 300, 200, Color.RED));
        PhotoEditorMainActivity activity = Phone.launch().get();

        // A D-pad user: the screen leaves touch mode and the thumbnail takes focus.
        assertTrue(activity.findViewById(R.id.launcher_thumbnail1).requestFocusFromTouch());
        // Enter reaches the activity as a key-up, which opens the image of the focused thumbnail.
        activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        Phone.idle();

        assertEditorShows(activity, 300, 200, Color.RED);
    }

    @Test
    public void galleryButtonOpensThePickedImage() throws Exception {
        Phone.boot();
        Uri picked = Phone.addImage(Phone.image(folder.getRoot(), "green.jpg", 320, 240, Color.GREEN));
        PhotoEditorMainActivity activity = Phone.launch().get();

        Phone.tap(activity.findViewById(R.id.btn_sel));
        // The gallery button starts ACTION_PICK for a result; returning RESULT_OK with the row's
        // URI as data plays the gallery.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Phone.idle();

        assertEditorShows(activity, 320, 240, Color.GREEN);
    }

    @Test
    public void cameraButtonOpensTheCapturedPhoto() throws Exception {
        Phone.boot();
        PhotoEditorMainActivity activity = Phone.launch().get();

        Phone.tap(activity.findViewById(R.id.btn_cap));
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera writes its photo to EXTRA_OUTPUT.
        File photo = Phone.image(folder.getRoot(), "photo.jpg", 400, 300, Color.BLUE);
        try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(
                (Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(java.nio.file.Files.readAllBytes(photo.toPath()));
        }
        // The result carries no data, so the editor has to load the photo from the EXTRA_OUTPUT
        // URI it chose itself.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Phone.idle();

        assertEditorShows(activity, 400, 300, Color.BLUE);
    }

    @Test
    public void imageSharedByAnotherAppOpensInTheEditor() throws Exception {
        Phone.boot();
        Uri shared = Phone.addImage(Phone.image(folder.getRoot(), "yellow.png", 200, 200, Color.YELLOW));

        // Another app's share: ACTION_SEND whose EXTRA_STREAM is the media row, opened during
        // setup without any tap.
        PhotoEditorMainActivity activity = Phone.launch(new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, shared)).get();

        assertEditorShows(activity, 200, 200, Color.YELLOW);
    }
}
