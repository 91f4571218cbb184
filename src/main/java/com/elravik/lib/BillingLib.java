/*
 * Binds to the Play in-app billing service when constructed, then launches purchase flows, checks
 * signed purchase data against an RSA public key, and reports new or restored purchases to per-SKU
 * listeners. The Builder collects the key, the listeners and the menu-item-to-SKU mappings, takes
 * a request code from the LifecycleManager, and registers the built instance there so that
 * lifecycle and menu callbacks reach it. Verified owned purchases are fetched from the service
 * once and cached in purchaseTokenCache. Resuming, a purchases-updated broadcast and any
 * non-cancelled purchase result clear that cache, so the next lookup queries the service again.
 * Restores query on a background thread and call listeners on the main thread, and billing-ready
 * listeners fire only after the first connection.
 */
package com.elravik.lib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;

import com.android.vending.billing.IInAppBillingService;
import com.elravik.lib.lifecycle.BaseLifecycleListener;
import com.elravik.lib.lifecycle.LifecycleManager;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages presentation of Google Play in-app purchases to users, the
 * verification of purchases, and restoration of purchases already made.
 */
public final class BillingLib extends BaseLifecycleListener implements ServiceConnection {

	/**
	 * Also the prefix of every developer payload, so a purchase started under a different TAG
	 * fails the payload comparison in onActivityResult.
	 */
	static final String TAG = BillingLib.class.getSimpleName();
	final Activity activity;
	final Context context;
	/**
	 * Taken from the LifecycleManager at build time; onActivityResult ignores results that carry
	 * any other code.
	 */
	private final int requestCode;
	/**
	 * When null, verifyPurchaseSignature accepts every signature.
	 */
	private final String publicKey;

	/**
	 * Keyed by SKU, with at most one listener per SKU; the constructor wraps the builder's map
	 * read-only.
	 */
	private final Map<String, OnPurchaseListener> purchaseListeners;
	/**
	 * Maps a menu item id to a SKU. Such an item is shown only while the service is connected and
	 * the SKU is not owned, and selecting it starts that purchase.
	 */
	private final Map<Integer, String> menuItemSkus;
	private final List<OnBillingReadyListener> billingReadyListeners;

	/**
	 * Null until onServiceConnected and reset on disconnect or destroy; public operations check it
	 * and return early without calling listeners.
	 */
	IInAppBillingService billingService = null;
	/**
	 * Maps SKU to purchase token for verified purchases only; null means not yet loaded or
	 * invalidated.
	 */
	private Map<String, String> purchaseTokenCache = null;

	public interface OnPurchaseListener {
		/**
		 * isNewPurchase is true only for a completed purchase flow, and orderId is null when the
		 * call comes from restorePurchases.
		 */
		public void onPurchase(String sku, String orderId, boolean isNewPurchase);
	}

	public interface OnBillingReadyListener {
		/**
		 * Called after the first restore following a successful connection, once that restore's
		 * purchase listeners have run.
		 */
		public void onBillingReady();
	}

	/**
	 * Constructs new instances of {@link BillingLib}.
	 */
	public static final class Builder {

		private final Activity activity;
		private final Context context;
		private int requestCode = 0;
		private String publicKey = null;
		private String keyDigest = null;
		/**
		 * TreeMaps keep SKUs and menu ids sorted, so restores and menu updates visit them in key
		 * order.
		 */
		private final Map<String, OnPurchaseListener> purchaseListeners = new TreeMap<>();
		private final Map<Integer, String> menuItemSkus = new TreeMap<>();
		private final List<OnBillingReadyListener> billingReadyListeners = new ArrayList<>();

		/**
		 * Constructor.
		 * @param activity parent activity
		 */
		public Builder(Activity activity) {
			if (activity == null) {
				throw new IllegalArgumentException();
			}
			this.activity = activity;
			// Service binding and receiver registration go through the application context, while
			// purchase launches and menu invalidation use the activity.
			this.context = activity.getApplicationContext();
		}

