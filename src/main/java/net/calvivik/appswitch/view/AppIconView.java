/*
 * Shows one app entry in a grid cell: icon, label, pin marker and badge, all found by id in
 * onFinishInflate, which must run before bind. bind takes an AppItem, puts the placeholder in
 * place of a record whose realm object is gone, and sets the label with the T9 match in bold. It
 * then picks the icon source: a letter tile, a Fresco load of a cached file, or AppIconLoader.
 * After that, bind applies alpha, highlight and selection marks from the host MiniModeView's edit
 * mode, in that order. A rebound spring scales the icon between 1.0 and 1.5 for zoomIn and
 * zoomOut.
 */
package net.calvivik.appswitch.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

import java.io.File;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.ThemeActivity;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.letter.LetterTileDrawable;
import net.calvivik.appswitch.realm.AppIconLoader;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppItem.ShortcutManager;
import net.calvivik.appswitch.realm.BadgeDrawableFactory;
import net.calvivik.appswitch.util.ContextUtils;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.UiUtils;
import net.calvivik.appswitch.view.assist.MiniModeView;

public class AppIconView extends FrameLayout {
    public TextView nameView;
    public SimpleDraweeView iconView;
    /**
     * Starts as the placeholder rather than null, so getApp and bind's identity check have an
     * object before the first bind.
     */
    AppItem item = ShortcutManager.placeholderApp;
    public TextView pinView;
    public View badgeView;
    private MiniModeView miniMode;
    /**
     * Each view gets its own spring; its value is the icon's scale factor.
     */
    private Spring spring = SpringSystem.create().createSpring();
    /**
     * Paint flags of the label before any strike-through, so updateSelection can restore them
     * instead of piling flags up.
     */
    private int originalPaintFlags;

    public AppIconView(Context context) {
        super(context);
        init();
    }

