package com.sec.android.mimage.photoeditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

/**
 * Plays the phone's part for the tests and the start: external storage mounted with free space,
 * the media-store stand-in registered and filled, the activity launched and its looper run, and
 * the other apps (gallery, camera, sender) where a job calls on them.
 */
final class Phone {
    private static long sModified = 1000000000L;

    private Phone() {
    }

    /**
     * External storage mounted at a phone's path (the editor takes file:// URIs under
     * /mnt/sdcard as paths) with 2 GB free, and an empty media store.
     */
    static void boot() throws Exception {
        File storage = new File(Files.createTempDirectory("phone").toFile(), "mnt/sdcard");
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 19, 1 << 19);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    /** Copies an image into DCIM/ and adds its media-store row, newer than any before it. */
    static Uri addImage(File source) throws Exception {
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        File copy = new File(dcim, source.getName());
        Files.copy(source.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String name = source.getName().toLowerCase();
        String ext = name.substring(name.lastIndexOf('.') + 1);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, copy.getPath());
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/" + (ext.equals("jpg") ? "jpeg" : ext));
        values.put(MediaStore.Images.Media.DATE_MODIFIED, sModified++);
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Adds the folder's images in name order, so the last name is the newest. */
    static Uri[] addImages(File folder) throws Exception {
        File[] files = folder.listFiles((dir, n) -> n.toLowerCase().matches(".*\\.(jpe?g|png|gif|bmp)"));
        Arrays.sort(files);
        Uri[] uris = new Uri[files.length];
        for (int i = 0; i < files.length; i++)
            uris[i] = addImage(files[i]);
        return uris;
    }

    static ActivityController<PhotoEditorMainActivity> launch(Intent intent) {
        ActivityController<PhotoEditorMainActivity> controller =
                Robolectric.buildActivity(PhotoEditorMainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static ActivityController<PhotoEditorMainActivity> launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Runs the main looper while real time passes for the editor's worker threads to post back. */
    static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap in the middle of the view. */
    static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
        idle();
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Two fingers on a row through (x, y), spread from `from` to `to` apart. */
    static void pinch(View v, float x, float y, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float[] d = {from, from, from + (to - from) / 2, to, to, to};
        int[] act = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_UP};
        for (int k = 0; k < act.length; k++) {
            int n = k == 0 || k == 5 ? 1 : 2;
            MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
            MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
            for (int i = 0; i < n; i++) {
                pp[i] = new MotionEvent.PointerProperties();
                pp[i].id = i;
                pc[i] = new MotionEvent.PointerCoords();
                pc[i].x = x + (i == 0 ? -d[k] : d[k]) / 2;
                pc[i].y = y;
            }
            MotionEvent e = MotionEvent.obtain(t, t, act[k], n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /**
     * A finger's drag on the editor through the points (x, y pairs in view pixels), paced as a
     * finger: after each move it waits until the selection thread has taken the point, and after
     * the lift until that thread has ended. A shape starts where the drag passes the 20 px slop.
     */
    static void drag(PhotoEditorMainActivity a, float... xy) throws Exception {
        SelectRegionView v = a.mImageView;
        java.lang.reflect.Field running = SelectRegionView.class.getDeclaredField("mRunningThread");
        running.setAccessible(true);
        touch(v, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            touch(v, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
            android.graphics.Point want = a.mObjectSelFilter.getMode() >= 6 ? imagePoint(a, xy[i], xy[i + 1])
                    : new android.graphics.Point((int) xy[i], (int) xy[i + 1]);
            for (int t = 0; t < 500 && !v.p.equals(want); t++)
                Thread.sleep(10);
            org.junit.Assert.assertEquals("the selection thread took the point", want, v.p);
            Thread.sleep(20);
        }
        touch(v, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
        for (int t = 0; t < 500 && running.getBoolean(v); t++)
            Thread.sleep(10);
        org.junit.Assert.assertFalse("the selection thread ended", running.getBoolean(v));
        idle();
    }

    /** The image pixel under a view point, as the editor maps a touch. */
    static android.graphics.Point imagePoint(PhotoEditorMainActivity a, float x, float y) {
        ImageData d = a.mImageData;
        return new android.graphics.Point((int) ((x - d.getPaddingX()) / d.getZoomScaleFromOriginal()),
                (int) ((y - d.getPaddingY()) / d.getZoomScaleFromOriginal()));
    }

    /** Writes a w x h image of one colour, as JPEG or PNG by the name's ending. */
    static File image(File dir, String name, int w, int h, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return write(b, new File(dir, name));
    }

    /** Writes the picture as JPEG or PNG by the name's ending. */
    static File write(Bitmap b, File f) throws Exception {
        try (FileOutputStream stream = new FileOutputStream(f)) {
            b.compress(f.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, stream);
        }
        return f;
    }

    /** Adds the image to the media store, launches and taps its (newest) launcher thumbnail. */
    static PhotoEditorMainActivity openFromLauncher(File image) throws Exception {
        addImage(image);
        PhotoEditorMainActivity a = launch().get();
        tap(a.findViewById(R.id.imagebackground1));
        return a;
    }

    /** Draws the window as the screen shows it and writes it as PNG. */
    static File screenshot(Activity activity, File out) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        return write(screen, out);
    }
}
