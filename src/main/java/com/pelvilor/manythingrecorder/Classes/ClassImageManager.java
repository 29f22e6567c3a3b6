package com.pelvilor.manythingrecorder.Classes;

import android.graphics.Bitmap;

public class ClassImageManager {
	public static volatile Bitmap cachedBitmap;
	public static int sampleSize = 1;
	public static int appMode;

	/**
	 * Crops a centred 4:3 region, taking equal margins from both sides of the longer axis.
	 */
	public static Bitmap cropToAspectRatio(Bitmap bmp) {

		double outPutImageAspect = 4.0 / 3.0;
		double inputImageAspect = (double) bmp.getWidth() / (double) bmp.getHeight();

		if (inputImageAspect == outPutImageAspect) {
			// aspect ratios identical; return the unmodified original
			// image
			return bmp;
		} else if (inputImageAspect > outPutImageAspect) {
			int newContentWidth = (int) (bmp.getHeight() * outPutImageAspect);
			// For example, a 640x360 bitmap gives width 480 and startX 80.
			int startX = (bmp.getWidth() - newContentWidth) / 2;
			if (startX < 0)
				startX = 0;
			int newContentHeight = bmp.getHeight();

			// determine the crop width and offset on the x axis
			if (newContentWidth + startX > bmp.getWidth())
				newContentWidth = bmp.getWidth() - startX;

			// crop the image on the x axis
			return Bitmap.createBitmap(bmp, startX, 0, newContentWidth,
					newContentHeight);
		} else {
			// For example, a 480x480 bitmap gives height 360 and startY 60.
			int newContentHeight = (int) (bmp.getWidth() / outPutImageAspect);
			int startY = (bmp.getHeight() - newContentHeight) / 2;
			if (startY < 0)
				startY = 0;
			int newContentWidth = bmp.getWidth();

			// determine the crop height and offset on the y axis
			if (newContentHeight + startY > bmp.getHeight())
				newContentHeight = bmp.getHeight() - startY;

			// crop the image on the y axis
			return Bitmap.createBitmap(bmp, 0, startY, newContentWidth,
					newContentHeight);
		}

	}
}
