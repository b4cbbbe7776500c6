/*
 * Reads and writes UTF-8 text files in a Data folder and reads bitmaps from a Pic folder, both
 * inside an app folder on external storage, and reports that storage's free and total bytes. Paths
 * resolve lazily in a chain, getSDPath then getAppPath then getDataPath or getImgPath. Each link
 * caches its result in a field and creates its folder on first use. When storage is not mounted,
 * every path stays null and both size methods return 0.
 */
package horae.health.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class StorageFileUtil {
	private static final String APP_PATHNAME = "YYFE";
	private static final String DATA_PATHNAME = "Data";
	private static final String IMG_PATHNAME = "Pic";

	private String imagePath;
	private String sdPath = null;
	private String appPath = null;
	private String dataPath;

	// ////////////////////////////////////////////////////////////////////
	// GET STORAGE CAPCITY
	// ////////////////////////////////////////////////////////////////////
	/**
	 * Get SD Memory free Scale
	 */
	public long getAvailableSize() {

		// Stays 0 when external storage is not mounted.
		long freeScale = 0;
		String sdcard = getSDPath();
		if (sdcard == null)
			freeScale = 0;
		else {
			StatFs stat = new StatFs(sdcard);

			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// The product is taken in long, so large cards do not overflow int. For example, 1000
			// available blocks of 4096 bytes gives 4,096,000.
			freeScale = availableBlocks * blockSize;
		}
		return freeScale;
	}

	/**
	 * Get all SD Memory scale
	 */
	public long getAllSize() {

		long allScale = 0;

		String sdcard = getSDPath();
		if (sdcard == null)
			allScale = 0;
		else {
			StatFs stat = new StatFs(sdcard);
			long blockSize = stat.getBlockSize();
			long blockCount = stat.getBlockCount();
			// Total capacity counts every block, not just the free ones.
			allScale = blockCount * blockSize;
		}

		return allScale;
	}

	// ////////////////////////////////////////////////////////////////////
	// Operations on String
	// ////////////////////////////////////////////////////////////////////
	/**
	 * read String from file; creates the file if it does not exist
	 */
	public String getTipsFile(String fileName) {
		// readLine strips line terminators, so lines are joined again with "\n". A missing file is
		// created empty and null is returned. Null is also returned on any I/O error.
		String foldername = getDataPath();

		File targetFile = new File(foldername + "/" + fileName);

		StringBuilder readedStr = new StringBuilder();
		try {
			if (targetFile.exists()) {
				InputStream in = new BufferedInputStream(new FileInputStream(
						targetFile));
				BufferedReader bufferreader = new BufferedReader(
						new InputStreamReader(in, "UTF-8"));

				try {
					while (true) {
						String tmp = bufferreader.readLine();
						if (tmp == null)
							break;
						// A newline goes before each line except the first, so the result has no
						// trailing newline and an empty file reads as "".
						if (readedStr.length() > 0)
							readedStr.append('\n');
						readedStr.append(tmp);
					}
				} finally {
					// Closing in finally releases both streams even if a read throws.
					bufferreader.close();
					in.close();
				}
				return readedStr.toString();
			} else
				targetFile.createNewFile();

		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * Save String
	 */

	public void saveTipsFile(String fileName, String fileString) throws IOException {
		String foldername = getDataPath();

		File targetFile = new File(foldername + "/" + fileName);
		OutputStreamWriter outputstreamwriter;
		// Both branches open FileOutputStream without append, so the file's old content is always
		// replaced by fileString.
		if (!targetFile.exists()) {
			targetFile.createNewFile();

			outputstreamwriter = new OutputStreamWriter(
					new FileOutputStream(targetFile), "utf-8");
			try {
				outputstreamwriter.write(fileString);
			} finally {
				outputstreamwriter.close();
			}
		} else {
			outputstreamwriter = new OutputStreamWriter(
					new FileOutputStream(targetFile), "utf-8");
			try {
				outputstreamwriter.write(fileString);
				outputstreamwriter.flush();
			} finally {
				outputstreamwriter.close();
			}
		}

	}

	// ////////////////////////////////////////////////////////////////////
	// Operations on Bitmap
	// ////////////////////////////////////////////////////////////////////
	/**
	 * Get Bitmap from the image folder
	 */

	public Bitmap getImageFile(String filename) {

		String foldername = getImgPath();
		String path = foldername + "/" + filename;

		// BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(path);
	}

	private String getDataPath() {
		// The app path must resolve first; dataPath is cached only once it does.
		if (dataPath == null && getAppPath() != null) {
			dataPath = getAppPath() + "/" + DATA_PATHNAME;
			createPath(dataPath);
		}

		return dataPath;
	}

	private String getImgPath() {
		if (imagePath == null && getAppPath() != null) {
			imagePath = getAppPath() + "/" + IMG_PATHNAME;
			createPath(imagePath);
		}

		return imagePath;
	}

	private void createPath(String path) {
		File targetPath = new File(path);

		if (!targetPath.exists())
			targetPath.mkdir();
	}

	private String getAppPath() {
		// Resolving the storage root first ensures the app folder is created only on mounted
		// storage.
		if (appPath == null && getSDPath() != null) {
			appPath = getSDPath() + "/" + APP_PATHNAME;
			createPath(appPath);
		}

		return appPath;
	}

	private String getSDPath() {
		// A found path is cached for the life of this instance. A null result is not cached, so an
		// unmounted card is checked again on the next call.
		if (sdPath != null)
			return sdPath;

		// Only MEDIA_MOUNTED counts; read-only or other states leave sdPath null.
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);

		if (sdCardExist)
			sdPath = Environment.getExternalStorageDirectory().toString();

		return sdPath;
	}
}