    public AppIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public AppIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();

    }

    private boolean showName = true;
    /**
     * One listener is reused for every Fresco load this view makes.
     */
    private ControllerListener<? super ImageInfo> mControllerListener = new FailureListener();

    private void init() {

        // The host view may be absent; every later use checks miniMode for null first.
        miniMode = ContextUtils.getMiniModeView(getContext());

        // Adds the children of app_icon_group to this layout; onFinishInflate looks them up by id.
        inflate(getContext(), R.layout.app_icon_group, this);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        nameView = (TextView) findViewById(R.id.app_name);
        nameView.setText("empty");
        // Read before any selection mark has changed the flags.
        originalPaintFlags = nameView.getPaintFlags();
        iconView = (SimpleDraweeView) findViewById(R.id.app_icon);
        pinView = (TextView) findViewById(R.id.app_pin);
        // Read once per view, so changing the global setting affects only views inflated
        // afterwards.
        showName = AppSwapApplication.showAppNames;

        badgeView = findViewById(R.id.app_badge);
        // A round outline of badge_size at the view's origin gives the badge a circular shadow and
        // clip whatever its bounds.
        badgeView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, getResources().getDimensionPixelOffset(R.dimen.badge_size), getResources().getDimensionPixelOffset(R.dimen.badge_size));

            }
        });


        if (!showName) nameView.setVisibility(View.GONE);

        // On a white theme the label uses the dark text colour and the pin is blue; any other
        // background uses the theme's text colour for both.
        if (ThemeActivity.getCurrentTheme().backgroundColor == Color.WHITE) {
            ThemeActivity.getCurrentTheme().applyTextColor(nameView, ThemeActivity.getCurrentTheme().darkTextColor);
            ThemeActivity.getCurrentTheme().applyTextColor(pinView, getResources().getColor(R.color.blue_primary));
        } else {
            ThemeActivity.getCurrentTheme().applyTextColor(nameView, ThemeActivity.getCurrentTheme().textColor);
            ThemeActivity.getCurrentTheme().applyTextColor(pinView, ThemeActivity.getCurrentTheme().textColor);

        }

        pinView.setTypeface(UiUtils.getMaterialIconsFont3(getContext()));
        // The pin marker is the glyph that the icon font draws for this character.
        pinView.setText("Q");

        ThemeActivity.getCurrentTheme();
        ThemeActivity.ThemeHelper.applyTheme(this);

        // Tension 84 and friction 16 set how quickly the scale settles; the listener copies every
        // value to the icon's X and Y scale, and the spring starts at rest at 1.0.
        spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(84, 16));
        spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                iconView.setScaleX((float) spring.getCurrentValue());
                iconView.setScaleY((float) spring.getCurrentValue());
                // Hide the label while the icon is zoomed over it
                if (spring.getCurrentValue() > 1.1f) {
                    // INVISIBLE keeps the label's space, so the grid does not reflow while zoomed;
                    // GONE is kept when names are switched off.
                    nameView.setVisibility(showName ? View.INVISIBLE : View.GONE);

                } else {
                    nameView.setVisibility(showName ? View.VISIBLE : View.GONE);
                }
            }
        }).setCurrentValue(1.0);

    }

    /**
     * Animates the icon toward 1.5 times its size; the label hides once the scale passes 1.1.
     */
    public final void zoomIn() {
        spring.setEndValue(1.5);
    }

    public final void zoomOut() {
        spring.setEndValue(1.0);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    /**
     * When true, the next bind starts the icon at 1.5 and springs it back to 1.0, then clears the
     * flag.
     */
    public boolean pressed = false;

    /**
     * Call again whenever the item or the grid's mode changes. Alpha, highlight and selection are
     * set in one fixed order, so later steps override earlier ones.
     */
    public final void bind(final AppItem item, int position) {
        if (pressed) {
            spring.setCurrentValue(1.5);
            spring.setEndValue(1.0);
        } else if (item != this.item) {
            spring.setCurrentValue(1.0);
        }
        pressed = false;


        // Items whose realm object is gone are shown as the empty placeholder
        AppItem nextApp;
        // Null and the placeholder pass through; an item without an installed record becomes the
        // placeholder. Otherwise getAlternateName is called only as a probe: an
        // IllegalStateException mentioning "Was it deleted", or a NullPointerException, marks a
        // deleted realm object. Any other IllegalStateException keeps the item.
        if (item == null || item == ShortcutManager.placeholderApp) {
            nextApp = item;
        } else if (item.installed == null) {
            nextApp = ShortcutManager.placeholderApp;
        } else {
            try {

                item.getAlternateName();
                nextApp = item;
            } catch (IllegalStateException e) {
                nextApp = ((e.getMessage() == null || !e.getMessage().contains("Was it deleted")) ? item : ShortcutManager.placeholderApp);
            } catch (NullPointerException e) {
                nextApp = ShortcutManager.placeholderApp;
            }
        }

        // Only the icon, label and pin are reset here; this.item keeps its earlier value.
        if (nextApp == ShortcutManager.placeholderApp) {
            iconView.setImageDrawable(null);
            nameView.setText(null);
            pinView.setVisibility(View.GONE);

        } else {

            if (item != null) item.position = position;
            // Clearing only when the item changes avoids a blank flash when the same item is bound
            // again.
            if (this.item != item) {
                iconView.setImageBitmap(null);
                nameView.setText(null);
            }
            if (item == null) throw new NullPointerException();
            this.item = nextApp;
            if (miniMode != null) {
                // The big icon size applies only outside mini mode; the size is left untouched
                // when there is no host view.
                if (AppSwapApplication.bigIcons && !miniMode.miniMode) {
                    iconView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.icon_big);
                    iconView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.icon_big);
                } else {
                    iconView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.icon);
                    iconView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.icon);
                }
            }
            setEnabled(true);
            setAlpha(1f);
            nameView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);
            String text;

            // Package ids replace display names when that global option is on.
            if (AppSwapApplication.showPackageNames) {
                text = this.item.packageId;
            } else {
                text = nextApp.getAlternateName();
            }


            if (!showName) {
                nameView.setVisibility(View.GONE);

            }

            final String t9Query = this.item.t9Query;
            // The Play Store and search entries show plain text while a T9 query is active; other
            // items get the bold match.
            if (TextUtils.equals(this.item.flattenToString(), ShortcutManager.playStoreComponent.flattenToString()) && t9Query != null) {
                nameView.setText(text);
            } else if (TextUtils.equals(this.item.flattenToString(), ShortcutManager.searchComponent.flattenToString()) && t9Query != null) {
                nameView.setText(text);
            } else {
                if (t9Query != null && !"".equals(t9Query)) {
                    final String normalizedName = AppItem.normalizeName(text);
                    nameView.setText(text, TextView.BufferType.SPANNABLE);
                    final String lowerCase = normalizedName.toLowerCase();
                    final Spannable spannable = (Spannable) nameView.getText();
                    try {
                        // start is the match's index in the normalized name and length is its end
                        // index. Example: "Google Maps" normalized to "googlemaps" with a
                        // three-letter match at 4 gives start 4 and end 7. The space at index 6
                        // lies after start, so only the end grows, to 8, and "le M" is bolded.
                        int start = lowerCase.indexOf(t9Query);
                        int length = t9Query.length() + start;
                        // Shift and stretch the match over spaces that the normalized name
                        // leaves out
                        for (int i2 = 0; i2 < length; i2++) {
                            if (i2 < text.length() && text.charAt(i2) == ' ') {
                                if (i2 <= start) start++;
                                length++;
                            }
                        }
                        // A query that is not found leaves start at -1, and an end past the text
                        // falls outside it; both show the label without bold, as does any
                        // exception.
                        if (start < 0 || length > text.length()) {
                            nameView.setText(text);
                        } else {
                            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    } catch (final Exception e) {
                        ExceptionLogger.log(e);
                        nameView.setText(text);
                    }
                } else {
                    nameView.setText(text);
                }
            }

            pinView.setVisibility(View.GONE);
            // The pin shows only while the grid is in drag-sort mode and the item is pinned.
            if (miniMode != null && miniMode.isDragSortMode() && this.item.installed.isPinned()) {

                pinView.setVisibility(View.VISIBLE);
            }

            // getApp returns this.item, just set above. The badge needs the item's own flag, the
            // global setting and a host view that is not in drag-sort mode.
            if (getApp().installed.getBadgeShow() && AppSwapApplication.showBadges && miniMode != null && !miniMode.isDragSortMode()) {
                badgeView.setBackground(BadgeDrawableFactory.getBadge(getContext(), this.item.installed));
                badgeView.setVisibility(View.VISIBLE);
            } else {
                badgeView.setBackground(null);
                badgeView.setVisibility(View.GONE);
            }

            // Two lines only for package names or contacts, without compact labels, and only when
            // hosted in an Activity.
            if (AppSwapApplication.showPackageNames && !AppSwapApplication.compactLabels && getContext() instanceof Activity) {
                nameView.setMaxLines(2);
            } else if (this.item.contact && !AppSwapApplication.compactLabels && getContext() instanceof Activity) {
                nameView.setMaxLines(2);
            } else {
                nameView.setMaxLines(1);
            }

            // This alpha can be overridden below by updateDimming and, in edit mode 2, by
            // setHighlighted.
            if (this.item.hidden) {
                iconView.setAlpha(0.3f);
            } else {
                iconView.setAlpha(1f);
            }
            // A null image path goes to AppIconLoader. A contact whose path is "empty" gets a
            // letter tile sized to the icon's height, or a grey person icon if that fails. Any
            // other path is read by Fresco from the app's cache directory, and on failure
            // FailureListener retries through AppIconLoader.
            if (item.getImagePath() != null) {
                if (this.item.contact && "empty".equals(item.getImagePath())) {
                    try {
                        iconView.setImageDrawable(LetterTileDrawable.create(getContext(), this.item.name, iconView.getLayoutParams().height));
                    } catch (Exception e) {
                        ExceptionLogger.log(e);
                        iconView.setImageResource(R.drawable.ic_person_grey);
                    }
                } else {

                        AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                                .setCallerContext(getContext())
                                .setControllerListener(mControllerListener)
                                .setUri(Uri.fromFile(new File(getContext().getCacheDir(), item.getImagePath())))
                                .build();
                        iconView.setController(controller);

                }

            } else {
                AppIconLoader.loadIntoView(getContext(), item, iconView, this);

            }
            setContentDescription(item.name);
            // Runs after the hidden-item alpha so it can override it. In edit mode 2,
            // setHighlighted then fades items lacking the selected tag.
            updateDimming();
            if (miniMode != null) {
                if (miniMode.getGrid().getEditMode() == 2) {
                    setHighlighted(this.item.hasTag(miniMode.getSelectedTag()));
                } else {
                    nameView.setAlpha(1f);
                }
            }
            updateSelection();
        }
    }

    /**
     * This affects only special packages and the search and Play Store entries that have a
     * searchQuery. They are shown at full alpha, but at 0.3 while the app is locked, except the
     * search entry.
     */
    public final void updateDimming() {
        if (this.item.isSpecialPackage() || TextUtils.equals(this.item.flattenToString(), ShortcutManager.searchComponent.flattenToString()) || TextUtils.equals(this.item.flattenToString(), ShortcutManager.playStoreComponent.flattenToString())) {
            // With no searchQuery nothing changes here, so the alpha set by bind stays.
            if (this.item.searchQuery != null) {
                iconView.setAlpha(1f);
                if (!AppSwapApplication.isPremium(getContext())) {
                    if (!TextUtils.equals(this.item.flattenToString(), ShortcutManager.searchComponent.flattenToString()) && !TextUtils.equals(this.item.flattenToString(), ShortcutManager.searchComponent.flattenToString())) {
                        iconView.setAlpha(0.3f);
                    }
                }
            }
        }
    }

    public void setIcon(Bitmap icon) {

        iconView.setImageBitmap(icon);
    }

    public AppItem getApp() {
        return item;
    }

    /**
     * Items that are not highlighted drop icon and label to 0.2 alpha; highlighted ones return to
     * full.
     */
    public final void setHighlighted(boolean highlighted) {
        if (!highlighted) {
            iconView.setAlpha(0.2f);
            nameView.setAlpha(0.2f);
            return;
        }
        iconView.setAlpha(1f);
        nameView.setAlpha(1f);
    }

    /**
     * Marks an item chosen in edit mode 3 with a struck-through label and a red cross drawn as the
     * view's foreground at alpha 200 of 255. The unmarking branch runs only when a foreground is
     * present, so unselected views are not touched on every bind.
     */
    public final void updateSelection() {
        boolean selected = item != null && miniMode != null && miniMode.getGrid() != null && miniMode.getGrid().getEditMode() == 3 && miniMode.selectedPackages.contains(item.packageId);
        if (selected) {
            nameView.setPaintFlags(originalPaintFlags | Paint.STRIKE_THRU_TEXT_FLAG);

            Drawable wrap = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_clear_black_48dp));
            DrawableCompat.setTint(wrap, getResources().getColor(R.color.red_primary_dark));
            wrap.setAlpha(200);
            this.setForeground(wrap);

        } else if (getForeground() != null) {
            nameView.setPaintFlags(originalPaintFlags);
            this.setForeground(null);
        }
    }

    /**
     * Reloads whatever item the view holds when the failure arrives, not the item that started the
     * request; errors from the fallback are logged and swallowed.
     */
    private final class FailureListener extends BaseControllerListener<ImageInfo> {
        private FailureListener() {
        }

        @Override
        public void onFailure(String id, Throwable throwable) {
            try {

                AppIconLoader.loadIntoView(getContext(), item, iconView, AppIconView.this);

            } catch (Exception e) {
                ExceptionLogger.log(e);
            }
        }
    }

    /**
     * Stores the bitmap in the application-wide icon cache under key; null bitmaps are ignored,
     * and so are calls made while the cache is absent.
     */
    public static void cacheBitmap(String key, Bitmap bm) {
        if (bm != null) {
            if (AppSwapApplication.getInstance().iconCache != null) {
                AppSwapApplication.getInstance().iconCache.put(key, bm);
            }
        }
    }

}
