/*
 * Wraps the Universal Image Loader singleton behind static calls. One of the init overloads must
 * run first. They all end in the full init, which builds the library configuration and default
 * display options once and keeps them in static fields. Later inits are ignored until destroy
 * clears them. Every other call first checks that the loader is inited, and otherwise only logs
 * and does nothing. Uris that do not start with http count as local and get separate
 * in-memory-only options, while remote uris use the defaults built at init.
 */
package com.solvitor.smartzone.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import com.solvitor.smartzone.util.DebugLog;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;

/**
 * 对第三方图片加载框架的封装
 * 
 */
public class ImageLoaderWrapper {
	/**
	 * RGB_565 uses two bytes per pixel, half of ARGB_8888, at the cost of the alpha channel.
	 */
	public static final Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.RGB_565;

	/**
	 * A non-positive width or height sets no size limit on decoded images. Init only applies them
	 * when both are above zero.
	 */
	public static final int MAX_WIDTH = -1;
	public static final int MAX_HEIGHT = -1;
	/** 磁盘缓存200M */
	public static final int DISK_CACHE_SIZE = 200 * FileUtils.MB;
	/**
	 * This is appended to the external storage root, so the disk cache lives in a hidden folder
	 * there. Without mounted storage the app cache dir is used instead.
	 */
	public static final String CACHE_DIR = "/.remote/cache/";

	public static final int FADE_DURATION_MS = 500;
	/** 默认内存的缓存30%,最小5M */
	private static final int MIN_MEMORY_CACHE_SIZE = 5 * FileUtils.MB;
	private static final String TAG = "sz.img";

	/**
	 * The full init sets these fields and getDefaultOptions reads them. Destroy resets the
	 * handler, displayer and the three option fields but keeps bitmapConfig and cacheInMemory,
	 * which the next init overwrites.
	 */
	private static Handler handler = null;
	private static Bitmap.Config bitmapConfig = DEFAULT_CONFIG;
	private static BitmapDisplayer displayer = null;
	private static boolean cacheInMemory = true;
	/**
	 * getDefaultOptions builds this on first need and keeps it until destroy. initOptions and
	 * loaderConfig are what init handed to the library.
	 */
	private static DisplayImageOptions displayOptions = null;
	private static DisplayImageOptions initOptions = null;
	private static ImageLoaderConfiguration loaderConfig = null;

	/** 用默认的图片加载配置来初始化 */
	public static void init(Context context){
		// Every shorter overload fills the rest with defaults: 30 percent of the heap with a 5 MB
		// floor for memory, DISK_CACHE_SIZE under CACHE_DIR on disk, RGB_565, and a 500 ms
		// fade-in.
		init(context, getMaxMemoryCacheSize(), MAX_WIDTH, MAX_HEIGHT,
				DISK_CACHE_SIZE, getCacheDirectory(context, CACHE_DIR), DEFAULT_CONFIG,
				new FadeInBitmapDisplayer(FADE_DURATION_MS),null,null,null);
	}
	/** 用特定的图片最大显示宽度和高度来初始化 */
	public static void init(Context context, int maxWidth, int maxHeight){
		init(context, getMaxMemoryCacheSize(), maxWidth, maxHeight,
				DISK_CACHE_SIZE, getCacheDirectory(context, CACHE_DIR), DEFAULT_CONFIG,
				new FadeInBitmapDisplayer(FADE_DURATION_MS),null,null,null);
	}
	
	/** 用特定的图片显示宽度和高度，以及默认图片来初始化 */
	public static void init(Context context, int maxWidth, int maxHeight,
			Drawable loading, Drawable empty, Drawable error){
		// The three drawables become the placeholders shown while loading, for an empty uri, and
		// on failure.
		init(context, getMaxMemoryCacheSize(), maxWidth, maxHeight,
				DISK_CACHE_SIZE, getCacheDirectory(context, CACHE_DIR), DEFAULT_CONFIG,
				new FadeInBitmapDisplayer(FADE_DURATION_MS),loading,empty,error);
	}

	/** 用特定的图片显示宽度和高度，图片显示格式来初始化 */
	public static void init(Context context, int maxWidth, int maxHeight,
			Bitmap.Config config){
		init(context, getMaxMemoryCacheSize(), maxWidth, maxHeight,
				DISK_CACHE_SIZE, getCacheDirectory(context, CACHE_DIR), config,
				new FadeInBitmapDisplayer(FADE_DURATION_MS),null,null,null);
	}

