/*
 * Runs a short-lived billing session for the "premium" and "premium_plus" products and caches
 * ownership as booleans in the private "DEVICE" preferences, keyed by product id. onCreate reads
 * the action and extras into fields and creates the BillingProcessor, whose callbacks then drive
 * the work: onBillingInitialized syncs both products and either refreshes owned purchases (LOAD,
 * DESTROY) or starts a forced purchase (RESTORE with FORCE). A new purchase is cached only after
 * SignatureVerifier checks its signature against the license key. Static helpers clear stale
 * purchase preferences and build the dialog that launches this activity with RESTORE.
 */
package net.calvivik.appswitch.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.answers.PurchaseEvent;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Currency;
import java.util.logging.Level;

import net.calvivik.appswitch.R;
import net.calvivik.appswitch.app.AppSwapApplication;
import net.calvivik.appswitch.util.ContextUtils;
import net.calvivik.appswitch.util.ExceptionLogger;
import net.calvivik.appswitch.util.Threads;
import net.calvivik.appswitch.util.UiUtils;
import net.calvivik.appswitch.view.assist.MiniModeView;

public class PreferenceActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler
{
	/**
	 * Created in onCreate with the license key and this activity as callback handler; released in
	 * onDestroy.
	 */
	private BillingProcessor billingProcessor;

