/*
 * Turns an installed icon pack into launcher icons. The pack's filter XML is read from its
 * resources (appfilter, then theme_icon) or else from its assets with the same names. The result
 * is a map from component strings to drawable names, plus special keys for backgrounds, overlay,
 * mask and scale. getIcon returns the pack's own bitmap when the activity is mapped. Otherwise it
 * composes one at the R.dimen.icon size: the default icon, optionally filtered by the pack's
 * shader, is scaled, cut by the mask, given a background behind it and an overlay on top. The map
 * and Resources load eagerly in the four-argument constructor, or lazily on the first icon request
 * after the one-argument constructor or clear().
 */
package net.calvivik.appswitch.filter;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.realm.AppItem;
import net.calvivik.appswitch.util.ExceptionLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class IconPackLoader {

	/**
	 * packageName is the icon pack's package; mName is its display name, which the one-argument
	 * constructor sets to the default_icon string.
	 */
	public String packageName, mName;
	/**
	 * Keys are full "ComponentInfo{package/class}" strings, plus ".back<n>", ".back<color>",
	 * ".upon", ".mask" and ".scale".
	 */
	private Map<String, String> iconMap;
	/**
	 * Set once any iconback image is read and never reset, not even by clear(); it gates the
	 * background lookup in loadIcon.
	 */
	private boolean hasBackground;
	private Resources mResources;
	/**
	 * Holds the last parsed shader plan; it stays set until clear(), even when a later lookup
	 * finds no shader XML.
	 */
	private FilterEngine.FilterPlan shader;

	/**
	 * Loads nothing here; loadIcon sees a null map and loads the pack on first use.
	 */
	public IconPackLoader(String packageName) {
		 this.packageName = packageName;
		 mName = AppSwapApplication.getInstance().getResources().getString(R.string.default_icon);
	}

	/**
	 * Loading happens before persisting, so an uninstalled pack or one without a filter file
	 * throws before anything is stored.
	 */
	public IconPackLoader(Context context, String name, String packageName, boolean persist) throws PackageManager.NameNotFoundException, IOException, XmlPullParserException {
		this.packageName = packageName;
		this.mName = name;
		loadResources(context);
		if(persist) {
			CharSequence label;
			if("net.calvivik.appswitch".equals(packageName)) {
				label = "App Swap 8-bit";
			} else {
				label = context.getPackageManager().getApplicationInfo(packageName, 0).loadLabel(context.getPackageManager());
			}
			// Copy the stored set, the returned instance must not be modified
			Set<String> iconPacksSet = new HashSet<String>(context.getSharedPreferences("App", Context.MODE_PRIVATE).getStringSet("iconpack_set", new HashSet<String>()));
			// Entries look like "pkg/Label"; because it is a set, adding the same package and
			// label again changes nothing.
			iconPacksSet.add(packageName + "/" + label);
			// commit writes synchronously before the constructor returns, unlike apply.
			context.getSharedPreferences("App", Context.MODE_PRIVATE).edit().putStringSet("iconpack_set", iconPacksSet).commit();
		}
	}

	/**
	 * Replaces iconMap with a freshly parsed map; if no filter is found as a resource or an asset,
	 * it throws IOException. The returned application context is not used by loadIcon.
	 */
	private Context loadResources(Context context) throws PackageManager.NameNotFoundException, IOException, XmlPullParserException {
		if(Fabric.isInitialized()) {
			// Tags later crash reports with the pack being loaded.
			Crashlytics.setString("currentIconPack", packageName);
		}
		Context otherContext = context.getApplicationContext();
		// Throws NameNotFoundException when the pack is not installed; loadIcon catches that
		// without logging.
		mResources = otherContext.getPackageManager().getResourcesForApplication(packageName);
		XmlPullParser parser = null;
		// getIdentifier returns 0 when no resource has this name, which sends the lookup on to the
		// next name and then to the assets.
		int resourceId = mResources.getIdentifier("appfilter", "xml", packageName);
		if(resourceId == 0) {
			resourceId = mResources.getIdentifier("theme_icon", "xml", packageName);
		}
		InputStream in = null;
		try {
			if(resourceId == 0) {
				AssetManager assets = otherContext.createPackageContext(packageName, 0).getAssets();
				try {
					in = assets.open("appfilter.xml");
				} catch(IOException e) {
					try {
						in = assets.open("theme_icon.xml");
					} catch(IOException e1) {
						throw new IOException("no icon set for " + packageName);
					}
				}
			}
			if(resourceId != 0) {
				parser = mResources.getXml(resourceId);
			} else {
				parser = XmlPullParserFactory.newInstance().newPullParser();
				// With namespaces off, the null-namespace attribute lookups in parseAppFilter
				// match plain names such as "component".
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
			}
			// If parsing throws partway, iconMap keeps the entries read so far.
			iconMap = new HashMap<>();
			parseAppFilter(parser, iconMap);
		} finally {
			// The asset stream, or the resource parser, is closed on success and on failure. A close
			// error is logged, not thrown.
			if(parser instanceof XmlResourceParser)
				((XmlResourceParser) parser).close();
			if(in != null)
				try {
					in.close();
				} catch(IOException e) {
					ExceptionLogger.log(e);
				}
		}
		return otherContext;
	}

	/**
	 * Visits every start tag up to the end of the document and compares tag names ignoring case.
	 * An item is kept only in "ComponentInfo{...}" form: the 14-character prefix plus "}" make 15,
	 * so a length of at least 16 means at least one character between the braces.
	 */
	private void parseAppFilter(XmlPullParser parser, Map<String, String> map) throws IOException, XmlPullParserException {
		for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equalsIgnoreCase("item")) {
					String component = parser.getAttributeValue(null, "component");
					String drawable = parser.getAttributeValue(null, "drawable");
					if (!TextUtils.isEmpty(component) && !TextUtils.isEmpty(drawable) &&
							component.startsWith("ComponentInfo{") && component.endsWith("}")
							&& component.length() >= 16 && drawable.length() != 0) {
						map.put(component, drawable);
					}
				} else if (parser.getName().equalsIgnoreCase("iconback")) {
					int i = 1;
					String value;
					// Reads img1, img2 and so on until the first missing index; with img1, img2
					// and img4, only two are read.
					while ((value = parser.getAttributeValue(null, "img" + i)) != null) {
						int id = mResources.getIdentifier(value, "drawable", packageName);
						if(id > 0) {
							Drawable d = mResources.getDrawable(id);
							if(d  instanceof BitmapDrawable) {
								// A bitmap background is also stored under the color that
								// AppItem.pickColors returns for it. This lets a caller pass that
								// color as defaultBackgroundSource.
								map.put(".back" + AppItem.pickColors(((BitmapDrawable) d).getBitmap()).color, value);
							}
						}
						// The index key is written even when the name doesn't resolve to a
						// drawable; loadIcon then gets id 0 and draws no background.
						map.put(".back" + i, value);
						hasBackground = true;
						i++;
					}
				//only 1 top card
				} else if (parser.getName().equalsIgnoreCase("iconupon")) {
					String value = parser.getAttributeValue(null, "img1");
					if (value != null) {
						map.put(".upon", value);
					}
				//only 1 mask
				} else if (parser.getName().equalsIgnoreCase("iconmask")) {
					String value = parser.getAttributeValue(null, "img1");
					if (value != null) {
						map.put(".mask", value);
					}
				//only 1 scale
				} else if (parser.getName().equalsIgnoreCase("scale")) {
					String value = parser.getAttributeValue(null, "factor");
					// A missing factor stores null; loadIcon's parse then fails, which is logged,
					// and it uses 1.0.
					map.put(".scale", value);
				}
			}
		}
	}

	/**
	 * The key must match the filter's component attribute exactly, for example
	 * "ComponentInfo{com.example/com.example.Main}".
	 */
	public final AppItem.IconHolder getIcon(Context context, ActivityInfo info, int defaultBackgroundSource, Drawable defaultIcon) {
		return loadIcon(context, "ComponentInfo{" + info.packageName + "/" + info.name + "}", defaultBackgroundSource, defaultIcon);
	}

	/**
	 * Returns null for the app's own package, for a pack whose map is still empty after loading,
	 * or on any exception. A missing pack is silent, and other exceptions are logged.
	 */
	private AppItem.IconHolder loadIcon(Context context, String compName, int defaultBackgroundSource, Drawable defaultIcon) {
		AppItem.IconHolder icon = null;
		try {
			if("net.calvivik.appswitch".equals(packageName))
				return null;
			// Reloads after clear() or when the map is empty; a map that is still empty after
			// reloading yields null.
			if(iconMap == null || iconMap.isEmpty()) {
				loadResources(context);
			}
			if(iconMap == null) {
				return null;
			}
			if (iconMap.size() <= 0) {
				return null;
			}
			String iconName = iconMap.get(compName);
			if(iconName != null) {
				int id = mResources.getIdentifier(iconName, "drawable", packageName);
				if(id > 0) {
					Drawable d = mResources.getDrawable(id);
					if(d  instanceof BitmapDrawable) {
						// false marks an icon taken straight from the pack; the composed icon
						// below passes true.
						icon = new AppItem.IconHolder((BitmapDrawable) d, false);
					}

				}
			}
			if (icon == null) {
				Drawable backIcon;
				if(hasBackground) {
					// Tries ".back" plus the requested source, then ".back1"; source 3 in a pack
					// with two backgrounds falls back to the first.
					String value = iconMap.get(".back" + defaultBackgroundSource);
					if (value == null)
						value = iconMap.get(".back1");
					if(value != null) {
						int id = mResources.getIdentifier(value, "drawable", packageName);
						if(id != 0)
							backIcon = mResources.getDrawable(id);
						else
							backIcon = null;
					} else {
						backIcon = null;
					}
				} else {
					backIcon = null;
				}
				Drawable uponIcon;
				String value = iconMap.get(".upon");
				if(value != null) {
					int id = mResources.getIdentifier(value, "drawable", packageName);
					if(id != 0)
						uponIcon = mResources.getDrawable(id);
					else
						uponIcon = null;
				} else {
					uponIcon = null;
				}
				Drawable maskIcon;
				value = iconMap.get(".mask");
				if(value != null) {
					int id = mResources.getIdentifier(value, "drawable", packageName);
					if(id != 0)
						maskIcon = mResources.getDrawable(id);
					else
						maskIcon = null;
				} else {
					maskIcon = null;
				}
				Drawable baseIcon;
				// Looked up again on each composition, so one pack's shader is parsed once per
				// icon that needs composing.
				int id = mResources.getIdentifier("shader", "xml", packageName);
				if(id != 0) {
					shader = FilterEngine.parse(mResources.getXml(id));
				}
				if(shader != null) {
					try {
						// A null result or an exception from the filter falls back to the
						// unfiltered defaultIcon.
						baseIcon = FilterEngine.apply(defaultIcon, shader);
						if (baseIcon == null)
							baseIcon = defaultIcon;
					} catch(Exception e) {
						ExceptionLogger.log(e);
						baseIcon = defaultIcon;
					}
				} else {
					baseIcon = defaultIcon;
				}
				float scale;
				if(iconMap.containsKey(".scale")) {
					try {
						scale = Float.parseFloat(iconMap.get(".scale"));
					} catch(Exception e) {
						ExceptionLogger.log(new RuntimeException(packageName, e));
						scale = 1.0f;
					}
				} else {
					scale = 1.0f;
				}
				Resources res = context.getResources();
				// Truncated to whole pixels; if it is 0, no drawing happens and the holder wraps a
				// BitmapDrawable with a null bitmap.
				int extent = (int) context.getResources().getDimension(R.dimen.icon);
				Bitmap mBitmap = null;
				if (extent > 0) {
					Canvas mCanvas = new Canvas();
					mCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.FILTER_BITMAP_FLAG));
					if (baseIcon instanceof PaintDrawable) {
						PaintDrawable painter = (PaintDrawable) baseIcon;
						painter.setIntrinsicWidth(extent);
						painter.setIntrinsicHeight(extent);
					} else if (baseIcon instanceof BitmapDrawable) {
						BitmapDrawable bitmapDrawable = (BitmapDrawable) baseIcon;
						Bitmap bitmap = bitmapDrawable.getBitmap();
						if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
							bitmapDrawable.setTargetDensity(res.getDisplayMetrics());
						}
						mCanvas.setDensity(bitmap.getDensity());
					}
					mBitmap = Bitmap.createBitmap(extent, extent, Bitmap.Config.ARGB_8888);
					mCanvas.setBitmap(mBitmap);
					Rect bounds = new Rect();
					// The original bounds are saved so they can be restored after drawing, because
					// defaultIcon may be shown elsewhere.
					bounds.set(baseIcon.getBounds());
					baseIcon.setBounds(0, 0, extent, extent);
					mCanvas.save();
					// Scales about the center: with extent 96 and factor 0.8, the icon fills a
					// 76.8-pixel square centered at (48, 48). The mask, background and overlay are
					// drawn after restore, so they cover the full 0..96.
					mCanvas.scale(scale, scale, extent/2, extent/2);
					baseIcon.draw(mCanvas);
					mCanvas.restore();
					if(maskIcon != null) {
						maskIcon.setBounds(baseIcon.getBounds());
						Paint layerPaint = new Paint();
						// On restore the layer is blended with DST_OUT, so the mask's opaque
						// pixels erase the base icon under them and its transparent pixels keep
						// it.
						layerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
						mCanvas.saveLayer(null, layerPaint);
						maskIcon.draw(mCanvas);
						mCanvas.restore();
					}
					if(backIcon != null) {
						backIcon.setBounds(baseIcon.getBounds());
						Paint layerPaint = new Paint();
						// DST_OVER puts the background behind what is already drawn, so it shows
						// only where the base is transparent or was erased by the mask.
						layerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
						mCanvas.saveLayer(null, layerPaint);
						backIcon.draw(mCanvas);
						mCanvas.restore();
					}
					if(uponIcon != null) {
						uponIcon.setBounds(baseIcon.getBounds());
						// The overlay is drawn normally, on top of everything.
						uponIcon.draw(mCanvas);
					}
					baseIcon.setBounds(bounds);
					mBitmap.setDensity(mCanvas.getDensity());
				}
				icon = new AppItem.IconHolder(new BitmapDrawable(context.getResources(), mBitmap), true);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The icon pack is not installed
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
		return icon;
	}

	/**
	 * Only these three fields are reset; the next loadIcon reloads them, while packageName and
	 * hasBackground remain.
	 */
	public final void clear() {
		iconMap = null;
		mResources = null;
		shader = null;
	}
}
