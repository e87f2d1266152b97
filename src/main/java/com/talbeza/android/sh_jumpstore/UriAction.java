/*
 * Routes URI strings to app screens. The constructor builds an ordered list of listeners, and each
 * one pairs a matches test, mostly a scheme comparison, with a handle step that reads query values
 * from the URI. The handle step then calls a named method on the registered extensions through
 * reflection. handleUri gives the URI to the first listener that matches, while canHandleUri,
 * shouldOpenExternally, isBrowserOrYoutubeUri and isViewerUri only classify it. Redirect URIs
 * carry their real target in the uri query parameter, which these checks unwrap. Extensions sit in
 * a static list shared by every instance.
 */
package com.talbeza.android.sh_jumpstore;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talbeza.android.sh_jumpstore.analytics.AnalyticsUtils;
import com.talbeza.android.sh_jumpstore.common.SLIM_CONFIG;
import com.talbeza.android.sh_jumpstore.preference.AccountAuthUriChecker;
import com.talbeza.android.sh_jumpstore.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class UriAction {


    /**
     * Used only by the listeners that fall back to starting an Android activity when no extension
     * takes the URI.
     */
    public final Context context;
    /**
     * Order is significant: handleUri and canHandleUri stop at the first listener whose matches
     * returns true, so a URI accepted by two listeners always goes to the one added earlier in the
     * constructor.
     */
    public final ArrayList<UriActionListener> listeners;
    /**
     * Static, so every UriAction instance consults the same extensions. invokeExtension tries them
     * from index 0 upward.
     */
    public static final ArrayList<UriActionExtendInterface> uriActionExtensions = new ArrayList<UriActionExtendInterface>();

    /**
     * The listener fields are instance initializers, which Java runs before this body, so none of
     * the references added here is null.
     */
    public UriAction(Context context) {
        this.context = context;
        this.listeners = new ArrayList<UriActionListener>();
        listeners.add(netAdListener);
        listeners.add(storeListener);
        listeners.add(viewerListener);
        listeners.add(webViewListener);
        listeners.add(itunesListener);
        listeners.add(youtubeListener);
        listeners.add(contentsListener);
        listeners.add(gameListener);
        listeners.add(wallpaperListener);
        listeners.add(pvListener);
        listeners.add(videoListener);
        listeners.add(browserListener);
        listeners.add(mailListener);
        listeners.add(telListener);
        listeners.add(redirectListener);
        listeners.add(newsListener);
        listeners.add(accountAuthListener);
        listeners.add(bookShelfListener);
        listeners.add(lastBookListener);
        listeners.add(coinNotifyListener);
        listeners.add(marketListener);
        listeners.add(rewardListener);
        listeners.add(registerListener);
        listeners.add(coinPurchaseListener);
        listeners.add(opinionListener);
        listeners.add(inquiryListener);
        listeners.add(enqueteListener);
        listeners.add(subscriptionListener);
        listeners.add(launchAppListener);
        listeners.add(searchTopListener);
        listeners.add(refundListener);
        listeners.add(migrationListener);
    }

    /**
     * At implementing unique by application url schemes, don't forget to add
     * the implementing class to list through this method.
     * 
     * @param extension Class for handling unique url scheme.
     */
    public static void addExtension(UriActionExtendInterface extension) {
        // Inserting at index 0 means the most recently registered extension is asked first. For
        // example, registering A and then B gives the list [B, A], so B gets the first chance to
        // claim each call.
        UriAction.uriActionExtensions.add(0, extension);
        return;
    }

    /**
     * Returns true if some listener would match the URI, after unwrapping a redirect. A redirect
     * without a uri query parameter yields null and so reports false.
     */
    public boolean canHandleUri(String uriText) {
        // unwrap the URI embedded in an app redirect scheme
        if (this.redirectListener.matches(uriText)) {
            uriText = com.talbeza.android.util.StringUtils.plusToPercent20(uriText);
            uriText = this.extractEmbeddedUri(uriText);
        }
        if (uriText == null) {
            return false;
        }
        for (UriActionListener listener : this.listeners) {
            if (listener.matches(uriText)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matching uses the raw text, while the listener receives the plusToPercent20 form. The result
     * is true as soon as a listener matches, and the boolean returned by that listener's handle is
     * not consulted.
     */
    public boolean handleUri(String uriText) {
        for (UriActionListener listener : this.listeners) {
            if (listener.matches(uriText)) {
                // The flag is set before handle runs, so it is set even if no extension accepts
                // the call.
                AnalyticsUtils.pendingOtherEvent = true;
                listener.handle(com.talbeza.android.util.StringUtils.plusToPercent20(uriText));
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike canHandleUri, a redirect with no embedded uri counts as external here, so a null
     * target answers true. Otherwise only reward, coin-notify, browser and YouTube targets are
     * external.
     */
    public boolean shouldOpenExternally(String uriText) {
        if (this.redirectListener.matches(uriText)) {
            uriText = com.talbeza.android.util.StringUtils.plusToPercent20(uriText);
            uriText = this.extractEmbeddedUri(uriText);
        }
        if (uriText == null) {
            return true;
        } else if (this.rewardListener.matches(uriText)
                || this.coinNotifyListener.matches(uriText)
                || this.browserListener.matches(uriText)
                || this.youtubeListener.matches(uriText)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Uses the same redirect unwrapping as canHandleUri. A missing embedded target answers false.
     */
    public boolean isBrowserOrYoutubeUri(String uriText) {
        if (this.redirectListener.matches(uriText)) {
            uriText = com.talbeza.android.util.StringUtils.plusToPercent20(uriText);
            uriText = this.extractEmbeddedUri(uriText);
        }
        if (uriText == null) {
            return false;
        }
        if (this.browserListener.matches(uriText) || this.youtubeListener.matches(uriText)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when the URI, or the target embedded in a redirect, has the com-access-view
     * scheme.
     */
    public boolean isViewerUri(String uriText) {
        if (this.redirectListener.matches(uriText)) {
            uriText = com.talbeza.android.util.StringUtils.plusToPercent20(uriText);
            uriText = this.extractEmbeddedUri(uriText);
        }
        if (uriText == null) {
            return false;
        } else if (this.viewerListener.matches(uriText)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the decoded value of the uri query parameter, or null when the URI has no such
     * parameter. Callers treat null as the absence of an embedded target.
     */
    public final String extractEmbeddedUri(String uriText) {
        Uri uri = Uri.parse(uriText);
        return uri.getQueryParameter("uri");
    }

    /**
     * Each listener reports in matches whether it owns a URI and, in handle, whether the URI was
     * acted on.
     */
    interface UriActionListener {
        boolean matches(String uriText);

        boolean handle(String uriText);
    }

    /**
     * Passes the spot query parameter, or null when absent, to openNetAd.
     */
    public final UriActionListener netAdListener = new UriActionListener() {
        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText, "com-access-nedad");
        }

        @Override
        public boolean handle(String uriText) {
            Uri uri = Uri.parse(uriText);

            String spot = uri.getQueryParameter("spot");
            // invoke extension methods
            if (invokeExtension("openNetAd", uriText, spot)) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Dispatch runs in two stages. The scheme-specific part picks a dedicated screen by path
     * prefix. If none applies, or the chosen extension declines, the query parameters are tried in
     * a fixed order: id, taggroup with tag, sequel_id, author, and finally a plain search.
     */
    public final UriActionListener storeListener = new UriActionListener() {
        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText, "com-access-store");
        }

        @Override
        public boolean handle(String uriText) {
            Uri uri = Uri.parse(uriText);

            String id = uri.getQueryParameter("id");
            String search = uri.getQueryParameter("search");
            String tag = uri.getQueryParameter("tag");
            String taggroup = uri.getQueryParameter("taggroup");
            String wording = uri.getQueryParameter("wording");
            String sequelId = uri.getQueryParameter("sequel_id");

            String workId = uri.getQueryParameter("work_id");
            String author = uri.getQueryParameter("author");
            
            String specid = uri.getQueryParameter("spec_id");
            String categoryname = uri.getQueryParameter("cat");
            String excludeCategories = uri.getQueryParameter("xcat");

            String schemeSpecificPart = uri.getSchemeSpecificPart();

            if (schemeSpecificPart != null) {
            	// These are prefix tests, so //works also catches anything longer such as
            	// //worksX. The order of the checks decides which screen wins.
            	if(schemeSpecificPart.startsWith("//serials")) {
            		if(invokeExtension("openSerialScreen", uriText)) {
            			return true;
            		}
            	} else if(schemeSpecificPart.startsWith("//authors")) {
            		if(invokeExtension("openAuthorScreen", uriText)) {
            			return true;
            		}
            	} else if(schemeSpecificPart.startsWith("//works")) {
            		if(invokeExtension("openWorksScreen", uriText)) {
            			return true;
            		}
            	} else if(schemeSpecificPart.startsWith("//ppv")) {
            		if(invokeExtension("openWorksSearchScreen", uriText)) {
            			return true;
            		}
            	} else if(schemeSpecificPart.startsWith("//newarrivals")) {
            		if(invokeExtension("openFreeNewArrivalsScreen", uriText)) {
            			return true;
            		}
            	} else if(schemeSpecificPart.startsWith("//freecontents")) {
            		if(invokeExtension("openFreeContentsScreen", uriText)) {
            			return true;
            		}
            	} else if(schemeSpecificPart.startsWith("//freewait")) {
            		// The presence of work_id picks the per-work free-wait screen. In the example
            		// above, work_id=12 selects openFreeWaitWorksScreen.
            		if(workId == null) {
            			if(invokeExtension("openFreeWaitScreen", uriText)) {
            				return true;
            			}
            		} else {
            			if (invokeExtension("openFreeWaitWorksScreen", uriText)) {
            				return true;
            			}
            		}
            	} else if(schemeSpecificPart.startsWith("//recommend")) {
            		// The wording parameter fills the extension's key argument. spec_id, cat and
            		// xcat are passed through unchanged and may each be null.
            		if(invokeExtension("openRecommendListScreen", uriText, wording,
            				specid, categoryname, excludeCategories)) {
            			return true;
            		}
            	}
            }

            
            if (id != null) {
                // invoke extension methods
                if (invokeExtension("openStoreContent", uriText, id)) {
                    return true;
                }
            }
            // Both values must be present. A tag without taggroup skips this step.
            if(null != taggroup && null != tag) {
                if (invokeExtension("openStoreTag", uriText, taggroup, tag,wording)) {
                    return true;
                }
            }
            if (sequelId != null) {
                // invoke extension methods
                if (invokeExtension("openStoreSequelContent", uriText, sequelId, wording)) {
                    return true;
                }
            }
            if (author != null) {
                // invoke extension methods
                if (invokeExtension("openStoreSearchSeriesScreen", uriText)) {
                    return true;
                }
            }
            // Always tried last. search and wording may be null, so extensions must accept a
            // search call with no terms.
            if (invokeExtension("openStoreSearch",uriText, search, wording)) {
                // invoke extension methods
                return true;
            }

            return false;
        }
    };

    /**
     * Hands openViewer the last path segment as the file name together with the page query value.
     */
    public final UriActionListener viewerListener = new UriActionListener() {
        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText, "com-access-view");
        }

        @Override
        public boolean handle(String uriText) {
            Uri uri = Uri.parse(uriText);

            String file = null;
            if (uri.getPath() != null) {
                int slashPosition = uri.getPath().lastIndexOf("/");
                file = uri.getPath().substring(slashPosition + 1);
            }
            String page = uri.getQueryParameter("page");

            // invoke extension methods
            if (invokeExtension("openViewer", uriText, file, page)) {
                return true;
            }

            return false;
        }
    };

    /**
     * com-access-webview:?url=&lt;url&gt;
     */
    public final UriActionListener webViewListener = new UriActionListener() {
        // Only the url value reaches openWebView, not the whole URI, matching that method's single
        // parameter.
        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText, "com-access-webview");
        }

        @Override
        public boolean handle(String uriText) {
            Uri uri = Uri.parse(uriText);

            String url = uri.getQueryParameter("url");
            // Without a url there is nothing to open, so this is reported as unhandled.
            if (url == null)
                return false;
            // invoke extension methods
            if (invokeExtension("openWebView", url)) {
                return true;
            }
            // open external app
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    /**
     * Matches any URI whose host is exactly itunes.apple.com, whatever its scheme.
     */
    public final UriActionListener itunesListener = new UriActionListener() {
        @Override
        public boolean matches(String uriText) {
            Uri uri = Uri.parse(uriText);
            return uri.getHost() != null && uri.getHost().equals("itunes.apple.com");
        }

        @Override
        public boolean handle(String uriText) {
            // Reports every matching URI as handled without calling any extension or starting any
            // activity.
            return true;
        }
    };

    public final UriActionListener youtubeListener = new UriActionListener() {
        @Override
        public boolean matches(String uriText) {
            Uri uri = Uri.parse(uriText);
            // Compares the authority exactly, so youtube.com without www, or a host with a port,
            // is not matched.
            return uri.getAuthority() != null && uri.getAuthority().equals("www.youtube.com");
        }

        @Override
        public boolean handle(String uriText) {

            // invoke extension methods
            if (invokeExtension("openYoutube", uriText)) {
                return true;
            }
            // open external app
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriText));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    public final UriActionListener contentsListener = new UriActionListener() {
        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText, "com-access-contents");
        }

        @Override
        public boolean handle(String uriText) {

            // invoke extension methods
            if (invokeExtension("openContentsList", uriText)) {
                return true;
            }

            return false;
        }
    };

    public final UriActionListener gameListener = new UriActionListener() {

        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText, "com-access-game");
        }

        @Override
        public boolean handle(String uriText) {
            Uri uri = Uri.parse(uriText);
            String searchTerm = uri.getAuthority();

            // invoke extension methods
            if (invokeExtension("openGame", uriText, searchTerm)) {
                return true;
            }

            return false;
        }
    };

    public final UriActionListener wallpaperListener = new UriActionListener() {
        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText, "com-access-wallpapers");
        }

        @Override
        public boolean handle(String uriText) {
            
            // invoke extension methods
            if (invokeExtension("openWallpaper",uriText)) {
                return true;
            }
            
            return false;
        }
    };

    public final UriActionListener pvListener = new UriActionListener() {
        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText, "com-access-pv");
        }

        @Override
        public boolean handle(String uriText) {
            
            // invoke extension methods
            if (invokeExtension("openPvList",uriText)) {
                return true;
            }
            
            return false;
        }
    };

    public final UriActionListener videoListener = new UriActionListener() {
        @Override
        public boolean matches(String uriText) {
            Uri uri = Uri.parse(uriText);
            // Unlike hasScheme, this compares the scheme exactly, case included, so
            // COM-ACCESS-VIDEO is not matched here.
            return uri.getScheme() != null && uri.getScheme().equals("com-access-video");
        }

        @Override
        public boolean handle(String uriText) {
            
            // invoke extension methods
            if (invokeExtension("openVideo",uriText)) {
                return true;
            }
            return false;
        }
    };
    
    /*
     * com-access-browser:?url=<url>
     */
    public final UriActionListener browserListener = new UriActionListener() {
        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText, "com-access-browser");
        }

        @Override
        public boolean handle(String uriText) {
            // The url value decides only whether handling proceeds. openBrowser receives the full
            // URI, whereas the fallback intent views the extracted url.
            Uri uri = Uri.parse(uriText);

            String url = uri.getQueryParameter("url");
            if (url == null) {
                return false;
            }

            // invoke extension methods
            if (invokeExtension("openBrowser", uriText)) {
                return true;
            }

            // open external app
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    /**
     * Falls back to ACTION_SENDTO with the unchanged mailto URI when no extension opens a mailer.
     */
    public final UriActionListener mailListener = new UriActionListener() {
        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText, "mailto");
        }

        @Override
        public boolean handle(String uriText) {
            Uri uri = Uri.parse(uriText);

            // invoke extension methods
            if (invokeExtension("openMailer",uriText)) {
                return true;
            }

            // open external app
            Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    /**
     * Falls back to ACTION_DIAL, which opens the dialer with the number rather than placing the
     * call.
     */
    public final UriActionListener telListener = new UriActionListener() {
        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText,"tel");
        }

        @Override
        public boolean handle(String uriText) {
            Uri uri = Uri.parse(uriText);

            // invoke extension methods
            if (invokeExtension("openDial",uriText)) {
                return true;
            }

            // open external app
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    /**
     * Matches any URI whose scheme equals, ignoring case, one of the strings in
     * SLIM_CONFIG.appIdentifiers.
     */
    public final UriActionListener redirectListener = new UriActionListener() {
        @Override
        public boolean matches(String uriText) {
            for (String scheme : SLIM_CONFIG.appIdentifiers) {
                 if (hasScheme(uriText, scheme)) {
                     return true;
                 }
            }
            return false;
        }

        @Override
        public boolean handle(String uriText) {
            // Handling re-enters handleUri with the embedded target. That target is matched from
            // the start of the listener list and converted with plusToPercent20 again, and a
            // target that is itself a redirect is unwrapped once more.
            uriText = extractEmbeddedUri(uriText);
            if (uriText == null) {
                return false;
            }
            // An embedded coin-notify URI is refused here, so a coin event can only be reported
            // when it arrives directly.
            if (coinNotifyListener.matches(uriText)) {
                return false;
            }
            return handleUri(uriText);
        }

    };

    public final UriActionListener accountAuthListener = new UriActionListener() {
        // Created once per UriAction instance and reused for every matches call.
        public final AccountAuthUriChecker accountAuthUriChecker = new AccountAuthUriChecker();

        @Override
        public boolean matches(String uriText) {
            Uri uri = Uri.parse(uriText);
            String scheme = uri.getScheme();
            if (scheme != null) {
                // Only the scheme is given to the checker. The rest of the URI plays no part in
                // matching.
                return accountAuthUriChecker.isSignInUri(scheme);
            } else {
                return false;
            }
        }

        @Override
        public boolean handle(String uriText) {
            // invoke extension methods
            if (invokeExtension("openAccountAuthScreen", uriText)) {
                return true;
            }
            return false;
        }
    };

    public final UriActionListener newsListener = new UriActionListener() {

        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText, "com-access-news");
        }

        @Override
        public boolean handle(String uriText) {

            // invoke extension methods
            if (invokeExtension("openNews", uriText)) {
                return true;
            }

            return false;
        }
    };

    public final UriActionListener bookShelfListener = new UriActionListener() {

        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText, "com-access-bookshelf");
        }

        @Override
        public boolean handle(String uriText) {

            // invoke extension methods
            return invokeExtension("openBookShelf", uriText);
        }
    };
    
    public final UriActionListener lastBookListener = new UriActionListener() {

        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText, "com-access-lastbook");
        }

        @Override
        public boolean handle(String uriText) {

            // invoke extension methods
            return invokeExtension("openLastBook", uriText);
        }
    };

    public final UriActionListener coinNotifyListener = new UriActionListener() {

        @Override
        public boolean matches(String uriText) {
            return uriText.startsWith("com-access-coin://notifyevent");
        }

        @Override
        public boolean handle(String uriText) {
            Uri uri = Uri.parse(uriText);
            // Either value is null when missing. Both are passed through as is, together with the
            // full URI.
            String eventIdToken = uri.getQueryParameter("event_id_token");
            String resultCode = uri.getQueryParameter("result_code");

            // invoke extension methods
            return invokeExtension("notifyCustomEventCompleteForBonusCoin", uriText, eventIdToken, resultCode);
        }
    };

    public final UriActionListener marketListener = new UriActionListener() {

        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText,"market");
        }

        @Override
        public boolean handle(String uriText) {

            // invoke extension methods
            if (invokeExtension("openMarket",uriText)) {
                return true;
            }

            return false;
        }
    };
    
    /**
     * Picks a reward screen by the path prefix of the scheme-specific part. An unknown prefix, or
     * an extension that declines, yields false.
     */
    public final UriActionListener rewardListener = new UriActionListener() {
        
        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText,"com-access-reward");
        }
        
        @Override
        public boolean handle(String uriText) {
            Uri uri = Uri.parse(uriText);
            
            String schemeSpecificPart = uri.getSchemeSpecificPart();
            // A URI with no scheme-specific part has no path to route on, so it is reported as
            // unhandled before any prefix check.
            if (null == schemeSpecificPart) {
                return false;
            }
            
            // //any-wall does not start with //wall, so the three branches cannot overlap
            // whichever order they are checked in.
            if (schemeSpecificPart.startsWith("//wall")) {
                if (invokeExtension("openWallScreen",uriText)) {
                    return true;
                }
            } else if(schemeSpecificPart.startsWith("//detail")) {
                if(invokeExtension("openRewardDetailScreen",uriText)) {
                    return true;
                }
            } else if(schemeSpecificPart.startsWith("//any-wall")) {
            	if(invokeExtension("openAnyWallScreen", uriText)) {
            		return true;
            	}
            }
            
            return false;
        }
    };
    
    
    public final UriActionListener registerListener = new UriActionListener() {
        
        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText,"com-access-register");
        }
        
        @Override
        public boolean handle(String uriText) {
            return invokeExtension("openRegisterScreen", uriText);
        }
    };
    
    public final UriActionListener coinPurchaseListener = new UriActionListener() {
        
        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText,"com-access-purchase-coin");
        }
        
        @Override
        public boolean handle(String uriText) {
            return invokeExtension("openCoinPurchaseScreen", uriText);
        }
    };
    
    public final UriActionListener opinionListener = new UriActionListener() {
        
        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText,"com-access-opinion");
        }
        
        @Override
        public boolean handle(String uriText) {
            return invokeExtension("openOpinionBox", uriText);
        }
    };
    
    public final UriActionListener inquiryListener = new UriActionListener() {
        
        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText, "com-access-inquiry");
        }
        
        @Override
        public boolean handle(String uriText) {
            return invokeExtension("openInquiryForm", uriText);
        }
    };
    
    public final UriActionListener enqueteListener = new UriActionListener() {
        
        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText,"com-access-enquete");
        }
        
        @Override
        public boolean handle(String uriText) {
            return invokeExtension("openEnqueteScreen", uriText);
        }
    };
    
    public final UriActionListener subscriptionListener  = new UriActionListener() {

        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText,"com-access-purchase-subscription");
        }

        @Override
        public boolean handle(String uriText) {
            
            String[] split = uriText.split(":///");
            if (split.length < 2) {
                return false;
            }
            
            String subscriptionId = split[1];
            if (subscriptionId == null) {
                return false;
            }
            
            // Only the identifier is forwarded, without the URI, matching that method's single
            // parameter.
            return invokeExtension("openDetailScreenBySubscriptionId",subscriptionId);
        }
    };

    public final UriActionListener launchAppListener = new UriActionListener() {

        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText, "com-access-launch-app");
        }

        @Override
        public boolean handle(String uriText) {
            
            // decode url text
            try {
                // This StringUtils is the package's own util class, not the one referenced by full
                // name in handleUri. If decoding throws, the undecoded text is passed on.
                uriText = StringUtils.decodeUrl(uriText);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            
            return invokeExtension("openExternalApp", uriText);
        }
    };
    
    public final UriActionListener searchTopListener = new UriActionListener() {
        
        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText, "com-access-search-top");
        }

        @Override
        public boolean handle(String uriText) {
            return invokeExtension("openSearchTop", uriText);
        }
    };
    
    public final UriActionListener refundListener = new UriActionListener() {

        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText, "com-access-refund");
        }

        @Override
        public boolean handle(String uriText) {
            return invokeExtension("openRefundScreen", uriText);
        }
    };

    public final UriActionListener migrationListener = new UriActionListener() {

        @Override
        public boolean matches(String uriText) {
            return hasScheme(uriText, "com-access-zebrack-migration");
        }

        @Override
        public boolean handle(String uriText) {
            return invokeExtension("openMigrationScreen", uriText);
        }
    };

    /**
     * Parses the text and compares its scheme ignoring case. A string without a scheme never
     * matches.
     */
    public final boolean hasScheme(String uriText, String scheme) {
        Uri uri = Uri.parse(uriText);
        return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(scheme);
    }

    /**
     * Calls the interface method with the given name on each registered extension in list order
     * and returns true at the first extension that returns true. It returns false when no
     * extension is registered, when the name is not declared on the interface, or when every
     * extension declines.
     */
    public final boolean invokeExtension(String method, String... args) {
        
        if (uriActionExtensions.isEmpty()) {
            return false;
        }
        
        Method invokeMethod = null;
        Method[] methods = UriActionExtendInterface.class.getMethods();
        // The interface declares no overloads, so the first method with a matching name is the
        // only one. The arguments must match its parameter count: openStoreTag takes four strings,
        // so four must be given.
        for (Method candidate : methods) {
            if (candidate.getName().equals(method)) {
                invokeMethod = candidate;
                break;
            }
        }
        if (invokeMethod == null) {
            return false;
        }

        for (UriActionExtendInterface extension : uriActionExtensions) {
            try {
                // The String varargs array becomes the reflective argument list, and null elements
                // arrive as null arguments. The result is unboxed from Boolean.
                if (((Boolean) invokeMethod.invoke(extension, (Object[]) args)).booleanValue()) {
                    return true;
                }
            } catch (IllegalArgumentException e) {
                // An argument mismatch, an access failure, or an exception thrown inside an
                // extension ends the whole call with false. Extensions later in the list are then
                // not tried.
                e.printStackTrace();
                return false;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return false;
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    /**
     * Method names and parameter counts here must match the string names and arguments that the
     * listeners pass to invokeExtension, because calls are resolved by name at run time.
     */
    public interface UriActionExtendInterface {
        public boolean openStoreContent(String uriText, String contentId) ;
        public boolean openYoutube(String uriText) ;
        public boolean openViewer(String uriText, String file, String page);
        public boolean openVideo(String uriText);
        public boolean openNetAd(String uriText, String spot) ;
        public boolean openBrowser(String uriText);
        public boolean openGame(String uriText, String authority) ;
        public boolean openMarket(String uriText) ;
        public boolean openContentsList(String uriText);
        public boolean openAccountAuthScreen(String uriText);
        public boolean openAuthorScreen(String uriText);
        public boolean openBookShelf(String uriText);
        public boolean openItunes(String uriText);
        public boolean openWorksScreen(String uriText);
        public boolean openWorksSearchScreen(String uriText);
        public boolean openWallpaper(String uriText);
        public boolean openStoreSearch(String uriText, String search, String wording);
        public boolean openSerialScreen(String uriText);
        public boolean openStoreTag(String uriText, String taggroup, String tag, String wording);
        public boolean openStoreSearchSeriesScreen(String uriText);
        public boolean openStoreSequelContent(String uriText, String contentId,String wording);
        public boolean openFreeNewArrivalsScreen(String uriText);
        public boolean openRecommendListScreen(String uriText, String key, String specid, String categoryname, String excludeCategories);
        public boolean openRewardDetailScreen(String uriText);
        public boolean openMailer(String uriText);
        public boolean openDial(String uriText);
        public boolean openAnyWallScreen(String uriText);
        public boolean openRegisterScreen(String uriText);
        public boolean openCoinPurchaseScreen(String uriText);
        public boolean openOpinionBox(String uriText);
        public boolean openEnqueteScreen(String uriText);
        public boolean openNews(String uriText);
        public boolean notifyCustomEventCompleteForBonusCoin(String uriText, String eventIdToken, String resultCode);
        public boolean openDetailScreenBySubscriptionId(String subscriptionId);
        public boolean openWallScreen(String uriText);
        public boolean openInquiryForm(String uriText);
        public boolean openFreeContentsScreen(String uriText);
        public boolean openFreeWaitScreen(String uriText);
        public boolean openFreeWaitWorksScreen(String uriText);
        public boolean openPvList(String uriText);
        public boolean openLastBook(String uriText);
        public boolean openWebView(String url);
        public boolean openExternalApp(String decodedUrl);
        public boolean openSearchTop(String uriText);
        public boolean openRefundScreen(String uriText);
        public boolean openMigrationScreen(String uriText);
    }
}
