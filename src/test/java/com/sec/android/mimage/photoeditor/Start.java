package com.sec.android.mimage.photoeditor;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The README's start: runs PhotoEditorMainActivity under Robolectric as a phone launches it, with
 * the images of a folder in the media store, and writes the screen as PNG.
 * Arguments: FOLDER OUT.png [--open N | --share N] (N counts the folder's images from 1, in name
 * order): --open taps the thumbnail of image N in the launcher, --share sends image N from
 * another app.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\n", args));
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure f : result.getFailures())
            System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String[] args = System.getProperty("start.args").split("\n");
        Phone.boot();
        android.net.Uri[] uris = Phone.addImages(new File(args[0]));
        PhotoEditorMainActivity activity;
        if (args.length > 3 && args[2].equals("--share")) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("image/*")
                    .putExtra(Intent.EXTRA_STREAM, uris[Integer.parseInt(args[3]) - 1]);
            activity = Phone.launch(send).get();
        } else {
            activity = Phone.launch().get();
            if (args.length > 3 && args[2].equals("--open")) {
                // The newest image is in the first slot.
                int slot = uris.length - Integer.parseInt(args[3]);
                int id = activity.getResources().getIdentifier("imagebackground" + (slot + 1), "id",
                        activity.getPackageName());
                Phone.tap(activity.findViewById(id));
            }
        }
        System.out.println("screen: " + Phone.screenshot(activity, new File(args[1]).getAbsoluteFile()));
    }
}
