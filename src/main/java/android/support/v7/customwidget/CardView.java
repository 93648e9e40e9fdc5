/*
 * Builds a card-style frame layout whose background color and corner radius go to one
 * platform-specific implementation chosen when the class loads. Each constructor runs the
 * attribute setup, which reads the radius, picks a base color, applies the app-wide card alpha,
 * then hands both to that implementation.
 */
package android.support.v7.customwidget;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.Styleable;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.util.ErrorLogger;
import net.calvivik.appswitch.util.ThemeUtils;

public class CardView extends FrameLayout implements CardViewDelegate {
    
    /**
     * Shared by every instance, and set up in the static block before any constructor can run.
     */
    private static final CardViewImpl delegate;
    public CardView(Context context) {
        super(context);
        initAttributes(context, null, 0);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
    	// The light card style supplies the values when neither the XML nor the theme does.
    	TypedArray a = context.obtainStyledAttributes(attrs, Styleable.CardView, defStyleAttr,
                R.style.CardView_Light);
        int backgroundColor;
        
        if (isInEditMode()) {
        	backgroundColor = (Color.WHITE);
        } else {
        	backgroundColor = ThemeUtils.getDefaultCardColor(getContext());
        }
        
        // Styleable index 1 is read as the corner radius, which is 0 when missing.
        float radius = a.getDimension(1, 0);
        
        try {
	        int globalAlpha = AppSwapApplication.cardAlpha;
			
	        // A positive alpha tints the default color; otherwise its absolute value is applied to the fallback color
	        if (globalAlpha > 0) {
	        	backgroundColor = Color.argb(globalAlpha, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));
	        } else {
		        // For example, -128 becomes 128, so the fallback color is drawn half opaque; a
		        // value of 0 also lands here and gives a fully transparent fallback.
		        globalAlpha = Math.abs(globalAlpha);
		        backgroundColor = ThemeUtils.getFallbackCardColor(getContext());
	        	backgroundColor = Color.argb(globalAlpha, Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor));
	        }
        } catch (Exception e) {
        	// On failure, the stored alpha preference is removed, and this card keeps whichever
        	// color was last assigned.
        	ErrorLogger.logError(e);
        	Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
        	edit.remove("card_alpha");
        	edit.commit();
        }

        
        a.recycle();

        delegate.initBackground(this, context, backgroundColor, radius);
    }

    public float getRadius() {
        return delegate.getRadius(this);
    }

    public void setRadius(float radius) {
        delegate.setRadius(this, radius);
    }

    static {
        // The implementation is chosen once per class load, not once per view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            delegate = new CardViewImplApi17();
        } else {
            delegate = new CardViewImplBase();
        }
        delegate.initialize();
    }
}