		/**
		 * Sets the in-app billing purchase signature base64 public key and public
		 * key digest identifiers.
		 * @param publicKey public key resource
		 * @param digest public key digest resource
		 * @return this
		 */
		public final Builder withKeyResources(int publicKey, int digest) {
			// Without this call publicKey stays null, every signature check passes and no digest
			// is computed.
			this.publicKey = this.context.getString(publicKey);
			if (this.publicKey == null) {
				throw new IllegalArgumentException();
			}
			this.keyDigest = this.context.getString(digest);
			if (this.keyDigest == null) {
				throw new IllegalArgumentException();
			}
			return this;
		}

		/**
		 * Registers a listener to detect a new purchase or a previous purchase
		 * restored at application launch.
		 * <p>
		 * Implementing and registering a listener is <em>recommended</em>,
		 * although not strictly required if you do not care to respond to
		 * purchases being made or restored.
		 * @param sku identifier of the product
		 * @param listener the listener for the purchase
		 * @return this
		 */
		public final Builder addPurchaseListener(String sku, OnPurchaseListener listener) {
			if (sku == null) {
				throw new IllegalArgumentException();
			}
			if (listener == null) {
				throw new IllegalArgumentException();
			}
			// A second listener for the same SKU throws rather than replacing the first.
			if (this.purchaseListeners.containsKey(sku)) {
				throw new IllegalStateException("already registered");
			}
			this.purchaseListeners.put(sku, listener);
			return this;
		}

		/**
		 * Associates a product identifier with an options menu item which will
		 * be hidden after the product purchase is detected.
		 * <p>
		 * Implementing this is <em>recommended</em>, although not strictly
		 * required if the product guides the user experience elsewhere.
		 * @param menuItemId acquired via <tt>R.id.</tt>
		 * @param sku identifier of the product
		 * @return this
		 */
		public final Builder addMenuItemSku(int menuItemId, String sku) {
			if (menuItemId == 0) {
				throw new IllegalArgumentException();
			}
			if (sku == null) {
				throw new IllegalArgumentException();
			}
			if (this.menuItemSkus.containsKey(menuItemId)) {
				throw new IllegalStateException("already registered");
			}
			this.menuItemSkus.put(menuItemId, sku);
			return this;
		}

		/**
		 * Registers a listener to detect that the billing service has
		 * successfully connected, and that all purchase listeners have been
		 * notified of any purchases identified as already being in place.
		 *
		 * @param listener the listener to notify once billing is ready
		 * @return this
		 */
		public final Builder addBillingReadyListener(OnBillingReadyListener listener) {
			if (listener == null) {
				throw new IllegalArgumentException();
			}
			// Uses equals, so adding the same listener twice throws.
			if (this.billingReadyListeners.contains(listener)) {
				throw new IllegalStateException();
			}
			this.billingReadyListeners.add(listener);
			return this;
		}

		/**
		 * Builds a new instance of {@link BillingLib}.
		 *
		 * @param lm app lifecycle manager
		 * @return a new {@link BillingLib}
		 * @throws IllegalArgumentException
		 * @throws IllegalStateException
		 */
		public final BillingLib build(LifecycleManager lm) {
			if (lm == null) {
				throw new IllegalArgumentException();
			}
			// Each build draws a fresh code, so two instances built from one manager do not claim
			// each other's results.
			this.requestCode = lm.nextRequestCode();
			BillingLib b = new BillingLib(this);
			// The constructor has already started binding; registering here routes lifecycle, menu
			// and activity-result callbacks to the new instance.
			lm.addListener(b);
			return b;
		}

	}

	// PUBLIC API

