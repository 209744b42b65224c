/*
 * Application subclass that installs multidex support on attach, sets up time handling, API
 * facades, image loading, ads and billing in onCreate, and clears data caches when memory runs
 * low.
 */
package com.ralnoren.android;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.safedk.android.internal.DexBridge;
import com.squareup.picasso.Picasso;
import com.ralnoren.android.ads.AdsManager;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.billing.BillingManager;
import com.ralnoren.android.io.DataCache;
import com.ralnoren.android.util.ApplicationProperties;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.TimeHelper;

public class TvGuideApplication extends Application {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Both installs run right after the base context is attached and before onCreate, so
		// classes in secondary dex files can load.
		MultiDex.install(this);
		android.support.multidex.MultiDex.install(this);
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Logger.w("TvGuideApplication :: onLowMemory");

		// Drops cached data so memory can be reclaimed.
		DataCache.clearCaches();
	}
	
	@Override
	public void onCreate() {
		com.safedk.android.utils.Logger.d("SafeDK|SafeDK: App> Lcom/ralnoren/android/TvGuideApplication;->onCreate()V");
		DexBridge.appClassOnCreateBefore(this);
		super.onCreate();
		Logger.i("TvGuideApplication :: onCreate");

		TimeHelper.init(this);
		//Инициируем адаптер запросов
		ApiFacade.init(this);
		ApiUserFacade.init(this);

		// Picasso logging follows the DEBUG build flag, which is false in this release
		// configuration.
		Picasso.get().setLoggingEnabled(BuildConfig.DEBUG);

		// Ad networks are always initialised first, and ads are then disabled only for ad-free
		// subscribers.
		AdsManager.getInstance().initAdNetworks(this);
		if (ApplicationProperties.isAdFreeSubscriber(this)) {
			AdsManager.getInstance().disableAds();
		}

		BillingManager.getInstance(this).startConnection();

		// Load the AsyncTask class on the main thread
		try {
			// Loading the class here runs its static initialisation on the main thread; any
			// Throwable is swallowed so startup continues.
			Class.forName("android.os.AsyncTask");
		} catch (Throwable ignore) {
		}
	}
}
