/*
 * Runs VIN recognition on preview frames delivered as messages to the decode thread's looper. For
 * each vin_decode message it reads the current rotation and camera resolution, then decode passes
 * the frame to the OCR engine through a service binder obtained from the activity. The recognition
 * template and region are set on the first frame only. A result counts only when the engine
 * reports success and the text passes the VIN shape check. On success, the whole image is saved as
 * a sample file and the result-line crop is sent as a bitmap with a success message; every other
 * outcome sends a failed message, carrying error text when the engine returned an error code.
 * Other messages hand a frame to DecodeUtils, report a restart as a failure, or stop the looper.
 */
package com.renvenix.x431pro.scanner.vin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Looper;
import android.os.Message;

import com.renvenix.x431pro.scanner.vin.activity.CaptureActivity;
import com.renvenix.x431pro.scanner.vin.imageprocess.ImageProcess;
import com.google.zxing.DecodeHintType;
import com.kernal.smartvisionocr.RecogService;
import com.kernal.smartvisionocr.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Map;

/**
 * Handles the decode messages for VIN recognition.
 * 
 */
final class VinDecodeHandler extends DecodeHandler {
	private static final String TAG = VinDecodeHandler.class.getSimpleName();

	/**
	 * Path of the JPEG that savePicture writes when take-picture mode is on.
	 */
	private String SavePicPath;
	// 识别区域坐标
	private int[] regionPos = new int[4];
	// 每个字符的得分和字符数组
	private int[] nCharCount = new int[2];
	// 大图拍完照后进行识别
	private boolean isTakePic = false;

	/**
	 * The region and template are set once, so the engine keeps the first frame's framing
	 * rectangle for the life of this handler.
	 */
	private boolean isFirstProgram = true;
	/**
	 * Fetched from the activity on first use; if it is still null, each frame fails and the next
	 * frame tries again.
	 */
	private RecogService.MyBinder recogBinder = null;
	/**
	 * Holds the start time, then the elapsed recognition time, and is set only while logging is
	 * on.
	 */
	public long time = 0;
	/**
	 * Rotation in degrees and preview size, refreshed from the camera manager on every vin_decode
	 * message.
	 */
	private int rotation = 0;
	private int preWidth = 0;
	private int preHeight = 0;

