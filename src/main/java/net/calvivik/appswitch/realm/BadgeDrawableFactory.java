/*
 * Builds round badge drawables that show an app's notification count, keeping one drawable per
 * package and activity pair. getBadge fetches or creates the drawable, then rewrites its text from
 * the current count, so a view already holding the cached object shows the new value. The factory
 * instance is a lazily created singleton that sizes a blur paint from the icon dimension.
 */
package net.calvivik.appswitch.realm;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.LruCache;

import java.util.Random;

import net.calvivik.appswitch.R;

public final class BadgeDrawableFactory {
    private static final Object lock = new Object();
    private static BadgeDrawableFactory instance;
    final int iconSize;
    final Canvas canvas;
    final Paint blurPaint;
    final Paint bitmapPaint;
    /**
     * Keyed by package id and activity name joined by a slash. Each entry counts as one, so at
     * most 100 badges are kept and the least recently used is evicted first.
     */
    private static final LruCache<String, BadgeDrawable>
            drawableCache = new LruCache<String, BadgeDrawable>(100);

    private BadgeDrawableFactory(Context context) {
        iconSize = context.getResources().getDimensionPixelSize(R.dimen.icon);
        canvas = new Canvas();
        blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // The blur radius scales with the icon: a 144 px icon gives 1.5 px and a 96 px icon gives
        // 1.0 px.
        blurPaint.setMaskFilter(new BlurMaskFilter(iconSize * (1.5f / 144),
                BlurMaskFilter.Blur.NORMAL));
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    /**
     * The context is read only on the first call; later contexts are ignored.
     */
    public static BadgeDrawableFactory getInstance(Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new BadgeDrawableFactory(context);
            }
            return instance;
        }
    }

    public static BadgeDrawable getBadge(Context context, AppInstalled item) {
        // The badge color is applied only when the drawable for this key is first created, and
        // later calls reuse it.
        BadgeDrawable drawable = drawableCache.get(item.getPackageId() + "/" + item.getActivityName());
        if (drawable == null) {
            drawable = new BadgeDrawable(context, item.getBadgeColor());
            drawableCache.put(item.getPackageId() + "/" + item.getActivityName(), drawable);
        }
        int number = item.getBadgeNumber();
        // 12 shows "9+", 0 or a negative count clears the text so draw shows a plain dot, and 3
        // shows "3". Bounds are measured each time text is set because draw centres the text by
        // their height.
        if (number > 9) {
            drawable.text = "9+";
            drawable.textPaint.getTextBounds(drawable.text, 0, drawable.text.length(),
                    drawable.textBounds);
        } else if (number <= 0) {
            drawable.text = null;
        } else {
            drawable.text = String.valueOf(number);
            drawable.textPaint.getTextBounds(drawable.text, 0, drawable.text.length(),
                    drawable.textBounds);
        }
        return drawable;
    }

    /**
     * Paints a filled circle in the badge color, then either a small white dot or white text
     * centred on it.
     */
    public static final class BadgeDrawable extends Drawable {
        private final Paint dotPaint;
        private final int dotRadius;
        private final Paint backgroundPaint;
        final TextPaint textPaint;
        final Rect textBounds = new Rect();
        String text;
        static Random random = new Random(10);

        private BadgeDrawable(Context context, int color) {
            backgroundPaint = new Paint();
            backgroundPaint.setColor(color);
            backgroundPaint.setAntiAlias(true);
            backgroundPaint.setStyle(Paint.Style.FILL);
            dotPaint = new Paint();
            dotPaint.setColor(Color.WHITE);
            dotPaint.setAntiAlias(true);
            dotPaint.setStyle(Paint.Style.FILL);
            // The cast truncates density before doubling, so a density of 2.75 gives 2 and a
            // radius of 4 px. Text size keeps the full density: 11 × 2.75 = 30.25 px.
            dotRadius = (int) context.getResources().getDisplayMetrics().density * 2;
            textPaint = new TextPaint();
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(
                    11 * context.getResources().getDisplayMetrics().density);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public final void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
        }

        @Override
        public final void draw(Canvas canvas) {
            // Only width and height are used, so the circle sits at (width/2, height/2) in canvas
            // coordinates whatever the bounds' left and top are.
            canvas.drawCircle(getBounds().width() / 2, getBounds().height() / 2, getBounds().width() / 2,
                    backgroundPaint);
            if (text == null) {
                canvas.drawCircle(getBounds().width() / 2, getBounds().height() / 2, dotRadius,
                        dotPaint);
            } else {
                // For a badge 40 px high and text bounds 16 px high, the baseline falls at 20 + 8
                // = 28.
                canvas.drawText(text, getBounds().width() / 2,
                        getBounds().height() / 2 + textBounds.height() / 2, textPaint);
            }
        }

        @Override
        public final void setAlpha(int alpha) {
            // Alpha and color filter reach only the background, so the dot and text keep their own
            // opacity and color.
            backgroundPaint.setAlpha(alpha);
        }

        @Override
        public final void setColorFilter(ColorFilter cf) {
            backgroundPaint.setColorFilter(cf);
        }

        @Override
        public final int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }


}
