/*
 * Checks both answers to the page's QR code call. With a callback name, the code comes back inside
 * a JavaScript call as Base64 PNG text; without one, BarcodeActivity opens and shows it. Both
 * images are decoded back to the original content. A third call shows that escaped quotes and
 * spaces reach the activity's extra intact.
 */
package com.Renrivo.android.barcode.core;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.widget.ImageView;

import com.Renrivo.android.slitte.BarcodeActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.WelcomeTappHost;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives bitmaps real pixels, which the QR reader needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarcodeUtilsTest {

    private static final String DATA = "http://qr.example/qr/?q=60021-08255";

    @Test
    public void pageGetsItsQRCodeAsBase64Png_orTheBarcodeScreenWithoutCallback() throws Exception {
        WelcomeTappHost host = WelcomeTappHost.start();

        host.call("chayns://chaynsCall(33,'" + DATA + "','qrDone()')");
        String js = host.lastLoaded();
        String prefix = "javascript:qrDone('";
        assertEquals(prefix, js.substring(0, prefix.length()));
        // Cuts off the prefix and the last two characters, the closing quote and parenthesis,
        // leaving only the Base64 text.
        byte[] png = Base64.decode(js.substring(prefix.length(), js.length() - 2), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(512, bitmap.getWidth());
        assertEquals(DATA, decode(bitmap));

        // The same content again, this time without a callback argument.
        host.call("chayns://chaynsCall(33,'" + DATA + "')");
        Intent shown = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(BarcodeActivity.class.getName(), shown.getComponent().getClassName());
        BarcodeActivity screen = Robolectric.buildActivity(BarcodeActivity.class, shown).setup().get();
        ImageView image = (ImageView) screen.findViewById(R.id.ivBarcodeQRCode);
        assertEquals(DATA, decode(((BitmapDrawable) image.getDrawable()).getBitmap()));

        // the content as the page gave it: spaces and quotes stay
        host.call("chayns://chaynsCall(33,'Anna\\'s Tisch \"4\"')");
        assertEquals("Anna's Tisch \"4\"", shadowOf(host.activity).getNextStartedActivity().getStringExtra(BarcodeActivity.INTENT_QR_CODE_DATA));
    }

    /** the text of the QR code in this bitmap */
    public static String decode(Bitmap _bitmap) throws Exception {
        // Fills the array with ARGB pixels row by row; RGBLuminanceSource turns these into gray
        // levels for the binarizer.
        int[] pixels = new int[_bitmap.getWidth() * _bitmap.getHeight()];
        _bitmap.getPixels(pixels, 0, _bitmap.getWidth(), 0, 0, _bitmap.getWidth(), _bitmap.getHeight());
        // QRCodeReader throws if it finds no code, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(_bitmap.getWidth(), _bitmap.getHeight(), pixels)))).getText();
    }
}