	public VinDecodeHandler(CaptureActivity captureActivity, Map<DecodeHintType, Object> hints) {
		super(captureActivity, hints);
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case R.id.vin_decode:
			rotation = activity.getCameraManager().getResultOrientation();
			Point pointResolution = activity.getCameraManager().getCameraConfigurationManager().getCameraResolution();
			preWidth = pointResolution.x;
			preHeight = pointResolution.y;
			decode((byte[]) message.obj, message.arg1, message.arg2);
			break;
		case R.id.vin_decode_camera_ocr:
			int orientation = activity.getCameraManager().getResultOrientation();
			Rect rect = activity.getCameraManager().getFramingRectInPreview(orientation);
			// Preview is stopped before DecodeUtils runs, so no new frames arrive during that
			// decode.
			activity.getCameraManager().stopPreview();
			DecodeUtils.decode((byte[]) message.obj, message.arg1, message.arg2, orientation, activity.getHandler(), rect);
			break;
		case R.id.vin_quit:

			// Queued frames are dropped and the looper is quit, which ends this thread's message
			// loop.
			removeMessages(R.id.vin_decode);
			removeMessages(R.id.vin_decode_camera_ocr);
			Looper.myLooper().quit();
			break;
		case R.id.vin_restart_preview:
			// A restart request is reported as a failure with an empty message.
			sendBarcodeFailedMessage("");
			break;
		default:
			break;
		}
	}

	/**
	 * Decode the data within the viewfinder rectangle.
	 * 
	 * @param data
	 *            The YUV preview frame.
	 * @param width
	 *            The width of the preview frame.
	 * @param height
	 *            The height of the preview frame.
	 */
	@Override
	public void decode(byte[] data, int width, int height) {
		// Without a binder nothing can be recognized, so this frame is reported as failed.
		if (recogBinder == null) {
			recogBinder = activity.getRecogBinder();
			if (DeviceLog.MYLOG_SWITCH) {
				DeviceLog.d(TAG, "recogBinder:" + recogBinder);
			}
			if (recogBinder == null) {
				sendBarcodeFailedMessage("");
				return;
			}

		}
		if (DeviceLog.MYLOG_SWITCH) {
			time = System.currentTimeMillis();
		}

		// Configures the engine once: region from the framing rectangle for the current rotation,
		// then the template.
		if (isFirstProgram) {
			Rect rect = activity.getCameraManager().getFramingRectInPreview(rotation);
			regionPos[0] = rect.left;
			regionPos[1] = rect.top;
			regionPos[2] = rect.right;
			regionPos[3] = rect.bottom;
			if (DeviceLog.MYLOG_SWITCH) {
				DeviceLog.d(TAG, String.format("getFramingRectInPreview %d, %d, %d,  %d,width=%d, height=%d",
						regionPos[0], regionPos[1], regionPos[2], regionPos[3], width, height));
			}
			// 设置当前识别模版，此处为车架号
			recogBinder.SetCurrentTemplate(DecodeUtils.OCR_ID);
			// 设置识别区域
			recogBinder.SetROI(regionPos, width, height);
			isFirstProgram = false;
		}
		if (isTakePic) {
			SavePicPath = savePicture(data, width, height);
			if (!(null == SavePicPath || "".equals(SavePicPath))) {
				recogBinder.LoadImageFile(SavePicPath);
			}
		} else {
			// Maps degrees to the engine's orientation code: 0 to 0, 90 to 1, 180 to 2, and any
			// other value, such as 270, to 3.
			if (rotation == 0) {
				recogBinder.LoadStreamNV21(data, width, height, 0);
			} else if (rotation == 90) {
				recogBinder.LoadStreamNV21(data, width, height, 1);
			} else if (rotation == 180) {
				recogBinder.LoadStreamNV21(data, width, height, 2);
			} else {
				recogBinder.LoadStreamNV21(data, width, height, 3);
			}
		}
		// 调用识别引擎进行识别
		int Ret = recogBinder.Recognize(Devcode.DEVCODE, "SV_ID_VIN_CARWINDOW");
		String recogResultString;

		// 判断返回值是否表示识别成功
		if (Ret == 0) {
			// 获取识别的结果，对结果进行处理，nCharCount为统计的结果
			recogResultString = recogBinder.GetResults(nCharCount);
			if (DeviceLog.MYLOG_SWITCH) {
				time = System.currentTimeMillis() - time;
				DeviceLog.d(TAG, "recognition time:" + time + "  ms");
				DeviceLog.d(TAG, "recogResultString =" + recogResultString);
			}

			// In stream mode the text must be non-empty with a positive count; take-picture mode
			// always enters, and the check below rejects an empty text there.
			if ((recogResultString != null && !recogResultString.equals("") && nCharCount[0] > 0) || isTakePic) {
				if (!((recogResultString != null && !recogResultString.equals("")) || !isTakePic)) {
					sendBarcodeFailedMessage("");
					return;
				}
				if (!isVinRule(recogResultString)) {
					sendBarcodeFailedMessage("");
					return;
				}
				// 只有文字满足条件，同时保存当前的图片

				String surf_szPicName = saveROIPicture(data, true);

				File mkFile = new File(DecodeUtils.PLATEDETECT_SAMPLE_PATH);
				if (!mkFile.exists()) {
					mkFile.mkdirs();
				}
				String fileName = DecodeUtils.PLATEDETECT_SAMPLE_PATH + DecodeUtils.PLATEDETECT_RECOGNIZE_FILE + ".jpg";
				ImageProcess.moveAndRenameFile(surf_szPicName, fileName);

				// The result-line image is decoded for the success message; the bitmap is recycled
				// and the file deleted right after sending.
				String src = saveROIPicture(data, false);
				Bitmap smallBitmap = BitmapFactory.decodeFile(src);
				sendBarcodeSucceededMessage(recogResultString, fileName, smallBitmap);
				if (!smallBitmap.isRecycled()) {
					smallBitmap.recycle();
				}
				File file = new File(src);
				if (file.exists()) {
					file.delete();
				}
				return;
			}
			sendBarcodeFailedMessage("");

		} else {
			String msg = feedbackWrongCode(Ret);
			sendBarcodeFailedMessage(msg);
		}
	}

	// VIN should be 17 bytes and last 6 bytes should be digit
	private boolean isVinRule(String recogResultString) {
		boolean ret = false;
		// Requires exactly 17 characters with indices 11 to 16 in '0'..'9': "ABCDEFGHJKL123456"
		// passes, "ABCDEFGHJKL12345X" fails at index 16, and any other length fails at once.
		if (recogResultString.length() == 17) {
			for (int i = 11; i < 17; i++) {

				char ch = recogResultString.charAt(i);
				if ((int) ch - 48 >= 0 && (int) ch - 48 <= 9) {
					ret = true;
				} else {
					return false;
				}
			}
		} else {
			return false;
		}
		return ret;
	}

	// 根据识别引擎返回的错误代码进行相应的反馈，这里的代码仅仅显示出了常见的错误
	private String feedbackWrongCode(int Ret) {
		String szResult = "";
		String resultPrefixString = mContext.getString(R.string.vin_msg_recognize_result_title);
		// Each known code gets its own message and any other code a generic one; -10601 becomes
		// the title, ":-10601", a line break and that code's message.
		switch (Ret) {
		case -10604:
			szResult = String.format("%s:%d \n %s", resultPrefixString, Ret,
					mContext.getString(R.string.vin_vin_msg_error_10604));
			break;
		case -10603:
			szResult = String.format("%s:%d \n %s", resultPrefixString, Ret,
					mContext.getString(R.string.vin_vin_msg_error_10603));
			break;
		case -10601:
			szResult = String.format("%s:%d \n %s", resultPrefixString, Ret,
					mContext.getString(R.string.vin_vin_msg_error_10601));
			break;
		case -10606:
			szResult = String.format("%s:%d \n %s", resultPrefixString, Ret,
					mContext.getString(R.string.vin_vin_msg_error_10606));
			break;
		case -10605:
			szResult = String.format("%s:%d \n %s", resultPrefixString, Ret,
					mContext.getString(R.string.vin_vin_msg_error_10605));
			break;
		case -10602:
			szResult = String.format("%s:%d \n %s", resultPrefixString, Ret,
					mContext.getString(R.string.vin_vin_msg_error_10602));
			break;
		case -10608:
			szResult = String.format("%s:%d \n %s", resultPrefixString, Ret,
					mContext.getString(R.string.vin_vin_msg_error_10608));
			break;
		default:
			szResult = String.format("%s:%d \n %s", resultPrefixString, Ret,
					mContext.getString(R.string.vin_wentong_failed_other_errors));
			break;
		}
		return szResult;
	}

	public String saveROIPicture(byte[] data, boolean isWhole) {
		// Creates the picture directory if needed and builds the name from the prefix,
		// Utils.pictureName() and ".jpg"; the path is returned whatever the engine's save did.
		String PATH = DecodeUtils.PLATEDETECT_PICTURE_PATH;
		File mk = new File(PATH);
		if (!mk.exists()) {
			mk.mkdirs();
		}
		String filename = Utils.pictureName();
		// isWhole selects the engine's whole-image save over its result-line save.
		String picPathString = PATH + "smartVisition" + filename + ".jpg";

		if (isWhole) {
			recogBinder.svSaveImage(picPathString);
		} else {
			recogBinder.svSaveImageResLine(picPathString);
		}
		return picPathString;
	}

	public String savePicture(byte[] data, int width, int height) {
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inPreferredConfig = Bitmap.Config.ARGB_8888;
		option.inPurgeable = true;
		option.inInputShareable = true;
		YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
		Bitmap bitmap;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Compresses the NV21 frame to a JPEG at quality 100 over a 0,0,preWidth,preHeight
		// rectangle, where preWidth and preHeight come from the last vin_decode message.
		image.compressToJpeg(new Rect(0, 0, preWidth, preHeight), 100, stream);
		bitmap = BitmapFactory.decodeByteArray(stream.toByteArray(), 0, stream.size(), option);

		Matrix m = new Matrix();
		m.reset();
		// Rotates by 90, 180 or 270 degrees to match the camera orientation; any other value
		// leaves the matrix as identity.
		if (rotation == 90) {
			m.setRotate(90);
		} else if (rotation == 180) {
			m.setRotate(180);
		} else if (rotation == 270) {
			m.setRotate(270);
		}
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		// The rotated bitmap is saved through ImageProcess and recycled, and only the saved path
		// is returned.
		String path = ImageProcess.saveRecognizeBitmap(bitmap);
		if (!bitmap.isRecycled()) {
			bitmap.recycle();
		}
		return path;
	}

	private class Devcode {
		/**
		 * Code string passed as the first argument of Recognize.
		 */
		public final static String DEVCODE = "YOUR_DEVCODE";
	}

}
