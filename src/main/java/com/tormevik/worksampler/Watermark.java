/*
 * Returns a copy of a bitmap with up to two lines of bold, red, anti-aliased text drawn near its
 * lower-left corner, sized and placed from the image dimensions. watermark passes in the two
 * stored Point fields, and drawWatermark overwrites them with the positions it used.
 */
package com.tormevik.worksampler;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

public class Watermark {
	private static String tag = "WatermarkUtility";

	private int textColor;
	private int defaultTextSize;
	private boolean underline;
	private Point firstPosition;
	private Point secondPosition;
	private int textSize;

	public Watermark() {
		super();
		this.textColor = Color.RED;
		this.defaultTextSize = 50;
		this.underline = false;
		this.firstPosition = new Point(10, 20);
		this.secondPosition = new Point(10, 50);
		this.textSize = 50;
	}

	private Bitmap drawWatermark(Bitmap src, String topWatermark, Point topPos,
			String bottomWatermark, Point bottomPos) {

		Bitmap result = Bitmap
				.createBitmap(src.getWidth(), src.getHeight(), src
						.getConfig());
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(src, 0, 0, null);

		Paint paint = new Paint();
		paint.setColor(this.textColor);
		
		// Text height is one 25th of the image height, but at least 18 px: a 1000 px image gives
		// 40 and a 300 px image gives 18.
		this.textSize = src.getHeight()/25;
		if(this.textSize < 18)
			this.textSize = 18;
		paint.setTextSize(this.textSize);
		paint.setUnderlineText(this.underline);
		
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setAntiAlias(true);

		// Padding is one 50th of each dimension, e.g. 20 px for a 1000 px height.
		int paddingX = src.getWidth()/50;
		int paddingY = src.getHeight()/50;
		
		if (topWatermark != "" && topPos != null) {
			topPos.x = paddingX;
			// The upper baseline sits 1.5 text heights above the lower one: at 1000 px high with
			// padding 20 and size 40, they fall at 920 and 980.
			topPos.y = (int)( result.getHeight() - (paddingY+(1.5*this.textSize)));
			canvas.drawText(topWatermark, topPos.x, topPos.y, paint);
		}

		if (bottomWatermark != "" && bottomPos != null) {
			bottomPos.x = paddingX;
			bottomPos.y = result.getHeight() - paddingY;
			canvas.drawText(bottomWatermark, bottomPos.x, bottomPos.y, paint);
		}

		return result;
	}

	public Bitmap watermark(Bitmap src, String topWatermark, String bottomWatermark)
	{
		return drawWatermark(src, topWatermark, firstPosition, bottomWatermark, secondPosition);
	}
}
