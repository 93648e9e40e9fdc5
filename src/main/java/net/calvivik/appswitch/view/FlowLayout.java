package net.calvivik.appswitch.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.ResourceIds;

/** Layout arranging views in a flow, moving a view to a new line when it does not fit the available width.
 *  The default horizontal spacing and the line spacing are read from the layout's attributes; each child
 *  may override the horizontal spacing through {@link FlowLayoutParams#horizontalSpacing}.
 */
public class FlowLayout extends ViewGroup {

    // Default spacings
    private int defaultHorizontalSpacing;
    private int defaultVerticalSpacing;

    // Paint for the spacing markers
    private Paint mPaint; 

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new FlowLayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FlowLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new FlowLayoutParams(p.width, p.height);
    }

    /**
     * Reads the default spacings from the layout's attributes; both default to 0 when unset.
     */
    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.FlowLayout);
        try {
            defaultHorizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_horizontalSpacing, 0);
            defaultVerticalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_verticalSpacing, 0);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            a.recycle();
        }

        // Init colors
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.RED);
        mPaint.setStrokeWidth(2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Initialize variables
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
        // With an UNSPECIFIED width there is no limit, so every child stays on one line and
        // "marked" has no effect.
        boolean wrapEnabled = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lineHeight = 0;
        int maxImposedWidth = 0;
        int horizontalSpacing = 0;
        int previousSpacing = 0;
        boolean lastLineFull = false;

        // Layout each child view
        for (int i=0, n=getChildCount(); i<n; i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();
            // Reset for every child. A negative value, as left by the -1 attribute default, falls
            // back to the layout default.
            horizontalSpacing = defaultHorizontalSpacing;
            if (lp.horizontalSpacing >= 0) {
                horizontalSpacing = lp.horizontalSpacing;
            }

            // When wrapping is enabled, start a new line if the previous view was marked as being the
            // last one on a line, or if this view content will not fit the viewport
            if (wrapEnabled && (lastLineFull || (child.getMeasuredWidth() + x) > maxWidth)) {
                // Vertical spacing is only added between lines, never above the first or below the
                // last.
                y += lineHeight + defaultVerticalSpacing;
                lineHeight = 0;

                // For width imposition, we need to subtract the horizontal spacing that
                // was added after the last item on the previous line
                maxImposedWidth = Math.max(maxImposedWidth, x - previousSpacing);
                x = getPaddingLeft();
            }

            // Set the position of the child view for layout
            lp.x = x;
            lp.y = y;
            // Takes effect for the next child, not this one.
            lastLineFull = lp.marked;

            // Advance the layout position cursor
            x += child.getMeasuredWidth() + horizontalSpacing;
            previousSpacing = horizontalSpacing;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());

        }

        // Take into account the last line
        y += lineHeight;
        // With no children, x is the left padding and horizontalSpacing is 0. The width is then
        // just both paddings, e.g. 8 + 8 = 16.
        maxImposedWidth = Math.max(maxImposedWidth, x - horizontalSpacing);
        maxImposedWidth += getPaddingRight();
        y += getPaddingBottom();

        // resolveSize caps the content size at an AT_MOST limit and replaces it with an EXACTLY
        // size.
        setMeasuredDimension(
                resolveSize(maxImposedWidth, widthMeasureSpec),
                resolveSize(y, heightMeasureSpec));
    }

    /**
     * Uses the positions stored by onMeasure, so it relies on a measure pass having run for the
     * current children.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Position all the children according to their layout parameters
        for (int i=0, n=getChildCount(); i<n; i++) {
            View child = getChildAt(i);
            FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();
            child.layout(lp.x, lp.y, lp.x + child.getMeasuredWidth(), lp.y + child.getMeasuredHeight());
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);

        // Draw horizontal spacings
        FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();
        // Markers appear only for a positive per-child override, not for the layout default. They
        // are drawn over the child, in the gap after its right edge.
        if (lp.horizontalSpacing > 0) {
            final float drawRight = child.getRight();
            final float drawTop = child.getTop();
            final float centerY = drawTop + child.getHeight() / 2.0f;
            // Ticks are 8px tall, centred on the child's vertical middle.
            canvas.drawLine(drawRight, centerY - 4, drawRight, centerY + 4, mPaint);
            canvas.drawLine(drawRight, centerY, drawRight + lp.horizontalSpacing, centerY, mPaint);
            canvas.drawLine(drawRight + lp.horizontalSpacing, centerY - 4, drawRight + lp.horizontalSpacing, centerY + 4, mPaint);
        }

        // Draw marked view
        if (lp.marked) {
            final float drawRight = child.getRight();
            final float drawTop = child.getTop();
            final float centerY = child.getHeight() / 2.0f + drawTop;
            canvas.drawLine(drawRight, centerY, drawRight, centerY + 6.0f, mPaint);
            canvas.drawLine(drawRight, centerY + 6.0f, drawRight + 6.0f, centerY + 6.0f, mPaint);
        }

        return more;
    }

    /**
     * Params of any other type are replaced through generateLayoutParams(LayoutParams), keeping
     * only width and height.
     */
    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof FlowLayoutParams;
    }

    /** Layout parameters for children of a FlowLayout.
     *  A {@link #horizontalSpacing} attribute sets the spacing after the view. Additionally, if the
     *  "marked" attribute is set then the next view will be placed on a new line regardless of the
     *  remaining space on the current line, when wrapping is enabled.
     */
    public static final class FlowLayoutParams extends ViewGroup.LayoutParams {

        /** Layout coordinates. */
        int x;
        int y;

        /** Horizontal spacing. If zero or more, this overrides the default horizontal spacing of the layout. */
        public int horizontalSpacing;

        /** If true, the next view will go on a new line. */
        public boolean marked;

        public FlowLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray a = context.obtainStyledAttributes(
                    attrs, 
                    ResourceIds.Styleable.FlowLayout_LayoutParams);
            try {
                // -1 marks "not set", so the layout default is used. Any value of 0 or more
                // overrides it.
                horizontalSpacing = a.getDimensionPixelSize(R.styleable.FlowLayout_LayoutParams_layout_horizontalSpacing, -1);
                marked = a.getBoolean(R.styleable.FlowLayout_LayoutParams_layout_breakLine, false);
            } finally {
                a.recycle();
            }
        }

        public FlowLayoutParams(int width, int height) {
            super(width, height);
            horizontalSpacing = -1;
        }
    }

}
