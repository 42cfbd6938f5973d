/*
 * Controls navigation, the loading placeholder and retries for a ChaynsWebView.
 * shouldOverrideUrlLoading sends chaynscall URLs to a NewChaynsRequestHandler and lets http(s)
 * pages load in place. It hands media, phone, mail and other schemes to other apps through
 * intents. onPageStarted and onPageFinished keep the loaded flag of the Tab tag in sync and fade
 * from the placeholder image to the page. After a page finishes, they also run the page's
 * JavaScript hooks and may clear history. onReceivedError reloads the failing URL while a retry
 * counter, starting at three and shared by every failure this client sees, stays above zero; after
 * that it blanks the page.
 */
package com.Renrivo.android.slitte.web;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.GlobalInformation;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnLoadFromCacheCompleteEvent;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;

import java.util.Timer;

public class ChaynsWebViewClient extends WebViewClient {

    /**
     * Placeholder shown over the web view while it loads. It may be null, and every use checks for
     * that first.
     */
    private ImageView          m_ivImage;

    private boolean            m_bForceLoading = false;

    private Timer              m_Timer         = null;

    /**
     * Remaining automatic reloads for onReceivedError. It is only ever decremented in this class,
     * never reset.
     */
    private int                m_iReloadTrys   = 3;

    private NewChaynsRequestHandler m_requestHandler = null;

    /**
     * One-shot flag, set by setToClearHistory and consumed on the next doUpdateVisitedHistory.
     */
    private boolean            m_bToClearHistory      = false;

    /**
     * Only used in onPageFinished, when it is a SlitteActivity, to report that back history
     * exists.
     */
    private Activity           m_activity = null;

    public ChaynsWebViewClient(Activity _activity, ChaynsWebView _webView, ImageView _ivImage) {
        m_activity = _activity;
        m_ivImage = _ivImage;
        
        m_requestHandler = new NewChaynsRequestHandler(_activity, _webView);

        // The page stays hidden behind the image until onPageFinished or onReceivedError makes it
        // visible.
        _webView.setVisibility(View.INVISIBLE);

        if (m_ivImage != null)
            m_ivImage.setVisibility(View.VISIBLE);
        
        // The debugging API exists only from KitKat on. Even then it is enabled only if the app
        // allows it and the stored preference is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && SlitteApp.canWebViewDebugging()) {
            WebView.setWebContentsDebuggingEnabled(Preferences.getPreference(SlitteApp.getAppContext(), "PREF_WEBVIEW_DEBUGGING", false));
        }

