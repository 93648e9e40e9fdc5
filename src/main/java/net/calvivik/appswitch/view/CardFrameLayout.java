/*
 * Lets the user drag a main card sideways to reveal a shortcut icon drawn beside it, and launches
 * that shortcut's app when the drag is flung far enough in the same direction. Touches go through
 * a GestureDetector: onScroll adds up horizontal distance, picks a side once a threshold is passed
 * and moves the main card, while that side's CardSide icon follows at a damped offset. On release
 * or fling, the card's translation is handed to one shared Rebound spring, whose updates move the
 * card and icon and trigger the launch once it reaches the screen edge. setActive must run before
 * any of this, because it builds the detector, both sides and the spring listener. Drops in
 * measured height are also reported to a KeyboardListener as the keyboard showing.
 */
package net.calvivik.appswitch.view;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;

import java.util.ArrayList;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.activity.ThemeActivity;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppInstalled;
import net.calvivik.appswitch.realm.AppIconLoader;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.realm.AppList;
import net.calvivik.appswitch.realm.AppRepository;
import net.calvivik.appswitch.service.SwipeUpService;
import net.calvivik.appswitch.util.ContextUtils;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.Threads;
import net.calvivik.appswitch.util.UiUtils;

/**
 * View to display app shortcuts to the sides when swiped.
 */
public class CardFrameLayout extends FrameLayout implements GestureDetector.OnGestureListener, SpringListener {

    /**
     * Both sides are null until setActive enables the view, which is why most uses below check for
     * null.
     */
    public CardSide endCard;
    public CardSide startCard;
    private GestureDetector gestureDetector;

    /**
     * Pixel distance the accumulated horizontal scroll must exceed before a side is chosen.
     */
    private float swipeThreshold;
    /**
     * Sum of the detector's distanceX since the last down; distanceX is previous minus current
     * position, so this grows positive as the finger moves left.
     */
    private float scrollOffset;
    /**
     * NO_GRAVITY until the gesture's direction is decided; START or END once a side is engaged;
     * TOP marks a vertical gesture or a side with no apps, and it blocks any side from being
     * chosen for the rest of the gesture.
     */
    private int activeGravity = Gravity.NO_GRAVITY;
    /**
     * Its value is the main card's X translation; drag release, fling and bounce-back all drive
     * this same spring.
     */
    public Spring spring = SpringSystem.create().createSpring();
    /**
     * Set only by setActive; while false, touches, measuring and drawing fall back to plain
     * FrameLayout behaviour.
     */
    private boolean enabled = false;
    /**
     * Set once a fling to a side starts; from then every touch goes to super until setActive
     * clears it.
     */
    private boolean animating = false;
    /**
     * Tells onSpringUpdate to launch the engaged side's app when the spring reaches its end value.
     */
    private boolean launchPending;
    /**
     * Lets the release handler skip the bounce-back when onFling has already handled the gesture.
     */
    private boolean flung;
    private FrameLayout mainCard;
    /**
     * Largest height measured while enabled; a smaller current height is read as the keyboard
     * taking space.
     */
    private int maxHeight = 0;
    /**
     * Last state reported to the listener, so it hears only changes.
     */
    private boolean keyboardShown = false;
    private KeyboardListener keyboardListener;

    private final Paint bitmapPaint = new Paint();
    /**
     * Fill for the disc behind each side icon, taking the theme's background colour and alpha when
     * the view is built.
     */
    private final Paint circlePaint;

    public CardFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        bitmapPaint.setAntiAlias(true);

