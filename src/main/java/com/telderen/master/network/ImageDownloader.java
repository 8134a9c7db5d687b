/*
 * Loads images from URLs into ImageViews through the shared Universal Image Loader instance. The
 * constructor configures that instance with a 4 MB LRU memory cache, a disk cache in
 * Globals.cacheDir, and FIFO loading at lowered thread priority. downloadImage starts each load,
 * and a listener blanks the view while loading and on failure. A finished bitmap is either shown
 * as is or, for menu images, passed to maskIMG2 to be clipped to a mask bitmap.
 */
package com.telderen.master.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.widget.ImageView;

import com.telderen.master.utilities.Globals;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageDownloader {
	
	ImageLoader imageLoader;
	ImageLoaderConfiguration config;
	DisplayImageOptions options;
	
	/**
	 * The thread priority is NORM_PRIORITY - 2, which is 3; every new instance calls init on the
	 * same singleton loader.
	 */
	public ImageDownloader(Context context) {
		
		config 	= 	new ImageLoaderConfiguration.Builder(context)
	    					.threadPriority(Thread.NORM_PRIORITY - 2)
	    					.tasksProcessingOrder(QueueProcessingType.FIFO)
							.memoryCache(new LruMemoryCache(4*1024*1024))
							.memoryCacheSize(4 * 1024 * 1024)
							.diskCache(new UnlimitedDiscCache(Globals.cacheDir))
							.diskCacheSize(50 * 1024 * 1024)
							.build();
							
		// Null placeholders mean nothing is shown while loading, for an empty URI or on failure;
		// results are cached both in memory and on disk.
		options	=	new DisplayImageOptions.Builder()
							.showImageOnLoading(null)
							.showImageForEmptyUri(null)
							.showImageOnFail(null)
							.resetViewBeforeLoading(false)
							.cacheInMemory(true)
							.cacheOnDisk(true)
							.build();
		
		imageLoader	= ImageLoader.getInstance();
		imageLoader.init(config);
	}
	
	/**
	 * The mask is used only when inMenu is true.
	 */
	public void downloadImage(final String url,final ImageView imageview,final Bitmap mask,final boolean inMenu) {

		imageLoader.displayImage(url, imageview, options, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {
				imageview.setImageBitmap(null);
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				imageview.setImageBitmap(null);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {
				if (inMenu) {
					maskIMG2(loadedImage,mask,imageview);
				} else {
					imageview.setImageBitmap(loadedImage);	
				}
			}

			// A cancelled load leaves the view as it is.
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
			
		});
		
	}
	
	// Scales the image up, shifts it left and clips it to the mask's shape
	public static void maskIMG2(Bitmap original, Bitmap mask, ImageView mImageView) {
		
		Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas mCanvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		
		// For a 100x80 mask: w = 130 and h = 80*130/120 = 86 after integer division, so the height
		// follows the mask, not the photo's own aspect ratio.
		int w = (int)(mask.getWidth()*1.3);
		int h = mask.getHeight()*w/(mask.getWidth()+20);

		// Drawn at x = -20, the scaled image spans -20 to 110 on a 100-wide canvas, so 20 pixels
		// are cut on the left and 10 on the right.
		mCanvas.drawBitmap(Bitmap.createScaledBitmap(original, w, h, false), -20, 0, null);
		// DST_IN keeps the photo only where the mask is opaque and scales the photo's alpha by the
		// mask's alpha.
		mCanvas.drawBitmap(mask, 0, 0, paint);
		paint.setXfermode(null);

		mImageView.setImageBitmap(result);
		// CENTER shows the mask-sized result unscaled in the middle of the view.
		mImageView.setScaleType(ImageView.ScaleType.CENTER);
	}
}
