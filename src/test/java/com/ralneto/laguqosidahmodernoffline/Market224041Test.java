/*
 * Calls Market224041.runIntent against the Robolectric application and reads back the data URI of
 * the activity it starts. With nothing registered for the market: intent, the web page form is
 * used; once a resolver is registered, the market: URI is used. Two manufacturer values switch the
 * link to other store forms. A sublink that has no form for the current store starts nothing and
 * shows a toast instead. Each check pops the started intent through opened(), so a later check
 * never sees an earlier one.
 */
package com.ralneto.laguqosidahmodernoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Market224041Test {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns null when no activity was started. Otherwise it removes and returns the data string
     * of the next started intent.
     */
    private String opened() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    @Test
    public void opensTheStoreAppOrElseTheWebPage() {
        new Market224041().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.ralneto.laguqosidahmodernoffline", opened());

        // A ResolveInfo registered for this exact market: intent makes the shadow package manager
        // report a handler, which switches runIntent to the market: URI.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.app";
        store.activityInfo.name = "Store";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.ralneto.laguqosidahmodernoffline"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
        new Market224041().runIntent(app);
        assertEquals("market://details?id=com.ralneto.laguqosidahmodernoffline", opened());
    }

    @Test
    public void amazonAndBlackBerryDevicesGetTheirStoresForm() {
        // The manufacturer is changed through ShadowBuild, so Build.MANUFACTURER reads this value
        // in the calls that follow.
        ShadowBuild.setManufacturer("Amazon");
        new Market224041().runIntent(app);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.ralneto.laguqosidahmodernoffline", opened());

        ShadowBuild.setManufacturer("BlackBerry");
        new Market224041().runIntent(app);
        assertEquals("http://appworld.blackberry.com/webstore/search/com.ralneto.laguqosidahmodernoffline", opened());
    }

    @Test
    public void aSublinkWithNoAmazonFormShowsTheToast() {
        ShadowBuild.setManufacturer("Amazon");
        // This Resources subclass returns a fixed sublink for R.string.Market224041_sublink and
        // passes every other id on to the real resources.
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market224041_sublink ? "apps/collection/topselling_free" : super.getString(id);
            }
        };
        // Only getApplicationContext is overridden. The test therefore relies on runIntent reading
        // the sublink through the application context's resources; the outer context's own
        // resources are left unchanged.
        Context context = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return resources;
                    }
                };
            }
        };
        new Market224041().runIntent(context);
        // No started activity means opened() returns null; the toast is then the only result.
        assertNull(opened());
        assertEquals("Unable to open the store link", ShadowToast.getTextOfLatestToast());
    }
}
