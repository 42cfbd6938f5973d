/*
 * Scans for a QR code with the camera and returns its text as the activity result. The camera is
 * opened in onResume and released in onPause. The preview starts once both the camera and the
 * surface exist: whichever of onResume and surfaceCreated comes second starts it, because
 * startPreview returns early without a camera. Each preview frame goes through decodeFrame, and
 * the first frame that yields text ends the activity with RESULT_OK. No camera, or a camera that
 * fails to open, ends it with RESULT_CANCELED.
 */
package com.Renrivo.android.barcode.activities;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.Renrivo.android.helpers.Logger;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Liest einen QR-Code aus den Vorschaubildern der Kamera und gibt seinen Text als Ergebnis (INTENT_QR_CODE_RESULT) zurueck.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback
{
	public static final String INTENT_QR_CODE_RESULT = "INTENT_QR_CODE_RESULT";
	public static final int REQUEST_IMAGE_CAPTURE = 100;

	private static final int CAMERA_ID = 0;

	private Camera m_camera = null;
	private SurfaceView m_surfaceView = null;
	/**
	 * Set by the surface callbacks so onResume knows whether the surface already exists or whether
	 * surfaceCreated will start the preview later.
	 */
	private boolean m_hasSurface = false;

	@Override
	protected void onCreate(final Bundle _savedInstanceState)
	{
		super.onCreate(_savedInstanceState);
		Logger.enter();
		m_surfaceView = new SurfaceView(this);
		m_surfaceView.getHolder().addCallback(this);
		setContentView(m_surfaceView);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Logger.enter();
		if (Camera.getNumberOfCameras() == 0)
		{
			Logger.e("No camera");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		try
		{
			// Camera.open throws a RuntimeException when the camera is in use or access is
			// refused.
			m_camera = Camera.open(CAMERA_ID);
		}
		catch (RuntimeException e)
		{
			Logger.e("Camera not available: " + e.getMessage());
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		if (m_hasSurface)
		{
			startPreview(m_surfaceView.getHolder());
		}
	}

	@Override
	protected void onPause()
	{
		// The camera is released on every pause because onResume opens it again each time.
		stopCamera();
		super.onPause();
	}

	@Override
	public void surfaceCreated(final SurfaceHolder _holder)
	{
		m_hasSurface = true;
		startPreview(_holder);
	}

	@Override
	public void surfaceChanged(final SurfaceHolder _holder, final int _format, final int _width, final int _height)
	{
	}

	@Override
	public void surfaceDestroyed(final SurfaceHolder _holder)
	{
		m_hasSurface = false;
	}

	private void startPreview(final SurfaceHolder _holder)
	{
		if (m_camera == null)
		{
			return;
		}
		try
		{
			final Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(CAMERA_ID, info);
			// getRotation gives 0 to 3, so multiplying by 90 gives degrees. For a sensor mounted
			// at 90, portrait gives (90 - 0 + 360) % 360 = 90 and rotation 1 gives (90 - 90 + 360)
			// % 360 = 0; the +360 keeps the value positive before the modulo.
			final int iDegrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
			m_camera.setDisplayOrientation((info.orientation - iDegrees + 360) % 360);

			final Camera.Parameters parameters = m_camera.getParameters();
			if (parameters.getSupportedFocusModes() != null
			        && parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
			{
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				m_camera.setParameters(parameters);
			}

			m_camera.setPreviewDisplay(_holder);
			m_camera.setPreviewCallback(this);
			m_camera.startPreview();
		}
		catch (IOException e)
		{
			Logger.e("Preview failed: " + e.getMessage());
		}
	}

	private void stopCamera()
	{
		if (m_camera != null)
		{
			m_camera.setPreviewCallback(null);
			m_camera.stopPreview();
			m_camera.release();
			m_camera = null;
		}
	}

	@Override
	public void onPreviewFrame(final byte[] _data, final Camera _camera)
	{
		final Camera.Size size = _camera.getParameters().getPreviewSize();
		final String strText = decodeFrame(_data, size.width, size.height);
		if (strText != null)
		{
			deliverResult(strText);
		}
	}

	/**
	 * Sucht in einem Vorschaubild (YUV/NV21, die ersten _iWidth*_iHeight Bytes sind die Helligkeit) einen QR-Code
	 *
	 * @return den Text des QR-Codes oder null, wenn keiner erkannt wurde
	 */
	public static String decodeFrame(final byte[] _data, final int _iWidth, final int _iHeight)
	{
		// The crop covers the whole frame, and the final false means the image is not mirrored.
		final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(_data, _iWidth, _iHeight, 0, 0, _iWidth, _iHeight, false);
		final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try
		{
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
		}
		catch (ReaderException e)
		{
			// ReaderException also covers a code that was found but failed its checks; every such
			// frame yields null, and scanning goes on with the next frame.
			return null;
		}
	}

	private void deliverResult(final String _strText)
	{
		Logger.i("QR-Code: " + _strText);
		// Stopping first clears the preview callback, so later frames no longer call
		// deliverResult.
		stopCamera();
		final Intent result = new Intent();
		result.putExtra(INTENT_QR_CODE_RESULT, _strText);
		setResult(RESULT_OK, result);
		finish();
	}
}
