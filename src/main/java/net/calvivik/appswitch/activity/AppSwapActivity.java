/*
 * Shows a grid of apps, either as a compact card or full screen. The grid can be narrowed by T9
 * digits, typed text, a tag or a color filter, and a submit launches the first match. onCreate
 * picks the mode from the launch extras or the mini-mode setting, places the window below the
 * status bar and builds the drawer. onResume waits for the application's app list;
 * AppListReadyCallback then inflates the card and wires the grid, pad, search bar and filter bar
 * once, and on later calls only refreshes the grid. Every filter goes through the grid's
 * AppListAdapter.filter, and requests made in mini mode first switch to the full layout and then
 * post themselves to run again. Nested static classes keep a reference to the activity and forward
 * view, dialog, animation and timer callbacks into its fields and methods.
 */
package net.calvivik.appswitch.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnykov.fab.FloatingActionButton;
import com.melnykov.fab.ScrollDirectionListener;
import com.nineoldandroids.view.ViewPropertyAnimator;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.adapter.AppListAdapter;
import net.calvivik.appswitch.adapter.MenuAdapter;
import net.calvivik.appswitch.adapter.TagAdapter;
import net.calvivik.appswitch.adapter.TagViewHolder;
import net.calvivik.appswitch.app.AppListCallback;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppList;
import net.calvivik.appswitch.realm.AppTag;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.receiver.RealmActionReceiver;
import net.calvivik.appswitch.service.AppLoaderService;
import net.calvivik.appswitch.service.AppSortService;
import net.calvivik.appswitch.service.QueuedIntentService;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.SampledTracer;
import net.calvivik.appswitch.util.Threads;
import net.calvivik.appswitch.util.UiUtils;
import net.calvivik.appswitch.view.AppGridView;
import net.calvivik.appswitch.view.AppIconView;
import net.calvivik.appswitch.view.FlowLayout;
import net.calvivik.appswitch.view.T9KeyPad;
import net.calvivik.appswitch.view.assist.MiniModeView;

public class AppSwapActivity extends Activity implements RealmChangeListener, AppLoaderService.ProgressListener {
	/**
	 * Null until AppListReadyCallback inflates the card, so code that can run earlier, such as
	 * onBackPressed, toggleArrangeMode and RefreshRunnable, checks it or its adapter before use.
	 */
	public AppGridView appGrid;

	/**
	 * Tag being applied in tag mode, lowercased by the dialog listeners; exitEditMode tags
	 * selectedApps with it and then sets it back to null.
	 */
	public String tagName;
	/**
	 * Found only when the card is inflated, so onProgress ignores progress reported before then.
	 */
	TextView progressText;

	/**
	 * Kept after setupDrawer registers it on the drawer menu.
	 */
	public RecyclerView.OnItemTouchListener drawerListener;

	/**
	 * Opened in onCreate, then closed and nulled in onDestroy; AppListReadyCallback treats null as
	 * a destroyed activity and does nothing.
	 */
	public Realm realm;
	TextView modeIcon;
	View spareView;
	/**
	 * True from onT9Button until hideT9Pad. While it is set, onBackPressed hides a visible pad;
	 * while it is clear, as with a pad that applyInputMode shows, back finishes the activity
	 * instead.
	 */
	private boolean t9Active;

	/**
	 * Set while hideT9Pad's animation runs and cleared by the end listeners; meanwhile
	 * onBackPressed skips the pad case and goes on to the search bar or the default case.
	 */
	boolean t9Animating;
	ImageView searchButton;

	/**
	 * Set by applyInputMode when keyboard or T9 input starts with a reversed layout.
	 */
	boolean keyboardPending;
	ImageView clearButton;
	FloatingActionButton fab;

	View searchBar;

	T9KeyPad t9KeyPad;

	ViewGroup t9Table;
	ImageView t9Icon;
	EditText searchEdit;
	View searchHint;

	/**
	 * The SearchClickListener made in setupFilterBar; applyFullLayout and onFab call it directly,
	 * so they rely on setupFilterBar having run first.
	 */
	View.OnClickListener clickListener;

	/**
	 * Fade used for the pad when the circular reveal is not available; any running fade is
	 * cancelled before a new one replaces it.
	 */
	private AlphaAnimation fadeAnimation;

	private EditText tagNameEdit;

	private FlowLayout tagFlow;

	private TagAdapter tagAdapter;

	AlertDialog tagDialog;
	private static final Random random = new Random();
	/**
	 * Math.max(3, nextInt(5)) gives 3 or 4: draws 0 to 3 become 3 and a draw of 4 stays 4. The
	 * value is fixed once per class load.
	 */
	private static int randomOffset = Math.max(3, random.nextInt(5));

	SwipeRefreshLayout swipeRefresh;

	public boolean pendingFlag = false;
	/**
	 * Main-thread handler through which toggleHiddenApps posts the grid refresh after setting a
	 * new adapter.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	View footer;

	View header;

	CardView cardView;

	/**
	 * True when the intent carried one of the extras onCreate checks. The check that finishes a
	 * mini launch while SwipeUpService runs applies only when no such extra is present.
	 */
	private boolean hasLaunchExtra;

	/**
	 * Set by the "swipeDestinationKey" extra. newGridAdapter then includes hidden apps,
	 * pull-to-refresh starts disabled, and back finishes at once without trying the other back
	 * cases.
	 */
	public boolean swipeMode = false;

	/**
	 * Set by ResumeRunnable one second after each onResume.
	 */
	private boolean resumeFlag = false;

	DrawerLayout drawerLayout;

	/**
	 * Strings collected in tag mode; exitEditMode passes them with tagName to tagApps and then
	 * empties the set.
	 */
	public Set selectedApps = new HashSet();

	TextView miniDrawer;

	/**
	 * Created in onCreate and replaced at the start of onPause, so onPause's marks and report
	 * belong to the new tracer.
	 */
	SampledTracer traceLog;

	/** set when launched with the "arrange" extra */
	boolean arrangeMode;

	/** set when launched with the "filter" extra */
	boolean filterMode;

	/** set when launched with the "tag" extra */
	boolean tagMode;

	/** set when launched with the "hidden" extra */
	boolean hiddenMode;

	/**
	 * set while the drawer is being closed by a back press
	 */
	boolean drawerClosing;

	/**
	 * compact card layout instead of the full screen list
	 */
	boolean miniMode;

	/**
	 * Lets AppListReadyCallback apply the launch extra's mode only on the first card setup.
	 */
	boolean firstLaunch = true;

	/**
	 * Kept in a field so clearSearchText, applySearchFilter and onDestroy can detach this same
	 * instance around text they set themselves.
	 */
	TextWatcher searchWatcher = new SearchTextWatcher(this);

	/**
	 * started with MODE=LAUNCHER
	 */
	boolean launcherMode;

	/**
	 * Filled in onCreate from the display and status bar sizes and applied to the window in
	 * setupDrawer, so it must be filled before setupDrawer runs.
	 */
	private WindowManager.LayoutParams windowParams;

	/**
	 * Digits typed on the T9 pad, in order. Several paths replace it with a new builder rather
	 * than emptying it, and T9FilterListener copies its text to the pad.
	 */
	StringBuilder t9Input = new StringBuilder();

	/**
	 * A ViewStub can be inflated only once and leaves the hierarchy afterwards, so this flag makes
	 * later onAppListReady calls refresh the grid instead of inflating again.
	 */
	boolean cardInflated;

	/**
	 * set when a tag filter is shown in the search bar
	 */
	boolean searchFilterActive;

	/**
	 * In full mode, "keyboard" opens the search bar with the keyboard and returns, "t9" shows the
	 * pad, and any other input mode returns without touching the pad. In mini mode the input mode
	 * is not checked and the pad is always made visible.
	 */
	static void applyInputMode(AppSwapActivity activity) {
		try {
			if (!activity.miniMode) {
				("." + AppSwapApplication.inputMode).replace(".no", "").toUpperCase();
			}
			if (activity.getIntent() == null || !activity.getIntent().hasExtra("net.calvivik.appswitch")) {
				activity.getIntent();
			}
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
		if (!activity.miniMode) {
			if ("keyboard".equals(AppSwapApplication.inputMode)) {
				if (AppSwapApplication.reverseLayout) {
					activity.keyboardPending = true;
				}
				activity.searchHint.setVisibility(View.GONE);
				activity.searchBar.setVisibility(View.VISIBLE);
				UiUtils.showKeyboard(activity.searchEdit);
				return;
			}
			if (!"t9".equals(AppSwapApplication.inputMode)) {
				return;
			}
			if (AppSwapApplication.reverseLayout) {
				activity.keyboardPending = true;
				activity.fab.setVisibility(View.INVISIBLE);
			}
		}
		activity.t9KeyPad.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs once, from AppListReadyCallback. onCreate's else-if chain sets at most one of these
	 * flags, and the same order picks it here. For a "filter" launch, the "mode" extra becomes
	 * resetList and defaults to true.
	 */
	static void applyLaunchMode(AppSwapActivity activity) {
		if (activity.tagMode) {
			activity.showTagDialog();
		} else if (activity.filterMode) {
			activity.showFilteredList(activity.getIntent().getStringExtra("filter"),
				activity.getIntent().getBooleanExtra("mode", true));
		} else if (activity.arrangeMode) {
			activity.toggleArrangeMode();
		} else if (activity.hiddenMode) {
			activity.toggleHiddenApps();
		}
	}

	/**
	 * Called when the drawer has finished closing; its caller ignores the false result.
	 */
	static boolean resetDrawerClosing(AppSwapActivity activity) {
		activity.drawerClosing = false;
		return false;
	}

	/**
	 * In mini mode the full layout is applied first and this method is posted to run again, this
	 * time with miniMode false. Otherwise the header is pinned in view, the mode icon and label
	 * show the tag, search and color filters are disabled, and the grid enters edit mode. The
	 * footer slides down by the header's height while the floating button hides.
	 */
	static void enterTagMode(AppSwapActivity activity) {
		if (activity.miniMode) {
			activity.applyFullLayout();
			Threads.postToMain(new TagModeRunnable(activity));
		} else {
			activity.header.setVisibility(View.VISIBLE);
			activity.header.setTranslationY(0);
			// A white theme gets a dark icon color; every other theme gets a light one.
			if (ThemeActivity.getCurrentTheme().primaryColor == activity.getResources().getColor(R.color.m_white)) {
				activity.modeIcon.setTypeface(UiUtils.getMaterialIconsFont4(activity));
				activity.modeIcon.setText("4");
				activity.modeIcon.setTextColor(activity.getResources().getColor(R.color.black_70));
			} else {
				activity.modeIcon.setTypeface(UiUtils.getMaterialIconsFont4(activity));
				activity.modeIcon.setText("4");
				activity.modeIcon.setTextColor(activity.getResources().getColor(R.color.white_70));
			}
			activity.setEditLabel(R.string.tag_mode_select_app, activity.tagName);
			activity.resetFilterColors();
			activity.findViewById(R.id.spacer).setVisibility(View.GONE);
			activity.findViewById(R.id.search_wrapper).setVisibility(View.GONE);
			activity.findViewById(R.id.edit_mode_label).setVisibility(View.VISIBLE);
			// Edit mode 2 marks tag mode; toggleArrangeMode uses 1 for arrange mode and
			// exitEditMode resets it to 0.
			activity.appGrid.setEditMode(2);
			activity.searchButton.setVisibility(View.INVISIBLE);
			activity.findViewById(R.id.blue_filter).setEnabled(false);
			activity.findViewById(R.id.red_filter).setEnabled(false);
			activity.findViewById(R.id.green_filter).setEnabled(false);
			activity.findViewById(R.id.yellow_filter).setEnabled(false);
			activity.findViewById(R.id.gray_filter).setEnabled(false);
			activity.appGrid.getAdapter().notifyDataSetChanged();
			activity.positionBars();
			if (activity.footer != null) {
				ViewPropertyAnimator.animate(activity.footer).setInterpolator(new AccelerateDecelerateInterpolator()).translationY(activity.header.getMeasuredHeight());
				activity.fab.hide(false);
				// 200 ms later the button is set GONE, but only if the grid is still editing by
				// then.
				Threads.postToMainDelayed(new TagModeFooterRunnable(activity), 200);
			}
			// Pull-to-refresh stays off while editing; exitEditMode enables it again.
			activity.swipeRefresh.setEnabled(false);
		}
	}

	static boolean resetT9Animating(AppSwapActivity activity) {
		activity.t9Animating = false;
		return false;
	}

	/**
	 * A non-null tag on the view marks that filter as active, so a second tap clears it.
	 * resetFilterColors clears every filter's tag before this one is tinted and tagged, so at most
	 * one color filter is active. A label with text filters by that text as a tag search; an empty
	 * label uses the color constant. Example: tapping blue labelled "work" calls applySearchFilter
	 * with "work", the edit shows "#work" and blue is tinted; a second tap resets the filter.
	 */
	static void toggleColorFilter(AppSwapActivity activity, View view, AppGridView grid, String filter, int colorRes) {
		// Cleared first; applySearchFilter sets it again when the label's text is used.
		activity.searchFilterActive = false;
		if (view.getTag() != null) {
			activity.applyFilter(grid, null);
			activity.resetFilterColors();
			activity.tintFilterView(view, R.color.transparent);
			view.setTag(null);
		} else {
			TextView label = (TextView) view;
			if (label.getText() != null && !label.getText().toString().equals("")) {
				activity.applySearchFilter(grid, label.getText().toString());
			} else {
				activity.applyFilter(grid, filter);
			}
			activity.resetFilterColors();
			activity.tintFilterView(view, colorRes);
			view.setTag("filtered");
		}
	}

	/**
	 * Inflates the card stub once and tints the card with the theme's background color at the
	 * cardAlpha opacity. Converting to HSV drops the alpha, so HSVToColor adds cardAlpha back.
	 * Example: with cardAlpha 200, the card keeps the background's hue, saturation and value at
	 * alpha 200.
	 */
	static void inflateCard(AppSwapActivity activity) {
		((ViewStub) activity.findViewById(R.id.stub_card_container)).inflate();
		activity.cardInflated = true;
		activity.cardView = (CardView) activity.findViewById(R.id.main);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			activity.cardView.setContentPadding(-2, -2, -2, -2);
		}
		float[] hsv = new float[3];
		Color.colorToHSV(ThemeActivity.getCurrentTheme().backgroundColor, hsv);
		activity.cardView.setCardBackgroundColor(Color.HSVToColor(AppSwapApplication.cardAlpha, hsv));
		if (activity.miniMode) {
			// The help toast shows once, because "minihelp" is written false right away with
			// commit.
			if (AppSwapApplication.showMiniHelp) {
				UiUtils.showToast(activity, R.string.minihelp, new Object[0]);
				PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("minihelp", false).commit();
			}
			// the compact card always uses these settings
			AppSwapApplication.hideBars = false;
			AppSwapApplication.reverseLayout = false;
			AppSwapApplication.animateGrid = false;
			AppSwapApplication.bigIcons = false;
			// These are shared static settings, so everything read later, such as the layout
			// manager AppListReadyCallback builds right after this call, sees reverseLayout true
			// in mini mode.
			AppSwapApplication.reverseLayout = true;
			// With app names shown, the card is made taller and the pad wrapper gets the larger
			// top padding.
			if (AppSwapApplication.showAppNames) {
				activity.cardView.getLayoutParams().height = (int) activity.getResources()
					.getDimension(R.dimen.card_mini_height_name);
				activity.findViewById(R.id.mini_t9_wrapper)
					.setPadding(0, (int) activity.getResources().getDimension(R.dimen.t9_mini_padding_name), 0, 0);
			} else {
				activity.findViewById(R.id.mini_t9_wrapper)
					.setPadding(0, (int) activity.getResources().getDimension(R.dimen.t9_mini_padding), 0, 0);
			}
			// In portrait, both wrappers move down by 64 dp.
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				activity.findViewById(R.id.mini_t9_wrapper).setTranslationY(UiUtils.dpToPx(activity, 64));
				activity.findViewById(R.id.mini_card_wrapper).setTranslationY(UiUtils.dpToPx(activity, 64));
			}
			activity.miniDrawer = (TextView) activity.findViewById(R.id.mini_drawer);
			if (activity.miniDrawer != null) {
				activity.miniDrawer.setTypeface(UiUtils.getMaterialIconsFont1(activity));
				activity.miniDrawer.setOnClickListener(new MiniDrawerClickListener(activity));
				// In launcher mode the drawer button shows at once; otherwise it starts invisible
				// and MiniDrawerFadeInRunnable fades it in 300 ms later.
				if (activity.launcherMode) {
					activity.miniDrawer.setAlpha(1);
				} else {
					activity.miniDrawer.setAlpha(0);
					Threads.postToMainDelayed(new MiniDrawerFadeInRunnable(activity), 300);
				}
			}
		}
	}

