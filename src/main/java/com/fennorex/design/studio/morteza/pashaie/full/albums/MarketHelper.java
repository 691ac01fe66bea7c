package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links for Market115448: which market the build targets (resource settings), the package
 * named by a sublink, and opening a link with a web fallback.
 */
public final class MarketHelper {
    private MarketHelper() {
    }

    public static boolean isAmazonMarket(Context context) {
        return context.getResources().getBoolean(R.bool.market_amazon);
    }

    public static boolean isAlternateMarket(Context context) {
        return context.getResources().getBoolean(R.bool.market_alternate);
    }

    /**
     * The id parameter of a "details?" sublink, or "" when there is none.
     */
    public static String extractPackageName(String sublink) {
        if (sublink == null || !sublink.startsWith("details?")) {
            return "";
        }
        for (String param : sublink.substring("details?".length()).split("&")) {
            if (param.startsWith("id=")) {
                return param.substring("id=".length());
            }
        }
        return "";
    }

    /**
     * The alternate market's base URL followed by the sublink, or "" when no base URL is set.
     */
    public static String getAlternateMarketUrl(Context context, String sublink) {
        String base = context.getString(R.string.market_alternate_url);
        return base.isEmpty() ? "" : base + sublink;
    }

    /**
     * Opens primaryUri; when no app handles it, fallbackUrl; when that fails too, a toast says so.
     */
    public static void openMarket(Context context, String primaryUri, String fallbackUrl) {
        try {
            view(context, primaryUri);
        } catch (ActivityNotFoundException e) {
            try {
                view(context, fallbackUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void view(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
