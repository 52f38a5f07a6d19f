/*
 * Reads and writes text and image files under a directory given as a path string. Every operation
 * first goes through getFile, which creates the directory tree if needed. I/O failures are printed
 * and swallowed rather than thrown. Failed reads come back as an empty string, and missing images
 * come back as null.
 */
package com.mivotia.cyy.customer.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SD卡文件读写，目录不存在时自动创建
 */
public class FileUtils {

	/**
	 * Creates the whole directory chain as a side effect, even for reads, existence checks and
	 * deletes; the result of mkdirs is ignored, so a failure here only shows up later when the
	 * file is opened.
	 */
	private static File getFile(final String dir, final String name) {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return new File(folder, name);
	}

	/**
	 * 写文本文件（覆盖）
	 */
	public static void writeSDFile(final String dir, final String name, final String text) {
		try {
			// A FileOutputStream opened without append truncates any existing file, so the text
			// always replaces the previous content.
			FileOutputStream fos = new FileOutputStream(getFile(dir, name));
			fos.write(text.getBytes("UTF-8"));
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读文本文件，文件不存在时返回空串
	 */
	public static String readSDFile(final String dir, final String name) {
		File file = getFile(dir, name);
		if (!file.exists()) {
			return "";
		}
		try {
			FileInputStream fis = new FileInputStream(file);
			// The buffer is sized from the file length cast to int, so the whole file is read in
			// one piece and decoded as UTF-8.
			byte[] buffer = new byte[(int) file.length()];
			int count = 0;
			// A single read may return fewer bytes than requested, so the loop keeps reading into
			// the remaining part of the buffer until it is full.
			while (count < buffer.length) {
				count += fis.read(buffer, count, buffer.length - count);
			}
			fis.close();
			return new String(buffer, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	public static boolean checkFile(final String dir, final String name) {
		return getFile(dir, name).exists();
	}

	public static void createFile(final String dir, final String name) {
		try {
			getFile(dir, name).createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean deleteFile(final String dir, final String name) {
		return getFile(dir, name).delete();
	}

	public static void saveBitmap(final Bitmap bm, final String dir, final String name) {
		try {
			FileOutputStream fos = new FileOutputStream(getFile(dir, name));
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 读取图片，没有时返回null
	 */
	public static Bitmap getBitmap(final String dir, final String name) {
		File file = getFile(dir, name);
		// Returns null when the file is absent; BitmapFactory.decodeFile can also return null when
		// the file exists but cannot be decoded.
		return file.exists() ? getAbsoPathBitmap(file.getPath()) : null;
	}

	public static Bitmap getAbsoPathBitmap(final String path) {
		return BitmapFactory.decodeFile(path);
	}
}