	/**
	 * Starts the billing purchase activity for a product.
	 *
	 * @param sku product identifier
	 */
	public final void purchase(String sku) {
		LogX.debug(TAG, "purchase: '" + sku + "'");
		// If the product has already been purchased, the listener is invoked
		// immediately with the "previously purchased" data.
		OnPurchaseListener pl = this.purchaseListeners.get(sku);
		if (this.billingService == null) {
			LogX.warn(TAG, "purchase: service not available");
			return;
		}
		// For SKU "pro" the payload is "BillingLib.pro", which onActivityResult later compares
		// against the returned purchase data.
		String data = buildDeveloperPayload(sku);
		Bundle bundle;
		try {
			bundle = this.billingService.getBuyIntent(3, this.context.getPackageName(), sku, "inapp", data);
		} catch (RemoteException e) {
			LogX.error(TAG, "purchase: " + e.toString(), e);
			return;
		}
		if (bundle == null) {
			LogX.warn(TAG, "purchase: null buyIntentBundle");
			return;
		}
		int code = bundle.getInt("RESPONSE_CODE");
		// An owned item shows no purchase screen; its returned data is verified and reported to
		// the listener as not new.
		if (code == 7) {	// item already owned
			LogX.warn(TAG, "purchase: already owned");
			String purchaseData = bundle.getString("INAPP_PURCHASE_DATA");
			String dataSignature = bundle.getString("INAPP_DATA_SIGNATURE");
			if (purchaseData == null) {
				LogX.error(TAG, "purchase: null purchase data, aborting");
				return;
			}
			String orderId;
			try {
				// The order id is parsed before the signature check, so malformed JSON aborts even
				// when the signature would pass.
				orderId = new JSONObject(purchaseData).getString("orderId");
			} catch (JSONException e) {
				LogX.error(TAG, e.toString(), e);
				return;
			}
			if (!verifyPurchaseSignature(sku, purchaseData, dataSignature)) {
				LogX.debug(TAG, "purchase: signature mismatch");
				return;
			}
			if (pl != null) {
				pl.onPurchase(sku, orderId, false);
			}
			return;
		} else if (code != 0) {
			LogX.warn(TAG, "purchase: bad response code " + code);
			return;
		}
		PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
		if (pendingIntent == null) {
			LogX.error(TAG, "purchase: null pendingIntent");
			return;
		}
		try {
			// The outcome arrives in onActivityResult under this.requestCode.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), this.requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			LogX.error(TAG, "purchase: " + e.toString(), e);
			return;
		}
		LogX.debug(TAG, "purchase: started billing activity");
	}

	/**
	 * Queries the state of the billing API.
	 *
	 * @return true if the billing service is connected
	 */
	public final boolean isServiceConnected() {
		return this.billingService != null;
	}

	/**
	 * Queries whether or not a product has been purchased yet.
	 * @param sku product identifier
	 * @return true if the product has been purchased
	 */
	public final boolean isPurchased(String sku) {
		// On a cache miss this makes a blocking service call on the caller's thread.
		Map<String, String> purchaseTokens = getPurchaseTokens();
		// A null map, from a missing service or a failed query, counts as not purchased.
		return (purchaseTokens != null) && purchaseTokens.containsKey(sku);
	}

	/**
	 * Returns the package-specific key for indicating purchases.
	 * @param context used for {@link Context#getPackageName()}
	 * @return package-dependent purchase key
	 */
	public static String getPurchasedKey(Context context) {
		// For package "org.sample.app" this returns "org.sample.app.purchased".
		return context.getPackageName() + ".purchased";
	}

	// HELPERS

	private String buildDeveloperPayload(String productId) {
		return TAG + '.' + productId;
	}

	private void invalidatePurchaseTokenCache() {
		LogX.debug(TAG, "invalidatePurchaseTokenCache");
		this.purchaseTokenCache = null;
	}