	/**
	 * Started after a LOAD or DESTROY session finishes, when the caller supplied one.
	 */
	private Intent backupIntent;
	private boolean restoreRequested = false;
	/**
	 * Product to buy on a RESTORE; cleared once the purchase flow starts so a repeated
	 * onBillingInitialized does not start it again.
	 */
	private String forcedProductId = null;
	/**
	 * Also set for DESTROY, so both actions take the load branch in onBillingInitialized.
	 */
	private boolean loadRequested = false;
	/**
	 * Makes syncPurchaseState consume every owned product it checks.
	 */
	private boolean destroyRequested = false;
	/**
	 * Reported as the "source" attribute of a successful purchase event.
	 */
	private String mSource;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.iap_layout);

		if (getIntent() == null) {
			(new Object[1])[0] = "getIntent is null";
			finish();
		}
		// Without the billing service the device is marked unverified, which makes
		// resetIapIfNeeded return true until a LOAD or DESTROY session initializes.
		if (!BillingProcessor.isIabServiceAvailable(this)) {
			getSharedPreferences("DEVICE", Context.MODE_PRIVATE).edit().putBoolean("PreferenceActivity.VERIFIED", false).commit();
			(new Object[1])[0] = "billing not supported";
			finish();
		}

		loadRequested = TextUtils.equals(getIntent().getAction(), "PreferenceActivity.LOAD");
		destroyRequested = TextUtils.equals(getIntent().getAction(), "PreferenceActivity.DESTROY");
		// DESTROY reuses the load path; the consuming happens in syncPurchaseState.
		if (destroyRequested) loadRequested = true;
		restoreRequested = TextUtils.equals(getIntent().getAction(), "PreferenceActivity.RESTORE");
		forcedProductId = getIntent().getStringExtra("PreferenceActivity.FORCE");
		mSource = getIntent().getStringExtra("PreferenceActivity.SOURCE");
		backupIntent = getIntent().getParcelableExtra("PreferenceActivity.BACKUP");

		billingProcessor = new BillingProcessor(this, ContextUtils.getLicenseKey(), this);
	}

	@Override
	protected void onResume()
	{
		(new Object[1])[0] = "onResume";
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		(new Object[1])[0] = "onPause";
	}

	@Override
	public void finish()
	{
		(new Object[1])[0] = "finish";
		super.finish();

	}

	@Override
	protected void onDestroy()
	{
		(new Object[1])[0] = "onDestroy";
		if (billingProcessor != null) {
			// release the billing service connection
			billingProcessor.release();
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Null data skips the billing processor; results the processor does not claim, or that
			// throw a NullPointerException inside it, go to the superclass.
			if (data != null && billingProcessor != null && !billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		} catch (NullPointerException e) {
			ExceptionLogger.log(e);
			super.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, null);
	}


	@Override
	public final void onProductPurchased(String productId, TransactionDetails details)
	{
		boolean freedom = false;
		// getPackageInfo throws NameNotFoundException for a package that is not installed, so
		// freedom stays false then; when present it is also recorded as the f.apk crash key.
		try {
			if (getPackageManager().getPackageInfo("cc.madkite.freedom", 0) != null) {
				Crashlytics.setBool("f.apk", true);
				freedom = true;
			} else {
				freedom = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// package not installed
		}
		(new Object[1])[0] = "onProductPurchased " + productId;
		boolean valid = false;

		String publicKey = ContextUtils.getLicenseKey();
		String signedData = details.purchaseInfo.responseData;
		String signature = details.purchaseInfo.signature;
		// All three values must be non-empty for a check to run; otherwise valid stays false and
		// the purchase is treated as invalid.
		if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(publicKey) && !TextUtils.isEmpty(signature)) {
			(new Object[1])[0] = "Verify purchase...";
			valid = SignatureVerifier.verifySignature(SignatureVerifier.decodePublicKey(publicKey), signedData, signature);
		} else {
			(new Object[1])[0] = "Purchase verification failed: missing data.";
		}

		// An unverified purchase is consumed so it no longer counts as owned, reported with its
		// order id, and invalidPurchaseTask runs on the main thread 5000 ms later.
		if (!valid) {
			AppSwapApplication.trackEvent(new CustomEvent("iap_invalid_signature").putCustomAttribute("product", productId).putCustomAttribute("orderId", details.orderId).putCustomAttribute("version", "v6100000").putCustomAttribute("f.apk",String.valueOf(freedom)));
			Crashlytics.setString("orderId",details.orderId);
			Crashlytics.setString("responseData",details.purchaseInfo.responseData);
			billingProcessor.consumePurchase(productId);
			Threads.postToMainDelayed(AppSwapApplication.invalidPurchaseTask, 5000L);
			Level level = Level.INFO;
			UiUtils.showToast(this,R.string.invalid_purchase);
		} else {
			// Only a verified purchase is cached, as productId -> true in DEVICE.
			getSharedPreferences("DEVICE", Context.MODE_PRIVATE).edit().putBoolean(productId, true).commit();

			PurchaseEvent pa = new PurchaseEvent();
			pa.putItemName(productId);
			pa = pa.putCustomAttribute("source", mSource);
			Currency currency = Currency.getInstance("USD");
			pa.putCurrency(currency);

			// this is a bit shakey
			// *could* have changed the price of the product & no way to confirm it here
			BigDecimal dec = TextUtils.equals(productId,"premium_plus")?BigDecimal.valueOf(5):BigDecimal.valueOf(2);
			// The reported price is fixed by id: premium_plus reports 5, any other product 2,
			// matching the dialog's $5 and $2 buttons.
			pa.putItemPrice(dec);

			pa.putSuccess(true);
			AppSwapApplication.trackPurchase(pa.putCustomAttribute("orderId",details.orderId).putCustomAttribute("version", "v6100000").putCustomAttribute("f.apk",String.valueOf(freedom)));

			Crashlytics.setString("product",productId);
			Crashlytics.setString("orderId",details.orderId);
			Crashlytics.setBool("f.apk",freedom);
			Crashlytics.setString("responseData",details.purchaseInfo.responseData);
			Crashlytics.setString("product",productId);
			// Logged as a non-fatal so the keys set above travel with a report.
			Crashlytics.logException(new Throwable("purchase"));

			Level level = Level.INFO;
			UiUtils.showToast(this,R.string.thanks_purchase);
		}
		// Both branches close the activity after their toast.
		finish();
	}

	// Handles restore
	@Override
	public final void onPurchaseHistoryRestored()
	{
		(new Object[1])[0] = "onPurchaseHistoryRestored";

		// Both products are reconciled after a history restore; the return values are not used
		// here.
		syncPurchaseState("premium");
		syncPurchaseState("premium_plus");
	}

	/**
	 * Compares local cached version of upgrade with remote value
	 * @return boolean indicating whether the purchase is active locally after syncing
	 */
	@SuppressLint("CommitPrefEdits")
	private boolean syncPurchaseState(final String query)
	{
		// Local state comes from AppSwapApplication.isPurchased and remote state from the billing
		// library; the cache is rewritten to match remote state, and each change is tracked as
		// iap_restore or iap_remove.
		boolean upgrade = AppSwapApplication.isPurchased(this,query);

		Object[] stateInfo = {"Remote ", query, ":", billingProcessor.isPurchased(query), ", local ", query, " :", upgrade};
		if (!upgrade && billingProcessor.isPurchased(query)) {
			// Remote purchase detected, but local purchase not detected
			getSharedPreferences("DEVICE", Context.MODE_PRIVATE).edit().putBoolean(query, true).commit();
			Object[] localInfo = {"Set local ", query};
			AppSwapApplication.trackEvent(new CustomEvent("iap_restore").putCustomAttribute("product",query));

		} else if (upgrade && !billingProcessor.isPurchased(query)) {
			AppSwapApplication.trackEvent(new CustomEvent("iap_remove").putCustomAttribute("product",query));
			// Local purchase detected, but remote purchase not detected
			getSharedPreferences("DEVICE", Context.MODE_PRIVATE).edit().putBoolean(query, false).commit();
		}
		// DESTROY then consumes a remotely owned product and clears its cache entry, so the result
		// is false; e.g. local false, remote true becomes true above and false here. Otherwise the
		// cache is re-read to give the result.
		if (billingProcessor.isPurchased(query) && destroyRequested) {
			// reset iap: remove local and consume remote
			billingProcessor.consumePurchase(query);
			getSharedPreferences("DEVICE", Context.MODE_PRIVATE).edit().putBoolean(query, false).commit();
			return false;
		} else {
			return AppSwapApplication.isPurchased(PreferenceActivity.this,query);
		}
	}

	@Override
	public final void onBillingError(int errorCode, Throwable error)
	{
		(new Object[1])[0] = "onBillingError code:"+errorCode+" ex:"+error;
		// Every billing error is tracked by code, logged when a throwable is given, and ends the
		// session.
		AppSwapApplication.trackEvent(new CustomEvent("iap_error").putCustomAttribute("error", "code " + errorCode));
		if (error != null) ExceptionLogger.log(error);
		finish();
	}

	@Override
	public final void onBillingInitialized()
	{
		(new Object[1])[0] = "onBillingInitialized";
		// Reconciling first means a DESTROY session has already consumed owned products when the
		// load branch runs.
		syncPurchaseState("premium");
		syncPurchaseState("premium_plus");

		// LOAD and DESTROY refresh owned purchases, mark the device verified for resetIapIfNeeded,
		// hand over to backupIntent and close; a RESTORE without FORCE, or any other action,
		// leaves the activity open.
		if (loadRequested) {
			billingProcessor.loadOwnedPurchasesFromGoogle();
			getSharedPreferences("DEVICE", Context.MODE_PRIVATE).edit().putBoolean("PreferenceActivity.VERIFIED", true).commit();

			if (backupIntent != null) startActivity(backupIntent);
			finish();
		} else if (restoreRequested && forcedProductId != null) {
			// An already owned product ends the session with a toast; otherwise the purchase flow
			// starts and the activity stays open until onProductPurchased or onBillingError
			// finishes it.
			if (billingProcessor.isPurchased(forcedProductId)) {
				Level level = Level.INFO;
				UiUtils.showToast(this, R.string.already_purchased);
				finish();
			} else {
				final String sku = forcedProductId;
				billingProcessor.purchase(this, sku);
				this.forcedProductId = null;
			}
		}
	}

	/**
	 * Returns true when purchase state needs a reset or verification. A stored last-purchase value
	 * starting with "inapp:premium" while the app is not premium clears the purchase preferences;
	 * a missing value reads as "" and skips to the check that DEVICE's VERIFIED flag was set by a
	 * LOAD session.
	 */
	public static boolean resetIapIfNeeded(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		String lastPurchaseKey = "net.calvivik.appswitch_preferences.purchase.last.v2_6";

		if (prefs.getString(lastPurchaseKey, "").startsWith("inapp:premium") && !AppSwapApplication.isPremium(ctx)) {
			(new Object[1])[0] = "require iap reset";
			AppSwapApplication.trackEvent(new CustomEvent("iap_reset").putCustomAttribute("mode", "auto").putCustomAttribute("product",prefs.getString(lastPurchaseKey,"")));
			clearPurchasePrefs(ctx);
			return true;
		} else {
			if (!ctx.getSharedPreferences("DEVICE", Context.MODE_PRIVATE).getBoolean("PreferenceActivity.VERIFIED", false)) {
				return true;
			}
		}
		return false;
	}

	@SuppressLint("CommitPrefEdits")
	public static void clearPurchasePrefs(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor edit = prefs.edit();
		// Keeps only keys that contain the app preferences name and one of subscriptions, purchase
		// or products; removals are staged on the editor and written in one commit after the loop.
		for (String key : prefs.getAll().keySet()) {
			if (key.contains("net.calvivik.appswitch_preferences")) {
				if (key.contains("subscriptions") || key.contains("purchase") || key.contains("products")) {
					(new Object[1])[0] = "remove pref " + key;
					edit.remove(key);
				}
			}
		}
		edit.commit();
	}

	/**
	 * Decodes the license key and checks purchase signatures with SHA1withRSA.
	 */
	static final class SignatureVerifier {
		/**
		 * Generates a PublicKey instance from a string containing the
		 * Base64-encoded public key.
		 *
		 * @param encodedPublicKey Base64-encoded public key
		 * @throws IllegalArgumentException if encodedPublicKey is invalid
		 */
		public static PublicKey decodePublicKey(final String encodedPublicKey)
		{
			try {
				// Base64 text becomes X.509 SubjectPublicKeyInfo bytes for an RSA KeyFactory.
				final byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
				final KeyFactory kf = KeyFactory.getInstance("RSA");
				return kf.generatePublic(new X509EncodedKeySpec(decodedKey));
			}
			catch (final NoSuchAlgorithmException e) {
				// A missing RSA provider is wrapped unchecked; a malformed key becomes the
				// documented IllegalArgumentException.
				throw new RuntimeException(e);
			}
			catch (final InvalidKeySpecException e) {
				(new Object[1])[0] = "Invalid key specification.";
				throw new IllegalArgumentException(e);
			}
		}

		/**
		 * Verifies that the signature from the server matches the computed
		 * signature on the data.  Returns true if the data is correctly signed.
		 *
		 * @param publicKey  public key associated with the developer account
		 * @param signedData signed data from server
		 * @param signature  server signature
		 * @return true if the data and signature match
		 */
		public static boolean verifySignature(final PublicKey publicKey, final String signedData, final String signature)
		{
			Signature sig;
			try {
				sig = Signature.getInstance("SHA1withRSA");
				sig.initVerify(publicKey);
				// Uses the platform default charset for the signed text.
				sig.update(signedData.getBytes());
				// hack
				Method engineVerify = SignatureSpi.class.getDeclaredMethod("engineVerify", byte[].class);
				// Signature extends SignatureSpi, so the protected engineVerify is found on
				// SignatureSpi and invoked on sig with the Base64-decoded signature; it returns
				// whether those bytes match the data fed in by update.
				engineVerify.setAccessible(true);
				if (!((Boolean) engineVerify.invoke(sig, Base64.decode(signature, Base64.DEFAULT)))) {
					(new Object[1])[0] = "Signature verification failed.";
					return false;
				}
				(new Object[1])[0] = "Signature verified: " + signedData;
				return true;
			} catch (final NoSuchAlgorithmException e) {
				(new Object[1])[0] = "NoSuchAlgorithmException.";
				ExceptionLogger.log(e);
			} catch (final InvocationTargetException e) {
				(new Object[1])[0] = "InvocationTargetException.";
				ExceptionLogger.log(e);
			} catch (final NoSuchMethodException e) {
				(new Object[1])[0] = "NoSuchMethodException.";
				ExceptionLogger.log(e);
			} catch (final InvalidKeyException e) {
				(new Object[1])[0] = "InvalidKeyException.";
				ExceptionLogger.log(e);
			} catch (final SignatureException e) {
				(new Object[1])[0] = "SignatureException.";
				ExceptionLogger.log(e);
			} catch (final IllegalAccessException e) {
				(new Object[1])[0] = "IllegalAccessException.";
				ExceptionLogger.log(e);
			}
			// Each caught exception is logged and counts as a failed verification.
			return false;
		}


	}

	/**
	 * Builds a click listener that tracks the click, marks free_banner seen and shows a dialog:
	 * the $5 button buys premium_plus, $2 buys premium, and Not now only tracks and dismisses.
	 */
	public static View.OnClickListener createPurchaseDialogListener(final Context context, final String source) {
		return new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				final AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AppSwapDialogLight))
						.setMessage(Html.fromHtml(context.getResources().getString(R.string.purchase_dialog_html)))
						.setNeutralButton(R.string.not_now, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								AppSwapApplication.trackEvent(new CustomEvent("iap_purchase").putCustomAttribute("action", "not_now").putCustomAttribute("source", source));
								dialog.dismiss();
							}
						})
						.setPositiveButton("$5", new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								AppSwapApplication.trackEvent(new CustomEvent("iap_purchase").putCustomAttribute("action", "purchase").putCustomAttribute("product", "premium_plus").putCustomAttribute("source", source));
								// From a service context the purchase activity starts 200 ms later
								// and mini mode closes now; elsewhere it starts at once. Either
								// way the RESTORE intent with FORCE becomes a purchase in
								// onBillingInitialized.
								if (ContextUtils.findContext(context, Service.class) instanceof Service) {
									Threads.getMainHandler().postDelayed(new Runnable() {
										@Override
										public final void run() {
											Intent iap = new Intent(context, PreferenceActivity.class);
											iap.setAction("PreferenceActivity.RESTORE");
											iap.putExtra("PreferenceActivity.FORCE", "premium_plus");
											iap.putExtra("PreferenceActivity.SOURCE", source);
											UiUtils.startIntent(context, iap);
										}
									}, 200L);
									MiniModeView acview = ContextUtils.getMiniModeView(context);
									if (acview != null) acview.closeMiniMode(true);
								} else {
									Intent iap = new Intent(context, PreferenceActivity.class);
									iap.setAction("PreferenceActivity.RESTORE");
									iap.putExtra("PreferenceActivity.FORCE", "premium_plus");
									iap.putExtra("PreferenceActivity.SOURCE", source);
									UiUtils.startIntent(context, iap);
								}
							}
						})
						.setNegativeButton("$2", new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								AppSwapApplication.trackEvent(new CustomEvent("iap_purchase").putCustomAttribute("action", "purchase").putCustomAttribute("product", "premium").putCustomAttribute("source", source));
								// Same flow as the $5 button, for premium.
								if (ContextUtils.findContext(context, Service.class) instanceof Service) {
									Threads.getMainHandler().postDelayed(new Runnable() {
										@Override
										public final void run() {
											Intent iap = new Intent(context, PreferenceActivity.class);
											iap.setAction("PreferenceActivity.RESTORE");
											iap.putExtra("PreferenceActivity.FORCE", "premium");
											iap.putExtra("PreferenceActivity.SOURCE", source);
											UiUtils.startIntent(context, iap);
										}
									}, 200L);
									MiniModeView acview = ContextUtils.getMiniModeView(context);
									if (acview != null) acview.closeMiniMode(true);
								} else {
									Intent iap = new Intent(context, PreferenceActivity.class);
									iap.setAction("PreferenceActivity.RESTORE");
									iap.putExtra("PreferenceActivity.FORCE", "premium");
									iap.putExtra("PreferenceActivity.SOURCE", source);
									UiUtils.startIntent(context, iap);
								}
							}
						})
						.create();
				// Dims the background to half strength.
				dlg.getWindow().setDimAmount(0.5f);
				// Inside a service the dialog is shown through the MiniModeView, and not at all
				// when there is none; otherwise it is shown directly.
				if (ContextUtils.findContext(context, Service.class) != null) {
					MiniModeView acview = ContextUtils.getMiniModeView(context);
					if (acview != null) acview.showDialog(dlg);
				} else {
					dlg.show();
				}
				AppSwapApplication.trackEvent(new CustomEvent("iap_purchase").putCustomAttribute("action", "click").putCustomAttribute("source", source));
				AppSwapApplication.markSeen("free_banner");
			}
		};
	}
}
