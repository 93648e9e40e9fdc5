/*
 * Holds one tag chip and wires its clicks according to the mode. In mode 1, a tap on the chip text
 * reports the text and position to onTagClick. In any other mode, a tap on removeButton calls
 * onAddTag when its text is "i" and onRemoveTag otherwise. TagAdapter.bindTag rewrites position on
 * each bind, so every callback reports the current row.
 */
package net.calvivik.appswitch.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.ThemeActivity;
import net.calvivik.appswitch.util.UiUtils;

public final class TagViewHolder extends RecyclerView.ViewHolder {
    TextView tagText;
    TextView fakeView;
    public LinearLayout tagLayout;
    private TagAdapter.TagListener listener;
    /**
     * Read when a click happens, so it reflects the latest bind and not the value given at
     * construction.
     */
    int position;
    /**
     * Replaced by bindTag for every chip except the "+" chip.
     */
    int mColor;
    int mode;
    final TextView removeButton;

    /**
     * The listener is assigned only after this constructor returns. That works because the click
     * handlers read the field when a click happens, not when they are created.
     */
    private TagViewHolder(int mode, View view, int position) {
        super(view);
        this.position = position;
        this.mode = mode;

        this.tagLayout = (LinearLayout) view;
        this.mColor = ThemeActivity.getCurrentTheme().primaryColor;
        this.tagText = (TextView) this.tagLayout.findViewById(R.id.tag);
        this.tagText.setTextColor(Color.WHITE);
        this.fakeView = (TextView) this.tagLayout.findViewById(R.id.fake);
        this.removeButton = (TextView) this.tagLayout.findViewById(R.id.remove);
        ThemeActivity.getCurrentTheme().applyTextColor(removeButton,
                view.getResources().getColor(R.color.blue_primary));

        if (1 == this.mode) {
            this.removeButton.setVisibility(View.GONE);
            this.tagText.setPadding(
                    this.tagText.getPaddingLeft(),
                    this.tagText.getPaddingLeft(),
                    this.tagText.getPaddingLeft(),
                    this.tagText.getPaddingLeft());
            this.tagText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Only the mode 1 handler checks for a null listener; the other handler calls
                    // it directly.
                    if (listener != null) {
                        listener.onTagClick(tagText.getText(), TagViewHolder.this.position);
                    }
                }
            });
        } else {
            this.removeButton.setTextColor(Color.WHITE);
            // Sets the icon font for removeButton's glyph text, including the "i" set on the add
            // chip.
            this.removeButton.setTypeface(UiUtils.getMaterialIconsFont1(view.getContext()));
            this.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // "i" marks the add-tag button
                    if ("i".equals(removeButton.getText())) {
                        listener.onAddTag();
                    } else {
                        listener.onRemoveTag(TagViewHolder.this.position);
                    }
                }
            });
        }

        {
            // The starting rounded background in the theme primary color. bindTag replaces it for
            // tag chips and makes the "+" chip's background transparent.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(this.mColor);
            final float scale = this.tagLayout.getResources().getDisplayMetrics().density;
            gradientDrawable.setCornerRadius(10.0f * scale);
            this.tagLayout.setBackground(gradientDrawable);
        }
    }

    public TagViewHolder(int mode, TagAdapter.TagListener listener, View view, int position) {
        this(mode, view, position);
        this.listener = listener;
    }
}
