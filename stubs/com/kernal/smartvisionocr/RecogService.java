/*
 * Stand-in for a commercial OCR engine's recognition service, which cannot be had here. It keeps
 * what it is given, initialises without error, and refuses every development code with -10601:
 * no licence key exists for it, so it never recognises anything.
 */
package com.kernal.smartvisionocr;

import android.app.Service;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.os.Binder;
import android.os.IBinder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class RecogService extends Service {

	/** The engine's code for a development code its licence does not accept. */
	public static final int ERROR_INVALID_DEVCODE = -10601;

	@Override
	public IBinder onBind(Intent intent) {
		return new MyBinder();
	}

	public class MyBinder extends Binder {

		private String template;
		private int[] roi;
		private String imageFile;
		private byte[] nv21;
		private int width;
		private int height;

		public int getInitSmartVisionOcrSDK() {
			return 0;
		}

		public void AddTemplateFile() {
		}

		public void SetCurrentTemplate(String templateId) {
			template = templateId;
		}

		public void SetROI(int[] region, int imageWidth, int imageHeight) {
			roi = region.clone();
		}

		public void LoadImageFile(String path) {
			imageFile = path;
			nv21 = null;
		}

		public void LoadStreamNV21(byte[] data, int imageWidth, int imageHeight, int rotation) {
			nv21 = data;
			width = imageWidth;
			height = imageHeight;
			imageFile = null;
		}

		/**
		 * Every development code is refused: the stand-in has no licence to check one against.
		 */
		public int Recognize(String devCode, String templateId) {
			return ERROR_INVALID_DEVCODE;
		}

		/**
		 * Nothing is ever recognised, so the text is empty and the counts are zero.
		 */
		public String GetResults(int[] charCount) {
			java.util.Arrays.fill(charCount, 0);
			return "";
		}

		public void svSaveImage(String path) {
			saveImage(path, null);
		}

		public void svSaveImageResLine(String path) {
			saveImage(path, roi);
		}

		/**
		 * Writes the loaded image, or the given region of a loaded frame, to path.
		 */
		private void saveImage(String path, int[] region) {
			try {
				if (imageFile != null) {
					Files.copy(Paths.get(imageFile), Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
				} else if (nv21 != null) {
					Rect rect = region == null ? new Rect(0, 0, width, height)
							: new Rect(region[0], region[1], region[2], region[3]);
					FileOutputStream out = new FileOutputStream(path);
					try {
						new YuvImage(nv21, ImageFormat.NV21, width, height, null).compressToJpeg(rect, 100, out);
					} finally {
						out.close();
					}
				}
			} catch (IOException e) {
				// the engine reports no error for a failed save
			}
		}
	}
}
