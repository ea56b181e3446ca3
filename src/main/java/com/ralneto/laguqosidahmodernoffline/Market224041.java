/*
 * Opens the store page named by the Market224041_sublink string resource, picking the store by
 * device type. Amazon devices map the sublink through MarketUtils.getMarketSublink and BlackBerry
 * devices through getMarketPrefix. Any other device gets a market-scheme link paired with a Google
 * Play web page.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

/**
 * This class just runs MarketUtils with the correct sublink.
 */
public class Market224041 {
    public void runIntent(Context context) {
        final Context app_context = context.getApplicationContext();
        final Resources res = app_context.getResources();
        final String sublink = res.getString(R.string.Market224041_sublink);
        if (MarketUtils.isAmazonDevice()) {
            String res_name = MarketUtils.getMarketSublink(sublink);
            // An empty mapped name means the sublink has no Amazon form, so a toast is shown
            // instead of opening anything.
            if (res_name.length() > 0) {
                MarketUtils.openURLWithAlternate(context, "amzn://apps/" + res_name, "http://www.amazon.com/gp/mas/dl/" + res_name);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketUtils.isBlackberryDevice()) {
            String res_name = MarketUtils.getMarketPrefix(context, sublink);
            // A null or empty prefix result opens nothing and shows no message.
            if (res_name != null && !res_name.equals("")) {
                MarketUtils.openURLWithAlternate(context, res_name, res_name);
            }
        } else {
            // A sublink starting "details?" or "developer?" falls back to the http store/apps web
            // page, one starting "dev?" to the https store/apps page, and anything else to the
            // http store root.
            boolean isShortLink = sublink.startsWith("details?") || sublink.startsWith("developer?");
            boolean marketSchemeLink = sublink.startsWith("dev?");
            MarketUtils.openURLWithAlternate(context, "market://" + sublink, isShortLink ? "http://play.google.com/store/apps/" + sublink : marketSchemeLink ? "https://play.google.com/store/apps/" + sublink : "http://play.google.com/store/" + sublink);
        }
    }
}