	/** 用特定的内存缓存，图片显示宽度和高度，图片显示格式来初始化 */
	public static void init(Context context, int maxMemory, int maxWidth,
			int maxHeight, Bitmap.Config config){
		init(context, maxMemory, maxWidth, maxHeight, DISK_CACHE_SIZE,
				getCacheDirectory(context, CACHE_DIR), config,
				new FadeInBitmapDisplayer(FADE_DURATION_MS),null,null,null);
	}

	/**
	 * 初始化图片加载器：内存缓存、磁盘缓存、图片最大尺寸，
	 * 以及加载中、空地址和加载失败时显示的图片。已初始化时忽略。
	 */
	public static void init(Context context, int maxMemory, int maxWidth,
			int maxHeight, int maxDiskCache, String cacheDir,
			Bitmap.Config config, BitmapDisplayer displayer, Drawable loading, Drawable empty, Drawable error) {
		// The library's own inited flag is the guard, so a second call changes nothing, even with
		// other sizes.
		if (!ImageLoader.getInstance().isInited()) {
			// The no-arg Handler binds to the Looper of the calling thread, so init must run on a
			// thread that has one, such as the main thread.
			ImageLoaderWrapper.handler = new Handler();
			ImageLoaderWrapper.bitmapConfig = config;
			ImageLoaderWrapper.displayer = displayer;

			// A non-positive size turns memory caching off in the default options for every
			// request, until an init with a positive size.
			cacheInMemory = maxMemory > 0;
			boolean cacheOnDisk = maxDiskCache > 0 ? true : false;

			// 假如缓存的大小大于指定的大小，清除目录
			if (cacheOnDisk) {
				// The whole cache folder is deleted once its current size reaches the limit, for
				// example 200 MB or more with the default. This is the only size check, because
				// the UnlimitedDiskCache set below does not bound itself while running.
				if (FileUtils.trimCacheIfExceeds(cacheDir, maxDiskCache, true)) {
					DebugLog.debug(TAG, "cache size is overload limit clean it !!");
				}
			}

			// 初始化配置,更多配置，请查看com.nostra13.universalimageloader.core.DisplayImageOptions.Builder类及其父类
			initOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(loading)
					.showImageForEmptyUri(empty)
					.showImageOnFail(error).resetViewBeforeLoading(false)
					.delayBeforeLoading(0).cacheInMemory(cacheInMemory)
					.cacheOnDisk(cacheOnDisk).considerExifParams(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.bitmapConfig(ImageLoaderWrapper.bitmapConfig)
					.displayer(ImageLoaderWrapper.displayer)
					.handler(ImageLoaderWrapper.handler).build();
			// ResourceImageDownloader adds support for the package+name form of drawable uris.
			// BaseImageDecoder(false) turns off the decoder's logging.
			ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(
					context).imageDownloader(new ResourceImageDownloader(context))
					.imageDecoder(new BaseImageDecoder(false))
					.defaultDisplayImageOptions(initOptions);
			// 用内存设定图片最大显示宽度和高度
			if (maxWidth > 0 && maxHeight > 0) {
				// Decoded bitmaps are kept to at most this width and height, both in memory and on
				// disk.
				configBuilder.memoryCacheExtraOptions(maxWidth, maxHeight)
						.diskCacheExtraOptions(maxWidth, maxHeight, null);
			}
			// 如果内存缓存，设定内存缓存大小
			if (cacheInMemory) {
				// maxMemory is a byte count for the LRU cache, for example about 19 MB for a 64 MB
				// heap with the default size.
				configBuilder.memoryCache(new LruMemoryCache(maxMemory));
			}
			// 如果磁盘缓存，初始化文件目录
			if (cacheOnDisk) {
				// File names are the hash codes of the uris, so each uri maps to one file in
				// cacheDir.
				configBuilder.diskCache(new UnlimitedDiskCache(new File(cacheDir)))
						.diskCacheFileNameGenerator(new HashCodeFileNameGenerator());
			}
			loaderConfig = configBuilder.build();
			ImageLoader.getInstance().init(loaderConfig);
		} else {
			DebugLog.debug(TAG, "already init, ignore it !!");
		}
	}

	/**
	 * 根据最大内存计算缓存
	 * 
	 * @return
	 */
	public static int getMaxMemoryCacheSize() {
		// This is 30 percent of the heap limit, with a 5 MB floor. A 64 MB heap gives 20132659
		// bytes. A 16 MB heap gives 5033164, which is below the floor, so the result is 5242880.
		final long size = (long) (Runtime.getRuntime().maxMemory() * 0.3);
		return (int) (size >= MIN_MEMORY_CACHE_SIZE ? size
				: MIN_MEMORY_CACHE_SIZE);
	}

	/**
	 * 获取缓存目录
	 */
	private static String getCacheDirectory(Context context, String cacheTail) {
		// With storage mounted, the result is the storage root plus cacheTail. Otherwise cacheTail
		// is ignored and the app's private cache dir itself is used, so the trim in init then
		// measures and clears that whole dir.
		return FileUtils.isExternalStorageMounted() ? Environment
				.getExternalStorageDirectory().getAbsolutePath() + cacheTail : context
				.getCacheDir().getAbsolutePath();
	}

	public static DisplayImageOptions getDefaultOptions() {
		if (displayOptions == null) {
			// Local images are kept in memory, never written to disk, and decoded at full size,
			// whatever init chose. The displayer and bitmap config are those current at the first
			// call, and they stay until destroy.
			displayOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(false)
					.imageScaleType(ImageScaleType.NONE).displayer(displayer)
					.bitmapConfig(bitmapConfig).build();
		}
		return displayOptions;
	}

	/**
	 * 检查是否初始化
	 * 
	 * @return true/false
	 */
	private static boolean checkInited() {
		boolean bRet = true;
		if (!ImageLoader.getInstance().isInited()) {
			DebugLog.debug(TAG, "before you use ImageLoaderWrapper api, you must call init !!");
			bRet = false;
		}
		return bRet;
	}

	public static void destroy() {
		// Stop ends running tasks before the memory cache is cleared and the loader destroyed.
		// Resetting the fields lets a later init build fresh options.
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().stop();
			ImageLoader.getInstance().clearMemoryCache();
			ImageLoader.getInstance().destroy();
			loaderConfig = null;
			displayOptions = null;
			initOptions = null;

			handler = null;
			displayer = null;
		}
	}

