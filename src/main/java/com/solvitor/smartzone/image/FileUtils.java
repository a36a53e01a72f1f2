package com.solvitor.smartzone.image;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class FileUtils {
	/**
	 * 1,073,741,824 still fits in an int, whose maximum is 2,147,483,647.
	 */
	public static final int GB = 1024 * 1024 * 1024;
	public static final int MB = 1024 * 1024;
	public static final int KB = 1024;
	private static final String TAG = FileUtils.class.getSimpleName();

	/**
	 * Checks is SD card path mounted or not
	 * 
	 * @return
	 */
	public static final boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		}
		return false;
	}

	public static final long getExternalTotalSize() {
		long size = 0;
		if (isExternalStorageMounted()) {
			File file = Environment.getExternalStorageDirectory();
			StatFs fs = new StatFs(file.getPath());
			// The cast to long comes before the multiply. 4096-byte blocks times 1,000,000 blocks
			// is 4,096,000,000, which is past the int range.
			size = (long) fs.getBlockSize() * fs.getBlockCount();
		}
		return size;
	}

	public static final long getExternalAvailableSize() {
		long size = 0;
		if (isExternalStorageMounted()) {
			File file = Environment.getExternalStorageDirectory();
			StatFs fs = new StatFs(file.getPath());
			size = (long) fs.getBlockSize() * fs.getAvailableBlocks();
		}
		return size;
	}

	public static final long getRootTotalSize() {
		File root = Environment.getRootDirectory();
		StatFs fs = new StatFs(root.getPath());
		return (long) fs.getBlockSize() * fs.getBlockCount();
	}

	public static final long getRootAvailableSize() {
		File root = Environment.getRootDirectory();
		StatFs fs = new StatFs(root.getPath());
		return (long) fs.getBlockSize() * fs.getAvailableBlocks();
	}

	public static final long getTotalSize(String filePath) {
		StatFs fs = null;
		try {
			fs = new StatFs(filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (fs == null) {
			// Returns 0 when the path cannot be read by StatFs.
			return 0;
		}

		return (long) fs.getBlockSize() * fs.getBlockCount();

	}

	public static final long getAvailableSize(String filePath) {
		StatFs fs = null;
		try {
			fs = new StatFs(filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (fs == null) {
			return 0;
		}

		return (long) fs.getBlockSize() * fs.getAvailableBlocks();
	}

	/**
	 * Returns parent path
	 * 
	 * @param path
	 * @return
	 */
	public static final String getParentPath(String path) {
		String parent = null;
		try {
			if (path != null) {
				// "/a/b.png" gives "/a", "/b.png" gives "", and a path without '/' gives null.
				int end = path.lastIndexOf("/");
				if (end > -1) {
					parent = path.substring(0, end);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return parent;
	}

	/**
	 * Returns file name
	 * 
	 * @param path
	 * @return
	 */
	public static final String getFileName(String path) {
		String name = null;
		if (path != null) {
			int end = path.lastIndexOf('/');
			if (end >= -1) {
				// "/a/b.png" gives "b.png". A path without '/' is returned whole.
				name = path.substring(end + 1);
			}
		}
		return name;
	}

	/**
	 * Returns file/folder size
	 * 
	 * @param path
	 * @return
	 */
	public static final long getSize(String path) {
		long size = 0;
		if (path == null) {
			return size;
		}

		File file = new File(path);
		// Sums file lengths recursively. Unreadable folders add 0, and a missing path gives 0.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						size += getSize(files[i].getAbsolutePath());
					} else {
						size += files[i].length();
					}
				}
			}
		} else {
			size = file.length();
		}
		return size;
	}

	/**
	 * Removes or clears file extension
	 * 
	 * @param path
	 * @return
	 */
	public static final String removeExtension(String path) {
		if (path == null) {
			return null;
		}

		int index = path.lastIndexOf('.');
		// This cuts at the last dot of the file name, so "a/b.tar.gz" gives "a/b.tar" and "a.b/c"
		// stays whole.
		if (index > path.lastIndexOf('/') && index < path.length()) {
			path = path.substring(0, index);
		}
		return path;
	}

	/**
	 * Deletes file by path if exists
	 * 
	 * @param path
	 * @return
	 */
	public static final boolean deleteRecursively(String path) {
		if (path == null) {
			return false;
		}

		boolean result = false;
		File file = new File(path);
		if (file.exists()) {
			// Returns false when nothing exists at the path.
			result = (file.isFile()) ? deleteFile(path) : deleteDirectory(path);
		}
		return result;
	}

	/**
	 * Deletes file by path
	 * 
	 * @param path
	 * @return
	 */
	public static final boolean deleteFile(String path) {
		if (path == null) {
			return false;
		}

		File file = new File(path);
		if (file.exists()) {
			if (file.isFile()) {
				try {
					return file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Deletes files and folder by path
	 * 
	 * @param path
	 * @return
	 */
	public static final boolean deleteDirectory(String path) {
		if (path == null) {
			return false;
		}

		File file = new File(path);
		if (file.exists()) {
			if (file.isDirectory()) {
				// listFiles gives null for a folder that cannot be listed: then only the folder
				// itself is tried.
				File[] files = file.listFiles();
				boolean result = true;
				for (int i = 0; files != null && i < files.length; i++) {
					if (files[i].isDirectory()) {
						// Deletion continues after a failed child, but the result is false if any
						// child failed.
						result &= deleteDirectory(files[i].getAbsolutePath());
					} else {
						result &= deleteFile(files[i].getAbsolutePath());
					}
				}

				try {
					// The non-short-circuit & makes the folder delete run even when a child
					// failed.
					return result & file.delete();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Get file name without dynamics queries in url
	 * 
	 * @param path
	 * @return
	 */
	public static final String getFileNameWithoutQuery(String path) {
		String name = path;

		if( name == null ){
			return null;
		}
		
		fileName: {
			name = name.substring(name
					.lastIndexOf('/') + 1);
			int end = name.lastIndexOf('?');
			if (end == -1) {
				break fileName;
			}
			name = name.substring(0, end);
		}
		return name;
	}

	/**
	 * Checks if the file exists
	 * 
	 * @param path
	 * @return
	 */
	public static final boolean exists(String path) {
		if( path == null ){
			return false;
		}
		File file = new File(path);
		return file.exists();
	}

	/**
	 * Creates parent folders if needed
	 * 
	 * @param path
	 * @return
	 */
	public static final boolean createParentDirs(String path) {
		boolean result = false;
		// A path without '/' gives null here, so the method returns false.
		String parentPath = getParentPath(path);
		if( parentPath != null ){
			File file = new File(parentPath);
			try {
				if( !file.exists() ){
					result = file.mkdirs();
					if (!result) {
						Log.d(TAG, "create folder " + parentPath + " failed");
					}
				}
				// True when the folder is there now, made here or before.
				result = file.isDirectory();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	
	/**
	 * 缓存是否超过一定的上线
	 * @param maxSize
	 * @param delete
	 * @return
	 */
	public static final boolean trimCacheIfExceeds(String path, long maxSize, boolean delete){
		boolean result = false;
		
		long currSize = getSize(path);
		// Reaching exactly maxSize counts as exceeded, and a missing folder has size 0. With
		// delete set, the folder itself is removed, not just its content.
		if( currSize >= maxSize ){
			if( delete ){
				deleteDirectory(path);
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * 格式化文件大小
	 * 
	 * @param length
	 * @return
	 */
	public static final String formatSize(long length) {
		String result;

		// 1536 gives "1.50 KB" and 1,572,864 gives "1.50 MB". Values below 1 KB are still shown in
		// KB, so 512 gives "0.50 KB". The decimal separator follows the default locale.
		if (length >= GB) {
			result = String.format("%.02f GB", length / (GB * 1.0f));
		} else if (length >= MB && length < GB) {
			result = String.format("%.02f MB", length / (MB * 1.0f));
		} else {
			result = String.format("%.02f KB", length / (KB * 1.0f));
		}
		return result;
	}
	
	public static final long parseMegabytes(String text) {
		if (text != null) {
			int result;
			try {
				result = Integer.parseInt(text);
			} catch (NumberFormatException e) {
				result = 0;
			}
			if (result > 0) {
				// widened before the multiply: 2048 MB is past the int range
				return (long) result * MB;
			}
		}
		return 0;
	}
}
