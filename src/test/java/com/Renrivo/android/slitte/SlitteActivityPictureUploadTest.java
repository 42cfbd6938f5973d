/*
 * Drives the picture request from a page in the welcome tapp's WebView and checks both ways a
 * picked image reaches the server. One is a camera capture written to the output file named by the
 * capture intent; the other is a gallery file returned as a file URI. In each case the activity
 * answers the page with a JavaScript call carrying the uploaded picture's URL, which the test
 * downloads and compares byte for byte with what it wrote. A gallery URI whose file does not exist
 * is answered with null. write and read are plain file and URL helpers.
 */
package com.Renrivo.android.slitte;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.Renrivo.android.slitte.web.NewChaynsRequestHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlitteActivityPictureUploadTest {

    /**
     * These bytes are compared byte for byte after the round trip through the server.
     */
    private static final byte[] PHOTO = "JPEG-bytes-of-a-photo".getBytes();

    @Test
    public void cameraPictureIsUploadedAndItsUrlGoesToThePage() throws Exception {
        WelcomeTappHost host = WelcomeTappHost.start();

        // The callback named in the call is the one awaited below with host.await.
        host.call("chayns://chaynsCall(21,'pictureDone()')");
        ShadowActivity.IntentForResult chooser = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(NewChaynsRequestHandler.INTENT_IMAGE_CHOOSER, chooser.requestCode);
        // The first of the chooser's initial intents is the camera capture; its EXTRA_OUTPUT names
        // the file the picture must end up in.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // the camera app writes the photo to the file it was given and answers without data
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(new File(output.getPath()), PHOTO);
        // RESULT_OK with null data, as a camera answers after saving to EXTRA_OUTPUT; the activity
        // has to take the picture from that file.
        shadowOf(host.activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);

        String js = host.await("javascript:pictureDone('");
        // Strips the prefix and the last two characters, the closing quote and parenthesis,
        // leaving the URL: javascript:pictureDone('U') gives U.
        String url = js.substring("javascript:pictureDone('".length(), js.length() - 2);
        // The URL as the assertion message shows the actual value on failure.
        assertTrue(url, url.startsWith(System.getProperty("slitte.server") + "/SlitteData/Pictures/"));
        assertArrayEquals(PHOTO, read(url));
    }

    @Test
    public void galleryPictureWithoutMediaRowIsCopiedAndUploaded_unreadableOneAnswersNull() throws Exception {
        WelcomeTappHost host = WelcomeTappHost.start();
        File picked = new File(host.activity.getCacheDir(), "picked.png");
        write(picked, PHOTO);

        host.call("chayns://chaynsCall(21,'pictureDone()')");
        Intent chooser = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        // A plain file URI has no MediaStore row behind it, so the image has to be read from the
        // file itself.
        shadowOf(host.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        String js = host.await("javascript:pictureDone('");
        assertArrayEquals(PHOTO, read(js.substring("javascript:pictureDone('".length(), js.length() - 2)));

        host.call("chayns://chaynsCall(21,'pictureDone()')");
        chooser = shadowOf(host.activity).getNextStartedActivityForResult().intent;
        // The second pick names a file that was never written; the page must get pictureDone(null)
        // instead of a URL.
        shadowOf(host.activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(host.activity.getCacheDir(), "gone.png"))));
        assertEquals("javascript:pictureDone(null)", host.await("javascript:pictureDone(null"));
    }

    private static void write(File _file, byte[] _bytes) throws Exception {
        // Creates missing parent directories, for example those of the camera's output path.
        _file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(_file)) {
            out.write(_bytes);
        }
    }

    private static byte[] read(String _url) throws Exception {
        try (InputStream in = new URL(_url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies in 4096-byte chunks until read reports the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
