/*
 * Opens the store page named by a string resource, building the link format for the store the
 * build targets. Each branch passes an app-scheme link plus a web fallback to
 * LinkUtils.openMarketLink.
 */
package com.fensavan.marimbaringtonesremix;

import android.content.Context;
import android.widget.Toast;

public class Market273164	{
    public void runIntent(Context context)	{
        Context appContext = context.getApplicationContext();
        String subLink = appContext.getResources().getString(R.string.Market273164_sublink);

        if (LinkUtils.isAmazonBuild())	{
            String appId = LinkUtils.extractAppId(subLink);
            // An empty extracted app id shows a toast instead of opening anything.
            if (appId.length() > 0)	{
                LinkUtils.openMarketLink(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            } else	{
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
		else if (LinkUtils.isCustomStoreBuild())	{
			String uri = LinkUtils.getCustomStoreUri(context, subLink);
			// A custom store build with no URI for this link does nothing and shows no message.
			if ((uri != null) && (!uri.equals("")))	{
                LinkUtils.openMarketLink(context, uri, uri);
            }
        }
		else	{
            String marketLink = "market://" + subLink;
            String webLink = null;

            if (subLink.startsWith("details?") || subLink.startsWith("developer?"))	{
                webLink = "http://play.google.com/store/apps/" + subLink;
			}
            else if (subLink.startsWith("dev?"))	{
				webLink = "https://play.google.com/store/apps/" + subLink;
            }
			else	{
				webLink = "http://play.google.com/store/" + subLink;
			}

            LinkUtils.openMarketLink(context, marketLink, webLink);
        }
    }
}
