/*
 * Hosts the slide-up app drawer card and all of its interaction state: a vertical slide spring
 * moves the whole view, a card spring grows it from a collapsed card to full size, and two more
 * springs size the T9 pad and the clipboard strip. Gestures from onDown, onScroll and onFling
 * drive the slide spring. open() must run after layout; it shows the apps, or a loading view fed
 * by onProgress until data is ready. Search text, T9 digits, colour filters, and the tag and
 * drag-sort edit modes all reach the grid's AppListAdapter through setApps, clearFilter and
 * filter. closeMiniMode undoes this state, detaches the adapter and schedules icon cache trimming,
 * while list updates arrive through onChange only between open() and close.
 */
package net.calvivik.appswitch.view.assist;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.CustomEvent;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

import io.realm.Realm;
import io.realm.RealmChangeListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.EdgeLaunchActivity;
import net.calvivik.appswitch.activity.PreferenceActivity;
import net.calvivik.appswitch.activity.ThemeActivity;
import net.calvivik.appswitch.adapter.AppListAdapter;
import net.calvivik.appswitch.adapter.AppViewHolder;
import net.calvivik.appswitch.adapter.MenuAdapter;
import net.calvivik.appswitch.adapter.TagAdapter;
import net.calvivik.appswitch.adapter.TagViewHolder;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppList;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.realm.AppTag;
import net.calvivik.appswitch.realm.RealmManager;
import net.calvivik.appswitch.receiver.RealmActionReceiver;
import net.calvivik.appswitch.service.AppLoaderService;
import net.calvivik.appswitch.service.AppSortService;
import net.calvivik.appswitch.service.QueuedIntentService;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.t9.T9Search;
import net.calvivik.appswitch.util.ContextUtils;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.Threads;
import net.calvivik.appswitch.util.UiUtils;
import net.calvivik.appswitch.view.AppGridView;
import net.calvivik.appswitch.view.AppIconView;
import net.calvivik.appswitch.view.CardCustomView;
import net.calvivik.appswitch.view.CardFrameLayout;
import net.calvivik.appswitch.view.ColorView;
import net.calvivik.appswitch.view.FlowLayout;
import net.calvivik.appswitch.view.T9KeyPad;

/**
 * The main layout containing header, bar and the grid.
 */
@SuppressWarnings({"unchecked"})
public class MiniModeView extends FrameLayout implements GestureDetector.OnGestureListener, SpringListener, RealmChangeListener, AppLoaderService.ProgressListener {
    // Set by onFling and cleared by onDown; closeIfIdle leaves a view opened by a fling alone.
    private boolean launchedByFling;
    // Set by closeMiniMode; once set, onSpringUpdate finishes a host Activity as soon as the view
    // has slid to within 1% of its height from the bottom.
    private boolean finishOnClose = false;
    // Set after a drag reorder in non-manual sort; the next onChange consumes it and rebuilds the
    // unfiltered list instead of refreshing.
    public boolean skipNextChange = false;
    // True once onScroll has accepted a drag in the current gesture; after that, the direction
    // checks in onScroll no longer apply.
    boolean scrolling;
    private CardFrameLayout contentView;
    private ProgressBar progressBar;
    public boolean miniMode;
    private static boolean animateEnabled = true;
    public FrameLayout notificationLayout;
    // Read only by the back key: when false, back skips hiding the T9 pad. open() sets it false
    // when it shows the pad itself for T9 input or mini mode.
    private boolean t9Visible = true;
    // Keeps open() from posting focusRequest more than once until closeMiniMode clears it.
    private boolean focusScheduled = false;
    private int accentColor;
    private CardView mainCard;
    public CardCustomView customCard;
    private TextView clipboardView;
    private TextView loadingLabel;
    private TextView loadingSubLabel;
    private long pressTime;
    private float dragOffset;
    // Reset to NO_GRAVITY in onDown, so setEdgeGravity must be called after that and before open()
    // for RIGHT to reorder the bottom bar buttons.
    private int edgeGravity;
    private TextView freeBanner;
    private View freeBannerClick;
    private View t9Wrapper;
    private View cardWrapper;
    // Largest height seen in onSizeChanged; it is the slide spring's closed position and the end
    // value onSpringAtRest compares against.
    private int screenHeight;
    // Raw clipboard text last shown by getClipboard; the clear button stores it as
    // lastClipboardText.
    private String clipboardContent;
    private View loadingView;
    // Intent passed to open(); isSwipeUp and getStringExtra read its extras, and closeMiniMode
    // drops it.
    private Intent pendingIntent;
    public FadeOverlayView dimView = null;
    // Focus sink: moving focus here takes it off the search box, whose focus listener then
    // restores the theme styling.
    private View fakeFocus;
    public EditText searchBox;
    private ImageView backspaceIcon;
    private ImageView submitIcon;
    private ImageView langIcon;
    private ImageView dialpadButton;
    private ImageView openLinkButton;
    private ImageView clipboardClearButton;
    private ImageView keyboardButton;
    private ColorView selectedFilter;
    private ColorView redFilter;
    private ColorView greenFilter;
    private ColorView blueFilter;
    private ColorView yellowFilter;
    private ColorView grayFilter;
    // Main-looper handler used for the delayed cacheClearTask, so open() can cancel a pending trim
    // with removeCallbacks.
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    // Card height at card spring value 0, recomputed by onSizeChanged and updateCardHeight.
    private float collapsedHeight;
    // The T9 and clipboard springs hold pixel heights; cardSpring holds an expansion fraction from
    // 0 (collapsed) to 1 (full size).
    private final Spring t9Spring = SpringSystem.create().createSpring();
    public final Spring clipboardSpring = SpringSystem.create().createSpring();
    private final Spring cardSpring = SpringSystem.create().createSpring();
    T9KeyPad t9Pad;
    // Lower clamp for spring-driven heights, so an overshoot below 0 never becomes a negative
    // layout height.
    private final int minOffset = 0;
    private ViewGroup t9Table;
    // Sum of the T9 row heights computed in applyTheme; it is 0 until then, so collapsedHeight and
    // the T9 spring targets depend on applyTheme having run.
    private int t9Height = 0;
    private String memoryClassLabel;
    private FrameLayout mainLayout;
    private View toolbar;
    private SwipeRefreshLayout swipeRefresh;
    public DrawerLayout drawerLayout;
    private RecyclerView drawerMenu;
    public ImageView drawerIcon;

    @Override
    public void onChange(Object elements) {
        // A drag reorder set this flag: rebuild the full list once with both loader filters off
        // instead of scheduling a refresh.
        if (skipNextChange) {
            skipNextChange = false;
            final AppListAdapter adapter = appGrid.getAdapter();
            final AppList.AppListLoader loader = new AppList.AppListLoader();
            loader.contactFilter = false;
            loader.hiddenFilter = false;
            adapter.setApps(loader.buildList(), true);
        } else {
            final AppListAdapter adapter = appGrid.getAdapter();
            // A change in item count refreshes at once. Otherwise refreshes are debounced: each
            // change removes the pending refreshTask and reposts it, so a burst of changes within
            // one second runs a single refresh.
            if (adapter.cachedItemCount != adapter.getItemCount()) {
                appGrid.getAdapter().refresh(false);
            } else {
                Threads.removeFromMain(refreshTask);
                Threads.postToMainDelayed(refreshTask, 1000);
            }
        }
    }

    // Process-wide copy of the last dismissed clipboard text, persisted under "last.cb" in the
    // DEVICE preferences; getClipboard skips clipboard text equal to it.
    private static String lastClipboardText = null;

