/*
 * Draws a string into a new, tightly sized ARGB_4444 bitmap, either plain or with an outline and a
 * drop shadow. Both methods convert sizes from dp to pixels with convertDiptoPix and load the
 * typeface from assets unless the FontType is native. They then measure the text to size the
 * bitmap before drawing into it.
 */
package com.talbevio.airlauncher.system.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

public class FontBitmap {

	public static Bitmap getFontBitmap(Context c, String text, int color, float fontSize, FontType fontName, Locale lc) {
		// Stays null for native fonts, which leaves the paint on the default typeface.
		Typeface face = null;

		int fontSizePx = convertDiptoPix(c, fontSize);
		int xPadding = fontSizePx / 9;

		Paint textPaint = new Paint();
		
		if(!fontName.isNativeFont())
			face = Typeface.createFromAsset(c.getAssets(), fontName.getfontPath(lc));
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(face);

		textPaint.setColor(color);
		textPaint.setTextSize(fontSizePx);

		int textWidth = (int) (textPaint.measureText(text)+xPadding*2);
		// Height is 1.25 times the text size, and the baseline is set back from the size by two
		// thirds of the extra space; for example, 40px text gives height 50 and baseline 40 - 20/3
		// = 34.
		int height = (int) (fontSizePx/0.8);

		Bitmap bm = Bitmap.createBitmap(textWidth, height, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bm);

		canvas.drawText(text, xPadding, fontSizePx-((height-fontSizePx)*2/3), textPaint);

		return bm;
	}

	public static Bitmap getFontBitmapWithBorder(Context c, String text, int color, int border, float fontSize,
										 int borderSize, FontType fontName, Locale lc, float radius, float dx, float dy, int shadowColor) {
		Typeface face = null;

		int fontSizePx = convertDiptoPix(c, fontSize);
		int borderSizePx = convertDiptoPix(c, borderSize);

		Paint textPaint = new Paint();

		if(!fontName.isNativeFont())
			face = Typeface.createFromAsset(c.getAssets(), fontName.getfontPath(lc));
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(face);

		textPaint.setColor(color);
		textPaint.setTextSize(fontSizePx);
		textPaint.setShadowLayer(radius, dx, dy, shadowColor);

		// The stroke paint draws the outline first, then the filled, shadowed text is drawn over
		// it at the same spot, so the border shows only around the glyphs.
		Paint strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setTypeface(face);
		strokePaint.setTextSize(fontSizePx);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(borderSizePx);
		strokePaint.setColor(border);

		// Width adds three border widths to the stroked text width, and height adds two border
		// widths to the text size; for example, 40px text with a 4px border gives a bitmap 48px
		// tall.
		int textWidth = (int) strokePaint.measureText(text) + borderSizePx*3;
		Log.i("widget", "top " + strokePaint.getFontMetricsInt().top + " bottom " + strokePaint.getFontMetricsInt().bottom);
		int height = fontSizePx + borderSizePx *2;
		Log.i("widget", "textWidth = " + textWidth + " height = " + height);

		Bitmap bm = Bitmap.createBitmap(textWidth, height, Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(bm);

		// Putting the baseline at minus the font's top metric places the tallest glyph top at y 0.
		canvas.drawText(text, borderSizePx, -strokePaint.getFontMetricsInt().top, strokePaint);
		canvas.drawText(text, borderSizePx, -strokePaint.getFontMetricsInt().top, textPaint);

		return bm;
	}

	/**
	 * Uses the system display metrics rather than the given context, and truncates the result; for
	 * example, density 1.5 and 15dp gives 22.
	 */
	public static int convertDiptoPix(Context context, float dp) {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return (int) (metrics.density * dp);
	}
}
