/*
 * Recognition helpers for still pictures. A picture arrives as JPEG bytes or as a file path, is
 * turned into a bitmap and reduced to the area of interest. It then goes to a zxing
 * MultiFormatReader with TRY_HARDER. The outcome is posted through ocrMessage as a scan_mode 2
 * message, which CaptureActivityHandler turns into a ScanResult. Each decode overload recycles the
 * bitmaps it created only after the inner decode has returned.
 */
package com.renvenix.x431pro.scanner.vin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.renvenix.x431pro.scanner.vin.imageprocess.ImageProcess;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * 
 * Description：这是一个识别工具类<br>
 * 
 */
public class DecodeUtils {

    public final static String OCR_ID = "SV_ID_VIN_CARWINDOW";


    public final static String PLATEDETECT_RECOGNIZE_FILE = "vin_recognize";

	private static final String TAG = "DecodeUtils";
	
	/**
	 * Resolved once when the class loads; the three paths below all build on it.
	 */
	private static final String SDPATH = Environment
			.getExternalStorageDirectory().getPath();
	
	public static final String PLATEDETECT_PATH = SDPATH + "/vindetect/";
	public static final String PLATEDETECT_PICTURE_PATH = SDPATH
			+ "/vindetect/resources/image/";
	public static final String PLATEDETECT_SAMPLE_PATH = SDPATH
			+ "/vindetect/sample/";

	//样本采集开关 默认关闭 true
    public static boolean isDisableSampleCollection=true;

	//支持ocr初始化
	public static void initOcrEnvironment(Context context){
	}
	
	/**
	 * Copies the assets folder "resources" under rootPath through ImageProcess.deepFile; any
	 * exception is only printed.
	 */
	private static void copyFileFromAssetsToSDCard(Context context,String rootPath){
		try {
			ImageProcess.deepFile(context, "resources", rootPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	                   
	/**
	 * On success the result string travels as message.obj with vin_decode_succeeded; on failure no
	 * obj is set. If an image is given, it is stored as a quality-50 JPEG under barcode_bitmap
	 * together with scale factor 0.25.
	 */
	private static void ocrMessage(boolean isSuccess, String result,
			Handler handler, Bitmap bmpResultBuffer) {
		Message message;
		Bundle bundle = new Bundle();
		bundle.putInt("scan_mode", 2);

		if (bmpResultBuffer != null) {
			// quality has been 50%.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bmpResultBuffer.compress(Bitmap.CompressFormat.JPEG, 50, out);
			bundle.putByteArray("barcode_bitmap",
					out.toByteArray());
			bundle.putFloat("barcode_scaled_factor", 0.25f);
		}

		if (isSuccess) {
			message = Message.obtain(handler, R.id.vin_decode_succeeded, result);
		} else {
			message = Message.obtain(handler, R.id.vin_decode_failed);
		}
		message.setData(bundle);
		message.sendToTarget();
	}

	/**
	 * 图片识别入口
	 * 
	 * @param data
	 *            :捕捉到的图片数据
	 * @param width
	 *            :相机预览宽
	 * @param height
	 *            ：相机预览高
	 * @param orientation
	 *            ：相机预览旋转角度
	 * @param handler
	 *            :
	 * @param previewRect
	 */
	public static void decode(byte[] data, int width, int height,
			int orientation,Handler handler, Rect previewRect) {
		DeviceLog.d(TAG, "takepicture decode start");
		// The bytes must be a complete encoded image such as a camera JPEG, since BitmapFactory
		// decodes image files, not raw preview frames.
		Bitmap originBmp = BitmapFactory.decodeByteArray(data, 0, data.length);
	
		Matrix matrix = new Matrix();
		matrix.reset();
		// The crop below uses coordinates in the rotated image; with orientation 90, a 1600x1200
		// picture becomes 1200x1600 before previewRect is applied.
		matrix.postRotate(orientation);
		Bitmap bmpSource = Bitmap.createBitmap(originBmp, 0, 0,
				originBmp.getWidth(), originBmp.getHeight(), matrix, true);
		DeviceLog.d(TAG, "clipBitmap0 width=" + bmpSource.getWidth()
				+ " height=" + bmpSource.getHeight() + " previewRect="
				+ previewRect.toString());
		
		// previewRect must fit inside the rotated bitmap, or createBitmap throws
		// IllegalArgumentException.
		Bitmap bmpSourceCut = Bitmap.createBitmap(bmpSource, previewRect.left,
				previewRect.top, previewRect.width(), previewRect.height());

		decode(bmpSourceCut, handler);
		// Recycling happens after decode returns, by which time ocrMessage has already compressed
		// the image into bytes.
		if (!originBmp.isRecycled()) {
			originBmp.recycle();
		}
		if (!bmpSource.isRecycled()) {
			bmpSource.recycle();
		}
		if (!bmpSourceCut.isRecycled()) {
			bmpSourceCut.recycle();
		}
	}

	/**
	 * Reads the VIN from the barcode in the bitmap and posts the outcome to handler.
	 */
	public static void decode(Bitmap bitmap, Handler handler) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One ARGB int per pixel, so an 800x200 bitmap fills 160000 entries, which
		// RGBLuminanceSource turns into luminance for HybridBinarizer.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(width, height, pixels)));
		// A new reader and hint map are made on each call, so these calls share no reader state.
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			Result result = new MultiFormatReader().decode(binaryBitmap, hints);
			ocrMessage(true, result.getText(), handler, bitmap);
		} catch (NotFoundException e) {
			DeviceLog.d(TAG, "no VIN found in the picture");
			ocrMessage(false, null, handler, bitmap);
		}
	}

	public static void decode(String path, Handler handler,
			Point cameraResolution) {

		// ImageProcess.getSampleBitmap loads the file at path using cameraResolution.
		Bitmap sampleBitmap = ImageProcess.getSampleBitmap(path,
				cameraResolution);

		// Mutable copy:
		Bitmap afCopy = sampleBitmap.copy(Bitmap.Config.ARGB_8888, true);
		decode(afCopy, handler);

		if (!afCopy.isRecycled()) {
			afCopy.recycle();
		}
		if (!sampleBitmap.isRecycled()) {
			sampleBitmap.recycle();
		}

	}

}