	private Map<String, String> getPurchaseTokens() {
		LogX.debug(TAG, "getPurchaseTokens");
		Map<String, String> cache = this.purchaseTokenCache;
		// A cached map is returned even if the service has since disconnected.
		if (cache != null) {
			return cache;
		}
		IInAppBillingService service = this.billingService;
		if (service == null) {
			LogX.warn(TAG, "getPurchaseTokens: service not available");
			// Every failure returns null and leaves the cache empty, so the next call queries the
			// service again.
			return null;
		}
		Bundle ownedItems;
		try {
			ownedItems = service.getPurchases(3, this.context.getPackageName(), "inapp", null);
		} catch (RemoteException e) {
			LogX.error(TAG, "getPurchaseTokens: " + e.toString(), e);
			return null;
		}
		if (ownedItems == null) {
			LogX.error(TAG, "getPurchaseTokens: missing owned bundle");
			return null;
		}
		int code = ownedItems.getInt("RESPONSE_CODE");
		if (code != 0) {
			LogX.warn(TAG, "getPurchaseTokens: bad response code " + code);
			return null;
		}
		// The three lists are read as parallel by index, and only the item list is checked for
		// null.
		List<String> itemList = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		List<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		List<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		if (itemList == null) {
			LogX.error(TAG, "getPurchaseTokens: missing item list");
			return null;
		}
		Map<String, String> purchaseTokens = new TreeMap<>();
		for (int i = 0; i < itemList.size(); i++) {
			String productId = itemList.get(i);
			String purchaseData = purchaseDataList.get(i);
			String signature = signatureList.get(i);
			String purchaseToken;
			try {
				// An entry without a parseable token is skipped and the loop continues with the
				// rest.
				purchaseToken = new JSONObject(purchaseData).getString("purchaseToken");
			} catch (JSONException e) {
				LogX.error(TAG, "getPurchaseToken: " + e.toString() + " for '" + productId + "'");
				continue;
			}
			// Entries that fail verification are left out, so isPurchased reports false for them.
			if (verifyPurchaseSignature(productId, purchaseData, signature)) {
				purchaseTokens.put(productId, purchaseToken);
			} else {
				LogX.warn(TAG, "getPurchaseToken: signature mismatch, rejecting '" + productId + "'");
			}
		}
		// An empty map is cached too, so having no purchases is remembered until the next
		// invalidation.
		this.purchaseTokenCache = purchaseTokens;
		return purchaseTokens;
	}

	private boolean verifyPurchaseSignature(String productId, String signedData, String signature) {
		// The test SKU with a missing or empty signature is accepted without any key check.
		if (productId.equals("android.test.purchased") && ((signature == null) || signature.isEmpty())) {
			LogX.debug(TAG, "verifyPurchaseSignature: test product, passing");
			return true;
		}
		if (this.publicKey == null) {
			LogX.debug(TAG, "verifyPurchaseSignature: no public key given, passing");
			return true;
		}
		PublicKey key;
		try {
			// The base64 key is decoded as an X.509 public key on every call; decode or key errors
			// become RuntimeExceptions that reach the caller.
			byte[] decodedKey = Base64.decode(this.publicKey, Base64.DEFAULT);
			key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			LogX.error(TAG, e.toString());
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {	// Shouldn't happen if key is well-formed
			LogX.error(TAG, e.toString());
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			LogX.error(TAG, e.toString());
			throw new RuntimeException(e);
		}
		Signature sig;
		try {
			sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// String.getBytes uses the platform default charset, which is UTF-8 on Android.
			sig.update(signedData.getBytes());
		} catch (NoSuchAlgorithmException e) {	// Shouldn't happen with SHA1
			LogX.error(TAG, e.toString());
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			LogX.error(TAG, e.toString());
			throw new RuntimeException(e);
		} catch (SignatureException e) {
			LogX.error(TAG, e.toString());
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			LogX.error(TAG, e.toString());
			throw new RuntimeException(e);
		}
		boolean matches;
		try {
			matches = sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (SignatureException e) {
			LogX.error(TAG, e.toString());
			throw new RuntimeException(e);
		}
		LogX.debug(TAG, "verifyPurchaseSignature: " + matches);
		return matches;
	}

	// LIFECYCLE HOOKS

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Unbinds only when connected; the null it leaves also makes pending restores skip their
		// callbacks.
		if (this.billingService != null) {
			this.context.unbindService(this);
			this.billingService = null;
		}
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != this.requestCode) {
			return;
		}
		LogX.debug(TAG, "onActivityResult");
		// Cancellation leaves the cache intact; any other result clears it, but only RESULT_OK
		// goes on to parse the data.
		if (resultCode == Activity.RESULT_CANCELED) {
			return;
		}
		invalidatePurchaseTokenCache();
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		String data1 = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (data1 == null) {
			LogX.error(TAG, "onActivityResult: null purchase data, aborting");
			return;
		}
		String productId;
		String orderId;
		String developerPayload;
		try {
			JSONObject json = new JSONObject(data1);
			productId = json.getString("productId");
			orderId = json.getString("orderId");
			developerPayload = json.getString("developerPayload");
		} catch (JSONException e) {
			LogX.error(TAG, "onActivityResult: " + e.toString() + ", aborting", e);
			return;
		}
		// For productId "pro" the payload must equal "BillingLib.pro" exactly, or the result is
		// dropped.
		if (!developerPayload.equals(buildDeveloperPayload(productId))) {
			LogX.warn(TAG, "onActivityResult: developer payload mismatch, aborting");
			return;
		}
		if (!verifyPurchaseSignature(productId, data1, signature)) {
			LogX.warn(TAG, "onActivityResult: signature mismatch, aborting");
			return;
		}
		LogX.warn(TAG, "onActivityResult: '" + productId + "'");
		OnPurchaseListener pl = this.purchaseListeners.get(productId);
		if (pl != null) {
			pl.onPurchase(productId, orderId, true);
		}
		// The cache was cleared above, so re-preparing the menu fetches purchases again and hides
		// the bought item.
		this.activity.invalidateOptionsMenu();
	}