    public MiniModeView(Context context) {
        super(context);
        // Memory class label, such as "128M" for a class of 128, sent with every open() as a
        // diagnostic attribute.
        memoryClassLabel = ((ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() + "M";
        final SharedPreferences sharedPreferences = getContext().getSharedPreferences("DEVICE", Context.MODE_PRIVATE);
        // Read from preferences only the first time a view is built in this process; later views
        // share the static value, including any updates made by the clear button.
        if (MiniModeView.lastClipboardText == null) {
            MiniModeView.lastClipboardText = sharedPreferences.getString("last.cb", null);
        }
        // Layouts are inflated through a theme wrapper, not with the host context's own theme.
        final LayoutInflater layoutInflater = LayoutInflater.from(new ContextThemeWrapper(getContext(), R.style.AppSwitchTheme_Transparent_appswap));

        layoutInflater.inflate(R.layout.card_quick_access, this, true);
        ((ViewStub) findViewById(R.id.stub_t9)).inflate();
        // The T9 stub must be inflated before these lookups, or the backspace, submit and lang
        // icons would not be in the tree.
        backspaceIcon = (ImageView) findViewById(R.id.t9_backspace_image_view);
        submitIcon = (ImageView) findViewById(R.id.t9_submit_image_view);
        langIcon = (ImageView) findViewById(R.id.t9_lang_image_view);
        cardWrapper = findViewById(R.id.mini_card_wrapper);
        freeBannerClick = findViewById(R.id.free_banner_click);
        freeBanner = (TextView) findViewById(R.id.free_banner);
        // With white cards the banner uses the blue primary colour, otherwise the accent colour,
        // always with white text.
        if (ThemeActivity.getCurrentTheme().cardsColor == Color.WHITE) {
            freeBanner.setBackgroundColor(getResources().getColor(R.color.blue_primary));
            freeBanner.setTextColor(Color.WHITE);
        } else {
            freeBanner.setBackgroundColor(ThemeActivity.getCurrentTheme().accentColor);
            freeBanner.setTextColor(Color.WHITE);
        }
        ThemeActivity.getCurrentTheme().makeItBackgroundColor(freeBannerClick);
        // The ribbon opens the purchase dialog; onDown and open() show or hide the ribbon by
        // premium state.
        freeBannerClick.setOnClickListener(PreferenceActivity.createPurchaseDialogListener(getContext(), "ribbon"));
        dialpadButton = (ImageView) findViewById(R.id.dialpad);
        dialpadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the spring's target rather than its current value, so a tap during
                // the animation reverses it. Either way t9Visible becomes true, so the back key
                // may hide the pad afterwards.
                if (t9Spring.getEndValue() == 0) {
                    showT9Pad(true);
                } else {
                    hideT9Pad(true);
                }
                t9Visible = true;
            }
        });
        ThemeActivity.getCurrentTheme().makeItBackgroundColor(dialpadButton);
        openLinkButton = (ImageView) findViewById(R.id.open_link);
        openLinkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapses only when the strip is both targeted open and not at 0; otherwise it
                // targets 56 dp, for example 168 px at density 3.
                if (!(clipboardSpring.getEndValue() == 0d) && clipboardSpring.getCurrentValue() != 0) {
                    clipboardSpring.setEndValue(0d);
                } else {
                    clipboardSpring.setEndValue(56 * getResources().getDisplayMetrics().density);
                }
            }
        });
        ThemeActivity.getCurrentTheme().makeItBackgroundColor(openLinkButton);
        clipboardClearButton = (ImageView) findViewById(R.id.clipboard_clear);
        clipboardClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing records the current clipboard text as lastClipboardText and persists
                // it, so getClipboard will not show that same text again, even in a new process.
                clipboardSpring.setEndValue(0d);
                openLinkButton.setVisibility(GONE);
                MiniModeView.lastClipboardText = clipboardContent;
                sharedPreferences.edit().putString("last.cb", MiniModeView.lastClipboardText).apply();
            }
        });
        ThemeActivity.getCurrentTheme().makeItBackgroundColor(clipboardClearButton);
        keyboardButton = (ImageView) findViewById(R.id.keyboard);
        keyboardButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick runs the shared filter listener, which clears the colour filter and
                // the search text before the keyboard opens.
                if (selectedFilter != null && selectedFilter.isSelected()) {
                    selectedFilter.performClick();
                }
                searchBox.requestFocus();
                UiUtils.showKeyboard(searchBox);
            }
        });
        ThemeActivity.getCurrentTheme().makeItBackgroundColor(keyboardButton);
        // Shared by all five colour dots. It keeps at most one dot selected, clears the search
        // text, and maps the dot to a filter string: a dot with text uses that text, otherwise a
        // colour constant; a deselected dot sends RESET_COLOR_FILTER.
        final OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping a different dot deselects the previous one; tapping the same dot leaves
                // its selected state untouched here.
                if (selectedFilter != null && v != selectedFilter) {
                    selectedFilter.setSelected(false);
                }
                selectedFilter = (ColorView) v;
                if (appGrid != null && appGrid.getAdapter() instanceof AppListAdapter) {
                    searchBox.setText(null);
                    fakeFocus.requestFocus();
                    String filter = "RESET_COLOR_FILTER";
                    // isSelected decides between applying and resetting; applying a filter also
                    // hides the T9 pad.
                    if (selectedFilter.isSelected()) {
                        hideT9Pad(true);
                        if (selectedFilter == redFilter) {
                            filter = "RED_FILTER";
                        }
                        if (selectedFilter == greenFilter) {
                            filter = "GREEN_FILTER";
                        }
                        if (selectedFilter == yellowFilter) {
                            filter = "YELLOW_FILTER";
                        }
                        if (selectedFilter == blueFilter) {
                            filter = "BLUE_FILTER";
                        }
                        if (selectedFilter == grayFilter) {
                            filter = "GRAY_FILTER";
                        }

                        // A dot's text, loaded by expandCard from the "<colour>.tag" preferences,
                        // overrides the colour constant chosen above.
                        if (selectedFilter.getText() != null) {
                            filter = selectedFilter.getText();
                        }
                    } else {
                        selectedFilter = null;
                    }
                    // A filter of "contacts", in any letter case, swaps in the contact list; any
                    // other filter starts from a cleared filter.
                    if (filter != null && TextUtils.equals("contacts", filter.toLowerCase())) {
                        final AppListAdapter adapter = appGrid.getAdapter();
                        final AppList.AppListLoader loader = new AppList.AppListLoader();
                        loader.contactFilter = true;
                        loader.hiddenFilter = false;
                        adapter.setApps(loader.buildList(), false);
                    } else {
                        appGrid.getAdapter().clearFilter(false);
                    }
                    appGrid.getAdapter().filter(AppList.AppListLoader.getRealm(), filter, appGrid, false);
                } else {
                    // Without a list adapter the tap is undone.
                    selectedFilter.setSelected(false);
                }
            }
        };

        redFilter = (ColorView) findViewById(R.id.red_filter);
        redFilter.setOnClickListener(onClickListener);
        greenFilter = (ColorView) findViewById(R.id.green_filter);
        greenFilter.setOnClickListener(onClickListener);
        blueFilter = (ColorView) findViewById(R.id.blue_filter);
        blueFilter.setOnClickListener(onClickListener);
        yellowFilter = (ColorView) findViewById(R.id.yellow_filter);
        yellowFilter.setOnClickListener(onClickListener);
        grayFilter = (ColorView) findViewById(R.id.gray_filter);
        grayFilter.setOnClickListener(onClickListener);
        fakeFocus = findViewById(R.id.fake);
        mainCard = (CardView) findViewById(R.id.main_card);
        customCard = (CardCustomView) findViewById(R.id.card_custom);
        contentView = (CardFrameLayout) findViewById(R.id.contentView);
        contentView.setKeyboardListener(new CardFrameLayout.KeyboardListener() {
            @Override
            public void onKeyboardVisibilityChanged(boolean keyboardVisible) {
                // Keyboard shown: the T9 pad hides instantly and any selected colour filter is
                // cleared before the search box takes focus. Keyboard hidden: focus moves to
                // fakeFocus.
                if (keyboardVisible) {
                    hideT9Pad(false);
                    if (selectedFilter != null && selectedFilter.isSelected()) {
                        selectedFilter.performClick();
                    }
                    searchBox.requestFocus();
                } else {
                    fakeFocus.requestFocus();
                }
            }
        });
        searchBox = (EditText) findViewById(R.id.search_box);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Every editor action hides the keyboard and returns true, consuming the action
                // even when neither branch applies.
                UiUtils.hideKeyboard(searchBox);
                // GO launches the first listed app, as T9 submit does. SEARCH passes queries of
                // three or more characters to the web search activity, only when a search
                // component is known.
                if (actionId == EditorInfo.IME_ACTION_GO && appGrid.getAdapter().getItemCount() > 0) {
                    final AppItem app = appGrid.getAdapter().getFirstApp();
                    AppGridView.launchApp(MiniModeView.this, getContext(), app, false);
                } else if (actionId == EditorInfo.IME_ACTION_SEARCH &&
                        AppItem.ShortcutManager.searchComponent != null &&
                        v.getText().toString().length() > 2) {

                    try {
                        final Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra(SearchManager.QUERY, v.getText().toString());
                        getContext().startActivity(intent);
                        AppSwapApplication.trackEvent("search", AppItem.ShortcutManager.searchComponent.getPackageName(), null);
                    } catch (ActivityNotFoundException e) {
                        // no web search activity available
                    }
                }
                return true;
            }
        });

        searchBox.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus expands a collapsed card and gives the field a rounded white
                // background with dark text; losing focus restores theme colours on a transparent
                // background.
                if (hasFocus && cardSpring.getEndValue() == 0) {
                    expandCard(true);
                }
                if (hasFocus) {
                    final GradientDrawable shape = new GradientDrawable();
                    shape.setCornerRadius(getResources().getDimension(R.dimen.cardview_radius));
                    // Alpha 220 of 255 leaves the white background slightly translucent.
                    shape.setColor(0xffffffff);
                    shape.setAlpha(220);
                    searchBox.setHintTextColor(getResources().getColor(R.color.black_20));
                    searchBox.setTextColor(getResources().getColor(R.color.black_70));
                    searchBox.setShadowLayer(0, 0, 0, getResources().getColor(R.color.black_70));
                    searchBox.setBackground(shape);
                } else {
                    // iconTint is set by applyThemeIcons during construction, before this listener
                    // can fire.
                    ThemeActivity.getCurrentTheme().applyTextColors(searchBox, ThemeActivity.getCurrentTheme().primaryColor, iconTint);
                    searchBox.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        });
        searchBox.addTextChangedListener(searchWatcher);
        // IME_ACTION_SEARCH is the action the editor listener above treats as a web search.
        searchBox.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        t9Wrapper = findViewById(R.id.mini_t9_wrapper);
        t9Pad = ((T9KeyPad) findViewById(R.id.t9));
        findViewById(R.id.t9_backspace).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                onBackspaceLongClick();
                return true;
            }
        });
        ((ViewStub) findViewById(R.id.stub_card_container)).inflate();
        mainLayout = (FrameLayout) findViewById(R.id.main);
        toolbar = findViewById(R.id.toolbar);
        bottomBar = (ViewGroup) findViewById(R.id.bottom_bar);
        appGrid = (AppGridView) findViewById(R.id.icons);
        // The integer resource becomes the grid's span count.
        final int rows = getResources().getInteger(R.integer.rows_mini);
        final GridLayoutManager layoutManager = new GridLayoutManager(getContext(), rows);
        // Reverse when mini mode is enabled or the user chose a reverse layout; expandCard and
        // resetToCardMode change this later according to the card state.
        layoutManager.setReverseLayout(AppSwapApplication.miniModeEnabled || AppSwapApplication.reverseLayout);
        appGrid.setItemAnimator(new DefaultItemAnimator());
        appGrid.setLayoutManager(layoutManager);
        miniMode = AppSwapApplication.miniModeEnabled;
        appGrid.setMiniMode(miniMode);
        customCard.setMiniMode(miniMode);
        appGrid.setPadding(0, 0, 0, 0);
        // Scrolling changes which items are fully visible, so the bar elevations are recomputed.
        appGrid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                updateElevation(layoutManager);
            }
        });
        if (AppSwapApplication.miniModeEnabled) {
            appGrid.setOverScrollMode(OVER_SCROLL_NEVER);
        }
        appGrid.setVisibility(VISIBLE);
        swipeRefresh = ((SwipeRefreshLayout) findViewById(R.id.swipe_view));
        // Pull-to-refresh is used as a gesture, not a refresh. On a collapsed card it shows the
        // bars and expands; on an expanded card it shows hidden bars (noBar, not swipe up) or
        // opens the keyboard. updateSearchIcon shows the matching icon in the pull circle.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                final CustomEvent event = new CustomEvent("pull_to");
                try {
                    if (cardSpring.getEndValue() == 1) {
                        if (!isSwipeUp() && AppSwapApplication.noBar && toolbar.getVisibility() == GONE) {
                            toolbar.setVisibility(VISIBLE);
                            bottomBar.setVisibility(VISIBLE);
                            event.putCustomAttribute("action", "reveal_bar");
                        } else {
                            event.putCustomAttribute("action", "open_keyboard");
                            searchBox.requestFocus();
                            UiUtils.showKeyboard(searchBox);
                        }
                    } else {
                        event.putCustomAttribute("action", "full_card");
                        toolbar.setVisibility(VISIBLE);
                        bottomBar.setVisibility(VISIBLE);
                        expandCard(true);
                    }
                } finally {
                    // The finally block stops the spinner even if an action throws, so the pull
                    // indicator never stays spinning.
                    swipeRefresh.setRefreshing(false);
                }
                // The event is logged after the spinner stops, with the attribute of whichever
                // branch ran.
                AppSwapApplication.logEvent(event);
            }
        });

        clipboardView = (TextView) findViewById(R.id.clipboard);
        notificationLayout = (FrameLayout) findViewById(R.id.notification);
        // Only this spring calls this view's onSpringUpdate; it starts at the screen height, fully
        // below the visible area.
        slideSpring = SpringSystem.create().createSpring();
        slideSpring.addListener(this);
        slideSpring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(73, 9));
        slideSpring.setCurrentValue(getResources().getDisplayMetrics().heightPixels);
        // Stays disabled until open(); dispatchKeyEvent ignores keys while disabled.
        setEnabled(false);
        // Taps that reach this view itself, outside the card, close it.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMiniMode(true);
            }
        });
        updateSearchIcon();
        // When data is already loaded, the shortcut cache is filled and contentView activated on a
        // later main-loop pass instead of during construction.
        if (AppSwapApplication.getInstance().dataReady) {
            Threads.postToMain(new Runnable() {
                @Override
                public void run() {
                    new AppList.AppListLoader().buildList().fillCache();
                    contentView.setActive(true);
                }
            });
        }
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The stub is inflated only once; after inflation its id is no longer in the tree, so the
        // check skips it.
        if (findViewById(R.id.drawer_stub) != null) {
            ((ViewStub) findViewById(R.id.drawer_stub)).inflate();
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        Drawable shadowDrawable = ContextCompat.getDrawable(drawerLayout.getContext(), R.drawable.drawer_shadow);
        drawerLayout.setDrawerShadow(shadowDrawable, GravityCompat.START);

        // The drawer lock follows the drawerLocked setting; the drawer listener below unlocks it
        // while open and restores this mode on close.
        drawerLayout.setDrawerLockMode(AppSwapApplication.drawerLocked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                drawerOpening = drawerLayout.isDrawerOpen(GravityCompat.START);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // onDrawerOpened unlocks the drawer and hides the keyboard; onDrawerClosed
                // restores the configured lock mode. drawerOpening, read by the back key, is set
                // from isDrawerOpen() in onDrawerSlide and cleared in both.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                UiUtils.hideKeyboard(drawerLayout);
                drawerOpening = false;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerLayout.setDrawerLockMode(AppSwapApplication.drawerLocked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
                drawerOpening = false;
            }
        });
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        View leftDrawer = drawerLayout.findViewById(R.id.left_drawer);
        // Drawer width is 304 dp, capped at the screen width minus a right padding; e.g. a 1080 px
        // screen at density 3 with a 168 px padding caps at 912 px, and 304 dp is also 912 px.
        final int maxWidth = displayMetrics.widthPixels - (int) getResources().getDimension(R.dimen.drawer_right_padding);
        leftDrawer.getLayoutParams().width = Math.min(maxWidth, UiUtils.dpToPx(getContext(), 304));
        drawerMenu = (RecyclerView) leftDrawer.findViewById(R.id.drawer_menu);
        drawerMenu.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Motion splitting is off, so two menu rows cannot be pressed at once.
        drawerMenu.setMotionEventSplittingEnabled(false);
        drawerMenu.setAdapter(new MenuAdapter(getContext()));
        leftDrawer.setBackgroundColor(Color.WHITE);
        drawerIcon = (ImageView) findViewById(R.id.mini_drawer);
        if (drawerIcon != null) {
            drawerIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In an edit mode the icon shows a check mark and confirms: with edit mode 3
                    // and selected packages it queues one uninstall prompt per package, and any
                    // other edit mode ends through resetSearch. Outside edit modes it opens the
                    // drawer.
                    if (appGrid.isEditing()) {
                        if (appGrid.getEditMode() == 3 &&
                                selectedPackages.size() > 0) {
                            UiUtils.dismissLauncher(getContext());
                            // The set is copied and cleared first, so the delayed runnable works
                            // on its own snapshot; the prompts start 50 ms after dismissLauncher.
                            final LinkedList<String> pending = new LinkedList<>(selectedPackages);
                            selectedPackages.clear();
                            Threads.postToMainDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // poll() empties the snapshot one package at a time, starting
                                    // one ACTION_DELETE activity per package.
                                    while (!pending.isEmpty()) {
                                        final Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pending.poll()));
                                        UiUtils.startIntent(getContext(), intent);
                                    }
                                }
                            }, 50);

                        } else {
                            resetSearch();
                            appGrid.getAdapter().notifyDataSetChanged();
                        }
                    } else {
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                }
            });
        }
        ThemeActivity.getCurrentTheme().makeItBackgroundColor(drawerIcon);
        // applyTheme computes t9Height and iconTint, which the T9 spring, collapsedHeight and the
        // search box styling read later.
        applyTheme();
        t9Spring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(83, 9));
        t9Spring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                // The drawing cache is on while the pad animates and is turned off again when the
                // spring rests.
                if (!t9Wrapper.isDrawingCacheEnabled()) {
                    t9Wrapper.setDrawingCacheEnabled(true);
                }
                // Spring overshoot below 0 is clamped to minOffset before it becomes a layout
                // height.
                t9Wrapper.getLayoutParams().height = (int) Math.max(minOffset, spring.getCurrentValue());
                if (t9Wrapper.getLayoutParams().height != 0) {
                    t9Wrapper.setVisibility(VISIBLE);
                    t9Wrapper.setDrawingCacheEnabled(true);
                }
                updateElevation(layoutManager);
                t9Wrapper.requestLayout();
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                // At rest, a zero height becomes GONE so the pad takes no space; any other height
                // stays visible.
                if (spring.getCurrentValue() == 0) {
                    t9Wrapper.setVisibility(GONE);
                } else {
                    t9Wrapper.setVisibility(VISIBLE);
                }
                if (t9Wrapper.isDrawingCacheEnabled()) {
                    t9Wrapper.setDrawingCacheEnabled(false);
                }
            }
        });

        clipboardSpring.setSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(83, 9));
        clipboardSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                // Same pattern as the T9 spring: cache on while moving, height clamped at
                // minOffset, GONE at rest on 0.
                if (!notificationLayout.isDrawingCacheEnabled()) {
                    notificationLayout.setDrawingCacheEnabled(true);
                }
                notificationLayout.getLayoutParams().height = (int) Math.max(minOffset, spring.getCurrentValue());
                if (notificationLayout.getLayoutParams().height != 0) {
                    notificationLayout.setVisibility(VISIBLE);
                }
                updateElevation(layoutManager);
                notificationLayout.requestLayout();
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                if (spring.getCurrentValue() == 0) {
                    notificationLayout.setVisibility(GONE);
                } else {
                    notificationLayout.setVisibility(VISIBLE);
                }
                if (notificationLayout.isDrawingCacheEnabled()) {
                    notificationLayout.setDrawingCacheEnabled(false);
                }
            }
        });
        // Overshoot is allowed, so the card may briefly grow past full size before settling at 1.
        cardSpring.setOvershootClampingEnabled(false);
        cardSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                if (!mainCard.isDrawingCacheEnabled()) {
                    mainCard.setDrawingCacheEnabled(true);
                }
                ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) mainCard.getLayoutParams();

                // Exactly 1 snaps to MATCH_PARENT with no top margin; other values interpolate.
                // Example: collapsedHeight 600, measured height 1800, value 0.5 gives 600 + 1200 ×
                // 0.5 = 1200 px.
                if (cardSpring.getCurrentValue() == 1) {
                    layoutParams.height = MarginLayoutParams.MATCH_PARENT;
                    layoutParams.width = MarginLayoutParams.MATCH_PARENT;
                    layoutParams.topMargin = 0;
                } else {
                    final float miniWidth = getResources().getFraction(R.fraction.mini_width_percent, 1, 1);
                    layoutParams.height = (int) (collapsedHeight + (getMeasuredHeight() - collapsedHeight) * cardSpring.getCurrentValue());
                    // Width goes from miniWidth of the full width at 0 to the full width at 1; a
                    // width of 1000 with miniWidth 0.9 gives 900 px at 0 and 950 px at 0.5.
                    layoutParams.width = (int) (getMeasuredWidth() * miniWidth + (1 - miniWidth) * getMeasuredWidth() * cardSpring.getCurrentValue());
                    if (getMeasuredHeight() > getMeasuredWidth()) {
                        // Portrait only: the top margin shrinks from 10% of the height to 0; a
                        // 1800 px height starts at 180 px.
                        layoutParams.topMargin = (int) (getMeasuredHeight() * 0.1f * (1 - cardSpring.getCurrentValue()));
                    } else {
                        layoutParams.topMargin = 0;
                    }
                }
                mainCard.requestLayout();
                updateElevation(layoutManager);
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                if (mainCard.isDrawingCacheEnabled()) {
                    mainCard.setDrawingCacheEnabled(false);
                }
            }
        });
    }

    // Long-press handling for backspace: shortens inputDigits, rebuilds the T9 filter from a
    // cleared one, and shows the remaining digits on the pad; t9Enabled turns off once no digits
    // remain.
    private void onBackspaceLongClick() {
        if (appGrid.getAdapter() != null && inputDigits.length() > 0) {
            if (AppSwapApplication.backspaceClearsAll) {
                inputDigits.deleteCharAt(inputDigits.toString().length() - 1);
            } else {
                inputDigits.delete(0, inputDigits.length());
            }
            appGrid.getAdapter().clearFilter(true);
            appGrid.getAdapter().t9Enabled = inputDigits.length() > 0;
            appGrid.getAdapter().filter(AppList.AppListLoader.getRealm(), inputDigits.toString(), appGrid, false);
            t9Pad.setInput(inputDigits.toString());
        }
    }

    // With no adapter or a collapsed card every bar is flat. Expanded, each bar first gets its
    // default elevation, then the bars at a fully scrolled end of the list are flattened again.
    private void updateElevation(GridLayoutManager lm) {
        if (appGrid.getAdapter() == null || cardSpring.getEndValue() == 0d) {
            t9Wrapper.setElevation(0);
            notificationLayout.setElevation(0);
            bottomBar.setElevation(0);
            toolbar.setElevation(0);
        } else {
            // A bar flattened by an earlier pass gets its default elevation back here, before the
            // end checks below run.
            if (t9Wrapper.getElevation() == 0) {
                t9Wrapper.setElevation(getResources().getDimensionPixelSize(R.dimen.elevation_bottom));
            }
            if (notificationLayout.getElevation() == 0) {
                notificationLayout.setElevation(getResources().getDimensionPixelSize(R.dimen.elevation_bottom));
            }
            if (bottomBar.getElevation() == 0) {
                bottomBar.setElevation(getResources().getDimensionPixelSize(R.dimen.elevation_bottom));
            }
            if (toolbar.getElevation() == 0) {
                toolbar.setElevation(getResources().getDimensionPixelSize(R.dimen.elevation_top));
            }

            // When adapter position 0 is the first child found, the bar at the start of the list
            // is made flat; which bar that is depends on lm.getReverseLayout().
            int firstVisible = lm.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == 0) {
                if (!lm.getReverseLayout()) {
                    toolbar.setElevation(0);
                } else {
                    t9Wrapper.setElevation(0);
                    notificationLayout.setElevation(0);
                    bottomBar.setElevation(0);
                }
            }

            // The list end is reached when the last item is fully visible; e.g. 30 items with last
            // visible position 29 flattens the bar at that end.
            int lastAdapterItem = appGrid.getAdapter().getItemCount() - 1;
            int lastVisible = lm.findLastCompletelyVisibleItemPosition();
            if (lastAdapterItem == lastVisible) {
                if (!lm.getReverseLayout()) {
                    t9Wrapper.setElevation(0);
                    notificationLayout.setElevation(0);
                    bottomBar.setElevation(0);
                } else {
                    toolbar.setElevation(0);
                }
                return;
            }
        }
    }

    /**
     * Flag indicating that the call was from the swipe up.
     *
     * @return true if it was from swipe up
     */
    public final boolean isSwipeUp() {
        // Before open() or after closeMiniMode, pendingIntent is null, so this is false.
        return getStringExtra("swipeDestinationKey") != null;
    }

    /**
     * @return AppList for search
     */
    public AppList getAppForSearch() {
        final AppList appList;
        // "present_in_search" keeps the loader's own hiddenFilter setting; any other value sets
        // hiddenFilter to false before building.
        if (TextUtils.equals(AppSwapApplication.showHiddenInSearch, "present_in_search")) {
            appList = new AppList.AppListLoader().buildList();
        } else {
            final AppList.AppListLoader loader = new AppList.AppListLoader();
            loader.hiddenFilter = false;
            appList = loader.buildList();
        }
        return appList;
    }

    // Static, so it carries across views: closeMiniMode raises it to the span of laid-out items
    // and cacheClearTask keeps icons for that many list entries. The shown code never lowers it.
    public static int cachedAppCount = 8;

    // When set, onSpringAtRest at the closed position reopens the view instead of finishing the
    // host.
    public boolean pendingClose;

    /**
     * Flag indicating that the flinging was/is ongoing.
     */
    boolean flinging;

    // Package names consumed by the drawer icon in edit mode 3, one uninstall prompt each.
    public final Set<String> selectedPackages = new HashSet<>();

    /**
     * Icon the dragged item is currently over.
     */
    public AppIconView draggedIcon = null;
    // Cleared together with draggedIcon by resetSearch.
    public AppItem draggedApp = null;
    private ItemTouchHelper itemTouchHelper;
    // Runs 5 s (low memory) or 30 s after a close when hosted by SwipeUpService. It clears the
    // icon cache and, outside low memory mode, keeps cache entries for the first list items; in
    // low memory mode it also drops the bar, T9 and pull-circle drawables. Any throwable is
    // logged, not thrown.
    private Runnable cacheClearTask = new Runnable() {
        @Override
        public void run() {
            try {
                if (AppSwapApplication.getInstance().iconCache != null) {
                    AppSwapApplication.getInstance().iconCache.clear();
                }
                final AppSwapApplication application = AppSwapApplication.getInstance();
                Set<String> hashSet = null;

                // keep some apps in cache
                if (!AppSwapApplication.lowMemoryMode) {
                    hashSet = new HashSet<>(cachedAppCount);
                    AppList.AppListLoader loader = new AppList.AppListLoader();
                    loader.hiddenFilter = false;
                    loader.contactFilter = false;
                    AppList cached = loader.buildList();
                    // i runs from 0 through cachedAppCount inclusive, so with the default of 8 up
                    // to nine entries are kept; indices past the list end are skipped. Keys look
                    // like "cache/com_example_app" for package com.example.app.
                    for (int i = 0; i <= cachedAppCount; i++) {
                        if (i < cached.size() && cached.getItem(i) != null) {
                            hashSet.add("cache/" + cached.getItem(i).packageId.replace(".", "_"));
                        }
                    }
                }
                application.clearCache(null, false, hashSet);
                // The dropped drawables come back through applyThemeIcons, which onDown and open()
                // call when dialpadButton has no drawable.
                if (AppSwapApplication.lowMemoryMode) {
                    // release main thread bitmaps
                    clipboardClearButton.setImageDrawable(null);
                    dialpadButton.setImageDrawable(null);
                    keyboardButton.setImageDrawable(null);
                    clipboardClearButton.setImageDrawable(null);
                    openLinkButton.setImageDrawable(null);
                    drawerIcon.setImageDrawable(null);
                    clearSearchIcon();
                    backspaceIcon.setImageDrawable(null);
                    submitIcon.setImageDrawable(null);
                    langIcon.setImageDrawable(null);

                    // release the navigation icon text views
                    contentView.releaseBitmaps();

                }
            } catch (Throwable e) {
                ExceptionLogger.log(e);
            }
        }
    };

    // Counts deferred open() attempts; a successful open resets it to 0.
    private int layoutRetries = 0;
    private ImageView searchIcon;
    // Set when reflection cannot reach the pull circle view; after that neither search icon method
    // touches it again.
    private boolean searchIconFailed = false;

    public interface MiniModeHost {
        MiniModeView getMiniModeView();

        void recreate();
    }

    // Only when data is ready: expands the card and shows a dialog with up to ten tags from
    // findTagsByCount plus a text field. Picking a tag, or entering exactly one, lowercases it
    // into selectedTag and enters tag mode. The Realm is closed in finally once the dialog is
    // built, as only tag strings leave it.
    public final void showTagDialog() {
        if (AppSwapApplication.getInstance().dataReady) {
            expandCard(true);
            Realm realm = RealmManager.getDefaultRealm(getContext());
            try {
                AppSwapApplication.onUserActivity();
                AppSwapApplication.trackEvent("edit", "tag_apps", null);
                final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getContext(), R.style.AppSwapDialogLight);
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(contextThemeWrapper);
                dialogBuilder.setTitle(R.string.select_tag);
                final LayoutInflater inflater = LayoutInflater.from(contextThemeWrapper);
                final LinearLayout tagView = (LinearLayout) inflater.inflate(R.layout.new_tag, null);
                dialogBuilder.setView(tagView);
                List<String> tags = new ArrayList<>();
                for (AppTag tag : AppRepository.findTagsByCount(realm)) {
                    tags.add(tag.getTag());
                    if (tags.size() >= 10) {
                        break;
                    }
                }
                tagAdapter = new TagAdapter(new TagAdapter.TagListener() {
                    @Override
                    public void onTagClick(CharSequence tag, int position) {
                        selectedTag = tag.toString().toLowerCase();
                        tagDialog.dismiss();
                        tagDialog = null;
                        enterTagMode();
                    }

                    @Override
                    public void onAddTag() {
                    }

                    @Override
                    public void onRemoveTag(int position) {
                    }
                }, tags);
                tagFlowLayout = ((FlowLayout) tagView.findViewById(R.id.tag_list));

                refreshTagViews();
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Input is trimmed and split on commas: "work" is one tag, while "work,
                        // home" gives two parts and only shows a toast.
                        String[] tags = ((EditText) tagView.findViewById(R.id.name)).getText().toString().trim().split(",");
                        if (tags.length == 1) {
                            selectedTag = tags[0].toLowerCase();
                            enterTagMode();
                        } else {
                            UiUtils.showToast(getContext(), R.string.onlyonetag);
                        }
                    }
                });
                dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                tagDialog = dialogBuilder.create();
                tagDialog.getWindow().setDimAmount(0.5f);
                // showDialog registers the dialog so onCloseSystemDialogs can dismiss it, and
                // gives it an overlay window type outside an Activity.
                showDialog(tagDialog);
            } finally {
                RealmManager.closeRealm(realm);
            }
        }
    }

    // Tag mode is edit mode 2: the hint names the tag, the list is rebuilt with the contact filter
    // off, and the drawer icon shows a check mark, so its next tap goes to resetSearch.
    private void enterTagMode() {
        if (appGrid != null && appGrid.getAdapter() != null) {
            expandCard(true);
            searchBox.setHint(getResources().getString(R.string.tag_with, selectedTag));
            final AppListAdapter adapter = appGrid.getAdapter();
            final AppList.AppListLoader loader = new AppList.AppListLoader();
            loader.contactFilter = false;
            adapter.setApps(loader.buildList(), true);
            drawerIcon.setImageDrawable(ThemeActivity.getCurrentTheme().tint(getResources().getDrawable(R.drawable.ic_check_black_36dp), ThemeActivity.getCurrentTheme().primaryColor));
            appGrid.setEditMode(2);
            appGrid.getAdapter().notifyDataSetChanged();
        }
    }

    // The single exit from both tag mode and drag sort, and a no-op outside edit modes: it undoes
    // what enterTagMode and startDragSort changed, detaches the drag helper and asks for a tags
    // refresh.
    public final void resetSearch() {
        if (appGrid.isEditing()) { // reset to search mode
            searchBox.setHint(android.R.string.search_go);
            drawerIcon.setImageDrawable(ThemeActivity.getCurrentTheme().tint(getResources().getDrawable(R.drawable.ic_menu_black_36dp), ThemeActivity.getCurrentTheme().primaryColor));
            drawerIcon.setVisibility(VISIBLE);
            appGrid.setEditMode(0);
            selectedTag = null;
            tagFlowLayout = null;
            tagAdapter = null;
            swipeRefresh.setEnabled(true);
            searchBox.setEnabled(true);
            bottomBar.setVisibility(VISIBLE);
            if (itemTouchHelper != null) {
                itemTouchHelper.attachToRecyclerView(null);
            }
            appGrid.setClipChildren(true);
            draggedIcon = null; //reset the dragged icon
            draggedApp = null;
            RealmActionReceiver.requestTagsRefresh();
        }
    }

    public static boolean isManualSort() {
        return TextUtils.equals(AppSwapApplication.sortMode, "manual");
    }

    // The target slot is the icon's layout position; a failed pin write drops out of drag sort.
    public final void reorderApps(AppItem source, AppItem target, AppIconView icon) {
        if (!pinApp(source, target, appGrid.getLayoutManager().getPosition(icon))) {
            resetSearch();
        }
    }

    /**
     * Pins source at targetPosition, unpinning any app forced there; dropping an app on itself
     * unpins it. Returns false when the write failed and was cancelled. The older AppSwapActivity's
     * arrange mode moves apps through this too.
     */
    public static boolean pinApp(AppItem source, AppItem target, int targetPosition) {
        Realm realm = AppList.AppListLoader.getRealm();
        try {
            if (realm != null) {
                AppList.AppListLoader appListLoader = new AppList.AppListLoader();
                appListLoader.contactFilter = false;
                appListLoader.hiddenFilter = false;
                final List<AppItem> apps = new ArrayList<>(appListLoader.buildList());
                RealmManager.beginTransaction(realm);
                if (source == target) { // unpin
                    source.installed.setPinned(false);
                    source.installed.setForcePosition(-1);
                } else {
                    // Any app already forced to targetPosition is unpinned first, so at most one
                    // app holds that slot; e.g. dropping A on slot 4 held by B leaves B unpinned
                    // and A pinned at 4.
                    for (AppItem app : apps) {
                        if (app.installed.getForcePosition() == targetPosition) {
                            app.installed.setForcePosition(-1);
                            app.installed.setPinned(false);
                        }
                    }
                    source.installed.setPinned(true);
                    source.installed.setForcePosition(targetPosition);
                }
                AppList.AppListLoader.skipNextUpdate();
                RealmManager.commitTransaction(realm);
            }
        } catch (Exception e) {
            ExceptionLogger.log(e);
            RealmManager.cancelTransaction(realm);
            return false;
        }
        return true;
    }

    /**
     * Writes the current order as pin positions 0..n-1, so that arranging can swap two positions.
     * Returns false when the write failed and was cancelled. The older AppSwapActivity's arrange
     * mode starts through this too.
     */
    public static boolean writePinPositions(Realm realm) {
        // Example: a list A, B, C gets pin positions 0, 1 and 2, which clearView later swaps
        // pairwise when an icon is dropped.
        final AppList.AppListLoader loader = new AppList.AppListLoader();
        loader.contactFilter = false;
        loader.hiddenFilter = false;
        final AppList appList = loader.buildList();
        final List<AppItem> apps = new ArrayList<>(appList);
        RealmManager.beginTransaction(realm);
        try {
            int index = 0;
            for (AppItem app : apps) {
                RealmActionReceiver.markDataChanged();
                app.installed.setPinPosition(index++);
            }
            AppList.AppListLoader.skipNextUpdate();
            RealmManager.commitTransaction(realm);
        } catch (Exception e) {
            RealmManager.cancelTransaction(realm);
            return false;
        }
        return true;
    }

    public final boolean isDragSortMode() {
        // True in edit mode 1, which startDragSort sets, and only when the sort mode is not
        // manual.
        return !MiniModeView.isManualSort() && appGrid.getEditMode() == 1;
    }

    // Enters edit mode 1: expands the card, disables search, hides the bar, clipboard strip and T9
    // pad and, in manual sort, numbers the list through writePinPositions, leaving through
    // resetSearch if that write fails. Children are not clipped, so a dragged icon can draw
    // outside its cell.
    public final void startDragSort() {
        if (appGrid == null || appGrid.getAdapter() == null) {
            return;
        }
        expandCard(true);
        appGrid.setClipChildren(false);
        Realm realm = AppList.AppListLoader.getRealm();
        if (realm != null) {
            drawerIcon.setImageDrawable(ThemeActivity.getCurrentTheme().tint(getResources().getDrawable(R.drawable.ic_check_black_36dp), ThemeActivity.getCurrentTheme().primaryColor));
            searchBox.setHint(getResources().getString(R.string.drag_and_drop_to_arrange));
            searchBox.setEnabled(false);
            bottomBar.setVisibility(GONE);
            clipboardSpring.setCurrentValue(0d);
            notificationLayout.setVisibility(GONE);
            hideT9Pad(true);
            appGrid.setEditMode(1);

            if (isManualSort() && !writePinPositions(realm)) { // reset the index
                resetSearch();
                return;
            }
            final AppListAdapter adapter = appGrid.getAdapter();
            final AppList.AppListLoader loader = new AppList.AppListLoader();
            loader.contactFilter = false;
            loader.hiddenFilter = false;
            adapter.setApps(loader.buildList(), true);
            swipeRefresh.setEnabled(false);

            // The helper is built once and reused; resetSearch passes null to the same attach call.
            if (itemTouchHelper == null) {
                ItemTouchHelper.Callback
                        callback = new ItemTouchHelper.Callback() {

                    // Drag state for one gesture: the first source position and item, and the
                    // latest target with its zoomed icon.
                    AppItem fromItem = null;
                    int fromPosition = -1;
                    AppItem toItem = null;
                    int toPosition = -1;
                    AppIconView toIcon = null;

                    @Override
                    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        // drag up, down, start and end; no swipe
                        return 3342336;
                    }

                    @Override
                    public long getAnimationDuration(RecyclerView recyclerView, int i, float animateDx, float animateDy) {
                        return 0;
                    }

                    @Override
                    public int getBoundingBoxMargin() {
                        // A negative margin shrinks the area searched for drop targets; at density
                        // 2 it is -40 px.
                        return (int) (-20 * getResources().getDisplayMetrics().density);
                    }

                    @Override
                    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        super.clearView(recyclerView, viewHolder);
                        if (fromPosition != -1 && toPosition != -1 && fromPosition != toPosition) {
                            final int from = fromPosition;
                            final int to = toPosition;
                            if (isManualSort()) {
                                final Realm realm = AppList.AppListLoader.getRealm();
                                if (realm != null) {
                                    RealmManager.beginTransaction(realm);
                                    try {
                                        AppList.AppListLoader.skipNextUpdate();
                                        fromItem.installed.setPinPosition(to);
                                        AppList.AppListLoader.skipNextUpdate();
                                        toItem.installed.setPinPosition(from);

                                        final AppListAdapter adapter = appGrid.getAdapter();
                                        final AppList.AppListLoader loader = new AppList.AppListLoader();
                                        loader.contactFilter = false;
                                        loader.hiddenFilter = false;
                                        final AppList appList = loader.buildList();
                                        adapter.setApps(appList, false);
                                        AppList.AppListLoader.skipNextUpdate();

                                        // Reorder the UI
                                        appGrid.getAdapter().notifyItemChanged(from);
                                        appGrid.getAdapter().notifyItemChanged(to);
                                        RealmManager.commitTransaction(realm);
                                    } catch (Exception e) {
                                        RealmManager.cancelTransaction(realm);
                                        ExceptionLogger.log(e);
                                    }
                                }
                            } else {
                                reorderApps(fromItem, toItem, toIcon);
                                skipNextChange = true;
                                QueuedIntentService.schedule(AppSortService.class, "NO_USAGE", null, false);

                            }
                        }
                        toPosition = -1;
                        fromPosition = -1;
                        if (toIcon != null) {
                            toIcon.zoomOut();
                        }
                        toIcon = null;
                        fromItem = null;
                        toItem = null;
                        fromPosition = -1;
                        toPosition = -1;
                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        // The source is recorded only on the first move of a drag, so it stays the
                        // original item while the target follows the finger; the previous target
                        // icon zooms out and the new one zooms in. No adapter move is notified
                        // here; the write happens in clearView.
                        final int fromPos = viewHolder.getAdapterPosition();
                        final int toPos = target.getAdapterPosition();
                        if (fromPosition == -1) {
                            fromPosition = fromPos;
                            fromItem = ((AppViewHolder) viewHolder).app;
                        }
                        if (toIcon != null) {
                            toIcon.zoomOut();
                        }
                        final AppViewHolder targetHolder = (AppViewHolder) target;
                        toIcon = targetHolder.appIconView;
                        toItem = targetHolder.app;
                        toIcon.zoomIn();
                        toPosition = toPos;
                        return true;
                    }

                    @Override
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

                    }
                };
                itemTouchHelper = new ItemTouchHelper(callback);
            }
            // Attached on every entry; resetSearch detaches it by passing null.
            itemTouchHelper.attachToRecyclerView(appGrid);
        }
    }

    // Rebuilds the flow layout with one view per tag from tagAdapter; tagAdapter and tagFlowLayout
    // must both be set first.
    private void refreshTagViews() {
        tagFlowLayout.removeAllViews();
        for (int i = 0; i < tagAdapter.getItemCount(); i++) {
            final TagViewHolder holder = tagAdapter.inflateHolder(tagFlowLayout, i);
            tagAdapter.bindTag(holder, i);
            tagFlowLayout.addView(holder.tagLayout);

        }
    }

    private FlowLayout tagFlowLayout;
    // T9 digits typed so far; closeMiniMode, expandCard and the language key replace it with a new
    // builder.
    StringBuilder inputDigits = new StringBuilder();
    // Polls every 10 ms until the view is visible, then, only for keyboard input outside mini
    // mode, focuses the search box and shows the keyboard.
    final Runnable focusRequest = new Runnable() {
        @Override
        public void run() {
            if (getVisibility() == VISIBLE) {
                if (AppSwapApplication.inputMode.equals("keyboard") && !miniMode) {
                    searchBox.requestFocus();
                    UiUtils.showKeyboard(searchBox);
                }
            } else {
                postDelayed(focusRequest, 10);
            }
        }
    };
    private boolean hasQuery = false;
    // Filters the grid on every text change once data is ready. The first character after empty
    // text swaps in the search list (the plain list for swipe up), and clearing the text restores
    // the full list.
    private TextWatcher searchWatcher = new TextWatcher() {
        // Text seen at the previous change; null before the first change.
        private String lastText;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, int start, int before, int count) {
            if (appGrid.getAdapter() == null || !AppSwapApplication.getInstance().dataReady) {
                return;
            }
            AppSwapApplication.onUserActivity();
            hasQuery = s.length() > 0;
            if (hasQuery) {
                if (s.length() == 1) {
                    if (lastText == null || lastText.length() == 0) {
                        if (isSwipeUp()) {
                            final AppListAdapter adapter = appGrid.getAdapter();
                            final AppList.AppListLoader loader = new AppList.AppListLoader();
                            loader.hiddenFilter = false;
                            loader.contactFilter = false;
                            adapter.setApps(loader.buildList(),
                                    true);
                        } else {
                            appGrid.getAdapter().setApps(getAppForSearch(), true);
                        }
                    }
                }
            } else { // has no query
                final AppListAdapter adapter = appGrid.getAdapter();
                final AppList.AppListLoader loader = new AppList.AppListLoader();
                loader.hiddenFilter = false;
                loader.contactFilter = false;
                adapter.setApps(loader.buildList(), true);
            }

            // A text shorter than the last one, e.g. "ab" to "a", clears the filter before
            // filtering again.
            if (lastText != null && s.length() < lastText.length()) {
                appGrid.getAdapter().clearFilter(false);
            }
            lastText = String.valueOf(s);
            appGrid.getAdapter().filter(AppList.AppListLoader.getRealm(), lastText, appGrid, true);
            // Empty text scrolls back to the first item.
            if (s.toString().equals("")) {
                appGrid.getGridLayoutManager().scrollToPosition(0);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    // The wrapper goes GONE at once; the spring then runs to 0, either from its current value with
    // a velocity of -2 × t9Height or by jumping straight to 0.
    public final void hideT9Pad(boolean animated) {
        t9Wrapper.setVisibility(GONE);
        if (animated) {
            t9Spring.setVelocity(t9Height * -2);
        } else {
            t9Spring.setCurrentValue(0d);
        }
        t9Spring.setEndValue(0d);
    }

    public final void showT9Pad(boolean animated) {
        // Throws if the wrapper is detached. Before opening it clears the search text, hides the
        // keyboard, moves focus to fakeFocus and clears a selected colour filter, so the T9 digits
        // are the only active query.
        if (t9Wrapper.getParent() == null) {
            throw new NullPointerException();
        }
        t9Pad.setInput(inputDigits.toString());
        if (!TextUtils.isEmpty(searchBox.getText())) {
            searchBox.setText(null);
        }
        UiUtils.hideKeyboard(searchBox);
        fakeFocus.requestFocus();
        if (selectedFilter != null && selectedFilter.isSelected()) {
            selectedFilter.performClick();
        }

        t9Wrapper.setVisibility(VISIBLE);
        if (animated) {
            t9Spring.setVelocity(t9Height * 2);
        } else {
            t9Spring.setCurrentValue(t9Height);
        }
        t9Spring.setEndValue(t9Height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Never shrinks, so after a rotation the close target stays at the larger height.
        screenHeight = Math.max(h, screenHeight);
        final boolean portrait = w < h;
        // Mini height (doubled in portrait) plus 82 dp plus the T9 pad, minus 56 dp when bars are
        // hidden. Example: 100 px mini height, density 2, t9Height 320, portrait: 200 + 164 + 320
        // = 684, or 572 with noBar.
        collapsedHeight = (UiUtils.getMiniModeHeight(getContext()) * (portrait ? 2 : 1)) + (82 * getResources().getDisplayMetrics().density) + t9Height;
        if (AppSwapApplication.noBar) {
            collapsedHeight -= 56 * getResources().getDisplayMetrics().density;
        }
        if (miniMode) {
            resetToCardMode();
        }
    }

    public final void closeIfIdle() {
        // Only views not opened by a fling close here.
        if (!launchedByFling) {
            closeMiniMode(true);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Any orientation other than portrait closes without animation before the superclass
        // handles the change.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            closeMiniMode(false);
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Without the notification, the SwipeUpService host is told the drawer is open;
        // swipeUpBound keeps open() from telling it again.
        if (!AppSwapApplication.notificationEnabled) {
            final SwipeUpService service = ContextUtils.findContext(getContext(), SwipeUpService.class);
            if (service != null) {
                service.setDrawerOpen(true);
            }
            swipeUpBound = true;
        }
        flinging = false;
        if (AppSwapApplication.hapticEnabled) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            pressTime = System.currentTimeMillis();
        }
        toast = null;
        scrolling = false;
        launchedByFling = false;
        dragOffset = (float) slideSpring.getCurrentValue();
        edgeGravity = Gravity.NO_GRAVITY;

        customCard.reset();
        updateCardHeight();
        freeBanner.setVisibility(AppSwapApplication.isPremium(getContext()) ? View.GONE : View.VISIBLE);
        freeBannerClick.setVisibility(!AppSwapApplication.isPremium(getContext()) ? View.VISIBLE : View.GONE);

        if (dialpadButton.getDrawable() == null) {
            applyThemeIcons();
        }
        appGrid.open();
        if (AppSwapApplication.miniModeEnabled) {
            resetToCardMode();
        } else {
            expandCard(false);
        }
        return true;
    }

    private void updateCardHeight() {
        boolean portrait = getMeasuredWidth() < getMeasuredHeight();
        collapsedHeight = (UiUtils.getMiniModeHeight(getContext()) * (portrait ? 2 : 1)) + (82 * getResources().getDisplayMetrics().density) + t9Height;
        if (AppSwapApplication.noBar) {
            collapsedHeight -= 56 * getResources().getDisplayMetrics().density;
        }
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Rejected while flinging. A gesture must start by moving up (positive distanceY) and more
        // vertically than horizontally; once accepted, later moves in either direction pass.
        if (flinging || (!scrolling && distanceY < 0) || (!scrolling && Math.abs(distanceX) > Math.abs(distanceY))) {
            return false;
        }
        scrolling = true;
        dragOffset -= distanceY;
        // The spring target follows the finger's raw screen Y, so the view's top tracks the
        // finger.
        slideSpring.setEndValue(e2.getRawY());
        // The adapter is built on the first scroll if none exists yet and data is ready.
        if (appGrid.getAdapter() == null && AppSwapApplication.getInstance().dataReady) {
            AppList.AppListLoader loader = new AppList.AppListLoader();
            loader.contactFilter = false;
            loader.hiddenFilter = false;
            AppList appList = loader.buildList();
            appGrid.setAdapter(new AppListAdapter(appList, appGrid.getGridLayoutManager().getSpanCount()));
            appGrid.getAdapter().setMiniMode(miniMode);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // The velocity is handed to the spring first, so the slide keeps the fling's speed;
        // downward flings close and upward ones open. Returns false only while flinging is already
        // set.
        if (!flinging) {
            launchedByFling = true;
            slideSpring.setVelocity(velocityY);
            if (velocityY > 0) {
                closeMiniMode(true);
            } else {
                open(true, null);
            }
            return true;
        }
        return false;
    }

    private Toast toast;
    public String selectedTag;
    private Spring slideSpring;
    // Weak keys let dismissed dialogs and menus be collected; onCloseSystemDialogs dismisses
    // whatever is still registered.
    private final WeakHashMap<Dialog, String> openDialogs = new WeakHashMap<>();
    public final WeakHashMap<PopupMenu, String> openMenus = new WeakHashMap<>();
    // True once the SwipeUpService host has been told the drawer is open; closeMiniMode clears it.
    private boolean swipeUpBound = false;
    private Dialog tagDialog;
    private TagAdapter tagAdapter;

    @Override
    public void onSpringUpdate(Spring spring) {
        // Only slideSpring registers this view as listener, so its value is the view's vertical
        // offset.
        setTranslationY((float) spring.getCurrentValue());

        // Closed means within 1% of the height from the bottom: at 2000 px, any offset of 1980 or
        // more.
        final boolean isClosed = getTranslationY() >= (getMeasuredHeight() - 0.01f * getMeasuredHeight());
        if (finishOnClose && isClosed
                && ContextUtils.unwrapContext(getContext()) instanceof Activity) {
            ((Activity) ContextUtils.unwrapContext(getContext())).overridePendingTransition(0, 0);
            ((Activity) ContextUtils.unwrapContext(getContext())).finish();
        }

        // On the first closed frame the view hides and contentView's spring is reset to 0; with
        // data ready a refresh is requested and the shortcut cache is filled while
        // ShortcutManager.filled is false.
        if (getVisibility() != GONE && isClosed) {
            setVisibility(GONE);

            // reset the card layout to default position
            contentView.spring.setVelocity(0);
            contentView.spring.setAtRest();
            contentView.spring.setCurrentValue(0);

            if (AppSwapApplication.getInstance().dataReady) {
                RealmActionReceiver.requestRefresh(getContext());
                Threads.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        if (!AppItem.ShortcutManager.filled) {
                            new AppList.AppListLoader().buildList().fillCache();
                            AppItem.ShortcutManager.filled = true;
                        }
                        contentView.setActive(true);
                    }
                });

            }
        } else if (getVisibility() != VISIBLE && !isClosed) {
            setVisibility(VISIBLE);
        }


        if (dimView != null) {
            // Dim alpha is 0.3 × (1 − offset / height), clamped: 0.3 fully open, 0.15 at 1000 of
            // 2000, 0 when closed.
            float alpha = Math.min(1f, Math.max(0f, 1 - 1f / getMeasuredHeight() * (float) spring.getCurrentValue())) * 0.3f;
            dimView.setAlpha(alpha);
            dimView.setVisibility(getVisibility());
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    @Override
    public void onSpringAtRest(Spring spring) {
        // Resting at screenHeight means fully closed: a pending close reopens, otherwise an
        // Activity host is finished.
        if (spring.getEndValue() == screenHeight) {
            if (pendingClose) {
                pendingClose = false;
                open(true, null);
            } else if (ContextUtils.unwrapContext(getContext()) instanceof Activity) {
                ((Activity) ContextUtils.unwrapContext(getContext())).finish();
            }
        }
    }

    @Override
    public void onSpringActivate(Spring spring) {
    }

    @Override
    public void onSpringEndStateChange(Spring spring) {
    }

    // Reaches the SwipeRefreshLayout's private circle view by reflection and shows the icon for
    // what a pull will do: zoom while the card's end value is 0, keyboard once expanded. The icon
    // is 24 dp, tinted black_20.
    private void updateSearchIcon() {
        if (searchIcon == null && !searchIconFailed) {
            try {
                Field searchField = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
                searchField.setAccessible(true);
                searchIcon = (ImageView) searchField.get(swipeRefresh);
            } catch (NoSuchFieldException e) {
                searchIconFailed = true;
                ExceptionLogger.log(e);

            } catch (IllegalAccessException e) {
                searchIconFailed = true;
                ExceptionLogger.log(e);
            }
        }
        if (!searchIconFailed) {
            // show the zoom in icon
            final int size = (int) (getResources().getDisplayMetrics().density * 24);
            final Drawable d = DrawableCompat.wrap(getResources().getDrawable(cardSpring.getEndValue() == 0 ? R.drawable.ic_zoom_out_map_black_24dp : R.drawable.ic_keyboard_black_24dp)).mutate();
            d.setBounds(0, 0, size, size);
            DrawableCompat.setTint(d, getResources().getColor(R.color.black_20));
            searchIcon.setImageDrawable(d);
            searchIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
    }

    // Same lookup as updateSearchIcon; clearing the image lets cacheClearTask release it.
    private void clearSearchIcon() {
        if (searchIcon == null && !searchIconFailed) {
            try {
                Field searchField = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
                searchField.setAccessible(true);
                searchIcon = (ImageView) searchField.get(swipeRefresh);
            } catch (NoSuchFieldException e) {
                searchIconFailed = true;
                ExceptionLogger.log(e);

            } catch (IllegalAccessException e) {
                searchIconFailed = true;
                ExceptionLogger.log(e);
            }
        }
        if (!searchIconFailed) {
            searchIcon.setImageDrawable(null);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!isEnabled()) {
            return false;
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() != KeyEvent.ACTION_UP) {
                if (searchBox.getText().length() > 0) {
                    searchBox.setText(null);
                    fakeFocus.requestFocus();
                } else if (!(t9Spring.getEndValue() == 0) && t9Visible) {
                    hideT9Pad(true);
                } else if (drawerLayout.isDrawerOpen(GravityCompat.START) && !drawerOpening) {
                    drawerLayout.closeDrawers();
                } else {
                    closeMiniMode(true);
                }
            }
        } else if ((event.getKeyCode() == KeyEvent.KEYCODE_HOME) ||
                (event.getKeyCode() == KeyEvent.KEYCODE_MOVE_HOME)) {
            if (event.getAction() != KeyEvent.ACTION_UP) {
                closeMiniMode(true);
            }
        } else {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    // Ends any edit mode, drops the intent and all query state, and slides to screenHeight.
    // Disabling stops key handling; the loader and list listeners are removed, the adapter
    // detached, cacheClearTask scheduled in a SwipeUpService host, and that service told the
    // drawer closed.
    public final void closeMiniMode(boolean animated) {
        resetSearch();
        pendingIntent = null;

        findViewById(R.id.fake).requestFocus();
        finishOnClose = true;
        focusScheduled = false;
        searchBox.setText(null);
        clipboardSpring.setCurrentValue(0d);
        openLinkButton.setVisibility(GONE);
        drawerLayout.closeDrawers();
        if (selectedFilter != null) {
            selectedFilter.setSelected(false);
            selectedFilter = null;
        }
        // Zero velocity so a previous fling does not carry into the close animation.
        slideSpring.setVelocity(0);
        if (animated) {
            slideSpring.setEndValue(screenHeight);
        } else {
            slideSpring.setCurrentValue(screenHeight);
        }
        setEnabled(false);
        inputDigits = new StringBuilder();
        t9Pad.setInput(inputDigits.toString());

        AppLoaderService.clearListener();
        AppList.setUpdateListener(null);

        // keep all laid out apps in cache.
        if (appGrid != null && appGrid.getLayoutManager() != null) {
            // Example: first visible 0 and last 23 raise 8 to 23; a smaller span never lowers it.
            cachedAppCount = Math.max(appGrid.getGridLayoutManager().findLastVisibleItemPosition() -
                            appGrid.getGridLayoutManager().findFirstVisibleItemPosition()
                    , cachedAppCount);
        }
        if (appGrid != null) {
            appGrid.setAdapter(null);
        }
        // open() cancels this task, so reopening within 5 s (low memory) or 30 s keeps the cache.
        if (ContextUtils.findContext(getContext(), SwipeUpService.class) != null) {
            if (AppSwapApplication.lowMemoryMode) {
                mHandler.postDelayed(cacheClearTask, 5000);
            } else {
                mHandler.postDelayed(cacheClearTask, 30000);
            }
        }

        if (!AppSwapApplication.notificationEnabled) {
            final SwipeUpService service = ContextUtils.findContext(getContext(), SwipeUpService.class);
            if (service != null) {
                service.setDrawerOpen(false);
            }
        }
        swipeUpBound = false;
    }

    public final void open(final boolean animated, final Intent intent) {
        // Opening needs ViewCompat.isLaidOut(this) to return true; until then the whole method is deferred to the
        // next global layout pass.
        if (!ViewCompat.isLaidOut(MiniModeView.this)) {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // Up to nine retried calls; the tenth failed pass logs and gives up.
                    layoutRetries++;
                    if (layoutRetries < 10) {
                        open(animated, intent);
                    } else {
                        ExceptionLogger.log(new IllegalStateException("unable to laid out the view after " + layoutRetries + " retry"));
                    }
                }
            });
        } else {
            if (dialpadButton.getDrawable() == null) {
                applyThemeIcons();
            }
            appGrid.open();
            try {
                // Used Java heap and native heap in whole MB by integer division; 52,428,800 bytes
                // gives 50.
                long javaMemory = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024;
                long nativeMemory = Debug.getNativeHeapAllocatedSize() / 1024 / 1024;
                Crashlytics.setLong("mem_java_heap", javaMemory);
                Crashlytics.setLong("mem_native_heap", nativeMemory);
                Crashlytics.setString("mem_class", memoryClassLabel);
                AppSwapApplication.logEvent(new CustomEvent("drawer_memory")
                        .putCustomAttribute("mem_java_heap", javaMemory)
                        .putCustomAttribute("mem_native_heap", nativeMemory)
                        .putCustomAttribute("mem_class", memoryClassLabel));
                AppSwapApplication.logEvent(new CustomEvent("drawer_open")
                        .putCustomAttribute("mode", ContextUtils.unwrapContext(getContext()) instanceof SwipeUpService ? "floating" : "activity")
                        .putCustomAttribute("mini", String.valueOf(AppSwapApplication.miniModeEnabled))
                        .putCustomAttribute("no_bar", String.valueOf(AppSwapApplication.noBar))
                        .putCustomAttribute("sort", String.valueOf(AppSwapApplication.sortMode))
                        .putCustomAttribute("big_icon", String.valueOf(AppSwapApplication.bigIcons))
                        .putCustomAttribute("badge", String.valueOf(AppSwapApplication.showBadges))
                        .putCustomAttribute("theme", String.valueOf(ThemeActivity.getCurrentTheme().name.replaceAll("0", "").replaceAll("1", "").replaceAll("2", "").replaceAll("3", "")))
                        .putCustomAttribute("cold_Start", String.valueOf(AppSwapApplication.coldStart))
                        .putCustomAttribute("notification", String.valueOf(AppSwapApplication.notificationEnabled))
                );
            } catch (Throwable t) {
                ExceptionLogger.log(t);
            }

            AppSwapApplication.coldStart = false;
            customCard.reset();
            layoutRetries = 0;
            // Starts hidden; onSpringUpdate shows the view once the slide spring moves off the
            // closed position.
            setVisibility(GONE);
            pendingIntent = intent;
            // Cancels a cache trim still pending from the last close.
            mHandler.removeCallbacks(cacheClearTask);

            freeBanner.setVisibility(AppSwapApplication.isPremium(getContext()) ? View.GONE : View.VISIBLE);
            freeBannerClick.setVisibility(AppSwapApplication.isPremium(getContext()) ? View.GONE : View.VISIBLE);

            miniMode = AppSwapApplication.miniModeEnabled;
            updateCardHeight();
            openLinkButton.setVisibility(GONE);

            // Swipe up always opens a full-size card; mini mode starts collapsed otherwise.
            if (!isSwipeUp() && miniMode) {
                resetToCardMode();
            } else {
                expandCard(false);
            }
            // Bars show only outside swipe up with noBar off.
            if (!isSwipeUp() && !AppSwapApplication.noBar) {
                toolbar.setVisibility(VISIBLE);
                bottomBar.setVisibility(VISIBLE);
            } else {
                toolbar.setVisibility(GONE);
                bottomBar.setVisibility(GONE);
            }

            // RIGHT puts the keyboard button first and the dialpad last, any other gravity the
            // reverse; removing before adding keeps each button in the bar once.
            if (edgeGravity == Gravity.RIGHT) {
                bottomBar.removeView(dialpadButton);
                bottomBar.removeView(keyboardButton);
                bottomBar.addView(keyboardButton, 0);
                bottomBar.addView(dialpadButton);
            } else {
                bottomBar.removeView(dialpadButton);
                bottomBar.removeView(keyboardButton);
                bottomBar.addView(dialpadButton, 0);
                bottomBar.addView(keyboardButton);
            }

            // Runs now when data is ready, or later as the application's load callback. It does
            // nothing unless the slide spring still targets 0, so a view closed during loading
            // stays untouched. Without an adapter it builds one: the plain list for swipe up, the
            // search list in mini mode, the plain list otherwise.
            final AppSwapApplication.LoadCallback showApps = new AppSwapApplication.LoadCallback() {
                @Override
                public void onLoaded() {
                    if (slideSpring.getEndValue() == 0) {
                        if (loadingView != null) {
                            loadingView.setVisibility(View.GONE);
                        }
                        if (appGrid.getAdapter() == null) {
                            if (isSwipeUp()) {
                                final AppList.AppListLoader loader = new AppList.AppListLoader();
                                loader.contactFilter = false;
                                loader.hiddenFilter = false;
                                appGrid.setAdapter(new AppListAdapter(loader.buildList(), appGrid.getGridLayoutManager().getSpanCount()));
                            } else if (miniMode) {
                                appGrid.setAdapter(new AppListAdapter(getAppForSearch(), appGrid.getGridLayoutManager().getSpanCount()));
                            } else {
                                final AppList.AppListLoader loader = new AppList.AppListLoader();
                                loader.contactFilter = false;
                                loader.hiddenFilter = false;
                                appGrid.setAdapter(new AppListAdapter(loader.buildList(), appGrid.getGridLayoutManager().getSpanCount()));
                            }
                            appGrid.getAdapter().setMiniMode(miniMode);
                            if (miniMode) {
                                showT9Pad(false);
                            }
                        }
                        appGrid.setVisibility(View.VISIBLE);
                        // List updates now reach onChange until closeMiniMode removes the
                        // listener.
                        AppList.setUpdateListener(MiniModeView.this);
                    }
                }
            };
            EdgeLaunchActivity.refreshTrialState();
            // An unanimated open jumps the spring to 0 and shows the view at once.
            if (!animated) {
                slideSpring.setCurrentValue(0);
                slideSpring.setEndValue(0);
                setVisibility(VISIBLE);
            } else {
                slideSpring.setEndValue(0);
            }
            setEnabled(true);

            if (AppSwapApplication.getInstance().dataReady) {
                showApps.onLoaded();
                if (isSwipeUp()) {
                    t9Visible = true;
                } else {
                    // T9 input or mini mode shows the pad at once and sets t9Visible false, so
                    // back then closes the view instead of hiding the pad.
                    if (AppSwapApplication.inputMode.equals("t9") || miniMode) {
                        showT9Pad(false);
                        t9Visible = false;
                        if (!AppSwapApplication.noBar) {
                            toolbar.setVisibility(VISIBLE);
                            bottomBar.setVisibility(VISIBLE);
                        }
                    } else {
                        t9Visible = true;
                    }

                    // Focus is requested once per open; a view not yet visible waits 100 ms, after
                    // which focusRequest polls.
                    if (!focusScheduled) {
                        if (!AppSwapApplication.noBar) {
                            toolbar.setVisibility(VISIBLE);
                            bottomBar.setVisibility(VISIBLE);
                        }
                        if (getVisibility() != VISIBLE) {
                            postDelayed(focusRequest, 100);
                        } else {
                            post(focusRequest);
                        }
                        focusScheduled = true;
                    }
                }
            } else {
                // Data not ready: the progress views are inflated once, the grid and T9 pad are
                // hidden behind the loading view, and onProgress plus the stored load callback
                // take over.
                if (progressBar == null) {
                    if (findViewById(R.id.stub_progress) != null) {
                        ((ViewStub) findViewById(R.id.stub_progress)).inflate();
                    }
                    progressBar = ((ProgressBar) findViewById(R.id.progressbar));
                    final int primaryColor = ThemeActivity.getCurrentTheme().primaryColor;
                    // The default theme colours the spinner blue; other themes use their primary
                    // colour.
                    final int color = ThemeActivity.getCurrentTheme().isDefault()
                            ? getResources().getColor(R.color.blue_primary) : primaryColor;
                    progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);

                    loadingView = findViewById(R.id.loading);
                    loadingLabel = (TextView) findViewById(R.id.loading_label);
                    loadingSubLabel = (TextView) findViewById(R.id.loading_sub_label);
                    ThemeActivity.getCurrentTheme().applyTextColor(loadingLabel, ThemeActivity.getCurrentTheme().primaryColor);
                    ThemeActivity.getCurrentTheme().applyTextColor(loadingSubLabel, ThemeActivity.getCurrentTheme().primaryColor);

                    if (ThemeActivity.getCurrentTheme().alpha == 255) {
                        loadingView.setBackgroundColor(ThemeActivity.getCurrentTheme().cardsColor);
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    t9Wrapper.setElevation(0);
                    notificationLayout.setElevation(0);
                    bottomBar.setElevation(0);
                    toolbar.setElevation(0);
                }
                appGrid.setVisibility(GONE);
                loadingView.setVisibility(View.VISIBLE);
                AppLoaderService.setListener(this);
                AppSwapApplication.getInstance().loadCallback = showApps;
                t9Wrapper.setVisibility(GONE);
                t9Spring.setCurrentValue(0);
                t9Visible = true;
            }
            // Tells the service the drawer is open unless onDown already did in this gesture.
            if (!AppSwapApplication.notificationEnabled && !swipeUpBound) {
                final SwipeUpService service = ContextUtils.findContext(getContext(), SwipeUpService.class);
                if (service != null) {
                    service.setDrawerOpen(true);
                }
                swipeUpBound = true;
            }
            try {
                drawerMenu.getAdapter().notifyDataSetChanged();
            } catch (Exception e) {
                ExceptionLogger.log(e);
            }

            AppSwapApplication.onUserActivity();
        }
    }

    private void getClipboard() {
        if (AppSwapApplication.clipboardEnabled) {
            String text = null;
            CharSequence sequence = UiUtils.getClipboardText(getContext());
            if (sequence != null && !TextUtils.equals(MiniModeView.lastClipboardText, String.valueOf(sequence))) {
                try {
                    text = sequence.toString().replace("\n", " ");
                    clipboardView.setAutoLinkMask(Linkify.ALL);
                    clipboardView.setText(text);
                    if (clipboardView.getText() instanceof Spannable) {
                        Spannable span = ((Spannable) clipboardView.getText());
                        URLSpan[] spans = span.getSpans(0, clipboardView.getText().length(), URLSpan.class);
                        if (spans != null && spans.length == 1) {
                            for (URLSpan urlSpan : spans) {
                                URLSpanNewTask newTask = new URLSpanNewTask(urlSpan.getURL(), new Runnable() {
                                    @Override
                                    public void run() {
                                        closeMiniMode(true);
                                    }
                                });
                                text = sequence.subSequence(span.getSpanStart(urlSpan), span.getSpanEnd(urlSpan)).toString().replace("\n", " ").replace("http://", "");
                                span = new SpannableString(text);
                                span.setSpan(newTask, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                clipboardView.setAutoLinkMask(0);
                                clipboardView.setText(span, TextView.BufferType.SPANNABLE);
                                if (!TextUtils.isEmpty(clipboardView.getText())) {
                                    openLinkButton.setVisibility(VISIBLE);
                                } else {
                                    clipboardView.setAutoLinkMask(0);
                                    clipboardView.setText(null);
                                }
                            }
                        }
                    }
                    // The raw text is kept for the clear button, also when no link was found.
                    clipboardContent = String.valueOf(sequence);
                } catch (NullPointerException e) {
                    ExceptionLogger.log(e);
                    openLinkButton.setVisibility(GONE);
                }
            }
        } else {
            openLinkButton.setVisibility(GONE);
        }
    }

    public final void expandCard(boolean animated) {
        // Full-size state: T9 digits cleared and the pad hidden instantly, grid direction taken
        // from the reverse setting, card spring to 1 (jumped when not animated), mini mode off. It
        // also refreshes the clipboard strip, the pull icon and the colour dot labels from the
        // "<colour>.tag" preferences.
        inputDigits = new StringBuilder();
        t9Pad.setInput(inputDigits.toString());
        hideT9Pad(false);
        appGrid.getGridLayoutManager().setReverseLayout(AppSwapApplication.reverseLayout);
        if (!animated) {
            cardSpring.setCurrentValue(1);
        }
        cardSpring.setEndValue(1);
        miniMode = false;
        if (appGrid.getAdapter() != null) {
            appGrid.getAdapter().setMiniMode(miniMode);
        }
        customCard.setMiniMode(miniMode);
        getClipboard();
        updateSearchIcon();

        greenFilter.setText(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("green.tag", null));
        grayFilter.setText(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("gray.tag", null));
        yellowFilter.setText(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("yellow.tag", null));
        redFilter.setText(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("red.tag", null));
        blueFilter.setText(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("blue.tag", null));
    }

    public void resetToCardMode() {

        // Collapsed state: the card spring jumps to 0 and the T9 pad is shown instantly before
        // mini mode is switched on everywhere.
        cardSpring.setCurrentValue(0d);
        showT9Pad(false);
        // Collapsed mode always passes true to setReverseLayout, whatever reverseGrid holds.
        appGrid.getGridLayoutManager().setReverseLayout(true);
        cardSpring.setEndValue(0d);
        miniMode = true;
        if (appGrid.getAdapter() != null) {
            appGrid.getAdapter().setMiniMode(miniMode);
        }
        customCard.setMiniMode(miniMode);
        updateSearchIcon();
    }

    /**
     * Sizes the T9 pad, applies the theme colors and wires the T9 keys.
     */
    private void applyTheme() {

        // change t9key line height
        t9Table = (ViewGroup) t9Pad.findViewById(R.id.t9_table);
        t9Height = 0;
        // All four cells of every row get the row height, but each row adds it to t9Height once,
        // at j == 0; four rows of 96 px give 384. Every row needs at least four children.
        for (int i = 0; i < t9Table.getChildCount(); i++) {
            for (int j = 0; j < 4; j++) {
                ((ViewGroup) t9Table.getChildAt(i)).getChildAt(j).getLayoutParams().height = (int) getResources().getDimension(R.dimen.t9_mini_row_height);
                if (j == 0) {
                    t9Height += (int) getResources().getDimension(R.dimen.t9_mini_row_height);
                }
            }
        }

        t9Table.getLayoutParams().height = t9Height;
        t9Pad.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        t9Wrapper.getLayoutParams().height = t9Height;

        ThemeActivity.getCurrentTheme().applyTextColor(clipboardView, ThemeActivity.getCurrentTheme().primaryColor);
        clipboardView.setLinkTextColor(clipboardView.getTextColors());
        accentColor = ThemeActivity.getCurrentTheme().primaryColor;
        // applyThemeIcons sets iconTint, which the search box and T9 labels below read, so it must
        // run first.
        applyThemeIcons();

        // Themes with an alpha under 220 drop the card shadow.
        if (ThemeActivity.getCurrentTheme().alpha < 220) {
            mainCard.setCardElevation(0);
        } else {
            mainCard.setCardElevation(getResources().getDimensionPixelSize(R.dimen.cardview_elevation));
        }

        ThemeActivity.getCurrentTheme().applyTextColors(searchBox, ThemeActivity.getCurrentTheme().primaryColor, iconTint);
        // Opaque themes paint every section with the card colour; translucent ones clear the
        // section backgrounds and give the card its colour at the theme alpha, e.g. alpha 200 on
        // white gives argb(200, 255, 255, 255).
        if (ThemeActivity.getCurrentTheme().alpha == 255) {
            appGrid.setBackgroundColor(ThemeActivity.getCurrentTheme().cardsColor);
            findViewById(R.id.toolbar).setBackgroundColor(ThemeActivity.getCurrentTheme().cardsColor);
            t9Wrapper.setBackgroundColor(ThemeActivity.getCurrentTheme().cardsColor);
            bottomBar.setBackgroundColor(ThemeActivity.getCurrentTheme().cardsColor);
            notificationLayout.setBackgroundColor(ThemeActivity.getCurrentTheme().cardsColor);
            mainCard.setCardBackgroundColor(ThemeActivity.getCurrentTheme().cardsColor);
        } else {
            findViewById(R.id.toolbar).setBackground(null);
            appGrid.setBackground(null);
            findViewById(R.id.toolbar).setBackground(null);
            t9Wrapper.setBackground(null);
            bottomBar.setBackground(null);
            notificationLayout.setBackground(null);
            mainCard.setCardBackgroundColor(Color.argb(ThemeActivity.getCurrentTheme().alpha,
                    Color.red(ThemeActivity.getCurrentTheme().cardsColor),
                    Color.green(ThemeActivity.getCurrentTheme().cardsColor),
                    Color.blue(ThemeActivity.getCurrentTheme().cardsColor)));
        }

        t9Table.setBackgroundColor(Color.TRANSPARENT);
        ThemeActivity.getCurrentTheme().applyTextColor(((TextView) t9Table.findViewById(R.id.t9_text_1)), iconTint);
        ThemeActivity.getCurrentTheme().applyTextColor(((TextView) t9Table.findViewById(R.id.t9_text_2)), iconTint);
        ThemeActivity.getCurrentTheme().applyTextColor(((TextView) t9Table.findViewById(R.id.t9_text_3)), iconTint);
        ThemeActivity.getCurrentTheme().applyTextColor(((TextView) t9Table.findViewById(R.id.t9_text_4)), iconTint);
        ThemeActivity.getCurrentTheme().applyTextColor(((TextView) t9Table.findViewById(R.id.t9_text_5)), iconTint);
        ThemeActivity.getCurrentTheme().applyTextColor(((TextView) t9Table.findViewById(R.id.t9_text_6)), iconTint);
        ThemeActivity.getCurrentTheme().applyTextColor(((TextView) t9Table.findViewById(R.id.t9_text_7)), iconTint);
        ThemeActivity.getCurrentTheme().applyTextColor(((TextView) t9Table.findViewById(R.id.t9_text_8)), iconTint);
        ThemeActivity.getCurrentTheme().applyTextColor(((TextView) t9Table.findViewById(R.id.t9_text_9)), iconTint);

        // One listener for all T9 keys. Keys act only with an adapter and data ready, and a digit
        // is accepted while at most five are typed, so at six digits only backspace and submit
        // work. With no digits yet, a key first loads the search list; digit keys do nothing on an
        // empty list.
        View.OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSwapApplication.onUserActivity();
                if (appGrid != null && appGrid.getAdapter() != null && AppSwapApplication.getInstance().dataReady && (inputDigits.length() <= 5 || view.getId() == R.id.t9_backspace || view.getId() == R.id.t9_submit)) {
                    if (inputDigits.length() == 0) {
                        appGrid.getAdapter().setApps(getAppForSearch(), true);
                    }
                    final int size = appGrid.getAdapter().getItemCount();
                    switch (view.getId()) {
                        case R.id.t9_1:
                            if (size == 0) {
                                return;
                            }
                            inputDigits.append("1");
                            break;
                        case R.id.t9_2:
                            if (size == 0) {
                                return;
                            }
                            inputDigits.append("2");
                            break;
                        case R.id.t9_3:
                            if (size == 0) {
                                return;
                            }
                            inputDigits.append("3");
                            break;
                        case R.id.t9_4:
                            if (size == 0) {
                                return;
                            }
                            inputDigits.append("4");
                            break;
                        case R.id.t9_5:
                            if (size == 0) {
                                return;
                            }
                            inputDigits.append("5");
                            break;
                        case R.id.t9_6:
                            if (size == 0) {
                                return;
                            }
                            inputDigits.append("6");
                            break;
                        case R.id.t9_7:
                            if (size == 0) {
                                return;
                            }
                            inputDigits.append("7");
                            break;
                        case R.id.t9_8:
                            if (size == 0) {
                                return;
                            }
                            inputDigits.append("8");
                            break;
                        case R.id.t9_9:
                            if (size == 0) {
                                return;
                            }
                            inputDigits.append("9");
                            break;
                        case R.id.t9_backspace:
                            if (inputDigits.toString().length() > 0) {
                                if (AppSwapApplication.backspaceClearsAll) {
                                    inputDigits = new StringBuilder();
                                    appGrid.getAdapter().clearFilter(false);
                                } else {
                                    inputDigits.deleteCharAt(inputDigits.toString().length() - 1);
                                    appGrid.getAdapter().clearFilter(false);
                                }
                            }
                            break;
                        // Toggles between "alpha" and "cyrillic"; entered digits are dropped.
                        case R.id.t9_lang: {
                            inputDigits = new StringBuilder();
                            appGrid.getAdapter().clearFilter(false);
                            AppSwapApplication.trackEvent("t9", "lang", t9Pad.toggleLanguage());
                            break;
                        }
                        case R.id.t9_submit:
                            // Submit launches the first app only with digits and results;
                            // otherwise it returns without touching the pad or filter.
                            if (size != 0 && inputDigits.toString().length() > 0) {
                                final AppItem app = appGrid.getAdapter().getFirstApp();
                                AppGridView.launchApp(MiniModeView.this, getContext(), app, false);
                                break;
                            }
                            return;
                        default:
                            return;
                    }
                    // After any key, no digits restore the full list with T9 matching off;
                    // otherwise the digits filter the list.
                    t9Pad.setInput(inputDigits.toString());
                    if (inputDigits.length() == 0) {
                        appGrid.getAdapter().t9Enabled = false;
                        final AppListAdapter adapter = appGrid.getAdapter();
                        final AppList.AppListLoader loader = new AppList.AppListLoader();
                        loader.contactFilter = false;
                        loader.hiddenFilter = false;
                        adapter.setApps(loader.buildList(), true);
                    } else {
                        appGrid.getAdapter().t9Enabled = true;
                        appGrid.getAdapter().filter(AppList.AppListLoader.getRealm(), inputDigits.toString(), appGrid, false);
                    }
                }
            }
        };
        ((View) t9Table.findViewById(R.id.t9_text_1).getParent().getParent()).setOnClickListener(listener);
        ((View) t9Table.findViewById(R.id.t9_text_2).getParent().getParent()).setOnClickListener(listener);
        ((View) t9Table.findViewById(R.id.t9_text_3).getParent().getParent()).setOnClickListener(listener);
        ((View) t9Table.findViewById(R.id.t9_text_4).getParent().getParent()).setOnClickListener(listener);
        ((View) t9Table.findViewById(R.id.t9_text_5).getParent().getParent()).setOnClickListener(listener);
        ((View) t9Table.findViewById(R.id.t9_text_6).getParent().getParent()).setOnClickListener(listener);
        ((View) t9Table.findViewById(R.id.t9_text_7).getParent().getParent()).setOnClickListener(listener);
        ((View) t9Table.findViewById(R.id.t9_text_8).getParent().getParent()).setOnClickListener(listener);
        ((View) t9Table.findViewById(R.id.t9_text_9).getParent().getParent()).setOnClickListener(listener);

        // Unlike the digit keys above, which take the listener on each label's grandparent view,
        // these keys take it on their own ids.
        t9Table.findViewById(R.id.t9_backspace).setOnClickListener(listener);
        t9Table.findViewById(R.id.t9_lang).setOnClickListener(listener);
        t9Table.findViewById(R.id.t9_submit).setOnClickListener(listener);

        // The secondary labels of each key use the same icon tint.
        ThemeActivity.getCurrentTheme().applyTextColor((TextView) t9Table.findViewById(R.id.t9_text_1_aaa), iconTint);
        ThemeActivity.getCurrentTheme().applyTextColor((TextView) t9Table.findViewById(R.id.t9_text_2_aaa), iconTint);
        ThemeActivity.getCurrentTheme().applyTextColor((TextView) t9Table.findViewById(R.id.t9_text_3_aaa), iconTint);
        ThemeActivity.getCurrentTheme().applyTextColor((TextView) t9Table.findViewById(R.id.t9_text_4_aaa), iconTint);
        ThemeActivity.getCurrentTheme().applyTextColor((TextView) t9Table.findViewById(R.id.t9_text_5_aaa), iconTint);
        ThemeActivity.getCurrentTheme().applyTextColor((TextView) t9Table.findViewById(R.id.t9_text_6_aaa), iconTint);
        ThemeActivity.getCurrentTheme().applyTextColor((TextView) t9Table.findViewById(R.id.t9_text_7_aaa), iconTint);
        ThemeActivity.getCurrentTheme().applyTextColor((TextView) t9Table.findViewById(R.id.t9_text_8_aaa), iconTint);
        ThemeActivity.getCurrentTheme().applyTextColor((TextView) t9Table.findViewById(R.id.t9_text_9_aaa), iconTint);


    }

    private void applyThemeIcons() {
        // Card icons reload only for the cards contentView currently holds.
        if (contentView.endCard != null) {
            contentView.endCard.loadIcons();
        }
        if (contentView.startCard != null) {
            contentView.startCard.loadIcons();
        }

        drawerIcon.setImageDrawable(ThemeActivity.getCurrentTheme().tint(getResources().getDrawable(R.drawable.ic_menu_black_36dp), ThemeActivity.getCurrentTheme().primaryColor));
        dialpadButton.setImageDrawable(ThemeActivity.getCurrentTheme().tint(getResources().getDrawable(R.drawable.ic_dialpad_black_24dp), ThemeActivity.getCurrentTheme().primaryColor));
        openLinkButton.setImageDrawable(ThemeActivity.getCurrentTheme().tint(getResources().getDrawable(R.drawable.ic_open_in_browser_black_24dp), ThemeActivity.getCurrentTheme().primaryColor));
        keyboardButton.setImageDrawable(ThemeActivity.getCurrentTheme().tint(getResources().getDrawable(R.drawable.ic_keyboard_black_24dp), ThemeActivity.getCurrentTheme().primaryColor));
        clipboardClearButton.setImageDrawable(ThemeActivity.getCurrentTheme().tint(getResources().getDrawable(R.drawable.ic_clear_black_24dp), ThemeActivity.getCurrentTheme().primaryColor));

        // dark primary colors tint the T9 icons themselves, light ones use the secondary color
        float[] hsv = new float[3];
        // The V of HSV decides: black (0) keeps the primary colour, white (1.0) switches to the
        // secondary colour.
        Color.colorToHSV(ThemeActivity.getCurrentTheme().primaryColor, hsv);
        iconTint = hsv[2] < 0.4f ? ThemeActivity.getCurrentTheme().primaryColor : ThemeActivity.getCurrentTheme().secondaryColor;

        backspaceIcon.setImageDrawable(ThemeActivity.getCurrentTheme().tint(getResources().getDrawable(R.drawable.ic_backspace_black_24dp), iconTint));
        submitIcon.setImageDrawable(ThemeActivity.getCurrentTheme().tint(getResources().getDrawable(R.drawable.ic_done_black_24dp), iconTint));
        langIcon.setImageDrawable(ThemeActivity.getCurrentTheme().tint(getResources().getDrawable(R.drawable.ic_language_black_24dp), iconTint));
    }

    public void onCloseSystemDialogs(String reason) {
        // Dismisses each tracked dialog still showing, hiding its keyboard first, and each tracked
        // popup menu, empties both registries, then closes with animation.
        UiUtils.hideKeyboard(searchBox);
        for (Dialog dialog : openDialogs.keySet()) {
            if (dialog != null && dialog.isShowing()) {
                if (dialog.getCurrentFocus() != null) {
                    UiUtils.hideKeyboard(dialog.getCurrentFocus());
                }
                dialog.dismiss();
            }
        }
        openDialogs.clear();

        for (PopupMenu popupMenu : openMenus.keySet()) {
            if (popupMenu != null) {
                popupMenu.dismiss();
            }
        }
        openMenus.clear();

        closeMiniMode(true);
    }

    public void setEdgeGravity(int edgeGravity) {
        this.edgeGravity = edgeGravity;
    }

    @Override
    public final void onProgress(int total, int arrived, String name) {
        // Integer percent of arrived over total: 1 of 4 gives 25, 2 of 3 gives 66 after
        // truncation.
        final int current = (int) (100f / total * arrived);
        if (loadingLabel != null) {
            loadingLabel.setText(current + " %");
            loadingSubLabel.setText(name == null ? null : name);
            loadingLabel.setVisibility(View.VISIBLE);
            loadingSubLabel.setVisibility(View.VISIBLE);
            // Reaching 100 reveals cardWrapper and hides the loading view.
            if (current == 100) {
                cardWrapper.setVisibility(VISIBLE);
                loadingView.setVisibility(View.GONE);
            }
        }
    }


    public final void showDialog(Dialog dialog) {
        // Outside an Activity the dialog needs the overlay window type to appear.
        if (!(ContextUtils.unwrapContext(getContext()) instanceof Activity)) {
            dialog.getWindow().setType(SwipeUpService.overlayWindowType);
        }
        openDialogs.put(dialog, dialog.toString());
        dialog.show();
    }

    public final String getStringExtra(String name) {
        // Null when open() got no intent or the view has been closed.
        return pendingIntent != null ? pendingIntent.getStringExtra(name) : null;
    }

    public AppGridView getGrid() {
        return appGrid;

    }

    public String getSelectedTag() {
        return selectedTag;
    }

    public ViewGroup bottomBar;
    public AppGridView appGrid;

    // Debounced target of onChange: syncs t9Enabled with inputDigits, reapplies any active filter
    // text with options, then refreshes the adapter.
    private Runnable refreshTask = new Runnable() {
        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        public void run() {
            if (appGrid != null && appGrid.getAdapter() != null) {
                appGrid.getAdapter().t9Enabled = inputDigits != null && inputDigits.length() > 0;
                final AppListAdapter adapter = appGrid.getAdapter();
                final Realm realm = AppList.AppListLoader.getRealm();
                if (adapter.filterText != null) {
                    adapter.filterWithOptions(realm, adapter.filterText, false, appGrid, true);
                }
                appGrid.getAdapter().refresh(false);
            }
        }
    };


    // Set by applyThemeIcons from the brightness of the primary colour; 0 until then.
    private int iconTint;
    private boolean drawerOpening;

}
