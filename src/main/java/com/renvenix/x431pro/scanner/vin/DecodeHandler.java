/*
 * Base handler for decoding work. The constructor gives a MultiFormatReader the caller's hints and
 * runs DecodeUtils.initOcrEnvironment. decode is an empty hook that subclasses fill in. The two
 * send helpers post scan_mode 1 messages to the activity's handler, which CaptureActivityHandler
 * reads. A success message carries a Result made from the text, an optional JPEG thumbnail and a
 * save path; a failure message carries a reason string. Nothing is sent when the activity has no
 * handler.
 */
package com.renvenix.x431pro.scanner.vin;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.renvenix.x431pro.scanner.vin.activity.CaptureActivity;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.Map;

/**
 * Base handler for decoding; reports barcode results to the capture
 * activity's handler.
 * 
 */
public class DecodeHandler extends Handler {

	protected final CaptureActivity activity;
	protected Context mContext;
	protected final MultiFormatReader multiFormatReader;

	public DecodeHandler(CaptureActivity activity, Map<DecodeHintType, Object> hints) {
		this.activity = activity;
		mContext=activity;
		multiFormatReader = new MultiFormatReader();
		multiFormatReader.setHints(hints);
		  
		DecodeUtils.initOcrEnvironment(activity);
	}

	public void decode(byte[] data, int width, int height) {
		
	}

	protected void sendBarcodeSucceededMessage(String text, String path,
			Bitmap source) {
		Handler handler = activity.getHandler();
		if (handler != null) {
			Result rawResult = new Result(text, null, null, null, new Date()
					.getTime());
			Message message = Message.obtain(handler,
					R.id.vin_decode_succeeded, rawResult);
			Bundle bundle = new Bundle();
			bundleThumbnail(source, bundle);
			bundle.putString("scan_bitmap_save_path", path);
			bundle.putInt("scan_mode", 1);
			message.setData(bundle);
			message.sendToTarget();
		}
	}

	protected void sendBarcodeFailedMessage(String failedMessage) {
		Handler handler = activity.getHandler();
		if (handler != null) {
			Message message = Message.obtain(handler, R.id.vin_decode_failed);
			Bundle bundle = new Bundle();
			bundle.putInt("scan_mode", 1);
			bundle.putString("scan_failed_message", failedMessage);
			message.setData(bundle);
			message.sendToTarget();
		}
	}

	/**
	 * Stores the bitmap as a quality-100 JPEG under barcode_bitmap with scale factor 1.0. A null
	 * source leaves both keys unset, so the receiver sees a null thumbnail and a scale of 0.
	 */
	protected static void bundleThumbnail(Bitmap source, Bundle bundle) {
		if (source != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			source.compress(Bitmap.CompressFormat.JPEG, 100, out);
			bundle.putByteArray("barcode_bitmap",
					out.toByteArray());
			bundle.putFloat("barcode_scaled_factor", 1.0f);
		}
	}
}
