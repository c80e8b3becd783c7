/*
 * Drives the capture cycle on the thread that owns this handler. The constructor starts a
 * DecodeThread, starts camera preview and requests the first preview frame for decoding. Outcome
 * messages from the decode side are turned into CaptureActivity.ScanResult objects and passed to
 * activity.handleDecode. A take-picture message asks the camera for a still picture, which goes to
 * the decode thread's handler. The state field decides whether a new frame is requested, so each
 * outcome resets it to SUCCESS before anything else, and quitSynchronously sets DONE to stop the
 * loop.
 */
package com.renvenix.x431pro.scanner.vin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.renvenix.x431pro.scanner.vin.activity.CaptureActivity;
import com.renvenix.x431pro.scanner.vin.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * This class handles all the messaging which comprises the state machine for
 * capture.
 * 
 */
public final class CaptureActivityHandler extends Handler {

	private static final String TAG = CaptureActivityHandler.class
			.getSimpleName();

	private final CaptureActivity activity;
	private final DecodeThread decodeThread;
	/**
	 * PREVIEW while a frame is out for decoding, SUCCESS once an outcome has arrived and another
	 * frame may be requested, DONE after quitSynchronously; only SUCCESS lets
	 * restartPreviewAndDecode request a frame.
	 */
	private State state;
	private final CameraManager cameraManager;

	public enum State {
		PREVIEW, SUCCESS, DONE
	}

	public CaptureActivityHandler(CaptureActivity activity,
			Collection<BarcodeFormat> decodeFormats,
			Map<DecodeHintType, ?> baseHints, String characterSet,
			CameraManager cameraManager ) {
		this.activity = activity;
		decodeThread = new DecodeThread(activity, decodeFormats, baseHints,
				characterSet, new ViewfinderResultPointCallback(activity
						.getViewfinderView()));
		decodeThread.start();
		// Starting in SUCCESS is what lets the restartPreviewAndDecode call below actually request
		// the first frame.
		state = State.SUCCESS;

		this.cameraManager = cameraManager;
		// Preview must be running before a frame can be requested from it.
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {

		// The restart is forwarded to the decode thread's handler first, then a new frame is
		// requested if the state allows it.
		if (message.what == R.id.vin_restart_preview) {
			Message restartPreview = Message.obtain(decodeThread.getHandler(),
					R.id.vin_restart_preview);
			restartPreview.sendToTarget();
			restartPreviewAndDecode();
		} else if (message.what == R.id.vin_take_picture) {
			// The still picture is delivered to the decode thread as vin_decode_camera_ocr. A
			// false return goes to the activity's error-and-exit path; otherwise the loading view
			// replaces the action view while recognition runs.
			boolean requestState = cameraManager.requestTakePicture(decodeThread.getHandler(),
					R.id.vin_decode_camera_ocr);
			if(!requestState) {
				activity.displayFrameworkBugMessageAndExit();
			} else {
				activity.showActionView(false);
				activity.showLoadingView(true);
			}
			activity.drawViewfinder();
		} else if (message.what == R.id.vin_decode_succeeded) {
			// Resetting to SUCCESS lets a later restartPreviewAndDecode request another frame.
			state = State.SUCCESS;
			decodeSucceededProcess(message, activity, true);
		} else if (message.what == R.id.vin_decode_failed) {
			state = State.SUCCESS;
			Bundle bundle = message.getData();
			if (bundle != null) {
				// Mode 1 is the barcode path from DecodeHandler.sendBarcodeFailedMessage: it logs
				// the reason only when logging is on and requests the next frame at once, so live
				// scanning keeps looping. Mode 2 comes from DecodeUtils and shows a failure result
				// instead. Any other mode is ignored.
				if (bundle.getInt("scan_mode") == 1) {
					if(DeviceLog.MYLOG_SWITCH) {
		                String failedMessage = bundle
                                .getString("scan_failed_message");
                        DeviceLog.d(TAG, failedMessage);
                    }
					restartPreviewAndDecode();
				} else if (bundle.getInt("scan_mode") == 2) {// ocr
																				// 扫描
					decodeFailedProcessForOCR(message, activity, true);
				}
			}
		}
	}

	/**
	 * State becomes DONE first so restartPreviewAndDecode stops requesting frames. Then preview
	 * stops, the decode thread is told to quit, and this waits up to one second for that thread to
	 * end.
	 */
	public void quitSynchronously() {
		state = State.DONE;
		cameraManager.stopPreview();
		Message quit = Message.obtain(decodeThread.getHandler(), R.id.vin_quit);
		quit.sendToTarget();
		try {
			// Wait at most one second; should be enough time, and onPause()
			// will timeout quickly
			decodeThread.join(1000L);
		} catch (InterruptedException e) {
			// continue
		}

		// Be absolutely sure we don't send any queued up messages
		removeMessages(R.id.vin_decode_succeeded);
		// Outcome messages still queued here are dropped so none reach the activity after
		// shutdown.
		removeMessages(R.id.vin_decode_failed);
	}

	/**
	 * Requests exactly one frame, delivered to the decode thread as vin_decode; does nothing while
	 * a frame is pending (PREVIEW) or after DONE.
	 */
	private void restartPreviewAndDecode() {
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			cameraManager.requestPreviewFrame(decodeThread.getHandler(),
					R.id.vin_decode);
		}
	}