        circlePaint = new Paint();
        circlePaint.setColor(ThemeActivity.getCurrentTheme().backgroundColor);
        circlePaint.setAlpha(ThemeActivity.getCurrentTheme().alpha);
        circlePaint.setAntiAlias(true);
        init();
    }

    public CardFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bitmapPaint.setAntiAlias(true);

        circlePaint = new Paint();
        circlePaint.setColor(ThemeActivity.getCurrentTheme().backgroundColor);
        circlePaint.setAlpha(ThemeActivity.getCurrentTheme().alpha);
        circlePaint.setAntiAlias(true);
        init();
    }

    public void setKeyboardListener(KeyboardListener listener) {
        keyboardListener = listener;
    }

    /**
     * A clickable view keeps getting the rest of a touch sequence in onTouchEvent after
     * ACTION_DOWN.
     */
    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Empty on purpose; the listener only makes the view clickable
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The enabled check ensures both sides exist before they are re-placed for the new size.
        if (enabled) {
            endCard.updatePosition();
            startCard.updatePosition();

            // maxHeight only grows, so it keeps the keyboard-free height; e.g. after 1800 px a new
            // height of 1100 px makes onMeasure report the keyboard shown.
            maxHeight = Math.max(maxHeight, getMeasuredHeight());

            (new Object[1])[0] = maxHeight + " " + getMeasuredHeight();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // maxHeight stays 0 until a size change while enabled, so no keyboard state is reported
        // before that.
        if (enabled && maxHeight > 0 && keyboardListener != null) {
            if (maxHeight != getMeasuredHeight()) {
                if (!keyboardShown) {
                    keyboardListener.onKeyboardVisibilityChanged(true);
                    keyboardShown = true;
                }
            } else {
                if (keyboardShown) {
                    keyboardListener.onKeyboardVisibilityChanged(false);
                    keyboardShown = false;
                }
            }
        }
    }

    public void setActive(boolean active) {
        // Both the argument and the global swipe setting must be true; passing false only clears
        // the flag and leaves the other state as it was.
        enabled = active && AppSwapApplication.swipeActionsEnabled;

        if (enabled) {
            // Clearing listeners first stops this view from being registered twice when setActive
            // is called again.
            spring.removeAllListeners();
            spring.setCurrentValue(0);
            spring.addListener(this);

            // The layout must contain a FrameLayout with this id; setTranslationX and the fling
            // code use it without a null check.
            mainCard = (FrameLayout) findViewById(R.id.main_card);
            gestureDetector = new GestureDetector(getContext(), this);
            swipeThreshold = getResources().getDimension(R.dimen.swipe_threshold);
            // ViewGroups skip onDraw by default, so without this the side icons would never be
            // drawn.
            setWillNotDraw(false);
            // Goes through the override below, so this puts the main card back at 0 rather than
            // moving this layout.
            setTranslationX(0);
            // The sides are rebuilt on each activation from the current shortcut arrays, which
            // also reloads their icons.
            endCard = new CardSide(
                    AppItem.ShortcutManager.endShortcuts,
                    Gravity.END);
            startCard = new CardSide(
                    AppItem.ShortcutManager.startShortcuts,
                    Gravity.START);

            animating = false;
            launchPending = false;
            flung = false;
            scrollOffset = 0;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Once a fling animation is running, children and super get every event until setActive
        // resets the flag.
        if (!enabled || animating) {
            return super.onInterceptTouchEvent(event);
        } else {
            // A move while the spring is still running stops it and takes over: scrollOffset
            // becomes the negated translation so the drag continues from where the card is, and
            // the side is chosen again.
            if (isAnimating() && event.getAction() != MotionEvent.ACTION_DOWN) {
                spring.setAtRest();
                scrollOffset = (float) spring.getCurrentValue() * -1;
                activeGravity = Gravity.NO_GRAVITY;
            }
            if (gestureDetector.onTouchEvent(event)) {
                // Only an engaged side claims the rest of the gesture from the children; TOP and
                // NO_GRAVITY fall back to FrameLayout's default.
                return activeGravity == Gravity.START || activeGravity == Gravity.END || super.onInterceptTouchEvent(event);
            } else {
                return false;
            }
        }
    }

    private boolean isAnimating() {
        // True while the spring is still moving or past its end value.
        return !spring.isAtRest() || spring.isOvershooting();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // A new down during a spring animation is left to super, so the detector does not start a
        // fresh gesture.
        if (!enabled || animating || (isAnimating() && event.getAction() == MotionEvent.ACTION_DOWN)) {
            return super.onTouchEvent(event);
        } else {
            if (event.getAction() == MotionEvent.ACTION_UP ||
                    event.getAction() == MotionEvent.ACTION_CANCEL) {
                // Posting runs this after the detector has seen the same up event below, so a
                // fling on that event has already set flung and the bounce-back is skipped.
                Threads.postToMain(new Runnable() {
                    @Override
                    public final void run() {
                        if (!flung) {
                            animateBack(0);
                        }
                    }
                });
            }
            return gestureDetector.onTouchEvent(event);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Each gesture starts with no side engaged; returning true keeps the detector sending
        // scroll and fling events.
        scrollOffset = 0;
        activeGravity = Gravity.NO_GRAVITY;
        launchPending = false;
        flung = false;
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Closes the screen when a tap falls outside the main card and, when the clipboard view is
        // visible, outside that too; this only applies when either outside-tap setting is on.
        View clipboardView = findViewById(R.id.clipboard);

        if (mainCard != null && (AppSwapApplication.closeOnOutsideTap || AppSwapApplication.closeOnOutsideTapOverlay)) {
            int[] location = new int[2];
            // getLocationOnScreen gives screen coordinates, so the tap is tested with raw
            // coordinates.
            mainCard.getLocationOnScreen(location);
            Rect r = new Rect(
                    location[0],
                    location[1],
                    location[0] + mainCard.getMeasuredWidth(),
                    location[1] + mainCard.getMeasuredHeight());
            boolean tapHandled = !r.contains((int) e.getRawX(), (int) e.getRawY());
            if (tapHandled) {
                if (clipboardView != null && clipboardView.getVisibility() == VISIBLE) {
                    // The clipboard is tested in view-local coordinates instead, because
                    // getHitRect gives its bounds in its parent's coordinates.
                    clipboardView.getHitRect(r);
                    tapHandled = !r.contains((int) e.getX(), (int) e.getY());
                }
            }
            if (tapHandled) {
                (new Object[1])[0] = "onSingleTapUp, exit";
                // Inside an activity the tap finishes it; with no activity in the context chain
                // the tap is handed to SwipeUpService.
                Activity a = ContextUtils.findContext(getContext(), Activity.class);
                if (a != null) {
                    a.finish();
                } else {
                    SwipeUpService.handleOutsideTap(getContext(), e);
                }
                return true;
            }
        }
        (new Object[1])[0] = "onSingleTapUp, no";
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Example with a 20 px threshold: distanceX values of -8, -9 and -7 bring scrollOffset to
        // -24, past the threshold and negative, so END is engaged if it has apps, its icon moves
        // to the touch height and the card is translated by +24.
        boolean consumeFlag = false;

        scrollOffset += distanceX;
        // The side is chosen only once per gesture; a vertical-dominant move before then locks the
        // gesture to TOP.
        if (Math.abs(distanceX) > Math.abs(distanceY) &&
                (activeGravity == Gravity.NO_GRAVITY)) {
            if (Math.abs(scrollOffset) > swipeThreshold) {
                if (scrollOffset < 0) {
                    if (endCard != null && e1 != null && endCard.isActive()) {
                        activeGravity = Gravity.END;
                        endCard.setY(e1.getY());
                    } else {
                        activeGravity = Gravity.TOP;
                    }
                } else if (scrollOffset > 0) {
                    if (startCard != null && e1 != null && startCard.isActive()) {
                        activeGravity = Gravity.START;
                        startCard.setY(e1.getY());
                    } else {
                        activeGravity = Gravity.TOP;
                    }
                }
            }
        } else if (activeGravity == Gravity.NO_GRAVITY) {
            activeGravity = Gravity.TOP;
        }

        // Only an engaged side with a shortcut array moves the card; otherwise the event is not
        // consumed and the card stays where it is.
        if ((activeGravity == Gravity.END &&
                AppItem.ShortcutManager.endShortcuts != null) ||
                (activeGravity == Gravity.START &&
                        AppItem.ShortcutManager.startShortcuts != null)) {
            // Stops any running spring so it does not fight the finger.
            spring.setAtRest();
            setTranslationX(scrollOffset * -1);
            consumeFlag = true;
        }

        return consumeFlag;
    }

    @Override
    public void setTranslationX(float translationX) {
        // The translation goes to the main card, so this layout stays in place and can draw icons
        // in the space the card leaves.
        mainCard.setTranslationX(translationX);

        // With any gravity other than END the start side's icon is the one that follows.
        if (activeGravity == Gravity.END) {
            if (endCard != null) {
                endCard.setIconOffset(mainCard.getTranslationX());
                invalidate();
            }
        } else {
            if (startCard != null) {
                startCard.setIconOffset(mainCard.getTranslationX());
                invalidate();
            }
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Velocity is in pixels/second

        flung = true;
        // An untouched card has nothing to animate; flung stays true, so the release handler skips
        // the bounce-back too.
        if (mainCard.getTranslationX() == 0) {
            return false;
        }

        // Launch needs more than the minimum speed and a direction that continues the drag: END
        // needs velocityX of at least 0, START at most 0; anything else bounces back.
        if (Math.abs(velocityX) > getResources().getDimension(R.dimen.min_velocity) &&
                (!(velocityX < 0) || activeGravity != Gravity.END) &&
                (!(velocityX > 0) || activeGravity != Gravity.START)) {
            if (activeGravity == Gravity.END || activeGravity == Gravity.START) {
                // Fling to the side
                animating = true;
                DisplayMetrics dm = getResources().getDisplayMetrics();
                spring.setAtRest();
                // The spring starts at the card's position and speed and heads a full screen width
                // away, e.g. to 1080 for END on a 1080 px wide screen.
                spring.setCurrentValue(mainCard.getTranslationX());
                spring.setVelocity(velocityX);
                if (activeGravity == Gravity.END) {
                    spring.setEndValue(dm.widthPixels);
                } else {
                    spring.setEndValue(-dm.widthPixels);
                }
                // The launch happens in onSpringUpdate once the spring reaches its target, not
                // here.
                launchPending = true;
            }
        } else {
            // Bounce back
            animateBack(velocityX);
        }
        return false;
    }

    private void animateBack(float velocityX) {
        // Keeps the given speed so the card's return continues the gesture's motion.
        spring.setAtRest();
        spring.setCurrentValue(mainCard.getTranslationX());
        spring.setVelocity(velocityX);
        spring.setEndValue(0);
    }

    @Override
    public void onSpringUpdate(Spring spring) {
        // Invalidate to redraw the bitmaps
        invalidate();
        // The spring value is the card's translation, so every step moves the card and its side's
        // icon.
        mainCard.setTranslationX((float) spring.getCurrentValue());

        if (activeGravity == Gravity.END &&
                endCard != null) {
            endCard.setIconOffset(mainCard.getTranslationX());
        } else if (activeGravity == Gravity.START &&
                startCard != null) {
            startCard.setIconOffset(mainCard.getTranslationX());
        }

        if (launchPending) {
            // Launch once the spring has reached its end value
            if (activeGravity == Gravity.END && spring.getCurrentValue() >= spring.getEndValue()) {
                launchPending = false;
                endCard.launch();
                this.spring.setAtRest();
            } else if (activeGravity == Gravity.START && spring.getCurrentValue() <= spring.getEndValue()) {
                launchPending = false;
                startCard.launch();
                this.spring.setAtRest();
            }
        }
    }

    @Override
    public void onSpringAtRest(Spring spring) {

    }

    @Override
    public void onSpringActivate(Spring spring) {

    }

    @Override
    public void onSpringEndStateChange(Spring spring) {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Drawn before the children, so the icons sit beneath the main card.
        if (enabled) {
            if (endCard != null) {
                endCard.draw(canvas);
            }
            if (startCard != null) {
                startCard.draw(canvas);
            }
        }
    }

    /**
     * Drops only the bitmap references; each side's loadIcons fetches them again.
     */
    public final void releaseBitmaps() {
        if (endCard != null) {
            endCard.clearIcons();
        }
        if (startCard != null) {
            startCard.clearIcons();
        }
    }

    public interface KeyboardListener {
        /**
         * Called with true when the measured height falls below the largest seen, and with false
         * when it returns to it.
         */
        void onKeyboardVisibilityChanged(boolean isShown);
    }

    /**
     * Side of the view
     */
    public final class CardSide extends SimpleSpringListener {
        /**
         * Sized to the shortcut array, which can be longer than apps when entries are null or fail
         * to resolve; bitmaps arrive asynchronously.
         */
        public final Bitmap[] icons;
        /**
         * Centre of the drawn icon; originPosition holds its resting point, which setIconOffset
         * measures from.
         */
        public final PointF iconPosition = new PointF();
        public final PointF originPosition = new PointF();

        public final AppItem[] apps;
        /**
         * Number of apps resolved, equal to apps.length.
         */
        public final int appCount;
        public final int gravity;
        /**
         * App the gesture currently points at, chosen by setY.
         */
        private int iconIndex = 0;

        public CardSide(ComponentName[] shortcuts, int gravity) {
            ArrayList<AppItem> appList = new ArrayList<>(3);
            icons = new Bitmap[shortcuts.length];
            int index = 0;
            // Resolved apps are packed in order, so an icon slot matches its app's index; null
            // shortcuts, missing apps and IllegalStateException take no slot.
            for (ComponentName shortcut : shortcuts) {
                if (shortcut != null) {
                    try {
                        AppRepository repository = AppRepository.InstanceHolder.instance;
                        AppInstalled app = repository
                                .findOrCreateApp(AppList.AppListLoader.getRealm(),
                                        shortcut.getPackageName(),
                                        shortcut.getClassName(),
                                        false,
                                        null);
                        if (app != null) {
                            final AppItem item = new AppItem(app);
                            // The slot is captured so each icon lands in its own place even if the
                            // callbacks arrive out of order.
                            final int slot = index;
                            AppIconLoader.loadIntoCallback(getContext(), item, new AppIconLoader.IconCallback() {
                                @Override
                                public void onIconReady(BitmapDrawable drawable) {
                                    icons[slot] = drawable.getBitmap();
                                    invalidate();
                                }
                            });
                            index++;
                            appList.add(item);
                        } else {
                            RuntimeException e = new RuntimeException(shortcut.flattenToString(), new NullPointerException());
                            ExceptionLogger.log(e);
                        }
                    } catch (IllegalStateException e) {
                        // Ignored
                    }
                }
            }

            apps = appList.toArray(new AppItem[appList.size()]);
            appCount = index;
            this.gravity = gravity;
            updatePosition();
        }

        public final void updatePosition() {
            // 2 * x / 2 is just icon_big: e.g. with icon_big 48 px on a 1080 x 1920 view, END
            // rests at (-48, 984) and START at (1128, 984).
            iconPosition.set(
                    gravity == Gravity.END ?
                            -2 * getResources().getDimension(R.dimen.icon_big) / 2 :
                            getMeasuredWidth() + 2 * getResources().getDimension(R.dimen.icon_big) / 2,
                    getMeasuredHeight() / 2 + getResources().getDimension(R.dimen.icon_big) / 2);
            originPosition.x = iconPosition.x;
            originPosition.y = iconPosition.y;
        }

        @Override
        public final void onSpringUpdate(Spring spring) {
            iconPosition.x = (float) spring.getCurrentValue();
            invalidate();
        }

        public final void draw(Canvas canvas) {
            try {
                // apps[0] is checked before indexing, so a side without apps draws nothing; any
                // exception is logged rather than breaking the draw pass.
                if (apps.length > 0 && apps[iconIndex] != null && icons[iconIndex] != null) {
                    canvas.drawCircle(
                            iconPosition.x,
                            iconPosition.y,
                            ((icons[iconIndex].getHeight() / 2) * 2),
                            circlePaint);
                    canvas.drawBitmap(icons[iconIndex],
                            iconPosition.x - (icons[iconIndex].getWidth() / 2),
                            iconPosition.y - (icons[iconIndex].getHeight() / 2),
                            bitmapPaint);
                }
            } catch (Exception e) {
                ExceptionLogger.log(e);
            }
        }

        public final void setIconOffset(final float offset) {
            // The icon moves at 70% of the card's translation and stops at the view's horizontal
            // centre; e.g. START from 1128 on a 1080 px view: offset -300 gives 918, offset -1000
            // gives 428, clamped to 540.
            if (apps.length > 0 && apps[iconIndex] != null) {
                if (gravity == Gravity.START) {
                    iconPosition.x = Math.max(
                            originPosition.x + (0.7f * offset),
                            getMeasuredWidth() / 2);
                } else if (gravity == Gravity.END) {
                    iconPosition.x = Math.min(
                            originPosition.x + (0.7f * offset),
                            getMeasuredWidth() / 2);
                }
                invalidate();
            }
        }

        public final void setY(float eventY) {
            // The icon follows the touch height; the app is chosen by cutting the height into
            // appCount bands, with four bands for any count above three.
            iconPosition.y = eventY;
            if (appCount == 1) {
                iconIndex = 0;
            } else if (appCount == 2) {
                if (eventY < getMeasuredHeight() / 2) {
                    iconIndex = 0;
                } else {
                    iconIndex = 1;
                }
            } else if (appCount == 3) {
                // With a 1920 px height and three apps, y = 1000 is at least 640 but below 1280,
                // so the second app is chosen.
                if (eventY < getMeasuredHeight() / 3) {
                    iconIndex = 0;
                } else if (eventY < getMeasuredHeight() / 3 * 2) {
                    iconIndex = 1;
                } else {
                    iconIndex = 2;
                }
            } else {
                if (eventY < getMeasuredHeight() / 4) {
                    iconIndex = 0;
                } else if (eventY < getMeasuredHeight() / 4 * 2) {
                    iconIndex = 1;
                } else if (eventY < getMeasuredHeight() / 4 * 3) {
                    iconIndex = 2;
                } else {
                    iconIndex = 3;
                }
            }
        }

        public final boolean isActive() {
            // onScroll engages a side only when this is true.
            return appCount > 0;
        }

        public final void launch() {
            // An empty slot bounces the card back instead of launching.
            if (apps[iconIndex] != null) {
                apps[iconIndex].searchQuery = null;
                try {
                    AppSwapApplication.prepareLaunch();
                    apps[iconIndex].installed.getDominantColor();
                    AppGridView.launchApp(CardFrameLayout.this,
                            getContext(),
                            apps[iconIndex],
                            false,
                            true,
                            gravity);
                } catch (IllegalStateException e) {
                    UiUtils.showToast(getContext(), R.string.no_launch_intent);
                    UiUtils.dismissLauncher(getContext());
                }
            } else {
                animateBack(0);
            }
        }

        public final void clearIcons() {
            for (int i = 0; i < icons.length; i++) {
                icons[i] = null;
            }
        }

        /**
         * Fetches only the missing icons for resolved apps, e.g. after clearIcons.
         */
        public final void loadIcons() {
            for (int i = 0; i < apps.length; i++) {
                if (icons[i] == null) {
                    final int index = i;
                    AppIconLoader.loadIntoCallback(getContext(), apps[i], new AppIconLoader.IconCallback() {
                        @Override
                        public void onIconReady(BitmapDrawable drawable) {
                            icons[index] = drawable.getBitmap();
                            invalidate();
                        }
                    });
                }
            }
        }
    }
}
