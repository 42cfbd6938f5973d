/*
 * Follows a scan from a page call through CameraActivity and back. The page's call starts the
 * camera screen for a result, and preview frames fed in decide when it finishes. Its result,
 * handed back to the host, must reach the page's callback with the decoded text. A second test
 * checks that without a camera the screen cancels itself.
 */
package com.Renrivo.android.barcode.activities;

import android.app.Activity;
import android.hardware.Camera;

import com.Renrivo.android.slitte.WelcomeTappHost;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    private static final int W = 320;
    private static final int H = 240;

    @Test
    public void scannedQRCodeReachesThePageThatAskedForIt() throws Exception {
        // Registers camera 0 so the activity finds a device to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        WelcomeTappHost host = WelcomeTappHost.start();

        host.call("chayns://chaynsCall(34,'qrScanned()')");
        // The page's call must have started an activity for result with the camera request code.
        ShadowActivity.IntentForResult scan = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(CameraActivity.REQUEST_IMAGE_CAPTURE, scan.requestCode);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, scan.intent).setup().get();

        // the camera delivers an empty frame, then one with the card's QR code
        Camera device = Camera.open(0);
        Camera.Parameters parameters = device.getParameters();
        // The frame buffers below are sized for this 320 x 240 preview.
        parameters.setPreviewSize(W, H);
        device.setParameters(parameters);
        // A frame with no code in it must leave the activity running.
        camera.onPreviewFrame(new byte[W * H * 3 / 2], device);
        assertTrue("still scanning", !camera.isFinishing());
        camera.onPreviewFrame(frame("P-1001;4711"), device);

        assertTrue(camera.isFinishing());
        // Hands the camera's result code and intent back to the host, as the system would.
        shadowOf(host.activity).receiveResult(scan.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        assertEquals("javascript:qrScanned(\"P-1001;4711\");", host.lastLoaded());
    }

    @Test
    public void withoutCameraTheScanIsCancelled() {
        // With no camera info registered, setup alone must finish the activity with
        // RESULT_CANCELED.
        ShadowCamera.clearCameraInfo();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();

        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }

    /** NV21 preview frame (luminance plane first) showing _strText as a QR code */
    private static byte[] frame(String _strText) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(_strText, BarcodeFormat.QR_CODE, H, H);
        // An NV21 frame holds W*H luminance bytes plus half as many chroma bytes: 320*240*3/2 =
        // 115200 bytes. Here the chroma part stays zero.
        byte[] data = new byte[W * H * 3 / 2];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                // The code is 240 x 240, so columns 240 to 319 stay white; the width check keeps
                // get() inside the matrix.
                boolean black = x < matrix.getWidth() && matrix.get(x, y);
                data[y * W + x] = (byte) (black ? 0 : 255);
            }
        }
        return data;
    }
}
