/*
 * Shows a QR code at full size with an optional user name below it. The image either comes from
 * PNG bytes in the intent or is generated from a string at 512 by 512 pixels. Without a usable
 * image the activity closes at once, and the up arrow closes it too.
 */
package com.Renrivo.android.slitte;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Renrivo.android.barcode.core.BarcodeUtils;
import com.Renrivo.android.helpers.Logger;

/**
 * Zeigt einen QR-Code gross an. INTENT_QR_CODE_DATA ist der Inhalt (String, von der JS-Schnittstelle)
 * oder das fertige PNG (byte[], vom QR-Code-Widget, dann mit dem Namen aus INTENT_USERNAME_DATA).
 */
public class BarcodeActivity extends BaseActivity {

	public static final String INTENT_QR_CODE_DATA = "INTENT_QR_CODE_DATA";
	public static final String INTENT_USERNAME_DATA = "INTENT_USERNAME_DATA";

	private static final int QR_CODE_SIZE = 512;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.enter();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode);

		ImageView ivQRCode = (ImageView) findViewById(R.id.ivBarcodeQRCode);
		TextView tvUserName = (TextView) findViewById(R.id.tvBarcodeUserName);

		// The extra is read as a plain Object because its type decides how the bitmap is made.
		Object data = getIntent().getExtras() != null ? getIntent().getExtras().get(INTENT_QR_CODE_DATA) : null;
		Bitmap bmpQRCode = null;
		if (data instanceof byte[]) {
			// decodeByteArray returns null for bytes it cannot decode, which leads to the finish
			// below.
			bmpQRCode = BitmapFactory.decodeByteArray((byte[]) data, 0, ((byte[]) data).length);
		} else if (data instanceof String && !TextUtils.isEmpty((String) data)) {
			bmpQRCode = BarcodeUtils.createQRCode((String) data, QR_CODE_SIZE, QR_CODE_SIZE);
		}

		// Null here covers a missing extra, an empty string, undecodable bytes, any other type, or
		// a null result from createQRCode.
		if (bmpQRCode == null) {
			finish();
			return;
		}
		ivQRCode.setImageBitmap(bmpQRCode);

		String strUserName = getIntent().getStringExtra(INTENT_USERNAME_DATA);
		// An absent or empty name hides the text view entirely instead of leaving an empty gap.
		if (!TextUtils.isEmpty(strUserName)) {
			tvUserName.setText(strUserName);
			tvUserName.setVisibility(View.VISIBLE);
		} else {
			tvUserName.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow just closes this screen; every other item goes to the default handling.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