	/**
	 * Builds a ScanResult by scan_mode; isTakePicture is not read. Modes 1 and 0 expect
	 * message.obj to be a zxing Result and copy the thumbnail into a mutable ARGB_8888 bitmap.
	 * Mode 2 expects obj to be the recognized String, wraps it in a new Result stamped with the
	 * current time, hides the loading view and keeps the decoded bitmap immutable. Any other mode
	 * produces no result.
	 */
	public static void decodeSucceededProcess(Message message, CaptureActivity activity, boolean isTakePicture) {
		Bitmap barcode = null;
		float scaleFactor;
		Bundle bundle = message.getData();
		if (bundle != null) {
			if (bundle.getInt("scan_mode") == 1) {
				byte[] compressedBitmap = bundle
						.getByteArray("barcode_bitmap");
				if (compressedBitmap != null) {
					barcode = BitmapFactory.decodeByteArray(compressedBitmap, 0,
							compressedBitmap.length, null);
					// Mutable copy:
					barcode = barcode.copy(Bitmap.Config.ARGB_8888, true);
				}
				// Bundle.getFloat returns 0 when the key is absent, which happens whenever the
				// sender attached no image.
				scaleFactor = bundle
						.getFloat("barcode_scaled_factor");
				CaptureActivity.ScanResult scanResult = new CaptureActivity.ScanResult();
				scanResult.rawResult = (Result) message.obj;
				scanResult.barcode = barcode;
				scanResult.scaleFactor = scaleFactor;
				scanResult.fromLiveScan = true;
				scanResult.isBarcodeScan = true;
				scanResult.isSuccessed = true;
				scanResult.barcodeFilePath = bundle
						.getString("scan_bitmap_save_path");
				activity.handleDecode(scanResult);
			} else if (bundle.getInt("scan_mode") == 0) {
				byte[] compressedBitmap = bundle
						.getByteArray("barcode_bitmap");
				if (compressedBitmap != null) {
					barcode = BitmapFactory.decodeByteArray(compressedBitmap, 0,
							compressedBitmap.length, null);
					// Mutable copy:
					barcode = barcode.copy(Bitmap.Config.ARGB_8888, true);
				}
				scaleFactor = bundle
						.getFloat("barcode_scaled_factor");
				CaptureActivity.ScanResult scanResult = new CaptureActivity.ScanResult();
				scanResult.rawResult = (Result) message.obj;
				scanResult.barcode = barcode;
				scanResult.scaleFactor = scaleFactor;
				// Mode 0 differs from mode 1 only in these two flags being false.
				scanResult.fromLiveScan = false;
				scanResult.isBarcodeScan = false;
				scanResult.isSuccessed = true;
				scanResult.barcodeFilePath = bundle
						.getString("scan_bitmap_save_path");
				activity.handleDecode(scanResult);
			} else if (bundle.getInt("scan_mode") == 2) {// ocr
				// 扫描
				activity.showLoadingView(false);
				Result rawResult = new Result((String) message.obj, null, null,
						null, new Date().getTime());
				byte[] compressedBitmap = bundle
						.getByteArray("barcode_bitmap");
				if (compressedBitmap != null) {
					barcode = BitmapFactory.decodeByteArray(compressedBitmap, 0,
							compressedBitmap.length, null);
				}
				scaleFactor = bundle
						.getFloat("barcode_scaled_factor");
				CaptureActivity.ScanResult scanResult = new CaptureActivity.ScanResult();
				scanResult.rawResult = rawResult;
				scanResult.barcode = barcode;
				scanResult.scaleFactor = scaleFactor;
				scanResult.fromLiveScan = true;
				scanResult.isBarcodeScan = false;
				scanResult.isSuccessed = true;
				scanResult.barcodeFilePath = bundle
						.getString("scan_bitmap_save_path");
				activity.handleDecode(scanResult);
			}
		}
	}

	/**
	 * 解码失败，ocr预览已经停止，需要重启预览
	 * 
	 * @param message
	 * @param activity
	 * @param isTakePicture
	 */
	public static void decodeFailedProcessForOCR(Message message,
			CaptureActivity activity, boolean isTakePicture) {
		Bitmap barcode = null;
		float scaleFactor;
		Bundle bundle = message.getData();

		activity.showLoadingView(false);
		
		byte[] compressedBitmap = bundle
				.getByteArray("barcode_bitmap");
		if (compressedBitmap != null) {
			barcode = BitmapFactory.decodeByteArray(compressedBitmap, 0, compressedBitmap.length, null);
		}
		
		scaleFactor = bundle
				.getFloat("barcode_scaled_factor");

		// The text shown for a failure is the localized recognition-failed tip, and the save path
		// stays null because no file is reported.
		Result rawResult = new Result(activity.getResources().getString(R.string.vin_recognition_faild_tips), null, null,
				null, new Date().getTime());
		
		CaptureActivity.ScanResult scanResult = new CaptureActivity.ScanResult();
		scanResult.rawResult = rawResult;
		scanResult.barcode = barcode;
		scanResult.scaleFactor = scaleFactor;
		scanResult.fromLiveScan = true;
		scanResult.isBarcodeScan = false;
		scanResult.isSuccessed = false;
		scanResult.barcodeFilePath = null;
		activity.handleDecode(scanResult);
		
		// The preview is restarted only for the take-picture flow, and only if the activity still
		// has a camera manager.
		if (isTakePicture) {
			if (activity.getCameraManager() != null) {
				activity.getCameraManager().startPreview();
			}
		}
	}

	public State getState() {
		return state;
	}

}
