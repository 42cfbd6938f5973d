package com.Renrivo.android.barcode.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Erzeugt QR-Codes (als Bitmap oder als Base64-PNG) mit ZXing
 */
public class BarcodeUtils
{
	/**
	 * @return den QR-Code von _strContent als Bitmap _iWidth x _iHeight, null wenn er nicht erzeugt werden kann
	 */
	public static Bitmap createQRCode(final String _strContent, final int _iWidth, final int _iHeight)
	{
		final Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		// Quiet zone of one module instead of ZXing's larger default.
		hints.put(EncodeHintType.MARGIN, 1);

		final BitMatrix matrix;
		try
		{
			matrix = new QRCodeWriter().encode(_strContent, BarcodeFormat.QR_CODE, _iWidth, _iHeight, hints);
		}
		catch (WriterException e)
		{
			e.printStackTrace();
			return null;
		}

		// The size is read back from the matrix because ZXing enlarges it when the requested size
		// is too small for the code.
		final int iWidth = matrix.getWidth();
		final int iHeight = matrix.getHeight();
		final int[] pixels = new int[iWidth * iHeight];
		for (int y = 0; y < iHeight; y++)
		{
			final int iOffset = y * iWidth;
			for (int x = 0; x < iWidth; x++)
			{
				// Pixels are row-major with stride iWidth. Example: 200x200 gives 40000 pixels,
				// with (x, y) at y*200+x.
				pixels[iOffset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}

		final Bitmap bitmap = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, iWidth, 0, 0, iWidth, iHeight);
		return bitmap;
	}

	/**
	 * @return den QR-Code als PNG in Base64 (ohne Zeilenumbrueche), null wenn er nicht erzeugt werden kann
	 */
	public static String createQRCodeBase64(final String _strContent, final int _iWidth, final int _iHeight)
	{
		final Bitmap bitmap = createQRCode(_strContent, _iWidth, _iHeight);
		if (bitmap == null)
		{
			return null;
		}
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		// Recycled once compressed; the bitmap is local and is never returned.
		bitmap.recycle();
		return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
	}
}
