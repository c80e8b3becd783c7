/*
 * Static file and bitmap helpers for recognition. deepFile copies an asset tree to disk by
 * recursing through folders. getSampleBitmap decodes a photo downscaled by powers of two, never
 * below the camera resolution. The remaining methods move a file and save a bitmap as a JPEG.
 */
package com.renvenix.x431pro.scanner.vin.imageprocess;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.renvenix.x431pro.scanner.vin.DecodeUtils;
import com.kernal.smartvisionocr.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File and bitmap helpers for recognition.
 */
public class ImageProcess {

	/**
	 * Copies the asset folder {@code assetPath}, with everything below it, into {@code rootPath}.
	 */
	public static void deepFile(Context context, String assetPath, String rootPath) throws IOException {
		// The asset manager lists a plain file as having no entries, which is how a file is told
		// apart from a folder here.
		String[] names = context.getAssets().list(assetPath);
		// The asset path is kept under rootPath, so the copied tree mirrors the asset layout.
		File target = new File(rootPath, assetPath);
		if (names == null || names.length == 0) {
			InputStream in = context.getAssets().open(assetPath);
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 at the end of the stream, which stops the loop.
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
				out.close();
			}
			return;
		}
		// The folder is created before its entries, so the files copied by the recursive calls
		// have somewhere to go.
		target.mkdirs();
		for (String name : names) {
			// Children are addressed by their full asset path joined with "/".
			deepFile(context, assetPath + "/" + name, rootPath);
		}
	}

	/**
	 * Decodes the image at {@code path}, halving its size while both sides stay at least as large
	 * as the camera resolution; with no resolution it is decoded at full size.
	 */
	public static Bitmap getSampleBitmap(String path, Point cameraResolution) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (cameraResolution != null) {
			options.inJustDecodeBounds = true;
			// Only the dimensions are read on this pass; no pixels are decoded.
			BitmapFactory.decodeFile(path, options);
			// Long side is compared with long side, so a portrait photo is judged the same as a
			// landscape one.
			int longSide = Math.max(options.outWidth, options.outHeight);
			int shortSide = Math.min(options.outWidth, options.outHeight);
			int wantedLong = Math.max(cameraResolution.x, cameraResolution.y);
			int wantedShort = Math.min(cameraResolution.x, cameraResolution.y);
			int sampleSize = 1;
			// For a 4000×3000 photo and a 1920×1080 resolution, a sample size of 2 gives
			// 2000×1500, which is still large enough on both sides; 4 would give 1000 < 1920, so
			// the loop stops at 2.
			while (longSide / (sampleSize * 2) >= wantedLong && shortSide / (sampleSize * 2) >= wantedShort) {
				sampleSize *= 2;
			}
			// Reset so the second decode reads the pixels.
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;
		}
		return BitmapFactory.decodeFile(path, options);
	}

	public static void moveAndRenameFile(String oldPath, String newPath) {
		File newFile = new File(newPath);
		if (newFile.exists()) {
			// An existing target is removed first, so the rename does not run into a file already
			// there.
			newFile.delete();
		}
		new File(oldPath).renameTo(newFile);
	}

	/**
	 * Saves the bitmap as a JPEG among the recognition pictures.
	 * 
	 * @return the file's path, or null when it could not be written
	 */
	public static String saveRecognizeBitmap(Bitmap bitmap) {
		File dir = new File(DecodeUtils.PLATEDETECT_PICTURE_PATH);
		dir.mkdirs();
		File file = new File(dir, Utils.pictureName() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				// Quality 100 gives the least JPEG compression.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// A failed open or close returns null instead of a path.
			return null;
		}
		return file.getPath();
	}
}