	static boolean resetFirstLaunch(AppSwapActivity activity) {
		activity.firstLaunch = false;
		return false;
	}

	/**
	 * Mini mode narrows the pad with card_mini_margin and shrinks the table and every key cell to
	 * the mini heights. Full mode only sets the card_margin margins, and applyFullLayout sets the
	 * full heights when switching. The inner loop assumes four cells in each table row. A white
	 * theme gets dark gray text, light icons and a white background; a dark gray theme gets gray
	 * text on black; other themes get the primary color on the secondary one.
	 */
	static void setupT9KeyPad(AppSwapActivity activity) {
		activity.t9Table = (ViewGroup) activity.t9KeyPad.findViewById(R.id.t9_table);
		if (activity.miniMode) {
			((ViewGroup.MarginLayoutParams) activity.t9KeyPad.getLayoutParams()).leftMargin = (int) activity.getResources().getDimension(R.dimen.card_mini_margin);
			((ViewGroup.MarginLayoutParams) activity.t9KeyPad.getLayoutParams()).rightMargin = (int) activity.getResources().getDimension(R.dimen.card_mini_margin);
			((ViewGroup.MarginLayoutParams) activity.t9KeyPad.getLayoutParams()).bottomMargin = (int) activity.getResources().getDimension(R.dimen.cardview_radius);
			activity.t9Table.getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.t9_mini_height);
			for (int row = 0; row < activity.t9Table.getChildCount(); row++) {
				for (int col = 0; col < 4; col++) {
					((ViewGroup) activity.t9Table.getChildAt(row)).getChildAt(col).getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.t9_mini_row_height);
				}
			}
		} else {
			((ViewGroup.MarginLayoutParams) activity.t9KeyPad.getLayoutParams()).leftMargin = (int) activity.getResources().getDimension(R.dimen.card_margin);
			((ViewGroup.MarginLayoutParams) activity.t9KeyPad.getLayoutParams()).rightMargin = (int) activity.getResources().getDimension(R.dimen.card_margin);
			((ViewGroup.MarginLayoutParams) activity.t9KeyPad.getLayoutParams()).bottomMargin = (int) activity.getResources().getDimension(R.dimen.card_margin);
		}
		int textColor = ThemeActivity.getCurrentTheme().primaryColor;
		int backgroundColor = ThemeActivity.getCurrentTheme().secondaryColor;
		if (ThemeActivity.getCurrentTheme().primaryColor == activity.getResources().getColor(R.color.m_white)) {
			textColor = activity.getResources().getColor(R.color.m_gray_dark);
			((ImageView) activity.findViewById(R.id.t9_backspace_image_view)).setImageResource(R.drawable.ic_back_light);
			((ImageView) activity.findViewById(R.id.t9_submit_image_view)).setImageResource(R.drawable.ic_check_light);
			((ImageView) activity.findViewById(R.id.t9_lang_image_view)).setImageResource(R.drawable.ic_lang_light);
			backgroundColor = Color.WHITE;
		} else if (ThemeActivity.getCurrentTheme().primaryColor == activity.getResources().getColor(R.color.m_darkgray)) {
			backgroundColor = Color.BLACK;
			textColor = activity.getResources().getColor(R.color.m_gray);
		}
		activity.t9KeyPad.setBackgroundColor(backgroundColor);
		activity.t9Table.setBackgroundColor(Color.TRANSPARENT);
		((TextView) activity.t9Table.findViewById(R.id.t9_text_1)).setTextColor(textColor);
		((TextView) activity.t9Table.findViewById(R.id.t9_text_2)).setTextColor(textColor);
		((TextView) activity.t9Table.findViewById(R.id.t9_text_3)).setTextColor(textColor);
		((TextView) activity.t9Table.findViewById(R.id.t9_text_4)).setTextColor(textColor);
		((TextView) activity.t9Table.findViewById(R.id.t9_text_5)).setTextColor(textColor);
		((TextView) activity.t9Table.findViewById(R.id.t9_text_6)).setTextColor(textColor);
		((TextView) activity.t9Table.findViewById(R.id.t9_text_7)).setTextColor(textColor);
		((TextView) activity.t9Table.findViewById(R.id.t9_text_8)).setTextColor(textColor);
		((TextView) activity.t9Table.findViewById(R.id.t9_text_9)).setTextColor(textColor);
		// One listener serves every key. For the digit keys it is set on the text view's parent,
		// and T9ClickListener moves one level higher when the clicked view has no id.
		T9ClickListener keyListener = new T9ClickListener(activity);
		((View) activity.t9Table.findViewById(R.id.t9_text_1).getParent()).setOnClickListener(keyListener);
		((View) activity.t9Table.findViewById(R.id.t9_text_2).getParent()).setOnClickListener(keyListener);
		((View) activity.t9Table.findViewById(R.id.t9_text_3).getParent()).setOnClickListener(keyListener);
		((View) activity.t9Table.findViewById(R.id.t9_text_4).getParent()).setOnClickListener(keyListener);
		((View) activity.t9Table.findViewById(R.id.t9_text_5).getParent()).setOnClickListener(keyListener);
		((View) activity.t9Table.findViewById(R.id.t9_text_6).getParent()).setOnClickListener(keyListener);
		((View) activity.t9Table.findViewById(R.id.t9_text_7).getParent()).setOnClickListener(keyListener);
		((View) activity.t9Table.findViewById(R.id.t9_text_8).getParent()).setOnClickListener(keyListener);
		((View) activity.t9Table.findViewById(R.id.t9_text_9).getParent()).setOnClickListener(keyListener);
		activity.t9Table.findViewById(R.id.t9_backspace).setOnClickListener(keyListener);
		activity.t9Table.findViewById(R.id.t9_lang).setOnClickListener(keyListener);
		activity.t9Table.findViewById(R.id.t9_submit).setOnClickListener(keyListener);
		// The letter captions under the digits get the dark text only in the white theme.
		if (ThemeActivity.getCurrentTheme().primaryColor == activity.getResources().getColor(R.color.m_white)) {
			((TextView) activity.t9Table.findViewById(R.id.t9_text_1_aaa)).setTextColor(textColor);
			((TextView) activity.t9Table.findViewById(R.id.t9_text_2_aaa)).setTextColor(textColor);
			((TextView) activity.t9Table.findViewById(R.id.t9_text_3_aaa)).setTextColor(textColor);
			((TextView) activity.t9Table.findViewById(R.id.t9_text_4_aaa)).setTextColor(textColor);
			((TextView) activity.t9Table.findViewById(R.id.t9_text_5_aaa)).setTextColor(textColor);
			((TextView) activity.t9Table.findViewById(R.id.t9_text_6_aaa)).setTextColor(textColor);
			((TextView) activity.t9Table.findViewById(R.id.t9_text_7_aaa)).setTextColor(textColor);
			((TextView) activity.t9Table.findViewById(R.id.t9_text_8_aaa)).setTextColor(textColor);
			((TextView) activity.t9Table.findViewById(R.id.t9_text_9_aaa)).setTextColor(textColor);
		}
	}

	/**
	 * Only the white theme and, above KitKat, the dark gray theme change the search bar; other
	 * themes keep the look the layout gives it.
	 */
	static void styleSearchBar(AppSwapActivity activity) {
		int color = ThemeActivity.getCurrentTheme().primaryColor;
		if (color == activity.getResources().getColor(R.color.m_white)) {
			activity.searchEdit.setHintTextColor(activity.getResources().getColor(R.color.black_50));
			activity.searchEdit.setHighlightColor(activity.getResources().getColor(R.color.black_50));
			activity.searchButton.setImageResource(R.drawable.ic_menu_search_holo_light);
			activity.searchEdit.setTextColor(Color.DKGRAY);
			activity.searchBar.setBackgroundResource(R.drawable.edittext_light);
		} else if (color == activity.getResources().getColor(R.color.m_darkgray) && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			activity.searchButton.setBackgroundResource(R.drawable.ripple_light);
		}
	}

	/**
	 * With the search action set, the keyboard's action key goes to SearchEditorActionListener,
	 * which launches the first app.
	 */
	static void setupSearchEdit(AppSwapActivity activity) {
		activity.searchEdit.setOnEditorActionListener(new SearchEditorActionListener(activity));
		activity.searchEdit.addTextChangedListener(activity.searchWatcher);
		activity.searchEdit.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	}

	/**
	 * The filter bar in the theme's own color gets its dark shade, the same rule tintFilterView
	 * applies to a selected filter. The white theme gets the light T9 icon, and above KitKat the
	 * dark gray theme gets light ripples on all five filters.
	 */
	static void styleFilterBar(AppSwapActivity activity) {
		int color = ThemeActivity.getCurrentTheme().primaryColor;
		if (color == activity.getResources().getColor(R.color.m_red)) {
			activity.findViewById(R.id.red_bar).setBackgroundResource(R.color.m_red_dark);
		} else if (color == activity.getResources().getColor(R.color.m_blue)) {
			activity.findViewById(R.id.blue_bar).setBackgroundResource(R.color.m_blue_dark);
		} else if (color == activity.getResources().getColor(R.color.m_green)) {
			activity.findViewById(R.id.green_bar).setBackgroundResource(R.color.m_green_dark);
		} else if (color == activity.getResources().getColor(R.color.m_yellow)) {
			activity.findViewById(R.id.yellow_bar).setBackgroundResource(R.color.m_yellow_dark);
		} else if (color == activity.getResources().getColor(R.color.m_gray)) {
			activity.findViewById(R.id.gray_bar).setBackgroundResource(R.color.m_gray_dark);
		}
		if (color == activity.getResources().getColor(R.color.m_white)) {
			activity.t9Icon.setImageResource(R.drawable.ic_t9_light);
		} else if (color == activity.getResources().getColor(R.color.m_darkgray) && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			activity.findViewById(R.id.red_filter).setBackgroundResource(R.drawable.ripple_light);
			activity.findViewById(R.id.yellow_filter).setBackgroundResource(R.drawable.ripple_light);
			activity.findViewById(R.id.blue_filter).setBackgroundResource(R.drawable.ripple_light);
			activity.findViewById(R.id.green_filter).setBackgroundResource(R.drawable.ripple_light);
			activity.findViewById(R.id.gray_filter).setBackgroundResource(R.drawable.ripple_light);
		}
	}

	/**
	 * Must run before anything uses clickListener or swipeRefresh, which it creates. Each filter's
	 * label is the tag name saved under "<color>.tag". A missing key gives null and an empty
	 * label, and toggleColorFilter then filters by color. resetFilterColors at the end leaves all
	 * five filters inactive.
	 */
	static void setupFilterBar(AppSwapActivity activity) {
		activity.findViewById(R.id.t9_backspace).setOnLongClickListener(new BackspaceLongClickListener(activity));
		activity.clickListener = new SearchClickListener(activity);
		activity.swipeRefresh = (SwipeRefreshLayout) activity.findViewById(R.id.swipe_view);
		activity.swipeRefresh.setOnRefreshListener(new SwipeRefreshListener(activity));
		// Pull-to-refresh is off in swipe mode.
		activity.swipeRefresh.setEnabled(!activity.swipeMode);
		activity.searchButton.setOnClickListener(activity.clickListener);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		TextView.class.cast(activity.findViewById(R.id.blue_filter)).setText(prefs.getString("blue.tag", null));
		TextView.class.cast(activity.findViewById(R.id.red_filter)).setText(prefs.getString("red.tag", null));
		TextView.class.cast(activity.findViewById(R.id.green_filter)).setText(prefs.getString("green.tag", null));
		TextView.class.cast(activity.findViewById(R.id.yellow_filter)).setText(prefs.getString("yellow.tag", null));
		TextView.class.cast(activity.findViewById(R.id.gray_filter)).setText(prefs.getString("gray.tag", null));
		activity.findViewById(R.id.blue_filter).setOnClickListener(new BlueFilterClickListener(activity));
		activity.findViewById(R.id.green_filter).setOnClickListener(new GreenFilterClickListener(activity));
		activity.findViewById(R.id.red_filter).setOnClickListener(new RedFilterClickListener(activity));
		activity.findViewById(R.id.yellow_filter).setOnClickListener(new YellowFilterClickListener(activity));
		activity.findViewById(R.id.gray_filter).setOnClickListener(new GrayFilterClickListener(activity));
		activity.resetFilterColors();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// With tracking on, the first start after a cold start is counted separately, and later
		// starts report the running start count.
		if (AppSwapApplication.trackingEnabled) {
			if (AppSwapApplication.coldStart) {
				AppSwapApplication.trackEvent("start", "coldstart", "", 1);
			} else {
				AppSwapApplication.trackEvent("start", "ok", "" + AppSwapApplication.startCount, 1);
			}
			AppSwapApplication.coldStart = false;
			AppSwapApplication.startCount++;
		}

		// launch extras select the mode the activity opens in
		hasLaunchExtra = false;
		// The extras are checked in this order and only the first one present counts. Each one
		// forces miniMode false; with none of them, the mini-mode setting decides.
		if (getIntent().hasExtra("expand")) {
			hasLaunchExtra = true;
			miniMode = false;
		} else if (getIntent().hasExtra("arrange")) {
			hasLaunchExtra = true;
			miniMode = false;
			arrangeMode = true;
		} else if (getIntent().hasExtra("filter")) {
			hasLaunchExtra = true;
			miniMode = false;
			filterMode = true;
		} else if (getIntent().hasExtra("tag")) {
			hasLaunchExtra = true;
			miniMode = false;
			tagMode = true;
			miniMode = false;
		} else if (getIntent().hasExtra("hidden")) {
			hasLaunchExtra = true;
			miniMode = false;
			hiddenMode = true;
		} else if (getIntent().hasExtra("swipeDestinationKey")) {
			hasLaunchExtra = true;
			swipeMode = true;
			miniMode = false;
		} else {
			miniMode = AppSwapApplication.miniModeEnabled;
		}

		// finish() does not stop onCreate, so the rest of the setup still runs for an activity
		// that is about to close.
		if (!hasLaunchExtra) {
			if (miniMode) {
				if (SwipeUpService.isRunning()) {
					finish();
				}
			}
		}

		// Opened before super.onCreate; onDestroy closes it.
		realm = RealmManager.getDefaultRealm(this);
		traceLog = SampledTracer.create("AppSwapActivity");

		// Above KitKat the theme is applied before super.onCreate and setContentView run.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			ThemeActivity.applyTheme(this, null);
			traceLog.mark("theme");
		}

		traceLog.mark("destinationId");

		super.onCreate(savedInstanceState);

		// Launcher mode needs the "MODE" extra to equal "LAUNCHER"; it turns off the window dim
		// and the open transition.
		launcherMode = getIntent().hasExtra("MODE") && "LAUNCHER".equals(getIntent().getStringExtra("MODE"));

		traceLog.mark("super.onCreate");
		if (miniMode) {
			setContentView(R.layout.app_mini_assist_launcher);
		} else {
			setContentView(R.layout.app_assist_launcher);
		}
		traceLog.mark("setContentView");

		footer = findViewById(R.id.footer);
		header = findViewById(R.id.header);

		// Hidden bars start 48 dp off screen, the header above and the footer below; positionBars
		// and BarsRunnable bring them back.
		if (AppSwapApplication.hideBars) {
			header.setTranslationY(-UiUtils.dpToPx(this, 48));
			footer.setTranslationY(UiUtils.dpToPx(this, 48));
		}

		// main bars are tinted
		header.setBackgroundColor(ThemeActivity.getCurrentTheme().primaryColor);
		footer.setBackgroundColor(ThemeActivity.getCurrentTheme().primaryColor);

		traceLog.mark("prepare header_footer");
		// getIdentifier returns 0 when the platform has no status_bar_height dimension, and the
		// height then stays 0.
		int statusBarHeight = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}

		DisplayMetrics display = getResources().getDisplayMetrics();

		// the window sits below the status bar
		windowParams = getWindow().getAttributes();
		windowParams.x = 0;
		windowParams.y = statusBarHeight;
		windowParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		windowParams.width = display.widthPixels;
		windowParams.height = display.heightPixels - statusBarHeight;

		if (launcherMode) {
			getWindow().setDimAmount(0.0f);
		}

		setupDrawer();

		traceLog.mark("setupWindow");

		// On an ACTION_ASSIST launch from Lollipop on, the slide-out transition is forced unless
		// this app is the default assistant; in that case the setting applies as for any other
		// launch.
		boolean useSlideOutWorkAround = AppSwapApplication.slideOut;
		if (Intent.ACTION_ASSIST.equals(getIntent().getAction())) {
			if (isAssistDefault(this)) {
				useSlideOutWorkAround = AppSwapApplication.slideOut;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				useSlideOutWorkAround = true;
			}
		}

		// Launcher mode uses no transition; otherwise it uses the slide-out or the enter animation
		// pair.
		if (launcherMode) {
			overridePendingTransition(0, 0);
		} else if (useSlideOutWorkAround) {
			overridePendingTransition(0, R.anim.slide_out);
		} else {
			overridePendingTransition(R.anim.launch_enter, R.anim.slide_in);
		}

		traceLog.mark("animation");

		traceLog.beginStep("onCreate");

		// The new-feature flag is cleared in preferences and in memory before the toast, so the
		// toast shows at most once. One version code skips the toast but still clears the flag.
		if (!AppSwapApplication.hideNewFeature) {
			AppSwapApplication app = AppSwapApplication.getInstance();
			if (app.showNewFeature) {
				PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_new_feature", false).apply();
				app.showNewFeature = false;

				if (AppSwapApplication.versionCode != 4350000) {
					Toast.makeText(this, R.string.new_feature_edge_launch, Toast.LENGTH_LONG).show();
				}
			}
		}

	}

	@Override
	public void overridePendingTransition(int enterAnim, int exitAnim) {
		super.overridePendingTransition(enterAnim, exitAnim);
	}

	@Override
	protected void onResume() {
		traceLog.mark("onResume start");
		super.onResume();

		SwipeUpService.onActivityResumed();
		traceLog.mark("onResume super");

		// Both listeners registered here are removed again in onPause.
		AppLoaderService.setListener(this);
		AppSwapApplication.getInstance().addListener(this);

		Threads.postToMainDelayed(new ResumeRunnable(this), 1000);

		final AppSwapApplication application = AppSwapApplication.getInstance();
		// A ready list runs the callback right away; otherwise the application keeps it and runs
		// it once the list is ready.
		AppListCallback task = new AppListReadyCallback(this);
		if (application.dataReady) {
			task.onAppListReady();
		} else {
			application.whenAppListReady(task);
		}

		traceLog.mark("buildAppList");

		if (miniMode) {
			AppSwapApplication.trackView("mini");
		} else {
			AppSwapApplication.trackView("appswap");
		}

		traceLog.beginStep("onResume");

		// 0.001 is the mark that onPause and onBackPressed leave on the drawer button. The exact
		// float comparison matches because the same literal is written there, and only that mark
		// is restored to full opacity.
		if (miniDrawer != null) {
			if (miniDrawer.getAlpha() == 0.001f) {
				miniDrawer.setAlpha(1);
			}
		}

		SwipeUpService.afterActivityResumed();
	}

	/**
	 * The percentage is 100 / total * current in float, truncated to int. Example: total 3 and
	 * current 1 give 33.33, shown as "33 %". A total of 0 gives 0 for current 0, since NaN casts
	 * to 0, and Integer.MAX_VALUE otherwise, since infinity casts to it.
	 */
	@Override
	public final void onProgress(int total, int current, String message) {
		if (progressText != null) {
			int display = (int) (100.0f / total * current);
			progressText.setText(display + " %");
			progressText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		AppSwapApplication.getInstance().removeListener(this);

		SwipeUpService.onActivityPaused();
		// A fresh tracer takes the marks below and is reported at the end of this method.
		traceLog = SampledTracer.create("AppSwapActivity");

		AppLoaderService.setListener(null);

		MenuAdapter.refreshAll();

		RealmActionReceiver.requestRefresh(this);
		AppSwapApplication.getInstance().reloadPreferences();
		traceLog.mark("updatePreferences");

		// With releaseOnPause set, the icon cache and the application's cache are dropped. Any
		// failure is logged and the pause continues.
		if (AppSwapApplication.releaseOnPause) {
			try {
				if (AppSwapApplication.getInstance().iconCache != null) {
					AppSwapApplication.getInstance().iconCache.clear();
				}
				AppSwapApplication.getInstance().releaseCache();
			} catch (Throwable t) {
				ExceptionLogger.log(t);
			}
		}

		super.onPause();
		traceLog.mark("super.onPause");

		traceLog.beginStep("onPause");

		// The drawer button is faded to the 0.001 mark that onResume recognises.
		if (miniDrawer != null) {
			miniDrawer.setAlpha(0.001f);
		}

		traceLog.report();
	}

	/**
	 * drawerClosing stays true until DrawerStateListener sees the drawer closed, so back presses
	 * during the close go past the drawer case in onBackPressed.
	 */
	public final void closeDrawer() {
		if (((DrawerLayout) findViewById(R.id.drawer)).isDrawerOpen(GravityCompat.START)) {
			((DrawerLayout) findViewById(R.id.drawer)).closeDrawer(GravityCompat.START);
			drawerClosing = true;
		}
	}

	/**
	 * Resets the color filter, empties the edit without triggering the watcher, and hides the
	 * clear button.
	 */
	public void clearSearch(View view) {
		appGrid.getAdapter().filter(AppList.AppListLoader.getRealm(), "RESET_COLOR_FILTER", appGrid, false);
		clearSearchText();
		clearButton.setVisibility(View.GONE);
	}

	/** The grid's rows: rows_mini in mini mode, rows_land in landscape, otherwise rows. */
	final int gridRows() {
		int rows = miniMode ? getResources().getInteger(R.integer.rows_mini) : getResources().getInteger(R.integer.rows);
		if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT && !miniMode) {
			rows = getResources().getInteger(R.integer.rows_land);
		}
		return rows;
	}

	/** A grid adapter over the apps. In swipe mode, hidden stays null instead of false, so hidden apps can be picked too. */
	final AppListAdapter newGridAdapter(int rows) {
		final AppList.AppListLoader query = new AppList.AppListLoader();
		query.hiddenFilter = swipeMode ? null : false;
		return new AppListAdapter(query.buildList(), rows);
	}

	final void applyFullLayout() {
		// Preferences are reloaded first, before hideBars, reverseLayout and inputMode are read
		// below.
		AppSwapApplication.getInstance().reloadPreferences();
		// miniMode must be false before hideT9Pad runs further down, because that method returns
		// early in mini mode.
		miniMode = false;

		miniMode = false;
		if (miniDrawer != null) {
			miniDrawer.setVisibility(View.GONE);
		}

		// Both wrappers and the card go from the compact size to filling the screen, with
		// card_margin on every side.
		findViewById(R.id.mini_card_wrapper).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		findViewById(R.id.mini_t9_wrapper).getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		((ViewGroup.MarginLayoutParams) t9KeyPad.getLayoutParams()).leftMargin = (int) getResources().getDimension(R.dimen.card_margin);
		((ViewGroup.MarginLayoutParams) t9KeyPad.getLayoutParams()).rightMargin = (int) getResources().getDimension(R.dimen.card_margin);
		((ViewGroup.MarginLayoutParams) t9KeyPad.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.card_margin);
		((ViewGroup.MarginLayoutParams) cardView.getLayoutParams()).rightMargin = (int) getResources().getDimension(R.dimen.card_margin);

		// The span count comes from gridRows, which now takes the full-mode branch.
		int rows = gridRows();
		appGrid.getGridLayoutManager().setSpanCount(rows);
		appGrid.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

		// The pad's table and every key cell get the full heights, replacing setupT9KeyPad's mini
		// sizes; the loop again assumes four cells per row.
		t9Table.getLayoutParams().height = (int) getResources().getDimension(R.dimen.t9_height);
		for (int row = 0; row < t9Table.getChildCount(); row++) {
			for (int col = 0; col < 4; col++) {
				((ViewGroup) t9Table.getChildAt(row)).getChildAt(col).getLayoutParams().height = (int) getResources().getDimension(R.dimen.t9_row_height);
			}
		}

		((ViewGroup.MarginLayoutParams) cardView.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
		((ViewGroup.MarginLayoutParams) cardView.getLayoutParams()).topMargin = (int) getResources().getDimension(R.dimen.card_margin);
		((ViewGroup.MarginLayoutParams) cardView.getLayoutParams()).bottomMargin = (int) getResources().getDimension(R.dimen.card_margin);
		((ViewGroup.MarginLayoutParams) cardView.getLayoutParams()).leftMargin = (int) getResources().getDimension(R.dimen.card_margin);

		findViewById(R.id.mini_card_wrapper).setPadding(0, 0, 0, 0);
		findViewById(R.id.mini_t9_wrapper).setPadding(0, 0, 0, 0);

		((FrameLayout.LayoutParams) findViewById(R.id.mini_t9_wrapper).getLayoutParams()).gravity = Gravity.BOTTOM;
		((FrameLayout.LayoutParams) t9KeyPad.getLayoutParams()).gravity = Gravity.BOTTOM;

		if (ThemeActivity.getCurrentTheme().primaryColor == getResources().getColor(R.color.m_white)) {
			t9Icon.setImageResource(R.drawable.ic_t9_light);
		} else {
			t9Icon.setImageResource(R.drawable.ic_t9_dark);
		}

		t9KeyPad.requestLayout();

		cardView.requestLayout();

		// FullLayoutListener scrolls to the first item once the card has been laid out at its new
		// size.
		cardView.getViewTreeObserver().addOnGlobalLayoutListener(new FullLayoutListener(this));

		footer.setVisibility(View.VISIBLE);
		header.setVisibility(View.VISIBLE);
		// With hidden bars the list starts offset by 48 dp, the bar height used in onCreate;
		// otherwise the bars are put in place and the list starts at the top.
		if (!AppSwapApplication.hideBars) {
			footer.setTranslationY(0);
			header.setTranslationY(0);
			appGrid.getGridLayoutManager().scrollToPosition(0);
		} else {
			appGrid.getGridLayoutManager().scrollToPositionWithOffset(0, -UiUtils.dpToPx(this, 48));
		}

		// A reversed list puts its 48 dp padding at the bottom and a normal list at the top,
		// leaving room for a bar.
		if (AppSwapApplication.reverseLayout) {
			appGrid.getGridLayoutManager().setReverseLayout(true);
			appGrid.setPadding(0, 0, 0, UiUtils.dpToPx(this, 48));
		} else {
			appGrid.getGridLayoutManager().setReverseLayout(false);
			appGrid.setPadding(0, UiUtils.dpToPx(this, 48), 0, 0);
		}

		appGrid.setMiniMode(false);

		// A new adapter with the full-mode span count replaces the mini one, and the T9 input is
		// emptied to match it.
		final AppListAdapter adapter = newGridAdapter(rows);

		appGrid.setAdapter(adapter);

		t9Input = new StringBuilder();
		appGrid.getAdapter().notifyDataSetChanged();

		// "keyboard" opens the search bar as a tap on the search button would, any mode other than
		// "t9" hides the pad, and "t9" leaves it shown.
		if (!"t9".equals(AppSwapApplication.inputMode)) {
			if ("keyboard".equals(AppSwapApplication.inputMode)) {
				clickListener.onClick(searchButton);
			} else {
				hideT9Pad();
			}
		}

		// setSwipeIcon relies on reflection; a failure is logged and the layout switch still
		// completes.
		try {
			setSwipeIcon();
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}

		// Pull-to-refresh is enabled here even in swipe mode.
		swipeRefresh.setEnabled(true);

		setupScrollListener(appGrid);

	}

	/**
	 * applies the window attributes and sets up the drawer
	 */
	final void setupDrawer() {
		DisplayMetrics display = getResources().getDisplayMetrics();

		// Applies windowParams, so onCreate must have filled them first.
		getWindow().setAttributes(windowParams);

		// The stub is inflated only while it is still in the layout.
		if (findViewById(R.id.drawer_stub) != null) {
			ViewStub stub = (ViewStub) findViewById(R.id.drawer_stub);
			stub.inflate();
		}

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
		// With drawerLocked, the drawer stays closed against swipes.
		drawerLayout.setDrawerLockMode(AppSwapApplication.drawerLocked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);

		drawerLayout.setDrawerListener(new DrawerStateListener(this));

		// A transparent scrim leaves the content undarkened while the drawer is open.
		drawerLayout.setScrimColor(Color.TRANSPARENT);
		View drawerView = drawerLayout.findViewById(R.id.left_drawer);
		// The width is the screen width less drawer_right_padding, capped at 304 dp. Example: a
		// 1080 px screen with a 168 px padding and density 3 gives min(912, 912), which is 912 px.
		drawerView.getLayoutParams().width = Math.min(display.widthPixels - (int) getResources().getDimension(R.dimen.drawer_right_padding), UiUtils.dpToPx(this, 304));

		RecyclerView menu = (RecyclerView) drawerView.findViewById(R.id.drawer_menu);
		menu.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		// With splitting off, a touch goes to one row only.
		menu.setMotionEventSplittingEnabled(false);

		menu.setAdapter(new MenuAdapter(this));

		// MenuItemTouchListener decides what each tapped row does.
		drawerListener = new MenuItemTouchListener(this, menu, this);

		menu.addOnItemTouchListener(drawerListener);
		drawerView.setBackgroundColor(ThemeActivity.getCurrentTheme().backgroundColor);
	}

	/**
	 * Back is handled in a fixed order: an open drawer, swipe mode, edit mode (arrange or tag), a
	 * visible T9 pad that is not animating, a visible search bar without a tag filter, and finally
	 * the default. In launcherMode none of these branches finishes the activity. Any exception is
	 * reported and the activity is finished.
	 */
	@Override
	public void onBackPressed() {
		// drawerClosing is checked so that a back press during the closing animation falls through
		// to the other cases.
		if (drawerLayout.isDrawerOpen(GravityCompat.START) && !drawerClosing) {
			closeDrawer();
		} else {
			// Outside launcher mode, the drawer button is faded to the 0.001 mark, which onResume
			// restores.
			if (!launcherMode) {
				if (miniDrawer != null) {
					if (miniDrawer != null) {
						miniDrawer.setAlpha(0.001f);
					}
				}
			}
			if (swipeMode) {
				overridePendingTransition(0, 0);
				super.finish();
				swipeMode = false;
			} else {
				try {
					if (appGrid != null && appGrid.isEditing()) {
						// A pending arrange pick from arrangeTap is cancelled first; the next back
						// press leaves edit mode.
						if (appGrid.dragging) {
							appGrid.dragging = false;
							appGrid.dragItem = null;
						} else {
							AppSwapApplication.trackEvent("edit", "off_back", null, 1);
							exitEditMode();
						}
						appGrid.getAdapter().notifyDataSetChanged();
					} else if (t9KeyPad != null && t9KeyPad.getVisibility() == View.VISIBLE && !t9Animating) {
						// A pad that is visible but not active, as applyInputMode shows it, counts
						// as the resting screen, so back finishes outside launcher mode.
						if (!t9Active) {
							if (!launcherMode) {
								overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
								finish();
							}
						} else {
							hideT9Pad();
							t9Input = new StringBuilder();
							if (appGrid != null && appGrid.getAdapter() != null) {
								if (ThemeActivity.getCurrentTheme().primaryColor == getResources().getColor(R.color.m_white)) {
									t9Icon.setImageResource(R.drawable.ic_t9_light);
								} else {
									t9Icon.setImageResource(R.drawable.ic_t9_dark);
								}
								// The reversed layout and its bottom padding, which onT9Button
								// turned off, come back.
								if (AppSwapApplication.reverseLayout) {
									appGrid.getGridLayoutManager().setReverseLayout(true);
									appGrid.setPadding(0, 0, 0, UiUtils.dpToPx(this, 48));
								}
								appGrid.getGridLayoutManager().scrollToPosition(0);
								appGrid.getAdapter().clearFilter(false);
								appGrid.getAdapter().notifyDataSetChanged();
							}
						}
					} else if (searchBar != null && searchBar.getVisibility() == View.VISIBLE && !searchFilterActive) {
						// Back on an empty search closes the activity; with text in the edit, it
						// clears and closes the bar instead.
						if (searchEdit.getText() != null && "".equals(searchEdit.getText().toString())) {
							if (!launcherMode) {
								overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
								finish();
							}
						} else {
							searchHint.setVisibility(View.VISIBLE);
							searchBar.setVisibility(View.GONE);
							clearSearchText();
							if (appGrid != null && appGrid.getAdapter() != null) {
								if (AppSwapApplication.reverseLayout) {
									appGrid.getGridLayoutManager().setReverseLayout(true);
									appGrid.setPadding(0, 0, 0, UiUtils.dpToPx(this, 48));
								}
								appGrid.getGridLayoutManager().scrollToPosition(0);
								appGrid.getAdapter().clearFilter(false);
								appGrid.getAdapter().notifyDataSetChanged();
							}
						}
					} else {
						AppSwapApplication.trackEvent("back", null, null, 1);
						if (!launcherMode) {
							super.onBackPressed();
						}
					}
				} catch (Exception e) {
					ExceptionLogger.log(e);
					overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
					finish();
				}
			}

		}
	}

	/**
	 * returns true if toast is produced
	 */
	public final boolean toggleHiddenApps() {
		// A non-premium user gets the premium toast and nothing changes; every other path returns
		// false.
		if (!AppSwapApplication.isPremium(this)) {
			UiUtils.showToast(this, R.string.context_premium_required, new Object[0]);
			return true;
		}

		// From mini mode, the full layout is applied and this method is posted to run again.
		if (miniMode) {
			applyFullLayout();
			Threads.postToMain(new HiddenAppsRunnable(this));
		} else {
			// The flag in the "App" preferences is flipped with commit, so reloadPreferences reads
			// the new value. The query uses the old value: showHidden false means hidden apps are
			// now shown, so hiddenFilter becomes null and they are included.
			boolean showHidden = getSharedPreferences("App", MODE_PRIVATE).getBoolean("show_hidden", false);
			getSharedPreferences("App", MODE_PRIVATE).edit().putBoolean("show_hidden", !showHidden).commit();
			AppSwapApplication.getInstance().reloadPreferences();

			AppList.AppListLoader query = new AppList.AppListLoader();
			// hidden apps are listed only while show_hidden is on
			query.hiddenFilter = !showHidden ? null : false;
			AppList results = query.buildList();

			// The new adapter keeps the grid's current span count.
			AppListAdapter adapter = new AppListAdapter(results, appGrid.getGridLayoutManager().getSpanCount());

			appGrid.setAdapter(adapter);
			mHandler.post(new HiddenAppsRefreshRunnable(this));
		}
		return false;
	}

	/**
	 * Rebuilds every chip from the adapter, adding them to the flow layout in adapter order.
	 */
	private void refreshTagChips() {
		tagFlow.removeAllViews();

		TagViewHolder chip;
		for (int i = 0; i < tagAdapter.getItemCount(); i++) {
			chip = tagAdapter.inflateHolder(tagFlow, i);
			tagAdapter.bindTag(chip, i);
			tagFlow.addView(chip.tagLayout);
		}
	}

	/**
	 * At most ten tag names are listed. They are copied to strings while the Realm opened here is
	 * still open, because it is closed in finally as soon as the dialog is shown; the dialog's
	 * listeners do not use it.
	 */
	public final void showTagDialog() {
		Realm realm = RealmManager.getDefaultRealm(this);
		try {

			AppSwapApplication.trackView("tag");
			AppSwapApplication.trackEvent("edit", "tag_apps", null, 1);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.select_tag);

			LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.new_tag, null);

			builder.setView(linearLayout);

			tagNameEdit = (EditText) linearLayout.findViewById(R.id.name);
			// The name label is hidden, leaving only the edit for typing a new tag.
			linearLayout.findViewById(R.id.name_label).setVisibility(View.GONE);

			ArrayList<String> existing = new ArrayList<String>();

			List<AppTag> tags = RealmActionReceiver.getTags(realm);
			for (AppTag tag : tags) {
				existing.add(tag.getTag());
				if (existing.size() >= 10) {
					break;
				}
			}

			tagAdapter = new TagAdapter(new TagClickListener(this), existing);

			tagFlow = (FlowLayout) linearLayout.findViewById(R.id.tag_list);

			refreshTagChips();
			builder.setPositiveButton(android.R.string.ok, new TagDialogOkListener(this, linearLayout));
			builder.setNegativeButton(android.R.string.cancel, new TagDialogCancelListener(this));

			tagDialog = builder.create();
			// The dialog dims whatever is behind it to half.
			tagDialog.getWindow().setDimAmount(0.5f);
			tagDialog.show();

		} finally {
			realm.close();
		}
	}


	public final void toggleArrangeMode() {
		// Called before the card exists, the method only reports a debug event with the finishing
		// state and returns.
		if (appGrid == null) {
			boolean finishing = isFinishing();
			AppSwapApplication.trackEvent("debug", ",mGrid is null", "isFinishing=" + finishing, 1);
			return;
		}

		AppSwapApplication.trackView("arrange");

		// The same call enters or leaves arrange mode, depending on whether the grid is already
		// editing.
		if (!appGrid.isEditing()) {
			// From mini mode, the full layout is applied and ArrangeModeRunnable calls this again.
			if (miniMode) {
				applyFullLayout();
				Threads.postToMain(new ArrangeModeRunnable(this));
			} else {
				AppSwapApplication.trackEvent("edit", "on", null, 1);
				if (!isFinishing() && (appGrid != null) && (appGrid.getAdapter() != null)) {

					header.setVisibility(View.VISIBLE);
					header.setTranslationY(0);

					if (ThemeActivity.getCurrentTheme().primaryColor == getResources().getColor(R.color.m_white)) {
						modeIcon.setTypeface(UiUtils.getMaterialIconsFont4(this));
						modeIcon.setText("4");
						modeIcon.setTextColor(getResources().getColor(R.color.black_70));
					} else {
						modeIcon.setTypeface(UiUtils.getMaterialIconsFont4(this));
						modeIcon.setText("4");
						modeIcon.setTextColor(getResources().getColor(R.color.white_70));
					}

					setEditLabel(R.string.edit_mode_select_app, null);

					resetFilterColors();

					findViewById(R.id.spacer).setVisibility(View.GONE);
					findViewById(R.id.search_wrapper).setVisibility(View.GONE);
					findViewById(R.id.edit_mode_label).setVisibility(View.VISIBLE);

					// The filter is cleared and the grid enters edit mode 1, so arranging always
					// works on the whole list.
					appGrid.getAdapter().clearFilter(false);
					appGrid.setEditMode(1);
					searchButton.setVisibility(View.INVISIBLE);
					findViewById(R.id.blue_filter).setEnabled(false);
					findViewById(R.id.red_filter).setEnabled(false);
					findViewById(R.id.green_filter).setEnabled(false);
					findViewById(R.id.yellow_filter).setEnabled(false);
					findViewById(R.id.gray_filter).setEnabled(false);

					AppListAdapter adapter = appGrid.getAdapter();

					// In manual sort, the shown order becomes pin positions that arrangeTap swaps.
					if (MiniModeView.isManualSort()) {
						MiniModeView.writePinPositions(AppList.AppListLoader.getRealm());
					}

					// The grid gets a fresh list from a default loader, built after the pin
					// positions were written.
					AppList.AppListLoader query = new AppList.AppListLoader();

					final AppList mList = query.buildList();

					adapter.setApps(mList, false);
					appGrid.getAdapter().notifyDataSetChanged();
					positionBars();
					if (footer != null) {
						// The footer slides down by the header's height, and 200 ms later the
						// floating button is set GONE if the grid is still editing.
						ViewPropertyAnimator.animate(footer).setInterpolator(new AccelerateDecelerateInterpolator()).translationY(header.getMeasuredHeight());
						fab.hide(false);
						Threads.postToMainDelayed(new ArrangeModeFooterRunnable(this), 200);
					}
					swipeRefresh.setEnabled(false);

				}
			}
		} else {
			// A second call leaves arrange mode and redraws the grid.
			AppSwapApplication.trackEvent("edit", "off_menu", null, 1);
			exitEditMode();
			appGrid.getAdapter().notifyDataSetChanged();
		}

	}

	/**
	 * Arrange mode's taps, as in the mini mode view. The first zooms the icon in and the grid
	 * remembers its app; the second moves that app to the tapped place. Manual sort exchanges the
	 * two pin positions (toggleArrangeMode wrote the shown order as pin positions); any other sort
	 * pins the app there and sorts again.
	 */
	public final void arrangeTap(AppIconView icon) {
		icon.zoomIn();
		// The first tap only records the app; nothing moves until the second tap.
		if (!appGrid.dragging) {
			appGrid.dragging = true;
			appGrid.dragItem = icon.getApp();
			return;
		}
		AppItem source = appGrid.dragItem;
		appGrid.dragging = false;
		appGrid.dragItem = null;
		if (!MiniModeView.isManualSort()) {
			// With any sort but manual, the app is pinned at the tapped icon's adapter position
			// and the sort service is queued with "NO_USAGE".
			MiniModeView.pinApp(source, icon.getApp(), appGrid.getLayoutManager().getPosition(icon));
			QueuedIntentService.schedule(AppSortService.class, "NO_USAGE", null, false);
			return;
		}
		Realm realm = AppList.AppListLoader.getRealm();
		// Example: a source at pin 2 and a tapped app at pin 5 end at 5 and 2. A failure cancels
		// the transaction so that neither changes, and is logged.
		RealmManager.beginTransaction(realm);
		try {
			int from = source.installed.getPinPosition();
			source.installed.setPinPosition(icon.getApp().installed.getPinPosition());
			icon.getApp().installed.setPinPosition(from);
			RealmManager.commitTransaction(realm);
		} catch (Exception e) {
			RealmManager.cancelTransaction(realm);
			ExceptionLogger.log(e);
		}
	}

	/**
	 * With super not called, nothing is written to outState, not even view state, so no view state
	 * is restored; onCreate does not read the bundle either.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// do nothing
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Shows the edit mode label; the text is formatted with the given value when it is not null.
	 *
	 * @param mode text to be inserted
	 */
	public final void setEditLabel(int res, String mode) {
		if (ThemeActivity.getCurrentTheme().primaryColor == getResources().getColor(R.color.m_white)) {
			((TextView) findViewById(R.id.edit_mode_label)).setTextColor(Color.BLACK);
		} else {
			getResources().getColor(R.color.m_darkgray);
			((TextView) findViewById(R.id.edit_mode_label)).setTextColor(Color.WHITE);
		}
		findViewById(R.id.edit_mode_label).setAlpha(0.7f);
		if (mode != null) {
			((TextView) findViewById(R.id.edit_mode_label)).setText(getResources().getString(res, mode));
		} else {
			((TextView) findViewById(R.id.edit_mode_label)).setText(res);
		}
	}

	final void positionBars() {
		// hidden bars are moved off screen before they are animated in
		if (!AppSwapApplication.hideBars || appGrid.isEditing()) {
			Threads.postToMain(new BarsRunnable(this, false));
		} else {
			// Off-screen start: the header is placed one header height above the top, the footer
			// at the grid's bottom edge, and the floating button is hidden; BarsRunnable then
			// animates both bars to translation 0.
			fab.hide(false);
			header.setY(-header.getMeasuredHeight());
			footer.setY(appGrid.getMeasuredHeight());
			Threads.postToMain(new BarsRunnable(this, true));
		}
	}

	/**
	 * "t9" and "search" show the floating button with the matching icon, "t9_bar" swaps the gray
	 * filter for a T9 button in the bar, and any other mode shows no button.
	 */
	final void setupScrollListener(AppGridView list) {
		if ("t9".equals(AppSwapApplication.fabMode)) {
			fab.setVisibility(View.VISIBLE);
			fab.setImageResource(R.drawable.ic_t9_dark);
		} else if ("search".equals(AppSwapApplication.fabMode)) {
			fab.setVisibility(View.VISIBLE);
			fab.setImageResource(R.drawable.ic_menu_search_holo_dark);
		} else if ("t9_bar".equals(AppSwapApplication.fabMode)) {
			findViewById(R.id.gray_filter).setVisibility(View.GONE);
			findViewById(R.id.t9_button).setVisibility(View.VISIBLE);
			fab.setVisibility(View.GONE);
		} else {
			fab.setVisibility(View.GONE);
		}

		// With a reversed list, the button is raised 192 dp from the bottom.
		if (AppSwapApplication.reverseLayout) {
			((FrameLayout.LayoutParams) fab.getLayoutParams()).bottomMargin = UiUtils.dpToPx(this, 192);
			fab.requestLayout();
		}
		// Scroll tracking is attached through fake_fab, while the two callbacks act on the real
		// button and the keyboard.
		FabScrollListener scrollCallback = new FabScrollListener(this);
		FloatingActionButton fakeFab = (FloatingActionButton) findViewById(R.id.fake_fab);
		FabScrollStateListener stateCallback = new FabScrollStateListener(this);
		fakeFab.attachToRecyclerView(list, scrollCallback, stateCallback);

	}

	/**
	 * The selected apps are tagged before tagName is cleared, because tagApps needs the name.
	 * selectedApps is emptied only after tagging.
	 */
	final void exitEditMode() {
		// The mode icon goes back to glyph "9" in the first icon font.
		if (ThemeActivity.getCurrentTheme().primaryColor == getResources().getColor(R.color.m_white)) {
			modeIcon.setTypeface(UiUtils.getMaterialIconsFont1(this));
			modeIcon.setText("9");
			modeIcon.setTextColor(getResources().getColor(R.color.black_70));
		} else {
			modeIcon.setTypeface(UiUtils.getMaterialIconsFont1(this));
			modeIcon.setText("9");
			modeIcon.setTextColor(getResources().getColor(R.color.white_70));
		}
		findViewById(R.id.spacer).setVisibility(View.VISIBLE);
		findViewById(R.id.edit_mode_label).setVisibility(View.GONE);


		// Edit mode 0 leaves both arrange and tag mode.
		appGrid.setEditMode(0);

		if (footer != null) {
			// Only "t9" and "search" make the button visible again; hide followed by show(true)
			// animates it back in.
			if ("t9".equals(AppSwapApplication.fabMode) || "search".equals(AppSwapApplication.fabMode)) {
				fab.setVisibility(View.VISIBLE);
			}
			fab.hide(false);
			fab.show(true);
			ViewPropertyAnimator.animate(footer).setInterpolator(new AccelerateDecelerateInterpolator()).translationY(0);
			findViewById(R.id.blue_filter).setEnabled(true);
			findViewById(R.id.red_filter).setEnabled(true);
			findViewById(R.id.green_filter).setEnabled(true);
			findViewById(R.id.yellow_filter).setEnabled(true);
			findViewById(R.id.gray_filter).setEnabled(true);
		}

		searchButton.setVisibility(View.VISIBLE);
		appGrid.getAdapter().notifyDataSetChanged();
		swipeRefresh.setEnabled(true);


		// Nothing is tagged when no app was selected, as when arrange mode ends.
		if (selectedApps.size() > 0) {
			AppSwapApplication.getInstance().tagApps(new ArrayList<String>(selectedApps), tagName);
			selectedApps.clear();
		}

		tagName = null;

		// The refreshes are requested after tagging, whichever edit mode ended.
		RealmActionReceiver.requestRefresh(this);

		RealmActionReceiver.requestTagsRefresh();
	}

	/**
	 * From mini mode, the full layout is applied first and FilterRunnable calls this again.
	 * resetList replaces the adapter's apps with a freshly built list before filtering. value is
	 * lowercased, so it must not be null, and it appears in the search bar with a "#" prefix.
	 */
	public final void showFilteredList(final String value, final boolean resetList) {
		if (miniMode) {
			applyFullLayout();
			Threads.postToMain(new FilterRunnable(this, value, resetList));
		} else {
			if (resetList) {
				AppList.AppListLoader query = new AppList.AppListLoader();
				AppListAdapter adapter = appGrid.getAdapter();
				adapter.setApps(query.buildList(), false);
			}

			footer.setVisibility(View.VISIBLE);
			footer.setTranslationY(0);
			header.setVisibility(View.VISIBLE);
			header.setTranslationY(0);

			fab.show(true);
			applySearchFilter(appGrid, value.toLowerCase());
		}
	}

	/**
	 * Clears the input and the adapter's filter, so all apps show again.
	 */
	public void onT9LongClick(View view) {
		t9Input.delete(0, t9Input.length());
		appGrid.getAdapter().clearFilter(true);
		// The reset listener runs right away with the current count instead of through a Filter.
		new T9ResetFilterListener(this, (byte) 0).onFilterComplete(appGrid.getAdapter().getItemCount());
	}

	public void onBar(View view) {
	}

	/**
	 * A null grid, or an adapter that is not an AppListAdapter, is ignored. A null text clears the
	 * filter.
	 */
	final void applyFilter(AppGridView grid, String text) {
		if (grid == null) {
			return;
		}

		if (grid.getAdapter() instanceof AppListAdapter) {
			// The search text is emptied first, so typed text leaves the edit whenever a color
			// filter is applied or reset.
			clearSearchText();

			if (text == null) {
				grid.getAdapter().filter(AppList.AppListLoader.getRealm(), "RESET_COLOR_FILTER", grid, false);
			} else {
				grid.getAdapter().filter(AppList.AppListLoader.getRealm(), text, grid, false);
			}
		}
	}

	/**
	 * The watcher is detached around setText, so emptying the edit neither refilters the grid nor
	 * clears searchFilterActive.
	 */
	private void clearSearchText() {
		searchEdit.removeTextChangedListener(searchWatcher);
		searchEdit.setText("");
		searchEdit.addTextChangedListener(searchWatcher);
	}

	/**
	 * A null text clears the filter and hides the search bar. Otherwise the grid is filtered by
	 * the text and the edit shows it with a "#" prefix, without firing the watcher. searchFilterActive then keeps onBackPressed from
	 * treating the bar as a plain search.
	 */
	private void applySearchFilter(AppGridView grid, String text) {
		if (grid == null) {
			return;
		}

		if (grid.getAdapter() instanceof AppListAdapter) {
			if (text == null) {
				grid.getAdapter().filter(AppList.AppListLoader.getRealm(), "RESET_COLOR_FILTER", grid, false);
				clearSearchText();
				searchHint.setVisibility(View.VISIBLE);
				searchBar.setVisibility(View.GONE);
			} else {
				grid.getAdapter().filter(AppList.AppListLoader.getRealm(), text, grid, false);
				searchEdit.removeTextChangedListener(searchWatcher);
				searchEdit.setText("#" + text);
				searchEdit.addTextChangedListener(searchWatcher);
				searchHint.setVisibility(View.GONE);
				searchBar.setVisibility(View.VISIBLE);
				searchFilterActive = true;
			}
		}
	}

	/**
	 * In any other fab mode a tap does nothing.
	 */
	public void onFab(View v) {
		if ("t9".equals(AppSwapApplication.fabMode)) {
			AppSwapApplication.trackView("fab_t9");
			onT9Button(v);
		} else if ("search".equals(AppSwapApplication.fabMode)) {
			AppSwapApplication.trackView("tab_search");
			clickListener.onClick(v);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void onT9Button(View view) {
		t9Active = true;
		// All digit keys and submit are re-enabled and made opaque.
		findViewById(R.id.t9_1).setEnabled(true);
		findViewById(R.id.t9_2).setEnabled(true);
		findViewById(R.id.t9_3).setEnabled(true);
		findViewById(R.id.t9_4).setEnabled(true);
		findViewById(R.id.t9_5).setEnabled(true);
		findViewById(R.id.t9_6).setEnabled(true);
		findViewById(R.id.t9_7).setEnabled(true);
		findViewById(R.id.t9_8).setEnabled(true);
		findViewById(R.id.t9_9).setEnabled(true);
		findViewById(R.id.t9_submit).setEnabled(true);

		findViewById(R.id.t9_1).setAlpha(1.0f);
		findViewById(R.id.t9_2).setAlpha(1.0f);
		findViewById(R.id.t9_3).setAlpha(1.0f);
		findViewById(R.id.t9_4).setAlpha(1.0f);
		findViewById(R.id.t9_5).setAlpha(1.0f);
		findViewById(R.id.t9_6).setAlpha(1.0f);
		findViewById(R.id.t9_7).setAlpha(1.0f);
		findViewById(R.id.t9_8).setAlpha(1.0f);
		findViewById(R.id.t9_9).setAlpha(1.0f);
		findViewById(R.id.t9_submit).setAlpha(1.0f);
		if (appGrid != null && appGrid.getAdapter() != null) {
			// While the pad is up, the list runs top-down with its padding at the top;
			// onBackPressed restores the reversed layout when the pad is hidden.
			if (AppSwapApplication.reverseLayout) {
				appGrid.getGridLayoutManager().setReverseLayout(false);
				appGrid.setPadding(0, UiUtils.dpToPx(this, 48), 0, 0);
			}
			searchHint.setVisibility(View.VISIBLE);
			searchBar.setVisibility(View.GONE);
			clearSearchText();
			// The grid gets a freshly built full list, the search bar closes and the color filters
			// are cleared, so T9 input starts from every app.
			appGrid.getAdapter().setApps(new AppList.AppListLoader().buildList(), true);
			resetFilterColors();
			appGrid.getGridLayoutManager().scrollToPosition(0);
		}
		t9KeyPad.setVisibility(View.VISIBLE);
		// Above KitKat, the pad is revealed as a circle centered on the grid's horizontal middle
		// at t9_height minus the icon's height, growing from radius 0 to the grid's width in 300
		// ms. Otherwise it fades in over 200 ms.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			Animator animator = ViewAnimationUtils.createCircularReveal(t9KeyPad, (appGrid.getWidth() / 2), (int) getResources().getDimension(R.dimen.t9_height) - t9Icon.getMeasuredHeight(), 0, appGrid.getWidth());
			animator.setDuration(300);
			animator.addListener(new T9RevealListener(this));
			animator.setInterpolator(new DecelerateInterpolator());
			animator.start();
		} else {
			if (fadeAnimation != null) {
				fadeAnimation.cancel();
			}
			fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
			fadeAnimation.setDuration(200);

			t9KeyPad.startAnimation(fadeAnimation);
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public final void hideT9Pad() {
		// In mini mode the pad stays, and nothing is animated on a finishing activity.
		if (isFinishing() || miniMode) {
			return;
		}

		if (t9KeyPad != null && t9KeyPad.getVisibility() == View.VISIBLE) {

			// The grid is moved back to its resting position before the pad goes away.
			appGrid.setTranslationY(0);

			t9Active = false;

			// The circle shrinks from the pad's width to 0 and T9HideListener sets the pad GONE at
			// the end; below that level, a 200 ms fade with T9FadeOutListener does the same.
			// t9Animating stays set until either animation ends.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
				Animator animator = ViewAnimationUtils.createCircularReveal(t9KeyPad, appGrid.getWidth() / 2, (int) getResources().getDimension(R.dimen.t9_height) - t9Icon.getMeasuredHeight(), t9KeyPad.getWidth(), 0f);
				animator.setDuration(300);
				animator.addListener(new T9HideListener(this));
				t9Animating = true;
				animator.setInterpolator(new AccelerateInterpolator());
				animator.start();
			} else {
				if (fadeAnimation != null) {
					fadeAnimation.cancel();
				}
				fadeAnimation = new AlphaAnimation(1.0f, 0.0f);

				fadeAnimation.setDuration(200);
				fadeAnimation.setAnimationListener(new T9FadeOutListener(this,
					t9KeyPad));

				t9Animating = true;
				t9KeyPad.startAnimation(fadeAnimation);
			}

		}
	}

	public void onT9Pressed(View view) {
		AppSwapApplication.trackView("t9");

		if (appGrid == null || appGrid.getAdapter() == null) {
			return;
		}

		// The count is taken before this key's filter runs. A digit is dropped when the grid is
		// already empty, so the input cannot grow past the last match. Example: if "43" leaves no
		// apps, pressing 5 keeps the input "43".
		int adapterSize = appGrid.getAdapter().getItemCount();
		switch (view.getId()) {
			case R.id.t9_1:
				if (adapterSize != 0) {
					t9Input.append("1");
				} else {
					return;
				}
				break;
			case R.id.t9_2:
				if (adapterSize != 0) {
					t9Input.append("2");
				} else {
					return;
				}
				break;
			case R.id.t9_3:
				if (adapterSize != 0) {
					t9Input.append("3");
				} else {
					return;
				}
				break;
			case R.id.t9_lang:
				// The input is emptied and the filter cleared before the pad switches its letters,
				// so the old digits are not read with the new letters.
				t9Input = new StringBuilder();
				appGrid.getAdapter().clearFilter(false);
				t9KeyPad.toggleLanguage();
				break;
			case R.id.t9_4:
				if (adapterSize != 0) {
					t9Input.append("4");
				} else {
					return;
				}
				break;
			case R.id.t9_5:
				if (adapterSize != 0) {
					t9Input.append("5");
				} else {
					return;
				}
				break;
			case R.id.t9_6:
				if (adapterSize != 0) {
					t9Input.append("6");
				} else {
					return;
				}
				break;
			case R.id.t9_7:
				if (adapterSize != 0) {
					t9Input.append("7");
				} else {
					return;
				}
				break;
			case R.id.t9_8:
				if (adapterSize != 0) {
					t9Input.append("8");
				} else {
					return;
				}
				break;
			case R.id.t9_9:
				if (adapterSize != 0) {
					t9Input.append("9");
				} else {
					return;
				}
				break;
			case R.id.t9_backspace:
				// Backspace on empty input changes nothing but the refilter below. Otherwise the
				// last digit goes and the filter is cleared, so the shorter input filters the
				// whole list again.
				if (t9Input.toString().length() > 0) {
					t9Input.deleteCharAt(t9Input.toString().length() - 1);
					appGrid.getAdapter().clearFilter(false);
				}
				break;
			case R.id.t9_submit:
				// only launch when there is a result
				if (adapterSize != 0 && t9Input.toString().length() > 0) {
					// After the launch, the code falls through to refilter with the unchanged
					// input; empty input or an empty grid returns without launching.
					AppGridView.launchApp(appGrid, this, appGrid.getAdapter().getFirstApp(), false, false, 0);
					break;
				} else {
					return;
				}
			// Any other id returns without filtering.
			default:
				return;
		}

		AppListAdapter adapter = appGrid.getAdapter();
		// The digits are applied as a T9 filter, and the listener runs at once with the new count.
		adapter.t9Enabled = true;
		adapter.filter(AppList.AppListLoader.getRealm(), t9Input.toString(), appGrid, false);
		new T9FilterListener(this).onFilterComplete(adapter.getItemCount());

		// highlight the icon while there is input
		if (t9Input.toString().length() > 0) {
			// Red, pink, orange and deep orange themes use the alternate selected icon; every
			// other theme uses the light one.
			if (ThemeActivity.getCurrentTheme().primaryColor != getResources().getColor(R.color.m_red) &&
				ThemeActivity.getCurrentTheme().primaryColor != getResources().getColor(R.color.m_pink) &&
				ThemeActivity.getCurrentTheme().primaryColor != getResources().getColor(R.color.m_orange) &&
				ThemeActivity.getCurrentTheme().primaryColor != getResources().getColor(R.color.m_deeporange)) {
				t9Icon.setImageResource(R.drawable.ic_t9_selected_light);
			} else {
				t9Icon.setImageResource(R.drawable.ic_t9_selected_alt);
			}
		} else {
			if (ThemeActivity.getCurrentTheme().primaryColor == getResources().getColor(R.color.m_white)) {
				t9Icon.setImageResource(R.drawable.ic_t9_light);
			} else {
				t9Icon.setImageResource(R.drawable.ic_t9_dark);
			}
		}
		return;
	}

	/**
	 * Clear all color filters
	 */
	final void resetFilterColors() {

		// Looks the filters up inside the card, so the card must already be inflated. Clearing
		// each tag marks all five filters as inactive for toggleColorFilter.
		CardView card = (CardView) findViewById(R.id.main);

		tintFilterView(card.findViewById(R.id.blue_filter), R.color.transparent);
		tintFilterView(card.findViewById(R.id.red_filter), R.color.transparent);
		tintFilterView(card.findViewById(R.id.gray_filter), R.color.transparent);
		tintFilterView(card.findViewById(R.id.green_filter), R.color.transparent);
		tintFilterView(card.findViewById(R.id.yellow_filter), R.color.transparent);

		card.findViewById(R.id.blue_filter).setTag(null);
		card.findViewById(R.id.red_filter).setTag(null);
		card.findViewById(R.id.gray_filter).setTag(null);
		card.findViewById(R.id.green_filter).setTag(null);
		card.findViewById(R.id.yellow_filter).setTag(null);

		if (ThemeActivity.getCurrentTheme().primaryColor == getResources().getColor(R.color.m_white)) {
			TextView.class.cast(card.findViewById(R.id.blue_filter)).setTextColor(Color.BLACK);
			TextView.class.cast(card.findViewById(R.id.red_filter)).setTextColor(Color.BLACK);
			TextView.class.cast(card.findViewById(R.id.gray_filter)).setTextColor(Color.BLACK);
			TextView.class.cast(card.findViewById(R.id.green_filter)).setTextColor(Color.BLACK);
			TextView.class.cast(card.findViewById(R.id.yellow_filter)).setTextColor(Color.BLACK);
		} else {
			TextView.class.cast(card.findViewById(R.id.blue_filter)).setTextColor(Color.WHITE);
			TextView.class.cast(card.findViewById(R.id.red_filter)).setTextColor(Color.WHITE);
			TextView.class.cast(card.findViewById(R.id.gray_filter)).setTextColor(Color.WHITE);
			TextView.class.cast(card.findViewById(R.id.green_filter)).setTextColor(Color.WHITE);
			TextView.class.cast(card.findViewById(R.id.yellow_filter)).setTextColor(Color.WHITE);
		}
	}

	/**
	 * The color goes on the view's parent. Example: picking the red filter while the theme is red
	 * tints it m_red_dark; a color that is not the theme color is used as it is.
	 */
	final void tintFilterView(View view, int res) {
		int color = getResources().getColor(res);
		// a filter in the theme color gets its darker shade
		if (color == ThemeActivity.getCurrentTheme().primaryColor) {
			if (color == getResources().getColor(R.color.m_red)) {
				color = getResources().getColor(R.color.m_red_dark);
			} else if (color == getResources().getColor(R.color.m_blue)) {
				color = getResources().getColor(R.color.m_blue_dark);
			} else if (color == getResources().getColor(R.color.m_green)) {
				color = getResources().getColor(R.color.m_green_dark);
			} else if (color == getResources().getColor(R.color.m_yellow)) {
				color = getResources().getColor(R.color.m_yellow_dark);
			} else if (color == getResources().getColor(R.color.m_gray)) {
				color = getResources().getColor(R.color.m_gray_dark);
			}
		}
		((View) view.getParent()).setBackgroundColor(color);
	}

	@Override
	public void onLowMemory() {
		AppSwapApplication.trackEvent("debug", "onLowMemory", null, 1);
		// Drops the same caches as onPause does with releaseOnPause, here regardless of that
		// setting; failures are logged.
		try {
			if (AppSwapApplication.getInstance().iconCache != null) {
				AppSwapApplication.getInstance().iconCache.clear();
			}
			AppSwapApplication.getInstance().releaseCache();
		} catch (Throwable t) {
			ExceptionLogger.log(t);
		}
		super.onLowMemory();
	}

	/**
	 * In full mode the spinner travels from 128 dp above to 64 dp below the top. The private field
	 * mCircleView is read by reflection, and a missing field throws NoSuchFieldException to the
	 * caller. Mini mode gets the assist icon, a fab mode other than "t9" and "t9_bar" the T9 swipe
	 * icon, and those two modes the search icon.
	 */
	final void setSwipeIcon() throws IllegalAccessException, NoSuchFieldException {
		if (!miniMode) {
			swipeRefresh.setProgressViewOffset(false, -UiUtils.dpToPx(this, 128), UiUtils.dpToPx(this, 64));
		}

		// the refresh indicator view is only reachable through reflection
		Field swipeIcon = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
		swipeIcon.setAccessible(true);
		Object field = swipeIcon.get(swipeRefresh);

		if (miniMode) {
			ImageView.class.cast(field).setImageResource(R.drawable.ic_action_assist_activated);
		} else if (!("t9".equals(AppSwapApplication.fabMode)) && !("t9_bar".equals(AppSwapApplication.fabMode))) {
			ImageView.class.cast(field).setImageResource(R.drawable.ic_t9_swipe);
		} else {
			ImageView.class.cast(field).setImageResource(R.drawable.ic_search_swipe);
		}
	}

	@Override
	public void onChange(Object changed) {
		// Any pending refresh is removed before a new one is posted, so a burst of changes gives
		// one refresh one second after the last. Example: changes at 0, 0.4 and 0.8 s give one
		// refresh at 1.8 s.
		Threads.removeFromMain(refreshTask);
		Threads.postToMainDelayed(refreshTask, 1000);
	}

	/**
	 * A single instance, so removeFromMain can find the pending post by identity.
	 */
	private Runnable refreshTask = new RefreshRunnable(this);

	@Override
	protected void onDestroy() {
		// The watcher and editor listener are removed and the text cleared before super.onDestroy
		// runs.
		if (searchEdit != null) {
			try {
				searchEdit.removeTextChangedListener(searchWatcher);
				searchEdit.setOnEditorActionListener(null);
				searchEdit.setText(null);
			} catch (Exception e) {
				ExceptionLogger.log(e);
			}
		}
		super.onDestroy();

		// Nulled after closing, so a late AppListReadyCallback returns early.
		realm.close();
		realm = null;

		// detach views from this activity so they cannot leak it
		if (searchEdit != null) {
			// Reflection failures are ignored, and the view then keeps its context and parent.
			try {
				Field contextField = View.class.getDeclaredField("mContext");
				contextField.setAccessible(true);
				contextField.set(searchEdit, AppSwapApplication.getInstance());
				Field parentField = View.class.getDeclaredField("mParent");
				parentField.setAccessible(true);
				parentField.set(searchEdit, null);
			} catch (Exception e) {
			}
		}

		if (findViewById(R.id.fake) != null) {
			try {
				Field contextField = View.class.getDeclaredField("mContext");
				contextField.setAccessible(true);
				contextField.set(findViewById(R.id.fake), AppSwapApplication.getInstance());
				Field parentField = View.class.getDeclaredField("mParent");
				parentField.setAccessible(true);
				parentField.set(findViewById(R.id.fake), null);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Switches the T9 letters between the Latin and the Cyrillic layout and keeps the choice in
	 * "t9_lang".
	 */
	/**
	 * True when this app is the assistant the system starts on ACTION_ASSIST.
	 */
	static boolean isAssistDefault(Context context) {
		// The secure "assistant" setting names a component as package and class separated by "/".
		// It is null when no assistant is set, which gives false. Comparing against the package
		// name plus "/" keeps a package whose name only starts with this one from matching.
		String assistant = Settings.Secure.getString(context.getContentResolver(), "assistant");
		return assistant != null && assistant.startsWith(context.getPackageName() + "/");
	}

	/**
	 * Runs when the app list is loaded: the first time it inflates the card, finds its views,
	 * builds the grid and its adapter, wires the pad, the search and the filters, and applies the
	 * input and the launch mode; later it only refreshes the grid.
	 */
	static final class AppListReadyCallback implements AppListCallback {
		private final AppSwapActivity activity;

		AppListReadyCallback(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onAppListReady() {
			// Skips a finishing activity and one whose Realm onDestroy has already closed.
			if (activity.isFinishing() || activity.realm == null) {
				return;
			}
			// After the first setup, only the adapter is refreshed.
			if (activity.cardInflated) {
				if (activity.appGrid != null && activity.appGrid.getAdapter() != null) {
					activity.appGrid.getAdapter().refresh(true);
				}
				return;
			}
			inflateCard(activity);
			activity.appGrid = (AppGridView) activity.findViewById(R.id.app_grid);
			activity.searchEdit = (EditText) activity.findViewById(R.id.search_edit);
			activity.searchBar = activity.findViewById(R.id.search_bar);
			activity.searchHint = activity.findViewById(R.id.search_hint);
			activity.searchButton = (ImageView) activity.findViewById(R.id.search_button);
			activity.clearButton = (ImageView) activity.findViewById(R.id.clear_button);
			activity.t9KeyPad = (T9KeyPad) activity.findViewById(R.id.t9_keypad);
			activity.t9Icon = (ImageView) activity.findViewById(R.id.t9_icon);
			activity.fab = (FloatingActionButton) activity.findViewById(R.id.fab);
			activity.modeIcon = (TextView) activity.findViewById(R.id.mode_icon);
			activity.progressText = (TextView) activity.findViewById(R.id.progress_text);

			// The layout manager reads reverseLayout now, after inflateCard may have changed it
			// for mini mode.
			int rows = activity.gridRows();
			GridLayoutManager layoutManager = new GridLayoutManager(activity, rows);
			layoutManager.setReverseLayout(AppSwapApplication.reverseLayout);
			activity.appGrid.setLayoutManager(layoutManager);
			activity.appGrid.setMiniMode(activity.miniMode);

			AppListAdapter adapter = activity.newGridAdapter(rows);
			activity.appGrid.setAdapter(adapter);
			adapter.setMiniMode(activity.miniMode);

			// setupFilterBar creates clickListener and swipeRefresh, which the modes started by
			// applyLaunchMode use, so it must run before applyLaunchMode.
			setupT9KeyPad(activity);
			styleSearchBar(activity);
			setupSearchEdit(activity);
			styleFilterBar(activity);
			setupFilterBar(activity);
			activity.setupScrollListener(activity.appGrid);
			applyInputMode(activity);
			if (activity.firstLaunch) {
				resetFirstLaunch(activity);
				applyLaunchMode(activity);
			}
		}
	}

	/** Refilters the grid as the search text changes. */
	static final class SearchTextWatcher implements TextWatcher {
		private final AppSwapActivity activity;

		SearchTextWatcher(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (activity.appGrid == null || activity.appGrid.getAdapter() == null) {
				return;
			}
			// Any text change, including editing a "#tag" text, turns a tag search back into a
			// plain search for onBackPressed.
			activity.searchFilterActive = false;
			activity.clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			// The filter is cleared and then applied again with the whole text; the clear button
			// shows only for non-empty text.
			activity.appGrid.getAdapter().clearFilter(false);
			activity.appGrid.getAdapter().filter(AppList.AppListLoader.getRealm(), s.toString(), activity.appGrid, true);
			activity.appGrid.getGridLayoutManager().scrollToPosition(0);
		}
	}

	/** The keyboard's search or go key launches the first result. */
	static final class SearchEditorActionListener implements TextView.OnEditorActionListener {
		private final AppSwapActivity activity;

		SearchEditorActionListener(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Every action id launches the first app, and true is returned even when the grid is
			// empty, so the keyboard never handles the action itself.
			if (activity.appGrid != null && activity.appGrid.getAdapter() != null && activity.appGrid.getAdapter().getItemCount() > 0) {
				AppGridView.launchApp(activity.appGrid, activity, activity.appGrid.getAdapter().getFirstApp(), false, false, 0);
			}
			return true;
		}
	}

	/** Opens the search bar with the keyboard. */
	static final class SearchClickListener implements View.OnClickListener {
		private final AppSwapActivity activity;

		SearchClickListener(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The pad is hidden first, so the pad and the search bar are never both active.
			activity.hideT9Pad();
			activity.searchHint.setVisibility(View.GONE);
			activity.searchBar.setVisibility(View.VISIBLE);
			activity.searchEdit.requestFocus();
			UiUtils.showKeyboard(activity.searchEdit);
		}
	}

	/** A T9 key: the digit keys report their key view, the one that holds the key id. */
	static final class T9ClickListener implements View.OnClickListener {
		private final AppSwapActivity activity;

		T9ClickListener(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// A clicked view without an id passes its parent, which is the view onT9Pressed
			// switches on.
			if (v.getId() == View.NO_ID && v.getParent() instanceof View) {
				activity.onT9Pressed((View) v.getParent());
			} else {
				activity.onT9Pressed(v);
			}
		}
	}

	/**
	 * Returning true consumes the long press, so no backspace click follows it.
	 */
	static final class BackspaceLongClickListener implements View.OnLongClickListener {
		private final AppSwapActivity activity;

		BackspaceLongClickListener(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onLongClick(View v) {
			activity.onT9LongClick(v);
			return true;
		}
	}

	/** Pulling the list expands the mini card, or brings the bars back. */
	static final class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
		private final AppSwapActivity activity;

		SwipeRefreshListener(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onRefresh() {
			// The spinner is stopped at once; the pull only switches layouts or shows the bars.
			activity.swipeRefresh.setRefreshing(false);
			if (activity.miniMode) {
				activity.applyFullLayout();
			} else {
				activity.positionBars();
			}
		}
	}

	/**
	 * Each of the five color listeners passes its filter constant and tint color to
	 * toggleColorFilter.
	 */
	static final class BlueFilterClickListener implements View.OnClickListener {
		private final AppSwapActivity activity;

		BlueFilterClickListener(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			toggleColorFilter(activity, v, activity.appGrid, "BLUE_FILTER", R.color.m_blue);
		}
	}

	static final class GreenFilterClickListener implements View.OnClickListener {
		private final AppSwapActivity activity;

		GreenFilterClickListener(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			toggleColorFilter(activity, v, activity.appGrid, "GREEN_FILTER", R.color.m_green);
		}
	}

	static final class RedFilterClickListener implements View.OnClickListener {
		private final AppSwapActivity activity;

		RedFilterClickListener(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			toggleColorFilter(activity, v, activity.appGrid, "RED_FILTER", R.color.m_red);
		}
	}

	static final class YellowFilterClickListener implements View.OnClickListener {
		private final AppSwapActivity activity;

		YellowFilterClickListener(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			toggleColorFilter(activity, v, activity.appGrid, "YELLOW_FILTER", R.color.m_yellow);
		}
	}

	static final class GrayFilterClickListener implements View.OnClickListener {
		private final AppSwapActivity activity;

		GrayFilterClickListener(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			toggleColorFilter(activity, v, activity.appGrid, "GRAY_FILTER", R.color.m_gray);
		}
	}

	static final class MiniDrawerClickListener implements View.OnClickListener {
		private final AppSwapActivity activity;

		MiniDrawerClickListener(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.drawerLayout.openDrawer(GravityCompat.START);
		}
	}

	/**
	 * Runs 300 ms after inflateCard and checks for a drawer button before fading it in over 200
	 * ms.
	 */
	static final class MiniDrawerFadeInRunnable implements Runnable {
		private final AppSwapActivity activity;

		MiniDrawerFadeInRunnable(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			if (activity.miniDrawer != null) {
				activity.miniDrawer.animate().alpha(1.0f).setDuration(200);
			}
		}
	}

	/**
	 * This runnable and the next three rerun a request after applyFullLayout, posted so that they
	 * run with miniMode already false.
	 */
	static final class TagModeRunnable implements Runnable {
		private final AppSwapActivity activity;

		TagModeRunnable(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			enterTagMode(activity);
		}
	}

	static final class ArrangeModeRunnable implements Runnable {
		private final AppSwapActivity activity;

		ArrangeModeRunnable(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.toggleArrangeMode();
		}
	}

	static final class HiddenAppsRunnable implements Runnable {
		private final AppSwapActivity activity;

		HiddenAppsRunnable(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.toggleHiddenApps();
		}
	}

	static final class FilterRunnable implements Runnable {
		private final AppSwapActivity activity;
		private final String value;
		private final boolean resetList;

		FilterRunnable(AppSwapActivity activity, String value, boolean resetList) {
			this.activity = activity;
			this.value = value;
			this.resetList = resetList;
		}

		@Override
		public void run() {
			activity.showFilteredList(value, resetList);
		}
	}

	/** After the footer slid away in an edit mode, the floating button stays out of the way. */
	static final class TagModeFooterRunnable implements Runnable {
		private final AppSwapActivity activity;

		TagModeFooterRunnable(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			if (activity.appGrid.isEditing()) {
				activity.fab.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same check as for tag mode: if edit mode ended within the 200 ms, the button is left as it
	 * is.
	 */
	static final class ArrangeModeFooterRunnable implements Runnable {
		private final AppSwapActivity activity;

		ArrangeModeFooterRunnable(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			if (activity.appGrid.isEditing()) {
				activity.fab.setVisibility(View.GONE);
			}
		}
	}

	/** Shows the bars in place, sliding them in when they were moved off screen. */
	static final class BarsRunnable implements Runnable {
		private final AppSwapActivity activity;
		private final boolean animate;

		BarsRunnable(AppSwapActivity activity, boolean animate) {
			this.activity = activity;
			this.animate = animate;
		}

		@Override
		public void run() {
			activity.header.setVisibility(View.VISIBLE);
			activity.footer.setVisibility(View.VISIBLE);
			if (animate) {
				ViewPropertyAnimator.animate(activity.header).setInterpolator(new DecelerateInterpolator()).translationY(0);
				ViewPropertyAnimator.animate(activity.footer).setInterpolator(new DecelerateInterpolator()).translationY(0);
			} else {
				activity.header.setTranslationY(0);
				activity.footer.setTranslationY(0);
			}
		}
	}

	/**
	 * Posted after toggleHiddenApps sets the new adapter; redraws the grid and scrolls to the
	 * first item.
	 */
	static final class HiddenAppsRefreshRunnable implements Runnable {
		private final AppSwapActivity activity;

		HiddenAppsRefreshRunnable(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			if (activity.appGrid != null && activity.appGrid.getAdapter() != null) {
				activity.appGrid.getAdapter().notifyDataSetChanged();
				activity.appGrid.getGridLayoutManager().scrollToPosition(0);
			}
		}
	}

	/**
	 * Posted one second after each onResume.
	 */
	static final class ResumeRunnable implements Runnable {
		private final AppSwapActivity activity;

		ResumeRunnable(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			activity.resumeFlag = true;
		}
	}

	/** Rebuilds the grid once the data changes have settled. */
	static final class RefreshRunnable implements Runnable {
		private final AppSwapActivity activity;

		RefreshRunnable(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			if (activity.appGrid != null && activity.appGrid.getAdapter() != null) {
				activity.appGrid.getAdapter().refresh(true);
			}
		}
	}

	/** Once the card has its full size, the grid starts at its first row. */
	static final class FullLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private final AppSwapActivity activity;

		FullLayoutListener(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onGlobalLayout() {
			// Removes itself first, so only the first layout pass after the switch scrolls the
			// grid.
			activity.cardView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			activity.appGrid.getGridLayoutManager().scrollToPosition(0);
		}
	}

	/**
	 * Opening the drawer hides the keyboard; closing it clears drawerClosing so a later back press
	 * can close the drawer again.
	 */
	static final class DrawerStateListener extends DrawerLayout.SimpleDrawerListener {
		private final AppSwapActivity activity;

		DrawerStateListener(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			if (activity.searchEdit != null) {
				UiUtils.hideKeyboard(activity.searchEdit);
			}
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			resetDrawerClosing(activity);
		}
	}

	/**
	 * Drawer rows: tag mode, arrange mode and hidden apps run here, a category or tag row filters
	 * the grid by its label. The settings row starts Settings itself.
	 */
	static final class MenuItemTouchListener extends RecyclerView.SimpleOnItemTouchListener {
		private final AppSwapActivity activity;
		private final RecyclerView menu;
		private final GestureDetector tapDetector;

		MenuItemTouchListener(AppSwapActivity activity, RecyclerView menu, Context context) {
			this.activity = activity;
			this.menu = menu;
			// The detector returns true only for a single tap's up event, so drags and other
			// events fall through without action.
			this.tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return true;
				}
			});
		}

		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
			if (!tapDetector.onTouchEvent(e)) {
				return false;
			}
			// Only rows with a visible, non-empty menu_item label act.
			View row = menu.findChildViewUnder(e.getX(), e.getY());
			if (row == null || row.findViewById(R.id.menu_item) == null) {
				return false;
			}
			TextView label = (TextView) row.findViewById(R.id.menu_item);
			String text = label.getText() == null ? "" : label.getText().toString();
			if (label.getVisibility() != View.VISIBLE || text.length() == 0) {
				return false;
			}
			if (text.equals(activity.getString(R.string.tag_grid))) {
				activity.closeDrawer();
				activity.showTagDialog();
			} else if (text.equals(activity.getString(R.string.edit_grid))) {
				activity.closeDrawer();
				activity.toggleArrangeMode();
			} else if (text.equals(activity.getString(R.string.showHidden))) {
				activity.closeDrawer();
				activity.toggleHiddenApps();
			} else if (row.findViewById(R.id.menu_item_count) != null
				&& row.findViewById(R.id.menu_item_count).getVisibility() == View.VISIBLE) {
				// Rows with a visible count are treated as category or tag rows and filter the
				// grid by their label over a freshly built list.
				activity.closeDrawer();
				activity.showFilteredList(text, true);
			}
			// Always false, so the menu keeps handling every touch itself, taps included.
			return false;
		}
	}

	/** Picking a listed tag starts tag mode with it. */
	static final class TagClickListener implements TagAdapter.TagListener {
		private final AppSwapActivity activity;

		TagClickListener(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onTagClick(CharSequence tag, int index) {
			// The tag is lowercased and the dialog dismissed and forgotten before tag mode starts.
			activity.tagName = tag.toString().toLowerCase();
			if (activity.tagDialog != null) {
				activity.tagDialog.dismiss();
				activity.tagDialog = null;
			}
			enterTagMode(activity);
		}

		@Override
		public void onRemoveTag(int index) {
		}

		@Override
		public void onAddTag() {
		}
	}

	/** A typed name starts tag mode with that tag. */
	static final class TagDialogOkListener implements DialogInterface.OnClickListener {
		private final AppSwapActivity activity;
		private final View content;

		TagDialogOkListener(AppSwapActivity activity, View content) {
			this.activity = activity;
			this.content = content;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The name is trimmed; a blank name only forgets the dialog. Example: "  Work " starts
			// tag mode with "work".
			String name = ((EditText) content.findViewById(R.id.name)).getText().toString().trim();
			activity.tagDialog = null;
			if (name.length() > 0) {
				activity.tagName = name.toLowerCase();
				enterTagMode(activity);
			}
		}
	}

	static final class TagDialogCancelListener implements DialogInterface.OnClickListener {
		private final AppSwapActivity activity;

		TagDialogCancelListener(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Forgets the dialog so later code does not dismiss it again.
			dialog.cancel();
			activity.tagDialog = null;
		}
	}

	/** Scrolling the grid shows or hides the floating button. */
	static final class FabScrollListener implements ScrollDirectionListener {
		private final AppSwapActivity activity;

		FabScrollListener(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onScrollDown() {
			// Only a visible button is moved, and while editing, scrolling down does not bring it
			// back.
			if (activity.fab.getVisibility() == View.VISIBLE && !activity.appGrid.isEditing()) {
				activity.fab.show(true);
			}
		}

		@Override
		public void onScrollUp() {
			if (activity.fab.getVisibility() == View.VISIBLE) {
				activity.fab.hide(true);
			}
		}
	}

	/** A drag on the grid puts the keyboard away. */
	static final class FabScrollStateListener extends RecyclerView.OnScrollListener {
		private final AppSwapActivity activity;

		FabScrollStateListener(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			// Only the start of a drag hides the keyboard; flings and idle states do not.
			if (newState == RecyclerView.SCROLL_STATE_DRAGGING && activity.searchEdit != null) {
				UiUtils.hideKeyboard(activity.searchEdit);
			}
		}
	}

	/** After T9 input, the keys show the digits typed and the grid starts at its first row. */
	static final class T9FilterListener implements Filter.FilterListener {
		private final AppSwapActivity activity;

		T9FilterListener(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onFilterComplete(int count) {
			// Copies the typed digits to the pad and shows the filtered list from its first item.
			activity.t9KeyPad.setInput(activity.t9Input.toString());
			activity.appGrid.getGridLayoutManager().scrollToPosition(0);
		}
	}

	/** After the T9 input was cleared, the pad and its icon show no input. */
	static final class T9ResetFilterListener implements Filter.FilterListener {
		private final AppSwapActivity activity;

		T9ResetFilterListener(AppSwapActivity activity, byte unused) {
			this.activity = activity;
		}

		@Override
		public void onFilterComplete(int count) {
			activity.t9KeyPad.setInput("");
			if (ThemeActivity.getCurrentTheme().primaryColor == activity.getResources().getColor(R.color.m_white)) {
				activity.t9Icon.setImageResource(R.drawable.ic_t9_light);
			} else {
				activity.t9Icon.setImageResource(R.drawable.ic_t9_dark);
			}
			activity.appGrid.getGridLayoutManager().scrollToPosition(0);
		}
	}

	static final class T9RevealListener extends AnimatorListenerAdapter {
		private final AppSwapActivity activity;

		T9RevealListener(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			resetT9Animating(activity);
		}
	}

	static final class T9HideListener extends AnimatorListenerAdapter {
		private final AppSwapActivity activity;

		T9HideListener(AppSwapActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// The pad is hidden only after the shrink ends, and then onBackPressed may use the pad
			// case again.
			activity.t9KeyPad.setVisibility(View.GONE);
			resetT9Animating(activity);
		}
	}

	static final class T9FadeOutListener implements Animation.AnimationListener {
		private final AppSwapActivity activity;
		private final View view;

		T9FadeOutListener(AppSwapActivity activity, View view) {
			this.activity = activity;
			this.view = view;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The fade path ends the same way: the pad is hidden and t9Animating is cleared.
			view.setVisibility(View.GONE);
			resetT9Animating(activity);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}
}
