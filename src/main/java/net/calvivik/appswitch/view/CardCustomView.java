/*
 * A vertical card that drops its lower sections when its measured height shrinks well below the
 * tallest height seen, and restores them when it grows back. The five children are taken by
 * position once inflation ends. onMeasure keeps the running maximum, removes views once and
 * remeasures, and re-adds them on a later message. Mini mode keeps the detail section during
 * collapse, and reset puts back only the detail view.
 */
package net.calvivik.appswitch.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class CardCustomView extends LinearLayout {

	private View headerView;
	private View subheaderView;
	private View detailView;
	private View actionView;
	private View extraView;
	private boolean miniMode;
	/**
	 * The tallest measured height so far; it only grows, so it is the reference for the shrink
	 * test.
	 */
	private int maxMeasuredHeight = 0;
	private boolean  collapsed = false;
	
	public CardCustomView(Context context) {
		this(context, null);
	}

	public CardCustomView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CardCustomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(LinearLayout.VERTICAL);
	}
	
	/**
	 * Relayout is requested only on a real change, since the flag alters what a collapse removes.
	 */
	public void setMiniMode(boolean miniMode) {
		if (this.miniMode!=miniMode) {
			this.miniMode = miniMode;
			requestLayout();
		}
	}

	@Override
	protected void onFinishInflate() {
		// The layout must supply the children in this order: header, subheader, detail, extra,
		// action.
		headerView = getChildAt(0);
		subheaderView = getChildAt(1);
		detailView = getChildAt(2);
		extraView = getChildAt(3);
		actionView = getChildAt(4);

		super.onFinishInflate();
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
 
		maxMeasuredHeight = Math.max(maxMeasuredHeight, getMeasuredHeight());
		// Applies only to cards whose height is MATCH_PARENT. Example: tallest 500 and now 390
		// gives a drop of 110, more than 100, so the card collapses.
		if (maxMeasuredHeight>0 && getLayoutParams().height == LayoutParams.MATCH_PARENT) {
			// Drop the lower sections when the card shrinks by more than 20% of its tallest size
			if (Math.abs(maxMeasuredHeight - getMeasuredHeight())>0.2f*maxMeasuredHeight) {
				
				if (!collapsed) {
					
				if (!miniMode)removeView(detailView);
				removeView(extraView);
				removeView(actionView);
				collapsed = true;
				// Measures again so the reported size reflects the removed sections.
				super.onMeasure(widthMeasureSpec,heightMeasureSpec);
				}
			} else if (collapsed) {
				collapsed = false;
				// Re-adding is posted instead of run at once, so the child list does not change in
				// the middle of this measure pass; views still attached are skipped.
				post(new Runnable() {
				
				@Override
				public void run() {
					if (detailView.getParent()==null)addView(detailView);
					if (extraView.getParent()==null)addView(extraView);
					if (actionView.getParent()==null)addView(actionView);
				}
				});
			}
		}

	}

	 
	/**
	 * Restores only the detail view, for example after mini mode collapsed without it.
	 */
	public final void reset() {
		if (detailView.getParent()==null)addView(detailView);
	}
}