	/**
	 * 暂停其它加载任务, 优先加载显示的ImageView控件的图片
	 */
	public static void pause(){
		// Loads wait until resume is called, and a call made before init is ignored.
		if (checkInited()) {
			DebugLog.debug(TAG, "pauseImageLoader !!");
            ImageLoader.getInstance().pause();
		}
	}

	/**
     *  恢复加载任务，继续加载 
     */
	public static void resume(){
		if (checkInited()) {
			DebugLog.debug(TAG, "resumeImageLoader !!");
			ImageLoader.getInstance().resume();
		}
	}

	/**
	 * 通过指定图片地址显示图片 如果是本地(assets或drawable)图片，用默认的Options显示
	 * 
	 * @param imageUri
	 * @param imageView
	 */
	public static void displayImage(String imageUri, ImageView imageView) {
		displayImage(imageUri, imageView, null, null);
	}

	/**
	 * 通过指定图片地址显示图片 如果是本地(assets或drawable)图片，用默认的Options显示
	 * 
	 * @param imageUri
	 * @param imageView
	 * @param listener
	 * @param progressListener
	 */
	public static void displayImage(final String imageUri,
			final ImageView imageView, final ImageLoadingListener listener,
			final ImageLoadingProgressListener progressListener) {
		if (checkInited()) {
			// Local uris get getDefaultOptions. For remote uris, null options make the library
			// fall back to initOptions, the defaults set in its configuration.
			if (isLocalUri(imageUri)) {
				ImageLoader.getInstance().displayImage(imageUri, imageView,
						getDefaultOptions(), listener, progressListener);
			} else {
				ImageLoader.getInstance().displayImage(imageUri, imageView,
						null, listener, progressListener);
			}
		}
	}

	public static void displayImage(String imageUri, ImageView imageView,
			DisplayImageOptions options, ImageLoadingListener listener,
			ImageLoadingProgressListener progressListener) {
		if (checkInited()) {
			ImageLoader.getInstance().displayImage(imageUri, imageView,
					options, listener, progressListener);
		}
	}

	public static void loadImage(String uri) {
		loadImage(uri, null, null, null, null);
	}

	public static void loadImage(String uri, ImageSize targetImageSize,
			ImageLoadingListener listener,
			ImageLoadingProgressListener progressListener) {
		if (checkInited()) {
			if (isLocalUri(uri)) {
				ImageLoader.getInstance().loadImage(uri, targetImageSize,
						getDefaultOptions(), listener, progressListener);
			} else {
				ImageLoader.getInstance().loadImage(uri, targetImageSize, null,
						listener, progressListener);
			}
		}
	}