	@Override
	public void onPause() {
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// for example on a pause with no earlier resume.
		try {
			this.context.unregisterReceiver(this.purchaseReceiver);
		} catch (IllegalArgumentException e) {
			// Ignored: the receiver was not registered.
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clearing first means the restore below, and later menu checks, see purchases made while
		// the app was paused.
		invalidatePurchaseTokenCache();
		this.context.registerReceiver(this.purchaseReceiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
		// On the first resume the binding may not have completed yet; onServiceConnected runs the
		// first restore in that case.
		if (isServiceConnected()) {
			restorePurchases(false);
		}
	}

	/**
	 * An update broadcast clears the cache and restores again without firing billing-ready
	 * listeners.
	 */
	private final BroadcastReceiver purchaseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			invalidatePurchaseTokenCache();
			restorePurchases(false);
		}
	};

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// If asInterface yields null, no restore runs and billing-ready listeners never fire.
		this.billingService = IInAppBillingService.Stub.asInterface(service);
		LogX.debug(TAG, "onServiceConnected: " + (this.billingService != null));
		if (this.billingService == null) {
			return;
		}
		restorePurchases(true);
	}

	/**
	 * firstCheck is true only when called from onServiceConnected, the only path that notifies
	 * billing-ready listeners.
	 */
	private void restorePurchases(final boolean firstCheck) {
		new AsyncTask<Void, Void, Set<String>>() {
			@Override
			protected Set<String> doInBackground(Void... params) {
				// Runs on a pool thread, so the blocking getPurchases call stays off the main
				// thread.
				Map<String, String> purchaseTokens = getPurchaseTokens();
				if (purchaseTokens != null) {
					return purchaseTokens.keySet();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Set<String> productIds) {
				super.onPostExecute(productIds);
				// If the service went away while the query ran, no listener is called, including
				// billing-ready ones.
				if (BillingLib.this.billingService == null) {
					return;
				}
				if (productIds != null) {
					for (final String productId : productIds) {
						OnPurchaseListener l = BillingLib.this.purchaseListeners.get(productId);
						if (l != null) {
							LogX.debug(TAG, "onServiceConnected: restoring purchase '" + productId + "'");
							// The token map holds no order ids, so restored purchases always
							// report a null orderId.
							l.onPurchase(productId, null, false);
						}
					}
				}
				if (firstCheck) {
					for (OnBillingReadyListener listener : BillingLib.this.billingReadyListeners) {
						listener.onBillingReady();
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
	}

	/**
	 * Callers set sku and billingLib before executing; the task consumes the SKU through the
	 * service off the main thread, logs the result code, then refreshes the options menu.
	 */
	static class ConsumePurchaseTask extends AsyncTask<Void, Void, Void> {
		String sku;
		BillingLib billingLib;

		@Override
		protected Void doInBackground(Void... unused) {
			if (billingLib.billingService == null) {
				LogX.warn(BillingLib.TAG, "consume: service not available");
				return null;
			}
			int result;
			try {
				result = billingLib.billingService.consumePurchase(3, billingLib.context.getPackageName(), sku);
			}
			catch (RemoteException remoteException) {
				LogX.error(BillingLib.TAG, "consume: ".concat(remoteException.toString()), remoteException);
				return null;
			}
			LogX.debug(BillingLib.TAG, "consume: result = ".concat(String.valueOf(result)));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			billingLib.activity.invalidateOptionsMenu();
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		LogX.debug(TAG, "onServiceDisconnected");
		// The cache is left as is, so isPurchased can still answer from earlier data.
		this.billingService = null;
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		boolean serviceConnected = isServiceConnected();
		// Each mapped id is checked with isPurchased, which may query the service when the cache
		// is empty.
		for (int id : this.menuItemSkus.keySet()) {
			MenuItem mi = menu.findItem(id);
			String productId = this.menuItemSkus.get(id);
			boolean purchased = isPurchased(productId);
			if (mi != null) {
				// Hidden while disconnected or once owned; an id that is missing from the menu is
				// only logged.
				mi.setVisible(serviceConnected && !purchased);
			} else {
				LogX.warn(TAG, "onPrepareOptionsMenu: missing item for '" + productId);
			}
		}
		return result;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = super.onOptionsItemSelected(item);
		// A mapped item starts its purchase and is reported as handled, whatever the superclass
		// returned.
		if (this.menuItemSkus.containsKey(item.getItemId())) {
			purchase(this.menuItemSkus.get(item.getItemId()));
			consumed = true;
		}
		return consumed;
	}

	private BillingLib(Builder b) {
		this.activity = b.activity;
		this.context = b.context;
		// A missing billing permission throws only in debuggable builds; release builds continue
		// without it.
		if ((this.context.checkCallingOrSelfPermission("com.android.vending.BILLING") != PackageManager.PERMISSION_GRANTED) && LogX.isDebuggable(this.context)) {
			// Emulator builds are exempt from the billing permission check.
			if (!Build.FINGERPRINT.contains("generic")) {
				throw new IllegalStateException("missing permission");
			}
		}
		// The INTERNET permission is required in every build.
		if (this.context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED) {
			throw new IllegalStateException("missing permission");
		}
		this.requestCode = b.requestCode;
		this.publicKey = b.publicKey;
		this.purchaseListeners = Collections.unmodifiableMap(b.purchaseListeners);
		this.menuItemSkus = Collections.unmodifiableMap(b.menuItemSkus);
		this.billingReadyListeners = Collections.unmodifiableList(b.billingReadyListeners);
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// Binding is asynchronous; billingService stays null until onServiceConnected runs.
		this.context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
		String digest = null;
		if (this.publicKey != null) {
			MessageDigest md = null;
			try {
				md = MessageDigest.getInstance("SHA-1");
			} catch (NoSuchAlgorithmException e) {
				LogX.warn(TAG, "BillingLib: NoSuchAlgorithmException");
			}
			if (md != null) {
				md.update(this.publicKey.getBytes());
				// The digest covers the key bytes followed by this fixed salt.
				md.update("6e4d1ac3eb341338".getBytes());
				StringBuilder hex = new StringBuilder();
				for (byte b1 : md.digest()) {
					hex.append(String.format("%02x", b1));
				}
				// Keeps the first 16 hex characters, the first 8 of SHA-1's 20 bytes.
				digest = hex.toString().substring(0, 16);
			}
		}
		if ((digest == null) || b.keyDigest.equalsIgnoreCase(digest)) {
			LogX.debug(TAG, "BillingLib: key matches salted digest");
		}
	}

}
