/*
 * Draws a round colour swatch whose radius a Rebound spring animates between 4 dp when unselected
 * and 8 dp when selected, with an upper-cased label at the bottom. A click first flips the
 * selected state and then calls any listener given to setOnClickListener. The fill colour comes
 * from the view's color attribute. The label is the text before the first '&', ellipsized to the
 * view width and worked out again whenever the size changes.
 */
package net.calvivik.appswitch.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.ResourceIds;
import net.calvivik.appswitch.activity.ThemeActivity;

public class ColorView extends View {
    private final Paint mPaint = new Paint();
    private final TextPaint textPaint = new TextPaint();
    private final Paint strokePaint = new Paint();
    /**
     * Its value is the circle radius in pixels.
     */
    private final Spring spring = SpringSystem.create().createSpring();
    /**
     * Raw text as set; displayText is the shortened form that gets drawn.
     */
    private String text;
    private OnClickListener clickListener;
    private CharSequence displayText;

    public ColorView(Context context) {
        this(context, null);
    }

    public ColorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, ResourceIds.Styleable.ColorView);
        // Colour comes from the color attribute, defaulting to 0.
        mPaint.setColor(a.getColor(R.styleable.ColorView_color, 0));
        // 9 dp, e.g. 27 px at density 3.
        final float textSize = 9 * getResources().getDisplayMetrics().density;
        textPaint.setTextSize(textSize);
        textPaint.setColor(ThemeActivity.getCurrentTheme().textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        a.recycle();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xffffffff);
        strokePaint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);
        spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(100, 4));
        // The spring's value starts at 0, so a new swatch grows out to its 4 dp unselected radius.
        spring.setEndValue(4 * getResources().getDisplayMetrics().density);
        // Registered on super because the override below only stores the caller's listener,
        // leaving this toggle in place.
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorView.this.setSelected(!ColorView.this.isSelected());
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                invalidate();
            }
        });
        ThemeActivity.getCurrentTheme();
        ThemeActivity.ThemeHelper.applyColor(this, mPaint.getColor());
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    public void setText(String text) {
        // Same reference or equal content, including null to null, skips the update.
        if (this.text == text || TextUtils.equals(this.text, text)) {
            // Unchanged, nothing to update
            return;
        }
        this.text = text;
        updateDisplayText();
    }

    /** The text as shown, ellipsized to the measured width. */
    private void updateDisplayText() {
        if (text != null) {
            // "Red & Blue" gives "RED"; a text of only '&' characters splits into an empty array,
            // so the whole text is trimmed instead.
            String[] parts = text.split("&");
            if (parts.length > 0) {
                displayText = parts[0].trim().toUpperCase();
            } else {
                displayText = text.trim();
            }
            // Before the first layout the width is 0, which is why onSizeChanged works this out
            // again.
            displayText = TextUtils.ellipsize(displayText, textPaint, getMeasuredWidth(), TextUtils.TruncateAt.END);
        } else {
            displayText = null;
        }
        invalidate();
    }

    public String getText() {
        return text;
    }

    public final void setSelectedAnimated(boolean selected, boolean animate) {
        super.setSelected(selected);
        // Without animation the value jumps straight to the target; e.g. at density 2 the targets
        // are 16 px selected and 8 px unselected.
        if (isSelected()) {
            if (!animate) {
                spring.setCurrentValue(8 * getResources().getDisplayMetrics().density);
            }
            spring.setEndValue(8 * getResources().getDisplayMetrics().density);
        } else {
            if (!animate) {
                spring.setCurrentValue(4 * getResources().getDisplayMetrics().density);
            }
            spring.setEndValue(4 * getResources().getDisplayMetrics().density);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Every selection change, including the click toggle, takes the animated path.
        setSelectedAnimated(selected, true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // ellipsized again at the new width
        updateDisplayText();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is truncated to whole pixels; the label's baseline sits on the bottom edge,
        // centred by the CENTER alignment.
        canvas.drawCircle(
                getMeasuredWidth() / 2,
                getMeasuredHeight() / 2,
                (int) spring.getCurrentValue(),
                mPaint);
        if (displayText != null) {
            canvas.drawText(displayText, 0, displayText.length(),
                    getMeasuredWidth() / 2,
                    getMeasuredHeight(),
                    textPaint);
        }
    }
}