        // A failed registration is swallowed, so the client still works without events.
        try {
            EventBus.getInstance().register(this);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView _webView, final String _url) {
        // Returning true stops the WebView from loading the URL itself. Only the branches that set
        // false let it load in place: http(s), Facebook login, or a failure.
        boolean bResult = true;

        Logger.enter();

        Log.i("WebViewClient", "shouldOverrideUrlLoading: " + _url);
        
        try {
            if (_url.toLowerCase().startsWith("slitte://chaynscall") || _url.toLowerCase().startsWith("chayns://chaynscall")) {
                m_requestHandler.chaynsCall(_url);
            } else if (_url.toLowerCase().startsWith("slitte://")) {
                // do nothing
            } else {
                // The match is a substring anywhere in the URL, the query included. The audio goes
                // to an external player, and the web view's own load is halted.
                if (_url.contains(".mp3")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(_url), "audio/*");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    _webView.getContext().startActivity(intent);
                    _webView.stopLoading();
                    _webView.clearView();
                } else if (_url.contains(".mp4") || _url.contains(".3gp")) {
                    if (_url.contains("facebook.com")) {
                        if (_url.contains("login.php")) {
                            bResult = false;
                        } else {
                            String strVideoUrl = _url.substring(_url.indexOf("!")+1, _url.length());

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(strVideoUrl), "video/*");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            _webView.getContext().startActivity(intent);
                            _webView.stopLoading();
                            _webView.clearView();
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(_url), "video/*");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        _webView.getContext().startActivity(intent);
                        _webView.stopLoading();
                        _webView.clearView();   
                    }
                } else if (_url.startsWith("tel:")) {
                    //
                    // Handle telephone call
                    //
                    final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(_url));

                    _webView.getContext().startActivity(intent);
                } else if (_url.startsWith("mailto:")) {
                    // Missing MailTo fields become an empty array or string, so no extra is null.
                    // Recipient lists are split on commas.
                    final MailTo mt = MailTo.parse(_url);
                    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                    emailIntent.setType("text/plain");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, mt.getTo() == null ? new String[0] : mt.getTo().split(","));
                    emailIntent.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? new String[0] : mt.getCc().split(","));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject() == null ? "" : mt.getSubject());
                    emailIntent.putExtra(Intent.EXTRA_TEXT, mt.getBody() == null ? "" : mt.getBody());

                    _webView.getContext().startActivity(emailIntent);
                } else {
                    // Any scheme other than http/https is offered to whatever app handles
                    // ACTION_VIEW.
                    if (_url.startsWith("http://") || _url.startsWith("https://")) {
                        //
                        // Load webpage into normal WebView
                        //
                        bResult = false;
                    } else {
                        //
                        // Handle all other intents
                        //

                        _webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_url)));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
            
            // startActivity throws, for example ActivityNotFoundException, when no app matches.
            // The user then gets a toast, and the WebView is allowed to try the URL itself.
            String strMessage = SlitteApp.getAppContext().getResources().getString(R.string.no_app_found_to_handle_this);
            
            Toast.makeText(_webView.getContext(), strMessage, Toast.LENGTH_LONG).show();
            bResult = false;
        }

        return bResult;

    }

    @Override
    public void onPageStarted(WebView _webView, String _url, Bitmap favicon) {
        Logger.enter();

        Log.i("WebViewClient", "onPageStarted: " + _url);

        // The cache mode decides the placeholder handling: it is swapped here only for
        // LOAD_DEFAULT loads.
        int _iCacheMode = _webView.getSettings().getCacheMode();

        Tab tab = null;
        
        if (_webView.getTag() instanceof Tab) {
            tab = (Tab) _webView.getTag();
            // Stays false until onPageFinished sets it again, and onReceivedError resets it.
            tab.setUrlLoaded(false);
        }

        if (_webView instanceof ChaynsWebView) {
            ((ChaynsWebView) _webView).setPageUrl(_url);
        }

        // Tabs with no name, or named "About" in any case, hide the page and show the image. Every
        // other tab drops the image at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && m_ivImage != null && tab != null && _iCacheMode == WebSettings.LOAD_DEFAULT) {
            if (tab != null && (tab.getName() == null || tab.getName().equalsIgnoreCase("About"))) {
                _webView.setVisibility(View.INVISIBLE);
                m_ivImage.setVisibility(View.VISIBLE);
            } else {
                m_ivImage.setVisibility(View.GONE);
            }
        }
        
        // A tab whose browser is "extern" (case-insensitive) opens the page in an external app.
        // The in-app load is stopped, and super is skipped.
        if(_url != null && tab != null && !TextUtils.isEmpty(tab.getBrowser()) && tab.getBrowser().toLowerCase().equals("extern")) {
            _webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_url)));
            _webView.stopLoading();
            _webView.clearView();
        } else super.onPageStarted(_webView, _url, favicon);
    }

    @Override
    public void onPageFinished(WebView _webView, String _url) {
        Logger.enter();

        Log.i("WebViewClient", "onPageFinished: " + _url);

        Tab tab = null;
        
        if (_webView.getTag() instanceof Tab) {
            tab = (Tab) _webView.getTag();
            tab.setUrlLoaded(true);
        }
        
        int _iCacheMode = _webView.getSettings().getCacheMode();

        // The page becomes visible even when the fade below is skipped.
        _webView.setVisibility(View.VISIBLE);
        
        // The image fades out over 250 ms while the page fades in over 500 ms. This is skipped for
        // cache-only loads, About tabs and views without a Tab tag. The image is set GONE only
        // when its fade ends.
        if (m_ivImage != null && _iCacheMode != WebSettings.LOAD_CACHE_ONLY && tab != null && (tab.getName() == null || !tab.getName().equalsIgnoreCase("About"))) {
            AlphaAnimation alphaImage = new AlphaAnimation(1.0f, 0.0f);
            alphaImage.setDuration(250);
            alphaImage.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    m_ivImage.setVisibility(View.GONE);
                }
            });
            m_ivImage.startAnimation(alphaImage);

            AlphaAnimation alphaWeb = new AlphaAnimation(0.0f, 1.0f);
            alphaWeb.setDuration(500);
            _webView.startAnimation(alphaWeb);
        }

        // The super call, the focus request and the JavaScript onLoad/onFocus hooks happen only
        // while a network connection exists.
        if (StaticMethods.hasNetworkConnection(SlitteApp.getAppContext())) {
            super.onPageFinished(_webView, _url);

            _webView.requestFocus(View.FOCUS_DOWN);

            if (_webView instanceof ChaynsWebView) {
                ((ChaynsWebView) _webView).invokeJSMethode("onLoad", "onFocus");
            }
        }
        
        // Cache-only loads report their completion to the web view with the finished URL.
        if (_iCacheMode == WebSettings.LOAD_CACHE_ONLY && _webView instanceof ChaynsWebView) {
            ((ChaynsWebView) _webView).onLoadFromCacheComplete(new OnLoadFromCacheCompleteEvent(_url, _webView));
        }
        
        // When the web view asks for it, the tab's global information is passed to the page's
        // ChaynsDocumentReady through a javascript: URL.
        if(_webView instanceof ChaynsWebView && ((ChaynsWebView) _webView).isSendDocumentReady()){
            String strToInject = GlobalInformation.getGlobalInformation(tab).toString();
            _webView.loadUrl("javascript:ChaynsDocumentReady("+strToInject+")");
        }
        
        // The web view's own clear flag is used once and then reset. Without it, existing back
        // history is reported to the activity through markTapp(true).
        if(_webView instanceof ChaynsWebView && ((ChaynsWebView) _webView).isClearHistory()){
            _webView.clearHistory();
            ((ChaynsWebView) _webView).setClearHistory(false);
        } else if(m_activity != null && m_activity instanceof SlitteActivity){
            if(_webView.canGoBack()){
                ((SlitteActivity)m_activity).markTapp(true);
            }   
        }
        
        
    }

    @Override
    public void onReceivedError(WebView _webView, int errorCode, String description, final String failingUrl) {

        Logger.enter();
        
        Log.i("WebViewClient", "onReceivedError: " + failingUrl + " message: " + description);

        // The page fades in over 1500 ms, three times as long as the image fades out, on Honeycomb
        // and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && m_ivImage != null) {
            AlphaAnimation alphaImage = new AlphaAnimation(1.0f, 0.0f);
            alphaImage.setDuration(500);
            alphaImage.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    m_ivImage.setVisibility(View.GONE);
                }
            });
            m_ivImage.startAnimation(alphaImage);

            _webView.setVisibility(View.VISIBLE);

            AlphaAnimation alphaWeb = new AlphaAnimation(0.0f, 1.0f);
            alphaWeb.setDuration(1500);
            _webView.startAnimation(alphaWeb);
        }

        // The broken load is halted before any retry, so the retry starts from an empty view.
        _webView.stopLoading();
        _webView.clearView();
        
        if (_webView.getTag() instanceof Tab) {
            Tab tab = (Tab) _webView.getTag();
            tab.setUrlLoaded(false);
        }
        
        // Starting at 3, the first three errors reload failingUrl, taking the counter 3→2→1→0. The
        // fourth error empties the document body instead.
        if (m_iReloadTrys > 0) {
            _webView.loadUrl(failingUrl);
            m_iReloadTrys--;
        } else {
            _webView.loadUrl("javascript:document.body.innerHTML=\"\"");
        }

    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {

        Logger.enter();

        // When the flag is set, this update clears the history and resets the flag, so one call of
        // setToClearHistory affects exactly one navigation.
        if (!m_bToClearHistory) {
            super.doUpdateVisitedHistory(view, url, isReload);
        } else {
            m_bToClearHistory = false;
            view.clearHistory();

        }
    }

    /**
     * Call this before a load whose earlier history should be dropped once that load updates the
     * history.
     */
    public void setToClearHistory() {

        m_bToClearHistory = true;

    }
}
