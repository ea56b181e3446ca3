/*
 * Picks the store by the device's maker or brand from Build and rewrites a Play-style sublink into
 * the Amazon or BlackBerry World form. Both rewrites pull the value after "id=" through idOf.
 * openURLWithAlternate starts a view intent and swaps in a fallback address when no app handles
 * the first.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links: which store the device has, the store's form of a Play sublink, and opening a link
 * with a web fallback.
 */
public class MarketUtils {
    public static boolean isAmazonDevice() {
        // Case is ignored, so "AMAZON" or "amazon" also match.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isBlackberryDevice() {
        // Either the maker or the brand naming BlackBerry is enough.
        return "BlackBerry".equalsIgnoreCase(Build.MANUFACTURER) || "BlackBerry".equalsIgnoreCase(Build.BRAND);
    }

    /** The Amazon form of a Play sublink ("details?id=PKG" gives "android?p=PKG"), or "" when it has none. */
    public static String getMarketSublink(String sublink) {
        String id = idOf(sublink);
        if (id.length() == 0) {
            return "";
        }
        // For "details?id=a.b&hl=en" this gives "android?p=a.b"; any other sublink with an id,
        // such as "search?id=x", gives "android?s=x".
        return sublink.startsWith("details?") ? "android?p=" + id : "android?s=" + id;
    }

    /** The BlackBerry World address for a sublink, searched by its id or else by this app's package. */
    public static String getMarketPrefix(Context context, String sublink) {
        String id = idOf(sublink);
        if (id.length() == 0) {
            // A sublink with no id falls back to this app's package name, so the search always has
            // a term.
            id = context.getPackageName();
        }
        // Uri.encode escapes characters such as spaces or & so the id stays one path segment.
        return "http://appworld.blackberry.com/webstore/search/" + Uri.encode(id);
    }

    /** Opens url when an app answers it, else fallbackUrl; a toast tells when neither opens. */
    public static void openURLWithAlternate(Context context, String url, String fallbackUrl) {
        // NEW_TASK lets this start from a Context that is not an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The fallback replaces only the data; the action and flags stay the same.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse(fallbackUrl));
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }

    private static String idOf(String sublink) {
        int at = sublink.indexOf("id=");
        if (at < 0) {
            return "";
        }
        int end = sublink.indexOf('&', at);
        // The id runs from just after "id=" to the next & or the end; for "details?id=pkg&hl=en",
        // at is 8 and end is 14, giving "pkg".
        return sublink.substring(at + 3, end < 0 ? sublink.length() : end);
    }
}
