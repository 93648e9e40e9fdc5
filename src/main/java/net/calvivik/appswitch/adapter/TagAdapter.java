/*
 * Supplies tag chips to a RecyclerView in one of two modes. Mode 0 is built from an app: its
 * category, its subcategory and its ';'-separated tags, deduplicated, with a trailing "+" entry
 * that acts as the add button. Mode 1 simply copies a given collection. bindTag styles each chip;
 * in mode 0, only tags at or after newTagStart get a remove button. TagViewHolder turns chip
 * clicks into TagListener calls, using the position set at bind time.
 */
package net.calvivik.appswitch.adapter;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.ThemeActivity;
import net.calvivik.appswitch.realm.AppItem;

public final class TagAdapter extends RecyclerView.Adapter<TagViewHolder> {
    /**
     * Display order. In mode 0 the last entry is always "+".
     */
    public List<String> tags;
    /**
     * Used to skip duplicates in the app constructor. The collection constructor leaves it empty.
     */
    public Set<String> tagSet;
    private int mode;
    /**
     * Tags at this index or later count as new. With the default 0, every tag counts as new.
     */
    public int newTagStart = 0;
    private TagListener listener;

    public TagAdapter(TagListener listener, AppItem app) {
        tags = new ArrayList<>();
        tagSet = new HashSet<>();

        this.listener = listener;
        this.mode = 0;

        // The category is added only when it is non-empty, and the subcategory only when the
        // category was added.
        if (app.installed.getCategory() != null &&
                app.installed.getCategory().getCategory() != null &&
                app.installed.getCategory().getCategory().length() > 0) {
            tags.add(app.installed.getCategory().getCategory());
            tagSet.add(app.installed.getCategory().getCategory());

            if (app.installed.getCategory().getSubCategory() != null &&
                    app.installed.getCategory().getSubCategory().length() > 0) {
                tags.add(app.installed.getCategory().getSubCategory());
                tagSet.add(app.installed.getCategory().getSubCategory());
            }
        }

        if (app.getTags() != null) {
            // Entries are trimmed and compared case-sensitively against what is already there. For
            // example, "work; ;Work;work" adds "work" and "Work", skipping the blank entry and the
            // second "work".
            for (String tag : app.getTags().split(";")) {
                if (tag.trim().length() > 0 && !tagSet.contains(tag.trim())) {
                    tags.add(tag.trim());
                    tagSet.add(tag.trim());
                }
            }
        }

        // trailing "+" entry is the add-tag button
        tags.add("+");
    }

    public TagAdapter(TagListener listener, Collection<String> tags) {
        this.tags = new ArrayList<>();
        this.tagSet = new HashSet<>();

        this.tags.addAll(tags);
        this.listener = listener;
        this.mode = 1;
    }

    /**
     * The view type is passed as the holder's initial position. onCreateViewHolder always passes
     * 0, and bindTag then sets the real position.
     */
    public final TagViewHolder inflateHolder(ViewGroup vg, int type) {
        View v = LayoutInflater
                .from(vg.getContext())
                .inflate(R.layout.tag, vg, false);

        return new TagViewHolder(mode, listener, v, type);
    }

    public final void bindTag(TagViewHolder vh, int i) {
        vh.position = i;
        String tag = tags.get(i);
        boolean isNew = i >= newTagStart;
        vh.tagText.setText(tag);
        vh.tagLayout.setVisibility(View.VISIBLE);
        // Resets all four paddings to the left padding, because a new-tag bind sets the right
        // padding to 0 and holders are recycled.
        vh.tagText.setPadding(vh.tagText.getPaddingLeft(),
                vh.tagText.getPaddingLeft(),
                vh.tagText.getPaddingLeft(),
                vh.tagText.getPaddingLeft());

        // The "+" chip hides the text and keeps an invisible " " in fakeView to hold the space. It
        // shows removeButton with the text "i", which TagViewHolder treats as the add action. The
        // accent color is used when the primary color is white.
        if ("+".equals(tag)) {
            vh.tagText.setVisibility(View.GONE);
            vh.fakeView.setVisibility(View.INVISIBLE);
            vh.fakeView.setText(" ");
            vh.removeButton.setVisibility(View.VISIBLE);
            vh.removeButton.setText("i");
            if (ThemeActivity.getCurrentTheme().primaryColor == Color.WHITE) {
                vh.removeButton.setTextColor(ThemeActivity.getCurrentTheme().accentColor);
            } else {
                vh.removeButton.setTextColor(ThemeActivity.getCurrentTheme().primaryColor);
            }
            vh.tagLayout.setBackgroundColor(Color.TRANSPARENT);

            // Hides the add button once it sits at index 11 or later, that is, once eleven tags
            // come before it.
            if (vh.position >= 11) {
                vh.tagLayout.setVisibility(View.GONE);
            }
        } else {
            vh.tagText.setVisibility(View.VISIBLE);
            vh.fakeView.setVisibility(View.GONE);

            // Only mode 0 changes the remove button here; in mode 1 the holder's constructor hides
            // it.
            if (vh.mode == 0) {
                if (isNew) {
                    vh.removeButton.setVisibility(View.VISIBLE);
                    vh.removeButton.setText("'");
                    vh.removeButton.setTextColor(Color.WHITE);
                    // A right padding of 0 places the remove glyph right next to the text.
                    vh.tagText.setPadding(
                            vh.tagText.getPaddingLeft(),
                            vh.tagText.getPaddingLeft(),
                            0,
                            vh.tagText.getPaddingLeft());
                } else {
                    vh.removeButton.setVisibility(View.GONE);
                }
            }

            // A white primary color is swapped for the blue_primary resource, with white text.
            if (ThemeActivity.getCurrentTheme().primaryColor == Color.WHITE) {
                vh.mColor = vh.tagLayout.getResources().getColor(R.color.blue_primary);
                vh.tagText.setTextColor(Color.WHITE);
            } else {
                vh.mColor = ThemeActivity.getCurrentTheme().primaryColor;
                vh.tagText.setTextColor(ThemeActivity.getCurrentTheme().textOnPrimaryColor);
            }

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(vh.mColor);
            final float scale = vh.tagLayout.getResources().getDisplayMetrics().density;
            // The corner radius is 10 dp converted to pixels. For example, a density of 2.0 gives
            // 20 px.
            gradientDrawable.setCornerRadius(10.0f * scale);
            vh.tagLayout.setBackground(gradientDrawable);
        }
    }

    @Override
    public final int getItemCount() {
        return this.tags.size();
    }

    @Override
    public final TagViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return this.inflateHolder(viewGroup, 0);
    }

    @Override
    public final void onBindViewHolder(TagViewHolder tagViewHolder, int i) {
        this.bindTag(tagViewHolder, i);
    }

    /**
     * Keeps tagSet in step with the list. No change is reported to the RecyclerView from here.
     */
    public final void removeItem(int i) {
        String tag = tags.remove(i);
        tagSet.remove(tag);
    }

    public final String getTag(int i) {
        return this.tags.get(i);
    }

    /**
     * TagViewHolder makes these calls: onAddTag and onRemoveTag come from mode 0 chips, and
     * onTagClick comes from mode 1 chips.
     */
    public interface TagListener {
        void onAddTag();

        void onRemoveTag(int position);

        void onTagClick(CharSequence tag, int position);
    }
}
