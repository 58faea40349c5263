/*
 * Resolves the app's storage folders, names and writes camera photos, and provides small helpers
 * for directory sizes, deletion, copying, text writes and size formatting. Each directory getter
 * uses a folder under the external storage root when it is mounted, falls back to a folder under
 * the context's cache directory otherwise, and creates the folder on demand. The photo savers
 * decode bytes or a file within 720 by 1280 bounds, optionally flip, rotate or crop, compress
 * toward MAX_IMAGE_SIZE through BitmapUtils, and only then open the output file, closing it
 * through closeQuietly. compressImageIfNeeded chains createTempPhotoPath and compressPhotoTo to
 * shrink oversized uploads.
 */
package app.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.tornerel.trafficpolice.widget.camera.ScanShadeView;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class FileUtils {

	/**
	 * Size limit in bytes, 300 * 1024 = 307200. It serves as the compression target in every photo
	 * saver and as the threshold above which compressImageIfNeeded compresses.
	 */
	public static final int MAX_IMAGE_SIZE = 300 * 1024;
	/**
	 * Pool for randomString: 26 lowercase letters plus 10 digits, so each generated character is
	 * one of 36.
	 */
	private final static String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
	/**
	 * Names have one-second resolution, so two names generated within the same second are
	 * identical, and the later write replaces the earlier file.
	 */
	private final static String FILE_NAME_FORMAT = "yyyyMMdd_HHmmss";
	/**
	 * Decode bounds handed to BitmapUtils, together with MAX_HEIGHT, before any rotation or crop
	 * is applied.
	 */
	private static final int MAX_WIDTH = 720;
	private static final int MAX_HEIGHT = 1280;
	private static final String ROOT_DIR_NAME = "TrafficPolice";

	private static final String UPLOAD_DIR_NAME = "upload";
	private static final String TEMP_DIR_NAME = "temp";
	private static final String DOWNLOAD_DIR_NAME = "download";

	private static final String TAG = "FileUtils";

	private FileUtils() {
	}

	/**
	 * Checks if external storage is available for read and write
	 */
	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 获取应用根目录路径
	 * 
	 * @return String, 外部存储可用时以分隔符结尾，否则不以分隔符结尾
	 */
	public static String getAppDirPath(Context context) {
		// The two branches return different forms: the external path ends with a separator, while
		// the cache path is absolute and has none. Callers that append a file name get different
		// results depending on the branch taken.
		String rootPath;
		// 如果sd卡可用，则用sd卡根目录，否则用内部存储的cache目录
		if (isExternalStorageMounted()) {
			rootPath = Environment.getExternalStorageDirectory()
					+ File.separator + ROOT_DIR_NAME + File.separator;
			File directory = new File(rootPath);
			if (!directory.exists()) {
				// 创建目录
				directory.mkdirs();// 使用mkdirs()来创建多级目录
			}
			return rootPath;
		} else {
			File cache = new File(context.getCacheDir(), ROOT_DIR_NAME);
			if (!cache.exists()) {
				cache.mkdirs(); // 创建目录
			}
			return cache.getAbsolutePath();
		}
	}

	/**
	 * Makes the same external-or-cache choice as getAppDirPath, but returns a File, so the
	 * trailing-separator difference does not matter to callers.
	 */
	public static File getAppDir(Context context) {
		String rootPath;
		// 如果sd卡可用，则用sd卡根目录，否则用内部存储的cache目录
		if (isExternalStorageMounted()) {
			rootPath = Environment.getExternalStorageDirectory()
					+ File.separator + ROOT_DIR_NAME + File.separator;
			File directory = new File(rootPath);
			if (!directory.exists()) {
				// 创建目录
				directory.mkdirs();// 使用mkdirs()来创建多级目录
			}
			return directory;
		} else {
			File cache = new File(context.getCacheDir(), ROOT_DIR_NAME);
			if (!cache.exists()) {
				cache.mkdirs(); // 创建目录
			}
			return cache;
		}
	}

	/**
	 * 获取上传文件的存放路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getUploadDirPath(Context context) {
		// Same storage choice as getAppDirPath, one level deeper in the upload folder. Only the
		// external branch returns a path ending with a separator.
		String rootPath;
		if (isExternalStorageMounted()) {
			rootPath = Environment.getExternalStorageDirectory()
					+ File.separator + ROOT_DIR_NAME + File.separator
					+ UPLOAD_DIR_NAME + File.separator;
			File directory = new File(rootPath);
			if (!directory.exists()) {
				directory.mkdirs();
			}
			return rootPath;
		} else {
			File cache = new File(context.getCacheDir(), ROOT_DIR_NAME
					+ File.separator + UPLOAD_DIR_NAME);
			if (!cache.exists()) {
				cache.mkdirs();
			}
			return cache.getAbsolutePath();
		}
	}

	/**
	 * 创建临时文件存放路径
	 * 
	 * @param context
	 * @return
	 */
	public static String getTempDirPath(Context context) {
		String rootPath;
		if (isExternalStorageMounted()) {
			rootPath = Environment.getExternalStorageDirectory()
					+ File.separator + ROOT_DIR_NAME + File.separator
					+ TEMP_DIR_NAME + File.separator;
			File directory = new File(rootPath);
			if (!directory.exists()) {
				directory.mkdirs();
			}
			return rootPath;
		} else {
			File cache = new File(context.getCacheDir(), ROOT_DIR_NAME
					+ File.separator + TEMP_DIR_NAME);
			if (!cache.exists()) {
				cache.mkdirs();
			}
			return cache.getAbsolutePath();
		}
	}

	/**
	 * 获取文件下载目录，"TrafficPolice/download"
	 * 
	 * @param context
	 * @return
	 */
	public static String getDownloadDirPath(Context context) {
		String rootPath;
		if (isExternalStorageMounted()) {
			rootPath = Environment.getExternalStorageDirectory()
					+ File.separator + ROOT_DIR_NAME + File.separator
					+ DOWNLOAD_DIR_NAME + File.separator;
			File directory = new File(rootPath);
			if (!directory.exists()) {
				directory.mkdirs();
			}
			return rootPath;
		} else {
			File cache = new File(context.getCacheDir(), ROOT_DIR_NAME
					+ File.separator + DOWNLOAD_DIR_NAME);
			if (!cache.exists()) {
				cache.mkdirs();
			}
			return cache.getAbsolutePath();
		}
	}

	/**
	 * 根据时间戳来创建文件的名称
	 * 
	 * @param context
	 * @return
	 */
	public static String createPhotoFilePath(Context context) {
		// The timestamp is appended directly to the directory string. For example, the external
		// branch yields an upload path ending in 20120609_160453.jpg.
		return getUploadDirPath(context) + getTimestampString() + ".jpg";
	}
	
	/**
	 * 获取裁剪车牌图片路径
	 * @param context
	 * @return
	 */
	public static String getCutCarPlateImagePath(Context context) {
		// Uses a fixed file name, so each cropped plate image replaces the previous one.
		return getUploadDirPath(context) + "cut_car_plate_img.jpg";
	}

	/**
	 * 传入mp4格式视频
	 * 
	 * @param context
	 * @return
	 */
	public static String createVideoFilePath(Context context) {
		return getUploadDirPath(context) + getTimestampString() + ".mp4";
	}

	/**
	 * 当压缩图片时，可能会生成临时图片文件，这时，需要将文件存放在临时文件夹中，临时文件采用jpg格式进行压缩
	 * 
	 * @param context
	 * @return
	 */
	public static String createTempPhotoPath(Context context) {
		return getTempDirPath(context) + getTimestampString() + ".jpg";
	}

	/**
	 * user time to name picture file
	 * 
	 * @return
	 */
	public static String getTimestampString() {
		// timeTag example 20120609_160453
		SimpleDateFormat sdf = new SimpleDateFormat(FILE_NAME_FORMAT);
		return sdf.format(new Date());
	}

	/**
	 * Decodes the bytes within the size bounds, mirrors the bitmap top to bottom when needFilp is
	 * set, compresses it and writes it to path. Returns false on null input or any exception.
	 */
	public static boolean savePhotoWithFlip(String path, byte[] data,
			boolean needFilp) {
		if (path == null || data == null) {
			return false;
		}
		FileOutputStream fos = null;
		try {
			Bitmap sampledBitmap = BitmapUtils.decodeSampledBytes(data,
					MAX_WIDTH, MAX_HEIGHT);
			if (needFilp) {
				Matrix matrix = new Matrix();
				matrix.postScale(1, -1); // 镜像垂直翻转
				Bitmap flipedBitmap = Bitmap.createBitmap(sampledBitmap, 0, 0,
						sampledBitmap.getWidth(), sampledBitmap.getHeight(),
						matrix, true);
				// The sampled source is recycled once the flipped copy exists, so only one full
				// bitmap is kept and the variable now points at the flipped one.
				sampledBitmap.recycle();
				sampledBitmap = flipedBitmap;
			}
			byte[] compressedBytes = BitmapUtils.compressBitmapToBytes(
					sampledBitmap, MAX_IMAGE_SIZE);
			// The file is opened only after decoding and compression succeed, so a failure earlier
			// in the method leaves any existing file at path untouched.
			fos = new FileOutputStream(path);
			fos.write(compressedBytes);
			Logger.log("compress over ");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(e);
		} finally {
			closeQuietly(fos);
		}
		return false;
	}

	/**
	 * Rotates by 90 + degree before compressing. For example, degree 0 turns the image 90, and
	 * degree 90 turns it 180.
	 */
	public static boolean savePhotoRotated(String path, byte[] data, int degree) {

		Log.d(TAG, "savePhoto: " + degree);
		if (path == null || data == null) {
			return false;
		}

		FileOutputStream fos = null;
		try {
			Bitmap initBitmap = BitmapUtils.decodeSampledBytes(data, MAX_WIDTH,
					MAX_HEIGHT);
			Log.d(TAG, "preBitmap: " + initBitmap);
			Bitmap preBitmap = BitmapUtils.rotateBitmap(initBitmap,
					90 + degree, true);
			byte[] compressedBytes = BitmapUtils.compressBitmapToBytes(
					preBitmap, MAX_IMAGE_SIZE);
			fos = new FileOutputStream(path);
			fos.write(compressedBytes);
			Logger.log("compress over ");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(e);
		} finally {
			closeQuietly(fos);
		}
		return false;
	}

	/**
	 * 根据传入的路径，对路径下的图片进行压缩保存，图片保存路径就是原有的，进行压缩
	 * 
	 * @param path
	 * @return
	 */
	public static boolean compressPhotoInPlace(String path) {

		Log.d(TAG, "savePhoto: " + path);
		if (path == null) {
			return false;
		}

		FileOutputStream fos = null;
		try {
			Bitmap preBitmap = BitmapUtils.decodeFileScaled(path, MAX_WIDTH,
					MAX_HEIGHT);
			Log.d(TAG, "preBitmap: " + preBitmap);
			byte[] compressedBytes = BitmapUtils.compressBitmapToBytes(
					preBitmap, MAX_IMAGE_SIZE);
			// Opening the stream truncates the very file that was decoded, so the decode and
			// compress steps above must complete before this line.
			fos = new FileOutputStream(path);
			fos.write(compressedBytes);
			Logger.log("compress over ");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(e);
		} finally {
			closeQuietly(fos);
		}
		return false;
	}

	/**
	 * Rotates like savePhotoRotated, crops to the rectangle that shadeView computes for the
	 * rotated bitmap's size, then compresses and writes. Returns false on null input, any
	 * exception or running out of memory.
	 */
	public static boolean savePhotoCropped(String path, byte[] data,
			int degree, ScanShadeView shadeView) {

		Log.d(TAG, "savePhoto: " + degree);
		if (path == null || data == null) {
			return false;
		}

		FileOutputStream fos = null;
		RectF srcRect = new RectF();
		try {
			Bitmap initBitmap = BitmapUtils.decodeSampledBytes(data,
					MAX_WIDTH, MAX_HEIGHT);
			Bitmap preBitmap = BitmapUtils.rotateBitmap(initBitmap,
					90 + degree, true);
			Bitmap croppedBitmap;
			// For degree -90 or 90 the applied rotation is 0 or 180. In that case computeRect
			// receives height and width in swapped order, and the rectangle's top, left, height
			// and width are used as x, y, width and height respectively.
			if (degree == -90 || degree == 90) {
				srcRect = shadeView.computeRect(preBitmap.getHeight(),
						preBitmap.getWidth());
				croppedBitmap = Bitmap.createBitmap(preBitmap,
						(int) srcRect.top, (int) srcRect.left,
						(int) srcRect.height(), (int) srcRect.width());
			} else {
				srcRect = shadeView.computeRect(preBitmap.getWidth(),
						preBitmap.getHeight());
				croppedBitmap = Bitmap.createBitmap(preBitmap,
						(int) srcRect.left, (int) srcRect.top,
						(int) srcRect.width(), (int) srcRect.height());
			}
			byte[] compressedBytes = BitmapUtils.compressBitmapToBytes(
					croppedBitmap, MAX_IMAGE_SIZE);
			fos = new FileOutputStream(path);
			fos.write(compressedBytes);
			Logger.log("compress over ");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(e);
		} catch (OutOfMemoryError o) {
			o.printStackTrace();
		} finally {
			closeQuietly(fos);
		}
		return false;
	}

	/**
	 * Sets the EXIF orientation tag and saves it into the file. Returns false when the file cannot
	 * be read or written.
	 */
	private static boolean writeExifOrientation(String path, int orientation) {
		try {
			ExifInterface exif = new ExifInterface(path);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION,
					String.valueOf(orientation));
			exif.saveAttributes();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Maps the EXIF orientation to 0, 90, 180 or 270. A missing tag counts as normal, and any
	 * other value, such as a mirrored one, leaves 0. A read failure also yields 0.
	 */
	private static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_NORMAL:
				degree = 0;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "readPictureDegree: " + degree);
		return degree;
	}

	/**
	 * 图片文件超过大小限制时，将其压缩到临时文件中，一般用在图片上传的时候
	 * 
	 * @param application
	 * @param filePath
	 * @return 压缩后的路径；无需压缩时返回原路径；压缩失败返回null
	 */
	public static String compressImageIfNeeded(Application application,
			String filePath) {

		// 如果传入的是空，直接返回原有数据
		if (TextUtils.isEmpty(filePath)) {
			return filePath;
		}

		File photoFile = new File(filePath);
		// 传入的文件存在，并且超过大小限制，进行压缩
		if (photoFile != null && photoFile.isFile() && photoFile.exists()
				&& photoFile.length() > MAX_IMAGE_SIZE) {
			// 创建临时路径
			String compressFilePath = FileUtils.createTempPhotoPath(application);
			// For example, a 500000-byte file exceeds 307200, so a compressed copy is written into
			// the temp folder and that new path is returned. A file of 307200 bytes or less keeps
			// its original path.
			boolean compressSuccess = FileUtils.compressPhotoTo(filePath,
					compressFilePath);
			if (compressSuccess) {
				return compressFilePath;
			}
			return null;
		}
		return filePath;
	}

	/**
	 * 将图片压缩后保存到目标路径
	 * 
	 * @param srcFilePath
	 * @param distFilePath
	 * @return
	 */
	public static boolean compressPhotoTo(String srcFilePath,
			String distFilePath) {
		// A null decode returns before the output stream is created, so no empty destination file
		// is left behind.
		Bitmap preBitmap = BitmapUtils.decodeFileScaled(srcFilePath, MAX_WIDTH,
				MAX_HEIGHT);
		if (preBitmap == null) {
			return false;
		}
		FileOutputStream fos = null;
		try {
			byte[] compressedBytes = BitmapUtils.compressBitmapToBytes(
					preBitmap, MAX_IMAGE_SIZE);
			fos = new FileOutputStream(distFilePath);
			fos.write(compressedBytes);
			Logger.log("compress over ");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error(e);
		} finally {
			closeQuietly(fos);
			// The bitmap is recycled on both success and failure, and only after its bytes have
			// been written.
			BitmapUtils.recycleBitmap(preBitmap);
		}
		return false;
	}

	/**
	 * Notifies the media scanner to scan a saved photo file, so that
	 * gallery apps could find the recently saved photo.
	 * 
	 * @param context
	 * @param photoPath
	 */
	public static void notifyMediaScanner(Context context, String photoPath) {
		if (TextUtils.isEmpty(photoPath)) {
			return;
		}
		File file = new File(photoPath);
		if (file == null || !file.isFile()) {
			return;
		}

		try {
			if (AppUtils.isKitKatOrLater()) {
				MediaScannerConnection.scanFile(context,
						new String[] { photoPath },
						new String[] { "image/jpeg" },
						new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
								Logger.log("scanCompleted..." + path);
							}
						});
			} else {
				Intent intent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"
								+ photoPath));
				context.sendBroadcast(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}

	/**
	 * Sums file lengths recursively. A null or missing path counts 0, and a directory adds only
	 * what its files contribute.
	 */
	public static long getDirectorySize(File directory) {
		if (directory != null && directory.exists()) {
			if (directory.isDirectory()) {
				long size = 0;
				for (File file : directory.listFiles()) {
					size += getDirectorySize(file);
				}
				return size;
			} else
				return directory.length();
		} else
			return 0;
	}

	/**
	 * Deletes a file, or all files under a directory recursively.
	 * Directories themselves are kept.
	 */
	public static void deleteRecursively(File file) {
		if (file != null && file.exists()) {
			if (!file.isDirectory()) {
				file.delete();
			} else {
				for (File child : file.listFiles()) {
					if (!child.isDirectory()) {
						child.delete();
					} else {
						deleteRecursively(child);
					}
				}
			}
		}
	}

	/**
	 * Null is ignored, and an IOException from close is printed rather than thrown, so this can
	 * run from finally blocks.
	 */
	public static void closeQuietly(Closeable resource) {
		if (resource != null) {
			try {
				resource.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 格式化文件大小，保留两位小数
	 * @param size
	 * @return
	 */
	public static String formatFileSize(long size) {
		// Sizes up to 0 give "0B". Otherwise, for example, 500 gives "500.00B", 1536 gives
		// 1536/1024.0 = 1.5, so "1.50KB", and 3145728 gives "3.00MB".
		if(size <= 0){
			return "0B";
		}
		if(size < 1024){
			// 保留两位小数
			return new DecimalFormat("#.00").format((double)size) +"B";
		}
		else if(size < (1 << 20)){
			return new DecimalFormat("#.00").format(size/1024.0) + "KB";
		}
		else if(size < (1 << 30)){
			return new DecimalFormat("#.00").format(size/(1024.0 * 1024)) + "MB";
		}
		return new DecimalFormat("#.00").format(size/(1024.0 * 1024 * 1024)) + "GB"; 
	}
	

	/**
	 * 获取存储卡的剩余容量，单位为字节
	 * @return
	 */
	public static long getAvailableStorage() {

		// Stays 0 when external storage is not mounted. On other API levels it is blocks times
		// block size, for example 1000 * 4096 = 4096000 bytes.
		long availableSpare = 0;
		// 判断外存是否安装
		if (isExternalStorageMounted()) {
			File externalDir = Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(externalDir.getPath());
			// 系统版本为4.3(API 18)时直接获取可用字节数，否则按块计算
			if (Build.VERSION.SDK_INT == 18) {
				// 获取存储的可用容量
				availableSpare = stat.getAvailableBytes();
			} else {
				// 获取可用块的个数
				long availableBlocks = stat.getAvailableBlocks();
				// 获取存储块的容量
				long blockSize = stat.getBlockSize();
				// 得到存储卡的剩余容量
				availableSpare = availableBlocks * blockSize;
			}
		}
		return availableSpare;
	}
	
	// 根据传进来的长度,随机生成字符串
	public static String randomString(int length) {
		// A length of 0 or less skips the loop and returns an empty string.
		Random random = new Random();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < length; i++) {
			int number = random.nextInt(RANDOM_CHARS.length());
			char charAt = RANDOM_CHARS.charAt(number);
			sb.append(charAt);
		}
		return sb.toString();
	}

	/**
	 * 将字符串写入到文本文件中
	 * 
	 * @param strcontent
	 * @param file
	 * @param isAppend
	 */
	public static boolean writeToFile(String strcontent, File file,
			boolean isAppend) {
		// Empty content or a null file returns false without creating or changing the file.
		// isAppend chooses between appending and overwriting.
		if (TextUtils.isEmpty(strcontent) || file == null) {
			return false;
		}
		FileWriter filerWriter = null;
		try {
			filerWriter = new FileWriter(file, isAppend);// 后面这个参数代表是不是要接上文件中原来的数据，不进行覆盖
			filerWriter.write(strcontent);
			filerWriter.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeQuietly(filerWriter);
		}
		return false;
	}

	/**
	 * 复制单个文件
	 * 
	 * @param oldPath
	 *            String 原文件路径+文件名 如：data/user/0/com.test/files/abc.txt
	 * @param newPath
	 *            String 复制后路径+文件名 如：data/user/0/com.test/cache/abc.txt
	 * @return 目标路径，出错时返回空字符串
	 */
	public static String copyFile(String oldPath, String newPath) {
		// Copies in 1444-byte chunks. When the source does not exist, nothing is copied and
		// newPath is still returned. An empty string comes back only when an exception is thrown.
		try {
			int byteread = 0;
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { // 文件存在时
				InputStream inStream = new FileInputStream(oldPath); // 读入原文件
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1444];
				while ((byteread = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, byteread);
				}
				inStream.close();
				fs.close();
			}
			return newPath;
		} catch (Exception e) {
			Logger.error("复制单个文件操作出错");
			e.printStackTrace();
		}
		return "";
	}
}
