/*
 * Tests the launcher screen the editor shows when started from the home screen. Images added to
 * the media store appear as thumbnails, newest first, and each remaining slot shows a default
 * picture. A launch without mounted storage ends at once with a notice. Both tests call Phone.boot
 * first, so external storage and the media store exist before the activity is built.
 */
package com.sec.android.mimage.photoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the pixel at the middle of the bitmap the view shows, so a one-colour test image is
     * recognised by its colour whatever scaling the thumbnail applied. It throws
     * ClassCastException if the view's drawable is not a BitmapDrawable.
     */
    private static int centre(ImageView v) {
        android.graphics.Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void launcherShowsNewestImagesFirstAndDefaultsInEmptySlots() throws Exception {
        Phone.boot();
        Phone.image(folder.getRoot(), "a.png", 300, 200, Color.RED);
        Phone.image(folder.getRoot(), "b.png", 200, 300, Color.BLUE);
        Phone.image(folder.getRoot(), "c.png", 150, 80, Color.GREEN); // the thumbnail's own size
        // addImages adds files in name order with rising DATE_MODIFIED, so c.png is newest and
        // must take slot 1, and a.png, the oldest, slot 3.
        Phone.addImages(folder.getRoot());

        PhotoEditorMainActivity activity = Phone.launch().get();

        assertEquals(Color.GREEN, centre(activity.findViewById(R.id.imageview1)));
        assertEquals(Color.BLUE, centre(activity.findViewById(R.id.imageview2)));
        assertEquals(Color.RED, centre(activity.findViewById(R.id.imageview3)));
        // Only three images exist, so slots 4 to 8 have nothing to show and must hold the default
        // drawable resource.
        int[] empty = { R.id.imageview4, R.id.imageview5, R.id.imageview6,
                R.id.imageview7, R.id.imageview8 };
        for (int id : empty) {
            ImageView v = activity.findViewById(id);
            assertEquals(R.drawable.photoeditor_default_image, shadowOf(v.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void unmountedStorageShowsToastAndFinishes() throws Exception {
        Phone.boot();
        // Set after boot, which mounted storage, so this state replaces it before the activity is
        // created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);

        // Only create runs, not setup; the assertions show that creation alone is enough for the
        // activity to finish and raise the toast.
        PhotoEditorMainActivity activity = Robolectric.buildActivity(PhotoEditorMainActivity.class).create().get();

        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.alert_dialog_sdcard_not_available), ShadowToast.getTextOfLatestToast());
    }
}
