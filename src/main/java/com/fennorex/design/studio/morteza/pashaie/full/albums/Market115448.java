/*
 * Opens the app-store page named by the Market115448_sublink string resource, choosing the store
 * from MarketHelper checks. The Amazon branch needs a package name from the sublink. The alternate
 * branch needs a non-empty URL from MarketHelper. Otherwise a market-scheme URI is tried with a
 * Play web fallback.
 */
package com.fennorex.design.studio.morteza.pashaie.full.albums;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market115448 {
    public void runIntent(Context context) {
        final Context appContext = context.getApplicationContext();
        Resources res = appContext.getResources();
        String sublink = res.getString(R.string.Market115448_sublink);
        if (MarketHelper.isAmazonMarket(appContext)) {
            String pkg = MarketHelper.extractPackageName(sublink);
            // An empty package name means the sublink could not be parsed, so a toast replaces the
            // launch.
            if (pkg.length() > 0) {
                MarketHelper.openMarket(context, "amzn://apps/"+pkg, "http://www.amazon.com/gp/mas/dl/"+pkg);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketHelper.isAlternateMarket(appContext)) {
            String url = MarketHelper.getAlternateMarketUrl(context, sublink);
            if (url != null && !url.equals("")) {
                MarketHelper.openMarket(context, url, url);
            }
        } else {
            MarketHelper.openMarket(
                    context,
                    "market://"+sublink,
                    (sublink.startsWith("details?") || sublink.startsWith("developer?"))
                            ? "http://play.google.com/store/apps/"+sublink
                            : "http://play.google.com/store/"+sublink
            );
        }
    }
}
