/*
 * Runs an HTML game from the app's assets inside a WebView and links it to native preferences, ads
 * and in-app billing. Pages read and write SharedPreferences through the JavaScriptCookieInterface
 * bridge. GameWebViewClient rewrites some navigations, records the resume URL on each finished
 * page and decides when an interstitial is shown. Purchase state is kept both as preference
 * strings ("removeads", "unlocklevels", "freeCoins", "isFilledUp") and as the mirrored fields
 * isRemoved, unlocklevels and isFreeCoins, which onCreate and onResume reload. Billing callbacks
 * send purchased or restored product ids to removeAds, unlockLevel or giveCoins, and restoreAll
 * delays restored coins until the page reloads those calls start have finished.
 */
package net.zalderix.guessthewordassociation;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * Assigned in onCreate after the ad and billing setup, so methods that can run before that
     * check it for null.
     */
    private WebView webView;
	BillingProcessor bp;
	/**
	 * Like the next three flags, this holds a preference string where "1" means granted, and it is
	 * tested with contains("1") rather than equals.
	 */
	String isRemoved = null;
	String unlocklevels = null;
	String isFreeCoins = null;
	String isFreeCoinsRestore = null;
	InterstitialAd mInterstitialAd;
	/**
	 * Store-app URI prefix, tried first; the https prefix below is used when no activity can open
	 * it.
	 */
	String appStoreLink = "market://details?id=";
	String appStoreLinkBackup = "https://play.google.com/store/apps/details?id=";
	/**
	 * Counter value at which the last interstitial was shown, so reloading a page with the same
	 * count or level does not show it again; shared by the view-count and level triggers.
	 */
	int lastAdLevel = 0;
	/**
	 * Number of restored grants whose page reloads are still pending; onPageFinished counts it
	 * down and holds back the coin bonus until it reaches zero.
	 */
	int restoreAll = 0;
	/**
	 * Filled in onCreate with the three product ids and passed whole to getPurchaseListingDetails.
	 */
	ArrayList<String> iapList = new ArrayList<String>();
	String iapProd;
	String iapUnlock;
	String iapCoins;
	/**
	 * Set true only by onBillingInitialized, set false when the service is unavailable or on
	 * billing error 3; gates getPriceOf and is reported by getStoreStatus.
	 */
	Boolean canPurchase = false;
	Boolean hasreloaded = false;
	
	/**
	 * Price texts returned to pages until store listings replace them in getPriceOf.
	 */
	String iapProdPrice = "$0.99";
	String iapUnlockPrice = "$0.99";
	String iapCoinsPrice = "$0.99";
	
	String googleIapKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY"; 
    String googleMerchantID = null;
    
    /**
     * Scratch holder for the saved resume URL read from preferences before a reload.
     */
    String GameURL = null;
    String DefaultURL = "file:///android_asset/game/start.html";
    /**
     * Last URL reported by onPageFinished; resetLevelPrefs parses it instead of asking the
     * WebView.
     */
    String CurrentURL = DefaultURL;
    
	/**
	 * Side pages (remove ads, other games) return to the saved game URL, word and level pages get
	 * their own navigate() script, and any other page asks before finishing the activity.
	 */
	@Override
    public void onBackPressed() {
		//Servicing the back hardware button or the back button
		if (webView != null) {
			
			// Can be null before the first page loads, so each branch tests it before matching.
			String webViewTmpURL = webView.getUrl();
			if (webViewTmpURL != null && (webViewTmpURL.toLowerCase().contains("removeads.html") || webViewTmpURL.toLowerCase().contains("othergames.html"))) {
		    	GameURL = PreferenceManager.getDefaultSharedPreferences(this).getString("SAVED_URL", null);
		        if (GameURL != null) {
		        	webView.loadUrl(GameURL);
		        } else {
		        	webView.loadUrl(DefaultURL);
		        }
			} else if (webViewTmpURL != null && webViewTmpURL.toLowerCase().contains("word.html")) {
				// Hands the back action to the page's script instead of leaving the page natively.
				webView.loadUrl("javascript:navigate();");
			} else if (webViewTmpURL != null && webViewTmpURL.toLowerCase().contains("level.html")) {
				webView.loadUrl("javascript:navigate();");
			} else {
				confirmDialog("exit");
			}
		}
    }
	
	/**
	 * commit() writes synchronously, so a following read in the same call sees the new URL.
	 */
	public void saveUrl (String URLValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editorPrefs = prefs.edit();
    	editorPrefs.putString("SAVED_URL", URLValue);
    	editorPrefs.commit();
	}
	
	/**
	 * Stores the qw value under the q value as key; getLevel reads it back when a level.html link
	 * arrives without qw.
	 */
	public void saveQ (String theqValue, String theqwValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editorPrefs = prefs.edit();
    	editorPrefs.putString(theqValue, theqwValue);
    	editorPrefs.commit();
	}
	
	public String getUrl() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("SAVED_URL", null);
	}
	
	public String getLevel(String myq) {
		return PreferenceManager.getDefaultSharedPreferences(this).getString(myq, null);
	}
	
	/**
	 * Returns 0 when the counter has never been saved, which onPageFinished treats as the first
	 * view.
	 */
	public int getTimesViewed(String timesviewed) {
		return PreferenceManager.getDefaultSharedPreferences(this).getInt(timesviewed, 0);
	}
	
	public void saveTimesViewed (String timesviewed, int timesviewedVal) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editorPrefs = prefs.edit();
    	editorPrefs.putInt(timesviewed, timesviewedVal);
    	editorPrefs.commit();
	}
	
	/**
	 * Restarts the current word puzzle from CurrentURL. With q, level, points, qw and lw all
	 * present on word.html it clears the scrambled-letter and bonus keys and reloads word.html
	 * with those values; with any missing it also clears totalPoints and reloads the same page. On
	 * any other page it does nothing.
	 */
	public void resetLevelPrefs() {
		
		String points = PreferenceManager.getDefaultSharedPreferences(this).getString("totalPoints", null);
		String webViewURL = CurrentURL;
		String levelValue = null;
		String pointsValue = null;
		String qValue = null;
		String qwValue = null;
		String lwValue = null;
		
		// Each parameter is parsed only when its name appears in the lowercased URL, so an absent
		// one stays null and blocks the full reload below.
		if (webViewURL.toLowerCase().contains("q=")) {
			UrlQuerySanitizer getQValue = new UrlQuerySanitizer(webViewURL);
			
			qValue = getQValue.getValue("q");
		}
		
		if (webViewURL.toLowerCase().contains("level=")) {
			UrlQuerySanitizer getLevelValue = new UrlQuerySanitizer(webViewURL);
			
			levelValue = getLevelValue.getValue("level");
		}
		
		if (webViewURL.toLowerCase().contains("points=")) {
			UrlQuerySanitizer getPointsValue = new UrlQuerySanitizer(webViewURL);
			
			pointsValue = getPointsValue.getValue("points");
		}
		
		if (webViewURL.toLowerCase().contains("mute=")) {
			UrlQuerySanitizer getMuteValue = new UrlQuerySanitizer(webViewURL);
			
			getMuteValue.getValue("mute");
		}
		
		if (webViewURL.toLowerCase().contains("qw=")) {
			UrlQuerySanitizer getQwValue = new UrlQuerySanitizer(webViewURL);
			
			qwValue = getQwValue.getValue("qw");
		}
		
		if (webViewURL.toLowerCase().contains("lw=")) {
			UrlQuerySanitizer getLwValue = new UrlQuerySanitizer(webViewURL);
			
			lwValue = getLwValue.getValue("lw");
		}
		
		// The stored total wins over the URL value: a URL with points=40 and a stored "55" reloads
		// with points=55.
		if (points != null && pointsValue != null) {
			if (!pointsValue.equals(points)) {
				pointsValue = points;
			}
		}
		
		if (webViewURL.toLowerCase().contains("word.html") && pointsValue != null && levelValue != null && qValue != null && qwValue != null && lwValue != null) {
			final String pointsGo = pointsValue;
			final String levelGo = levelValue;
			final String qValueGo = qValue;
			final String qwGo = qwValue;
			final String lwGo = lwValue;
			// Posted to the WebView's queue; the keys are committed before loadUrl so the reloaded
			// page starts from empty puzzle state.
			webView.post( new Runnable() { @Override public void run() {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
	    		SharedPreferences.Editor editorPrefs = prefs.edit();
	        	editorPrefs.putString("scrambledArray", null);
	            editorPrefs.putString("scrambledHolderArray", null);
	            editorPrefs.putString("letterArray", null);
	            editorPrefs.putString("additionalLeters", null);
	            editorPrefs.putString("bonusArray", null);
	        	editorPrefs.commit();
	        	// Example: q=12, level=3, points=55, qw=x, lw=2 gives
	        	// word.html?q=12&level=3&points=55&qw=x&lw=2.
	        	webView.loadUrl("file:///android_asset/game/word.html?q=" + qValueGo + "&level=" + levelGo + "&points=" + pointsGo  + "&qw=" + qwGo + "&lw=" + lwGo);
	        }});
        } else if (webViewURL.toLowerCase().contains("word.html")) {
        	// Fallback when the URL lacks one of the five values: the score is dropped too, and
        	// the cache is cleared so the reload fetches the assets again.
        	webView.post( new Runnable() { @Override public void run() {
        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        		SharedPreferences.Editor editorPrefs = prefs.edit();
                editorPrefs.putString("scrambledArray", null);
                editorPrefs.putString("scrambledHolderArray", null);
                editorPrefs.putString("totalPoints", null);
                editorPrefs.putString("letterArray", null);
                editorPrefs.putString("additionalLeters", null);
                editorPrefs.putString("bonusArray", null);
            	editorPrefs.commit();
            	
            	webView.clearCache(true);
            	webView.reload();
            }});
        }
	}
	
    /**
     * Removes every key, purchase flags and the saved resume URL included.
     */
    public void clearAllPrefs() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editorPrefs = prefs.edit();
    	editorPrefs.clear();
    	editorPrefs.commit();
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        // Item ids 1 and 2 are the ids onOptionsItemSelected switches on.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.reset_game_level);
	    menu.add(Menu.NONE, 2, Menu.NONE, R.string.exit_game);
	    
        return true;
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
        switch (item.getItemId()) {
            case 1:
            	confirmDialog("reset_level");
                break;
            case 2:
            	confirmDialog("exit");
                break;
            default:
                // Unknown ids return false so the framework keeps handling them.
                result = false;
                break;
        }
 
        return result;
    }
    
    /**
     * Returns true when the ad-removal grant is recorded, so callers test !haveAds() before any ad
     * work.
     */
    public Boolean haveAds() {
    	if (isRemoved != null && isRemoved.contains("1")) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * Records the unlock grant and reloads the saved page. A saved levels.html URL without
     * unlock=1 gets it appended: ".../levels.html?points=10" becomes "...&unlock=1",
     * ".../levels.html" becomes "...?unlock=1". Other saved pages reload unchanged, and with
     * nothing saved the start page loads.
     */
    public void unlockLevel() {
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editorPrefs = prefs.edit();
    	editorPrefs.putString("unlocklevels", "1");
    	editorPrefs.commit();
    	unlocklevels = "1";
    	
    	if (webView != null) {
			GameURL = PreferenceManager.getDefaultSharedPreferences(this).getString("SAVED_URL", null);
	        if (GameURL != null) {
	        	
	        	String unlockLevelsAppend = "";
	        	if (!GameURL.contains("unlock=1")) {
	        		if (GameURL.contains("levels.html")) {
	        			if (GameURL.contains("?")) {
	        				unlockLevelsAppend = "&unlock=1";
	        			} else {
	        				unlockLevelsAppend = "?unlock=1";
	        			}
	        		}
	        	}
	        	
	        	webView.loadUrl(GameURL + unlockLevelsAppend);
	        } else {
	        	webView.loadUrl(DefaultURL);
	        }
		}
    }
    
    /**
     * A fromWhere of 4 marks the grant as a restore, which selects argument 4 instead of 3 for
     * addBonus in onPageFinished. The coins themselves are added there, on the next finished game
     * page once restoreAll is zero.
     */
    public void giveCoins (int fromWhere) {
    	if (fromWhere == 4) {
    		isFreeCoinsRestore = "1";
    	}
    	
    	isFreeCoins = "1";
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editorPrefs = prefs.edit();
    	editorPrefs.putString("freeCoins", "1");
        // isFilledUp is what doPurchase checks to refuse a second coin purchase and what the
        // isFilledUp bridge call checks to grant again.
        editorPrefs.putString("isFilledUp", "1");
    	editorPrefs.commit();
    }
    
    /**
     * Records the ad-removal grant, gives the banner's space to the WebView, hides the banner and
     * reloads the saved page.
     */
    public void removeAds() {
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editorPrefs = prefs.edit();
    	editorPrefs.putString("removeads", "1");
    	editorPrefs.commit();
    	isRemoved = "1";
    	
    	// MATCH_PARENT in both directions lets the WebView fill the space the banner held.
    	findViewById(R.id.webView1).setLayoutParams(new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    	AdView mAdView = findViewById(R.id.adView);
    	mAdView.setVisibility(View.GONE);
    	
    	if (webView != null) {
			GameURL = PreferenceManager.getDefaultSharedPreferences(this).getString("SAVED_URL", null);
	        if (GameURL != null) {
	        	webView.loadUrl(GameURL);
	        } else {
	        	webView.loadUrl(DefaultURL);
	        }
		}
    }
    
    @Override
    protected void onCreate (Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_main);
    	
    	// Flags are loaded before haveAds() is first called below.
    	isRemoved = PreferenceManager.getDefaultSharedPreferences(this).getString("removeads", null);
    	unlocklevels = PreferenceManager.getDefaultSharedPreferences(this).getString("unlocklevels", null);
    	isFreeCoins = PreferenceManager.getDefaultSharedPreferences(this).getString("freeCoins", null);
    	
    	
        // Load an ad into the AdMob banner view.
        if (!haveAds()) {
        	// Ads are set up only when no removal is recorded; otherwise mInterstitialAd stays
        	// null, which is why its uses sit behind !haveAds().
        	MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.banner_app_pub));
        	AdView mAdView = findViewById(R.id.adView);
        	AdRequest adRequest = new AdRequest.Builder().build();
        	mAdView.loadAd(adRequest);
        	
        	//Create interstitial ad
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));
            // A new interstitial is requested whenever one closes, so the next trigger can find
            // one loaded.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                }
            });
            
            requestNewInterstitial();
        }
        
        googleMerchantID = getResources().getString(R.string.googleMerchantID);
        
        // canPurchase already starts false; onBillingInitialized can still set it true later.
        if (!BillingProcessor.isIabServiceAvailable(this)) {
        	canPurchase = false;
        }
        
        // Product ids come from string resources; all matching below is by substring or equality
        // against these three values.
        iapProd = getResources().getString(R.string.aiap);
        iapList.add(iapProd);
        iapUnlock = getResources().getString(R.string.aiapunlock);
        iapList.add(iapUnlock);
        iapCoins = getResources().getString(R.string.aiapcoins);
        iapList.add(iapCoins);
        
        // webView is not assigned yet here, so removeAds only changes the layout and banner and
        // skips its reload; the page load at the end of onCreate covers it.
        if (haveAds()) {
        	removeAds();
        }
        
        // This activity receives the billing callbacks; onActivityResult hands purchase results to
        // this object.
        bp = new BillingProcessor(this, googleIapKey, googleMerchantID, this);        
        
    	webView = findViewById(R.id.webView1);
        // JavaScript must be on for the javascript: calls and the two bridge objects registered
        // below.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDomStorageEnabled(false);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.setBackgroundColor(Color.TRANSPARENT);
        

        webView.setWebViewClient(new GameWebViewClient());
        
        // The second argument is the global name pages use to reach each bridge.
        webView.addJavascriptInterface(new JavaScriptCookieInterface(), "JavaScriptCookieInterface");
        webView.addJavascriptInterface(new AudioInterface(this), "AndAud");
        
        // load url
        GameURL = getUrl();
        // Resumes at the last saved game page, or the start page on first launch.
        if (GameURL != null) {
        	webView.loadUrl(GameURL);
        } else {
        	webView.loadUrl(DefaultURL);
        }
    }
    
    /**
     * Intercepts navigation and finished loads for the game pages. Both shouldOverrideUrlLoading
     * overloads apply the same rewrites (unlock flag, back from side pages, other-games links,
     * stored qw); the request-based one also opens creativecommons.org links outside the app.
     * onPageFinished saves progress, grants pending coins and shows interstitials.
     */
    private class GameWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        	// With unlock granted, a levels.html URL lacking unlock=1 is loaded again with it
        	// appended, using & when a query already exists and ? otherwise.
        	if ((unlocklevels != null && unlocklevels.contains("1") && url.contains("levels.html") && !url.contains("unlock=1"))) {
        			String unlockLevelsAppend = "";
        			if (url.contains("?")) {
        				unlockLevelsAppend = "&unlock=1";
        			} else {
        				unlockLevelsAppend = "?unlock=1";
        			}
        			
        			view.loadUrl(url + unlockLevelsAppend);	
        	}
        	
    		// Back links from the side pages load the saved game page and stop the original
    		// navigation.
    		if ((url.toLowerCase().contains("othergames.html") && url.toLowerCase().contains("do=back")) || (url.toLowerCase().contains("removeads.html") && url.toLowerCase().contains("back=1"))) {
		    	GameURL = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("SAVED_URL", null);
		        if (GameURL != null) {
		        	view.loadUrl(GameURL);
		        } else {
		        	view.loadUrl(DefaultURL);
		        }
		        
		        return true;
    		}
    		
    		// Only a numeric id is passed to openAppStoreLink; anything else falls through to the
    		// checks below.
    		if (url.toLowerCase().contains("othergames.html") && url.toLowerCase().contains("id=")) {
            	UrlQuerySanitizer getIDValue = new UrlQuerySanitizer(url);
    			String idValue = getIDValue.getValue("id");
    			String idURL = null;
    			
    			if (isNumeric(idValue)) {
    				idURL = idValue;
    			}
    			
    			if (idURL != null) {
    				openAppStoreLink(idURL);
    				
    				return true;
    			}
    		}
    		
    		// A level.html link with q and lw but no qw gets the value saveQ stored for that q:
    		// level.html?q=12&lw=3 with "12" stored as "abc" becomes level.html?q=12&lw=3&qw=abc.
    		if (url.toLowerCase().contains("level.html") && url.toLowerCase().contains("q=") && url.toLowerCase().contains("lw=") && !url.toLowerCase().contains("qw=")) {
            	UrlQuerySanitizer getQValue = new UrlQuerySanitizer(url);
    			String qValue = getQValue.getValue("q");
    			String qURL = null;
    			
    			if (isNumeric(qValue)) {
    				qURL = getLevel(qValue);
    			}
    			
    			if (qURL != null) {
    				
    				view.loadUrl(url + "&qw=" + qURL);
    				
    				return true;
    			}
    		}
            return false; // let the WebView load the url itself
       }
        
        /**
         * Request-based overload used from API 21; its rules match the string overload above.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        	String url = request.getUrl().toString();
        	if ((unlocklevels != null && unlocklevels.contains("1") && url.contains("levels.html") && !url.contains("unlock=1"))) {
    			String unlockLevelsAppend = "";
    			if (url.contains("?")) {
    				unlockLevelsAppend = "&unlock=1";
    			} else {
    				unlockLevelsAppend = "?unlock=1";
    			}
    			
    			view.loadUrl(url + unlockLevelsAppend);
    			
    		}

    		if ((url.toLowerCase().contains("othergames.html") && url.toLowerCase().contains("do=back")) || (url.toLowerCase().contains("removeads.html") && url.toLowerCase().contains("back=1"))) {
		    	GameURL = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("SAVED_URL", null);
		        if (GameURL != null) {
		        	view.loadUrl(GameURL);
		        } else {
		        	view.loadUrl(DefaultURL);
		        }
		        
		        return true;
    		}
    		
    		if (url.toLowerCase().contains("othergames.html") && url.toLowerCase().contains("id=")) {
            	
            	UrlQuerySanitizer getIDValue = new UrlQuerySanitizer(url);
    			String idValue = getIDValue.getValue("id");
    			String idURL = null;
    			
    			if (isNumeric(idValue)) {
    				idURL = idValue;
    			}
    			
    			if (idURL != null) {
    				openAppStoreLink(idURL);
    				
    				return true;
    			}
    		}
    		
    		// Opened in an external viewer through ACTION_VIEW instead of inside the game.
    		if (url.toLowerCase().contains("creativecommons.org")) {
    			Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                
                return true;
    		} else if (url.toLowerCase().contains("level.html") && url.toLowerCase().contains("q=") && url.toLowerCase().contains("lw=") && !url.toLowerCase().contains("qw=")) {
            	UrlQuerySanitizer getQValue = new UrlQuerySanitizer(url);
    			String qValue = getQValue.getValue("q");
    			String qURL = null;
    			
    			if (isNumeric(qValue)) {
    				qURL = getLevel(qValue);
    			}
    			
    			if (qURL != null) {
    				
    				view.loadUrl(url + "&qw=" + qURL);
    				
    				return true;
    			}
    		}
    		
    		return false;
    	}
        
        @Override
        public void onPageFinished(WebView view, String url) {
        	// Each finished word, level or levels page counts one pending restore down; a URL
        	// containing removeAds.html (case as written) clears the count.
        	if (restoreAll > 0) {
	    		if (url.contains("word.html") || url.contains("level.html") || url.contains("levels.html")) {
	    			restoreAll--;
	    		} else if (url.contains("removeAds.html")) {
	    			restoreAll = 0;
	    		}
	    	}
	    	
	    	// Coins are added once per grant: isFreeCoins is set to "0" before the script runs.
	    	// Argument 4 marks a restored grant, 3 a new purchase.
	    	if (restoreAll == 0 && isFreeCoins != null && isFreeCoins.contains("1") && url != null && (url.contains("word.html") || url.contains("level.html") || url.contains("levels.html"))) {
	    		isFreeCoins = "0";
	    		if (isFreeCoinsRestore != null && isFreeCoinsRestore.contains("1")) {
					view.loadUrl("javascript:addBonus(1000, 4);");
				} else {
					view.loadUrl("javascript:addBonus(1000, 3);");
				}
	    	}
        	
            // Only game pages not showing the menu become the resume URL.
            if ((url.toLowerCase().contains("level.html") || url.toLowerCase().contains("levels.html") || url.toLowerCase().contains("word.html")) && !url.toLowerCase().contains("show=menu")) {
		        saveUrl(url);
		    }
            
            // Updated for every page, side pages included.
            CurrentURL = url;
        	
            // A level.html page that has qw persists q to qw and counts one more view.
            if (url.toLowerCase().contains("level.html") && url.toLowerCase().contains("q=") && url.toLowerCase().contains("lw=") && url.toLowerCase().contains("qw=")) {
            	UrlQuerySanitizer getQValue = new UrlQuerySanitizer(url);
    			String qValueSave = getQValue.getValue("q");
    			String qwValueSave = getQValue.getValue("qw");
    			saveQ(qValueSave, qwValueSave);
    			
    			// Every fifth view shows a loaded interstitial: at a count of 5 it shows and
    			// lastAdLevel becomes 5, then 6 is saved. If no ad is loaded the count still moves
    			// on.
    			int timesViewed = getTimesViewed("timesviewed");
                if (timesViewed > 0) {
                	
                	if (timesViewed % 5 == 0 && lastAdLevel != timesViewed && !haveAds()) {
                		if (mInterstitialAd.isLoaded()) {
                    		mInterstitialAd.show();
                			lastAdLevel = timesViewed;
                    	}
                	}
                	
                	saveTimesViewed("timesviewed", timesViewed+1);
                } else {
                	saveTimesViewed("timesviewed", 1);
                }
            }
            
            // Second trigger from the level parameter: level=10 shows an ad unless lastAdLevel is
            // already 10.
            int theLevel = 0;
            if (url.toLowerCase().contains("level=")) {
            	UrlQuerySanitizer getLevelValue = new UrlQuerySanitizer(url);
    			String levelValue = getLevelValue.getValue("level");
    			
    			if (isNumeric(levelValue)) {
    				// isNumeric also accepts decimals such as "2.5", which parseInt rejects; the
    				// catch leaves theLevel at 0, so no ad is shown.
    				try {
    					theLevel = Integer.parseInt(levelValue);
    				} catch (NumberFormatException e) {
    					
    				}
    			
	            	if (theLevel > 0 && theLevel % 5 == 0 && lastAdLevel != theLevel && !haveAds()) {
	            		if (mInterstitialAd.isLoaded()) {
	                		mInterstitialAd.show();
		                	lastAdLevel = theLevel;
		                }
	            	}
    			}
            }
            
            // Runs after every finished page, so the next load fetches assets again.
            view.clearCache(true);
            
        }
    }
    
    /**
     * Maps a numeric id to a store package by checking digits 1 to 7 in order with contains, so
     * the first match wins ("17" maps like "1") and ids with none of them open nothing. The store
     * URI is tried first and the https page is used when no activity handles it.
     */
    public void openAppStoreLink(String theID) {
    	String newID = null;
    	
    	if (theID.contains("1")) {
    		newID = "net.zalderix.guessthepuzzle_wordjumble";
    	} else if (theID.contains("2")) {
    		newID = "net.zalderix.celebrityguessinggame";
    	} else if (theID.contains("3")) {
    		newID = "net.zalderix.guessthemsg";
    	} else if (theID.contains("4")) {
    		newID = "com.sketchmypic.guessthemoviequiz";
    	} else if (theID.contains("5")) {
    		newID = "com.sketchmypic.whatstheword";
    	} else if (theID.contains("6")) {
    		newID = "net.zalderix.woodenblockpuzzle";
    	} else if (theID.contains("7")) {
    		newID = "net.zalderix.woodenhexapuzzle";
    	}
    	
    	if (newID != null) {
    		try {
                //Common case
                Intent appPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreLink + newID));
                // Opened as a new task so the store page does not stay stacked on top of the game.
                appPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                appPageIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 
                appPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
                startActivity(appPageIntent);
            } catch (ActivityNotFoundException e) {
                //Store app not found on phone
                Intent appPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreLinkBackup + newID));
                appPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
                appPageIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 
                appPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
                startActivity(appPageIntent);
            }
    	}
    }
    
    @Override
    public void onBillingInitialized() {
    	// Purchases and price lookups become possible once billing reports ready.
    	canPurchase = true;
    	hasreloaded = false;
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
    	if (iapProd != null && iapUnlock != null && iapCoins != null) {
	    	if (productId.contains(iapProd) || productId.equals(iapProd)) {
	    		removeAds();
	    	} else if (productId.contains(iapUnlock) || productId.equals(iapUnlock)) {
	    		unlockLevel();
	    	} else if (productId.contains(iapCoins) || productId.equals(iapCoins)) {
	    		giveCoins(0);
	    	}
    	}
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
    	// 3: billing unavailable
    	if (errorCode == 3) {
    		canPurchase = false;
    	}
    }

    @Override
    public void onPurchaseHistoryRestored() {
    	
    	// Each owned product applies its grant again and adds one to restoreAll, so with two
    	// grants restored, two game pages must finish before restored coins are added.
    	List<String> tmpListVar = bp.listOwnedProducts();
    	
    	for (String sku : tmpListVar) {
    		if (iapProd != null) {
		    	if (sku.contains(iapProd) || sku.equals(iapProd)) {
		    		removeAds();
		    		restoreAll++;
		    	}
    		}
    		
    		if (iapUnlock != null) {
		    	if (sku.contains(iapUnlock) || sku.equals(iapUnlock)) {
		    		unlockLevel();
		    		restoreAll++;
		    	}
    		}
    		
    		if (iapCoins != null) {
		    	if (sku.contains(iapCoins) || sku.equals(iapCoins)) {
		    		giveCoins(4);
		    		restoreAll++;
		    	}
    		}
    	}
    }
    
	/**
	 * Methods called by page script through the bridge; they run off the main thread, which is why
	 * dialogs are posted to it.
	 */
	private class JavaScriptCookieInterface {
    	@JavascriptInterface
    	public String getPriceOf() {
    		if (canPurchase && iapProd != null && iapList != null && iapList.size() > 0) {
    			List<SkuDetails> sku = bp.getPurchaseListingDetails(iapList);
		    	if (sku != null && sku.size() > 0) {
		    		for (int i=0; i < sku.size(); i++) {
			    		if (sku.get(i) != null) {
			    			String newskuprice = null;
			    			if (sku.get(i).productId.equals(iapProd) || sku.get(i).productId.contains(iapProd)) {
			    				newskuprice = sku.get(i).priceText;
			    				if (newskuprice != null) {
			    					iapProdPrice = newskuprice;
			    				}
			    			} else if (sku.get(i).productId.equals(iapUnlock) || sku.get(i).productId.contains(iapUnlock)) {
			    				newskuprice = sku.get(i).priceText;
			    				if (newskuprice != null) {
			    					iapUnlockPrice = newskuprice;
			    				}
				    		} else if (sku.get(i).productId.equals(iapCoins) || sku.get(i).productId.contains(iapCoins)) {
			    				newskuprice = sku.get(i).priceText;
			    				if (newskuprice != null) {
			    					iapCoinsPrice = newskuprice;
			    				}
				    		}
			    		}
			    	}
		    	}
	    	}

	    	return iapProdPrice + "|" + iapUnlockPrice + "|" + iapCoinsPrice;
    	}
    	
    	@JavascriptInterface
    	public void doPurchase (int value) {
    		
    		if (value == 1) {
	    		if (haveAds()) {
	    			showThemMSG(value);
	    		} else {
		    		bp.purchase(MainActivity.this, iapProd);
	    		}
    		} else if (value == 2) {
    			// Re-read from preferences so a grant recorded since the last resume is seen.
    			unlocklevels = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("unlocklevels", null);

	    		if (unlocklevels != null && unlocklevels.contains("1")) {
	    			showThemMSG(value);
	    		} else {
		    		bp.purchase(MainActivity.this, iapUnlock);
	    		}
    		} else if (value == 3) {
    			// Coins count as owned through isFilledUp, not through freeCoins.
    			String isFilledUp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("isFilledUp", null);
    			if (isFilledUp != null && isFilledUp.contains("1")) {
	    			showThemMSG(value);
	    		} else {
		    		bp.purchase(MainActivity.this, iapCoins);
	    		}
    		}
    	}
		
    	@JavascriptInterface
    	public String getStoreStatus() {
    		if (canPurchase) {
    			return "yes";
    		} else {
    			return "no";
    		}
    	}

    	@JavascriptInterface
    	public String getAdStatus() {
    		if (haveAds()) {
    			return "no";
    		} else {
    			return "yes";
    		}
    	}
		
		/**
		 * 2 asks to reset the level and 3 asks to exit; other numbers do nothing.
		 */
		@JavascriptInterface
    	public void doProcess (final int theNum) {
    		// Pages call this on the WebView's bridge thread; the dialog is built on the main thread.
    		runOnUiThread(new Runnable() { @Override public void run() {
    		if (theNum == 2) {
    			confirmDialog("reset_level");
    		} else if (theNum == 3) {
    			confirmDialog("exit");
    		}
    		}});
	    }
    
    	@JavascriptInterface
    	public void setCookie(String key, String value){
    		// Grant keys are refused so page script cannot write purchase flags; every other key
    		// is stored as given.
    		if (isPurchaseKey(key)) {
    			return;
    		}
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			SharedPreferences.Editor editorPrefs = prefs.edit();
    		editorPrefs.putString(key, value);
    		editorPrefs.commit();
    	}

    	@JavascriptInterface
    	public String getCookie(String key) {
        	return PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString(key, null);
    	}

    	@JavascriptInterface
    	public void deleteCookie(String key) {
    		// Same guard as setCookie: grant keys cannot be removed from page script.
    		if (isPurchaseKey(key)) {
    			return;
    		}
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			SharedPreferences.Editor editorPrefs = prefs.edit();
    		editorPrefs.remove(key);
    		editorPrefs.commit();
    	}
    	
    	/**
    	 * Writes "0" to freeCoins only; the isFreeCoins field keeps its value until onResume reads
    	 * the preference again.
    	 */
    	@JavascriptInterface
    	public void clearCoinsGive() {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
			SharedPreferences.Editor editorPrefs = prefs.edit();
    		editorPrefs.putString("freeCoins", "0");
    		editorPrefs.commit();
    	}
    	
    	@JavascriptInterface
    	public void isFilledUp() {
    		String isFilledUp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getString("isFilledUp", null);
    		
    		if (isFilledUp != null && isFilledUp.contains("1")) {
	    		giveCoins(4);
			}
    	}
	}
    
    /**
     * Tells the user item 1, 2 or 3 is already owned; both buttons only dismiss, and other values
     * show nothing.
     */
    private void showThemMSG(final int aboutWhich) {
    	// Called from the page bridge's thread; the dialog is built on the main thread.
    	runOnUiThread(new Runnable() { @Override public void run() {
    	String alertTitle = null;
    	String alertDesc = null;
    	
		if (aboutWhich == 1) {
			alertTitle = "Already Purchased!";
			alertDesc = "Remove ads has already been purchased. Please make a different purchase or go back.";
		} else if (aboutWhich == 2) {
			alertTitle = "Already Purchased!";
			alertDesc = "Unlock All Levels has already been purchased. Please make a different purchase or go back.";
		} else if (aboutWhich == 3) {
			alertTitle = "Already Purchased!";
			alertDesc = "1000 Coins has already been purchased. Please make a different purchase or go back.";
		}
		
		if (alertTitle != null && alertDesc != null) {
			new AlertDialog.Builder(MainActivity.this)
		    .setTitle(alertTitle)
		    .setMessage(alertDesc)
		    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	
		        }
		    })
		    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	
		        }
		    })
		    .setIcon(android.R.drawable.ic_dialog_alert)
		     .show();
		}
    	}});
    }
    
    /**
     * The four preference keys that hold grants and are closed to the page bridge.
     */
    private static boolean isPurchaseKey(String key) {
    	return "removeads".equals(key) || "unlocklevels".equals(key)
    			|| "freeCoins".equals(key) || "isFilledUp".equals(key);
    }
    
    //Show toast
    private void showToast(String message) {
    	Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
    
    /**
     * The message comes from the type and Yes runs resetLevelPrefs or finish(). Types are matched
     * with contains, and any other type shows a dialog with no message whose Yes does nothing.
     */
    private void confirmDialog(final String confirmType) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	String confirmTitle = null;
    	
    	if (confirmType.contains("reset_level")) {
    		confirmTitle = this.getResources().getString(R.string.reset_level_desc);
    	} else if (confirmType.contains("exit")) {
    		confirmTitle = this.getResources().getString(R.string.exit);
    	}
    	
    	   builder.setMessage(confirmTitle)
    	 .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
    	 {
    	     public void onClick(DialogInterface dialog, int id)
    	     {
    	    	 if (confirmType.contains("reset_level")) {
	         		resetLevelPrefs();
	         	 } else if (confirmType.contains("exit")) {
	         		finish();
	         	 }
    	     }
    	 })
    	 .setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
    	 {
    	     public void onClick(DialogInterface dialog, int id)
    	     {
    	         // No only closes the dialog; nothing is changed.
    	         dialog.cancel();
    	     }
    	 }).show();
    }
    
    /**
     * Re-reads the grant flags so changes written while away, such as clearCoinsGive's "0", are
     * picked up.
     */
    @Override
	protected void onResume() {
	    super.onResume();
	    
	    isRemoved = PreferenceManager.getDefaultSharedPreferences(this).getString("removeads", null);
    	unlocklevels = PreferenceManager.getDefaultSharedPreferences(this).getString("unlocklevels", null);
    	isFreeCoins = PreferenceManager.getDefaultSharedPreferences(this).getString("freeCoins", null);
	}
	
	@Override
	public void onDestroy() {
		// Releases the billing connection before the activity is torn down.
		if (bp != null) {
	        bp.release();
	    }
	    super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing gets the result first; only results it does not handle go to the superclass.
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * Loads a fresh interstitial; called only when ads are active, after mInterstitialAd exists.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        mInterstitialAd.loadAd(adRequest);
    }
    
    /**
     * Matches an optional minus, digits and an optional decimal part: "-3" and "2.5" pass, "1e3"
     * and "" fail.
     */
    public static boolean isNumeric(String str) {  
        return str.matches("-?\\d+(\\.\\d+)?");  
    }
}
