/*
 * Draws a round colored tile with one or two capital initials taken from a name. create works out
 * the initials and reuses a tile from a static cache keyed by them, or builds a new one, whose
 * constructor adds itself to that cache. The fill color comes from an index computed from the
 * letters' character codes, and the text, fill and border paints are set once at construction.
 */
package net.calvivik.appswitch.letter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import java.util.HashMap;

import net.calvivik.appswitch.R;

public final class LetterTileDrawable extends Drawable {

	/**
	 * Keyed by initials alone and never emptied, so every caller asking for the same initials gets
	 * the same instance.
	 */
	private static final HashMap<String, LetterTileDrawable> cache = new HashMap<>();

	/**
	 * Letter Tile colors.
	 */
	private static final int colors[] = {
			Color.parseColor("#E57373"), Color.parseColor("#C62828"), Color.parseColor("#F48FB1"), Color.parseColor("#D81B60"),
			Color.parseColor("#8E24AA"), Color.parseColor("#9575CD"), Color.parseColor("#4527A0"), Color.parseColor("#7986CB"),
			Color.parseColor("#283593"), Color.parseColor("#64B5F6"), Color.parseColor("#0D47A1"), Color.parseColor("#29B6F6"),
			Color.parseColor("#0277BD"), Color.parseColor("#26C6DA"), Color.parseColor("#4DB6AC"), Color.parseColor("#004D40"),
			Color.parseColor("#558B2F"), Color.parseColor("#558B2F"), Color.parseColor("#827717"), Color.parseColor("#FDD835"),
			Color.parseColor("#FF6F00"), Color.parseColor("#E65100"), Color.parseColor("#FF5722"), Color.parseColor("#795548"),
			Color.parseColor("#E53935"), Color.parseColor("#4A148C"), Color.parseColor("#424242")
	};

	private final Paint fillPaint = new Paint(), mBorderPaint = new Paint();
	private final Paint textPaint = new TextPaint();
	private final Rect textBounds = new Rect();
	private final String letter;
	private final float size, center, radius;

	private LetterTileDrawable(Context context, String name, float size) {
		// The letters drawn on the tile
		letter = name;

		// Calculate color index
		int colorIndex = colors.length - 1; // default grey
		// One letter uses its offset from 'A', and two letters the sum of both offsets, modulo the
		// 27 colors. "C" gives 2, "BD" gives 1+3=4 and "ZZ" gives 50 % 27 = 23; any other length
		// keeps the last color.
		if (name.length() == 1) {
			// A B C D ... Z
			colorIndex = (name.charAt(0) - 'A') % colors.length;
		} else if (name.length() == 2) {
			// AA AB AC ...
			// BA BB BC ...
			// ZA ZB ZD ...
			colorIndex = (name.charAt(0) - 'A' + name.charAt(1) - 'A') % colors.length;
		}
		// Characters below 'A' give a negative remainder; "7" gives '7'-'A' = -10 and lands on the
		// last color.
		if (colorIndex < 0 || colorIndex >= colors.length)
			colorIndex = colors.length - 1;

		// Initialize text paint object
		textPaint.setTypeface(Typeface.create("sans-serif-thin",
				Typeface.NORMAL));
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(context.getResources().getDimension(R.dimen.contact_letter_size));
		textPaint.setAntiAlias(true);
		// The text is measured once here, and draw uses this size to center it.
		textPaint.getTextBounds(letter, 0, letter.length(), textBounds);

		// Initialize paint object
		fillPaint.setColor(colors[colorIndex]);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);

		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setAlpha(125);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(context.getResources().getDimension(R.dimen.contact_letter_border));
		mBorderPaint.setAntiAlias(true);

		// Initialize other variables
		setBounds(0, 0, (int) size, (int) size);
		this.size = size;
		center = this.size / 2f;
		// Shrinking the radius by the full stroke width keeps the border, which straddles the
		// circle's edge, inside the bounds.
		radius = center - mBorderPaint.getStrokeWidth();

		// Registers this tile so later create calls with the same initials find it.
		cache.put(letter, this);
	}

	/**
	 * Uppercases and trims the name, then splits it on single spaces. "john smith" gives "JS" and
	 * "anna" gives "A". An empty or blank name gives "?", and "a  b" with two spaces has an empty
	 * second word, so it falls back to "A".
	 */
	public static Drawable create(Context context, String name, int size) {
		// Normalize the name
		name = name.toUpperCase().trim();
		// Letter concatenation
		String letters;
		String[] words = name.split(" ");
		if(words.length == 1 && words[0].length() > 0) {
			letters = String.valueOf(words[0].charAt(0));
		} else if(words.length > 1) {
			try {
				letters = String.valueOf(words[0].charAt(0)) + words[1].charAt(0);
			} catch (StringIndexOutOfBoundsException e1) {
				try {
					letters = String.valueOf(words[0].charAt(0));
				} catch(StringIndexOutOfBoundsException e2) {
					letters = String.valueOf(words[1].charAt(0));
				}
			}
		} else {
			letters = "?";
		}

		// The size argument is used only when no tile for these initials exists yet.
		LetterTileDrawable d = cache.get(letters);
		if (d == null)
			d = new LetterTileDrawable(context, letters, size);
		return d;
	}

	/**
	 * Fill and border share one circle. The text's left edge is at center minus half its measured
	 * width and its baseline at center plus half its height; with size 96 and text bounds 40 by
	 * 30, that is (28, 63).
	 */
	@Override
	public final void draw(Canvas canvas) {
		// Draw letter tile
		canvas.drawCircle(center, center, radius, fillPaint);
		canvas.drawCircle(center, center, radius, mBorderPaint);

		// Draw letter
		canvas.drawText(letter, center - (textBounds.width() / 2), center
				+ (textBounds.height() / 2), textPaint);
	}

	/**
	 * Applies one alpha to all three paints, replacing the border's initial 125.
	 */
	@Override
	public final void setAlpha(int alpha) {
		fillPaint.setAlpha(alpha);
		mBorderPaint.setAlpha(alpha);
		textPaint.setAlpha(alpha);
	}

	/**
	 * Only the fill paint receives the filter; the border and the letters keep their colors.
	 */
	@Override
	public final void setColorFilter(ColorFilter cf) {
		fillPaint.setColorFilter(cf);                          
	}

	/**
	 * The area outside the circle stays transparent, so the tile is reported as translucent.
	 */
	@Override
	public final int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