	public static void loadImage(String uri, ImageSize targetImageSize,
			DisplayImageOptions options, ImageLoadingListener listener,
			ImageLoadingProgressListener progressListener) {
		if (checkInited()) {
			ImageLoader.getInstance().loadImage(uri, targetImageSize, options,
					listener, progressListener);
		}
	}

	public static void displayImage(String uri, ImageAware imageAware) {
		displayImage(uri, imageAware, null, null);
	}

	public static void displayImage(final String uri,
			ImageAware imageAware, final ImageLoadingListener listener,
			final ImageLoadingProgressListener progressListener) {
		if (checkInited()) {
			if (isLocalUri(uri)) {
				ImageLoader.getInstance().displayImage(uri, imageAware,
						getDefaultOptions(), listener, progressListener);
			} else {
				ImageLoader.getInstance().displayImage(uri, imageAware, null,
						listener, progressListener);
			}
		}
	}

	public static void displayImage(String uri, ImageAware imageAware,
			DisplayImageOptions options, ImageLoadingListener listener,
			ImageLoadingProgressListener progressListener) {
		if (checkInited()) {
			ImageLoader.getInstance().displayImage(uri, imageAware, options,
					listener, progressListener);
		}
	}

	public static void cancelDisplayTask(ImageView imageView) {
		if (checkInited()) {
			ImageLoader.getInstance().cancelDisplayTask(imageView);
		}
	}

	public static void cancelDisplayTask(ImageAware imageAware) {
		if (checkInited()) {
			ImageLoader.getInstance().cancelDisplayTask(imageAware);
		}
	}

	/**
	 * 返回是否为本地图片文件
	 * 
	 * @param uri
	 * @return
	 */
	public static boolean isLocalUri(String uri) {
		return !TextUtils.isEmpty(uri) && !uri.startsWith("http")
				&& !uri.startsWith("https");
	}

	/**
	 * 磁盘缓存中是否存在该图片
	 * 
	 * @param uri
	 * @return
	 */
	public static boolean isDiskCached(String uri) {
		boolean bRet = false;
		if (checkInited()) {
			// The disk cache can be null when init ran with disk caching turned off.
			DiskCache cache = ImageLoader.getInstance().getDiskCache();
			if (cache != null) {
				File file = cache.get(uri);
				// A missing or zero-length file counts as not cached.
				if( file != null && file.exists() ){
					if( file.length() > 0 ){
						bRet = true;
					}
				}
			}
		}
		return bRet;
	}

	/**
	 * 返回图片在磁盘缓存中的文件
	 */
	public static File getDiskCacheFile(String uri) {
		// The returned file may not exist or may be empty. Use isDiskCached to check for a usable
		// one.
		File file = null;
		if (checkInited()) {
			DiskCache cache = ImageLoader.getInstance().getDiskCache();
			if (cache != null) {
				file = cache.get(uri);
			}
		}
		return file;
	}

	public static boolean isRecoverableFailure(FailReason failReason) {
		boolean bRet = false;
		if (failReason != null && failReason.getType() != null) {
			// A reason is retryable when its type is anything other than decoding error, out of
			// memory or unknown, such as IO_ERROR or NETWORK_DENIED. A null reason or type gives
			// false.
			FailReason.FailType type = failReason.getType();
			// 目前所有恢复错误的定为可重试的
			if (FailReason.FailType.DECODING_ERROR != type
					&& FailReason.FailType.OUT_OF_MEMORY != type
					&& FailReason.FailType.UNKNOWN != type) {
				bRet = true;
			}
		}
		return bRet;
	}

	public static MemoryCache getMemoryCache() {
		if (!checkInited()) {
			return null;
		} else {
			return ImageLoader.getInstance().getMemoryCache();
		}
	}

	public static void removeFromMemoryCache(String uri){
		MemoryCache memoryCache = getMemoryCache();
		if( memoryCache != null ){
			try{
				// Errors from the cache are logged and swallowed. The keys carry the size the
				// image was decoded for, so every key of the uri goes.
				MemoryCacheUtils.removeFromCache(uri, memoryCache);
			}catch(Exception e) {
				DebugLog.debug(TAG, "remove cache error: " , e);
			}
		}
	}
}
