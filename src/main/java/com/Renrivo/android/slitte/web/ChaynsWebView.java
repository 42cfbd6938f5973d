/*
 * A WebView subclass that shows one tab's web page and connects that page to native features.
 * Every non-javascript load goes through the private loadUrl(String, ICallback). It reads
 * "##"-separated directives from the URL, appends per-tapp extra parameters, may add a bearer
 * header or post the web token, and then loads the URL after SlitteURLHelper.replaceURLParams. The
 * view registers itself on the EventBus and answers Otto events for login, Bluetooth, NFC, FTL,
 * permissions and picture choosing. It answers by running javascript: URLs that call JS function
 * names which setters stored in fields beforehand. The Tab kept as the view's tag supplies the URL
 * and tapp ID used by reload and parameter handling, while its own LocationClient with GPSManager
 * feeds live location data.
 */
package com.Renrivo.android.slitte.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.Renrivo.android.FTL.FTLManager;
import com.Renrivo.android.FTL.events.OnFTLCallback;
import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceFoundEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothDeviceReadDataEvent;
import com.Renrivo.android.bluetooth.events.OnBluetoothErrorEvent;
import com.Renrivo.android.helpers.GPSManager;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback;
import com.Renrivo.android.slitte.events.OnChoosePictureEvent;
import com.Renrivo.android.slitte.events.OnLoadFromCacheCompleteEvent;
import com.Renrivo.android.slitte.events.OnLoggedInEvent;
import com.Renrivo.android.slitte.events.OnLoggedOutEvent;
import com.Renrivo.android.slitte.events.OnNFCEvent;
import com.Renrivo.android.slitte.events.OnProCardEvent;
import com.Renrivo.android.slitte.events.OnRequestPermissionsChangedEvent;
import com.Renrivo.android.slitte.events.OnSaveWebButtonMethodEvent;
import com.Renrivo.android.slitte.events.OnWebViewDebuggingChanged;
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.facebook.Session;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view is itself the connection and failure listener of the LocationClient it creates, so Play
 * services report the connection state back into m_eGeoStatus and can resume live location
 * scanning.
 */
public class ChaynsWebView extends WebView implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener
{
    public static final String JS_PARAMS_ON_LOAD = "onLoad";
    public static final String JS_PARAMS_ON_FOCUS = "onFocus";
    public static final int FILECHOOSER_RESULTCODE = 4;
    
    public static final int INTENT_ACTION_BLUETOOTH_ENABLE = 16;
    
    /**
     * Holds the anonymous subclass built in init, whose onProgressChanged drives the optional
     * progress bar and pull-to-refresh callback instead of the window progress feature.
     */
    private ChaynsWebChromeClient mWebChromeClient;
    
    /**
     * Created at the end of init with the activity, this view and the optional image view, then
     * installed as the view's WebViewClient.
     */
    private ChaynsWebViewClient m_webViewClient = null;

    /**
     * The view's context cast to Activity in init, so every constructor needs an Activity context
     * or init throws a ClassCastException; event handlers use it to get back onto the UI thread.
     */
    private Activity mActivity;
    
    /**
     * Both flags are reset to false by every non-javascript load.
     */
    private boolean m_onRefresh = false;
    private boolean m_onFirstLoad = true;
    private boolean m_noRefresh = true;
    
    /**
     * Recomputed on every non-javascript load from a case-insensitive "##documentready##" marker
     * in the URL and exposed through isSendDocumentReady.
     */
    private boolean m_documentReadySend = false;
    private boolean m_bLoadOnShow = false;
    /**
     * While true, facebookReload does nothing; onChoosePictureEvent resets it to false whether or
     * not a JS chooser function was registered.
     */
    private boolean m_isChoosePicture = false;
    /**
     * One-shot force flag: if set, the next reload(false) still reloads, and reload clears it
     * again before loading.
     */
    private boolean m_bForceReload = false;
    /**
     * Recomputed on each non-forced reload: true unless the tab URL contains "##refresh##".
     */
    private boolean m_bNoRefresh = false;
    /**
     * Selects how a changed Facebook token is handled: when true the page is notified through
     * FBLoginChanged, otherwise a "##fbtoken##" tab is reloaded.
     */
    private boolean m_bFBCallback = false;
    /**
     * True between getLiveGeoLocation(true, ...) and getLiveGeoLocation(false, ...); onConnected
     * reads it to register the location listener once a delayed connection is made.
     */
    private boolean m_isGPSScanning = false;
    
    /**
     * When true, reloadBecauseOfFBAccessTokenChanged also reloads the tab after the web token
     * changes or disappears.
     */
    private boolean m_isChaynsWebsite;
    
    /**
     * Set to true by reload just before it requests the load, and read back through
     * isClearHistory.
     */
    private boolean m_clearHistory = false;
    /**
     * An empty string means Back uses the WebView history; a non-empty value makes
     * canWebViewGoBack return true and goBack run this JS instead.
     */
    private String m_strBackJSMethodeName = "";
    /**
     * Bare JS function name, without parentheses, taken from an "onactivate=" directive;
     * invokeJSMethode calls it, and null or empty disables that call.
     */
    private String m_strJSMethodeName = null;
    /**
     * Each of these JS callback names is null while no page callback is pending; the file chooser,
     * QR code, permissions and Bluetooth-enabled ones are cleared after firing once.
     */
    private String m_fileChooserJSFunction = null;
    private String m_qrCodeScanFunction = null;
    private String m_strNFCCallbackPersonIDFunction = null;
    private String m_strNFCCallbackRfidFunction = null;
    private boolean m_bHasInitiateFacebookConnect = false;
    private String m_strRequestPermissionsJSFunction = null;
    /**
     * Non-null means a Bluetooth scan was started through setBluetoothCallback; device, data and
     * error events are forwarded only while it is set.
     */
    private String m_strBluetoothCallback = null;
    private String m_strBluetoothEnabledCallback = null;
    /**
     * When set, onResume initializes the FTL manager, onPause stops it, and onFTLCallback forwards
     * FTL events to this function.
     */
    private String m_strFTLCallback = null;
    
    /**
     * Receives Location.getSpeed() from the live location listener; it is replaced on every
     * getLiveGeoLocation call.
     */
    private IValueCallback<Float> m_liveGeoCallback = null;
    
    /**
     * Facebook access token captured in init and updated whenever a change is detected; it is the
     * baseline for reloadBecauseOfFBAccessTokenChanged.
     */
    private String m_strFBOldAccessTooken = "";
    
    /**
     * Web token captured in init and updated when a web-token change triggers a reload.
     */
    private String m_strWebToken = null;
    
    /**
     * The URL of the last page load after the tapp extra parameters were appended but before
     * placeholder replacement; setPageUrl can overwrite it and isTappPage checks it.
     */
    private String m_strPageUrl = null;
    
    /**
     * Created in init but not connected there; reload and getLiveGeoLocation connect it on demand,
     * and onPause disconnects it.
     */
    private LocationClient m_locationClient = null;
    /**
     * Created lazily on the first getLiveGeoLocation call.
     */
    private GPSManager m_gpsManager = null;
    private LocationListener m_liveGeoListener = null;
    /**
     * Changed only by the three Play services callbacks; reload connects the client only while
     * this is DISCONNECTED.
     */
    private Globals.ePlayServiceStatus m_eGeoStatus = Globals.ePlayServiceStatus.DISCONNECTED;
    
    /**
     * Runs each time the page reports 100 percent progress; it is set only by the four-argument
     * constructor.
     */
    private ICallback m_pullToRefreshCallback = null;
    
    /**
     * Each of the framework-style constructors ends in init() with no image view and no progress
     * bar, so no loading progress is shown for views built this way.
     */
    public ChaynsWebView(Context context)
    {
        super(context);
        
        init();
    }
    
    public ChaynsWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        init();
    }
    
    public ChaynsWebView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        init();
    }
    
    @SuppressWarnings("unused")
    public ChaynsWebView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        
        init();
    }
    
    @SuppressWarnings("unused")
    public ChaynsWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing)
    {
        super(context, attrs, defStyle, privateBrowsing);
        
        init();
    }
    
    /**
     * The pull-to-refresh callback is stored before init, so the chrome client created there can
     * call it as soon as loads finish.
     */
    public ChaynsWebView(Context context, ImageView imageView, ProgressBar progressBar, ICallback _pulltoRefresh)
    {
        super(context);
        
        this.m_pullToRefreshCallback = _pulltoRefresh;
        
        init(imageView, progressBar);
    }
    
    private void init()
    {
        init(null, null);
    }
    
    /**
     * Order in this method: resolve the activity, create the location client, record the current
     * Facebook and web tokens as the change-detection baseline, and register on the event bus.
     * Then the chrome client and the settings are installed, and the WebViewClient is attached
     * last.
     */
    private void init(final ImageView _imageView, final ProgressBar _progressBar)
    {
        mActivity = (Activity) getContext();

        // Passing this twice makes the view receive both the connection callbacks and the
        // connection failure callback.
        m_locationClient = new LocationClient(mActivity, this, this);
        
        m_strFBOldAccessTooken = LoginManager.getInstance().getFBAccessToken();

        m_strWebToken = LoginManager.getInstance().getWebToken();
        
        // Registration here lets a freshly created view receive events before its first onResume,
        // which registers it again together with the notification bus.
        EventBus.getInstance().register(this);
        
        // This anonymous subclass overrides the window-progress behaviour of
        // ChaynsWebChromeClient, so any progress bar passed in takes its place.
        mWebChromeClient = new ChaynsWebChromeClient() {
            
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // For example, progress 40 shows the bar at 40, while progress 100 hides it and
                // runs the pull-to-refresh callback; a null bar only skips the bar updates.
                if (progress < 100)
                {
                    if (_progressBar != null)
                    {
                        _progressBar.setVisibility(View.VISIBLE);
                        _progressBar.setProgress(progress);
                    }
                }
                else
                {
                    if (_progressBar != null)
                    {
                        _progressBar.setVisibility(View.GONE);
                    }
                    
                    if (ChaynsWebView.this.m_pullToRefreshCallback != null)
                    {
                        ChaynsWebView.this.m_pullToRefreshCallback.callback();
                    }
                    
                }
            }
        };
        setWebChromeClient(mWebChromeClient);
        
        // Software rendering is used only on API level 21 devices whose model string contains
        // "nexus" in any letter case; all other devices keep the default layer type.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && Build.MODEL.toLowerCase().contains("nexus"))
        {
            super.setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        
        WebSettings s = super.getSettings();

        s.setBuiltInZoomControls(true);

        // setDisplayZoomControls exists only from API 11, so older devices keep the on-screen zoom
        // buttons while pinch zoom stays enabled everywhere.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            s.setDisplayZoomControls(false);
        }
        
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // Together these lay the page out at its declared viewport width and start zoomed out so
        // the whole width fits the screen.
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);

        s.setSavePassword(true);
        s.setSaveFormData(true);

        s.setJavaScriptEnabled(true);
        
        s.setPluginState(WebSettings.PluginState.ON);

        s.setGeolocationEnabled(true);
        // The geolocation and the database storage both use the same directory below the app's
        // files directory.
        s.setGeolocationDatabasePath(getContext().getFilesDir().getPath() + "/data/" + getContext().getPackageName() + "/databases/");
        
        s.setDomStorageEnabled(true);
        
        // 1024 * 1024 * 8 = 8,388,608 bytes, an 8 MiB limit for the application cache stored in
        // the app cache directory.
        s.setAppCacheMaxSize(1024 * 1024 * 8);
        String strAppCachePath = SlitteApp.getAppContext().getCacheDir().getAbsolutePath();
        s.setAppCachePath(strAppCachePath);
        s.setDatabasePath(getContext().getFilesDir().getPath() + "/data/" + getContext().getPackageName() + "/databases/");
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAppCacheEnabled(true);

        // With false only the in-memory resource cache is cleared; cached files on disk are kept
        // for the application cache set up above.
        super.clearCache(false);
        
        super.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        
        m_webViewClient = new ChaynsWebViewClient((Activity) getContext(), this, _imageView);
        super.setWebViewClient(m_webViewClient); // hier wird der WebViewClient unseres erbens eingehängt
    }
    
    /**
     * Besides resuming the WebView, this re-registers with the main and the notification event bus
     * and restarts FTL only when a page has registered an FTL callback.
     */
    public void onResume()
    {
        super.onResume();
        
        EventBus.getInstance().register(this);
        EventBus.getNotificationInstance().register(this);
        
        if (m_strFTLCallback != null)
        {
            FTLManager.getINSTANCE().Initialize(mActivity);
        }
    }
    
    public void onPause()
    {
        super.onPause();
        
        // Disconnecting ends live location updates while paused; m_isGPSScanning keeps its value,
        // and nothing here reconnects, so a later getLiveGeoLocation(true) or reload has to
        // connect again.
        m_locationClient.disconnect();
        
        if (m_strFTLCallback != null)
        {
            FTLManager.getINSTANCE().StopGame();
        }
    }
    
    @Override
    public void setWebViewClient(WebViewClient client)
    {
        super.setWebViewClient(client);
    }
    
    /**
     * Every external caller, including the WebViewClient, passes through the directive handling of
     * the private overload; the empty callback means nothing extra happens after the load is
     * requested.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void loadUrl(String url)
    {
        loadUrl(url, new ICallback()
        {
            
            @Override
            public void callback()
            {
            }
        });
    }
    
    /**
     * The callback runs right after the load is requested, not when the page finishes, and it does
     * not run on the Facebook-connect path. reload() relies on it to drop the tapp parameters
     * after they have been used once.
     */
    @SuppressWarnings("deprecation")
    private void loadUrl(String _strUrl, final ICallback _callback)
    {
        Logger.enter();
        
        // javascript: URLs, matched in any letter case, skip all directive parsing, parameters and
        // headers and leave the flags untouched.
        if (_strUrl != null && _strUrl.toLowerCase().startsWith("javascript:"))
        {
            super.loadUrl(_strUrl);
            
            if (_callback != null)
            {
                _callback.callback();
            }
        }
        else
        {
            if (_strUrl != null && _strUrl.toLowerCase().contains(".pdf"))
            {
                _strUrl = "http://docs.google.com/gview?embedded=true&url=" + _strUrl;
            }
            
            m_onRefresh = false;
            m_onFirstLoad = false;
            if (_strUrl != null)
            {
                String[] straArgs = _strUrl.split("##");
                if (straArgs != null)
                {
                    for (int i = 0; i < straArgs.length; i++)
                    {
                        if (straArgs[i].toLowerCase().contains("captionbutton="))
                        {
                            // The whole segment, such as captionbutton="Save",save(), is handed
                            // over, and initURLTabCaptionButton splits it itself.
                            initURLTabCaptionButton(straArgs[i]);
                        }
                        else if (straArgs[i].toLowerCase().contains("onactivate="))
                        {
                            // "onactivate=refresh()" splits into "onactivate" and "refresh()", and
                            // setJSMethodeName keeps "refresh"; a value that itself contains "="
                            // is cut at that sign.
                            String[] straArgs2 = straArgs[i].split("=");
                            if (straArgs2 != null && straArgs2.length >= 2)
                            {
                                setJSMethodeName(straArgs2[1]);
                            }
                        }
                        else if (straArgs[i].toLowerCase().contains("waitcursor="))
                        {
                            String[] straArgs2 = straArgs[i].split("=");
                            if (straArgs2 != null && straArgs2.length >= 2)
                            {
                                try
                                {
                                    if (m_webViewClient != null && m_webViewClient instanceof ChaynsWebViewClient)
                                    {
                                        // A value that is not a number throws
                                        // NumberFormatException, which is only printed, and the
                                        // load continues.
                                        int iWaitTime = Integer.parseInt(straArgs2[1]);
                                    }
                                }
                                catch (NumberFormatException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                
                m_documentReadySend = _strUrl.toLowerCase().contains("##documentready##");

                // The NFC request event is posted only for the marker "##usenfc##", the pro build
                // and NFC-capable hardware, and it is posted from the UI thread.
                if (_strUrl.toLowerCase().contains("##usenfc##") && SlitteApp.isSlittePro() && StaticMethods.isNFCCompatible(SlitteApp.getAppContext()))
                {
                    mActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                                EventBus.getInstance().post(new OnNFCEvent(true));
                        }
                    });
                }
                
                Map<String, String> header = new HashMap<String, String>();
                Tab tab = null;
                // Without a Tab tag there are no extra parameters, no Authorization header and no
                // POST body; the plain GET path is used.
                if (getTag() != null && getTag() instanceof Tab)
                {
                    tab = (Tab) getTag();
    
                    String extraParams = SlitteApp.getTappURLParam(tab.getTappID());
                    if (extraParams != null)
                    {
                        if (_strUrl.contains("?"))
                        {
                            _strUrl += "&" + extraParams;
                        }
                        else
                        {
                            _strUrl += "?" + extraParams;
                        }
                    }
                }
                
                // The bearer header is added only if the tab asks for it, the tab reports an HTTPS
                // URL and a web token exists; otherwise the header map stays empty.
                if (tab != null && tab.isSendAuthenticationHeader() && tab.isURLHTTPS() && LoginManager.getInstance().getWebToken() != null)
                {
                    header.put("Authorization", "Bearer " + LoginManager.getInstance().getWebToken());
                }

                boolean loadPost = false;
                
                // POST loading uses the same HTTPS and token conditions as the header but is
                // switched on by isLoadPostURL; when it applies, postUrl is used and the header
                // map is not sent.
                if (tab != null && tab.isLoadPostURL() && tab.isURLHTTPS() && LoginManager.getInstance().getWebToken() != null)
                {
                    loadPost = true;
                }
                
                byte[] postData = null;
                
                if (loadPost)
                {
                    // The body is one form field holding the web token, encoded with the platform
                    // default charset.
                    postData = ("TobitAccessToken=" + LoginManager.getInstance().getWebToken()).getBytes();
                }
                
                // Stored before placeholder replacement, so isTappPage compares the URL with the
                // "##" markers still in place.
                m_strPageUrl = _strUrl;
                
                boolean bNetPaymentActivatedForKiokMode = Preferences.getPreference(SlitteApp.getAppContext(), "net_payment_activated_for_kiosk_mode", false);
                
                // The Facebook-connect handling applies only outside the pro build and kiosk mode,
                // only while the kiosk net-payment preference is off, and only when either
                // Facebook marker is present.
                if (!SlitteApp.isSlittePro() && !SlitteApp.isKioskMode() && !bNetPaymentActivatedForKiokMode && (_strUrl.toLowerCase().contains("##facebookconnect##") || _strUrl.toLowerCase().contains("##facebook-tobitcardlink##")))
                {
                    // With no open session a login is started and the raw URL is loaded without
                    // placeholder replacement; the callback is not run here, so tapp parameters
                    // stay stored for the load that follows the login.
                    if (!Session.getActiveSession().isOpened())
                    {
                        LoginManager.getInstance().login(mActivity, true);
                        
                        if (loadPost)
                        {
                            super.postUrl(_strUrl, postData);
                        }
                        else
                        {
                            super.loadUrl(_strUrl, header);
                        }
                    }
                    else
                    {
                        // With an open session the placeholders are replaced before loading, but
                        // the callback is still skipped on this path.
                        if (loadPost)
                        {
                            super.postUrl(SlitteURLHelper.replaceURLParams(_strUrl), postData);
                        }
                        else
                        {
                            super.loadUrl(SlitteURLHelper.replaceURLParams(_strUrl), header);
                        }
                    }
                }
                else
                {
                    // Normal path: placeholders are replaced, the load is requested, and then the
                    // callback runs at once.
                    if (loadPost)
                    {
                        super.postUrl(SlitteURLHelper.replaceURLParams(_strUrl), postData);
                    }
                    else
                    {
                        super.loadUrl(SlitteURLHelper.replaceURLParams(_strUrl), header);
                    }
                    
                    if (_callback != null)
                    {
                        _callback.callback();
                    }
                }
            }
        }
    }
    
    /**
     * Reloads the WebView carried in the event from its URL, only while a network connection
     * exists; that call goes through the directive handling of loadUrl.
     */
    public void onLoadFromCacheComplete(OnLoadFromCacheCompleteEvent _event)
    {
        if (_event.getWebView() != null && StaticMethods.hasNetworkConnection(getContext()))
        {
            _event.getWebView().loadUrl(_event.getURL());
        }
    }
    
    /**
     * Liefert die gebundene mWebChromeClient Instanz
     */
    public ChaynsWebChromeClient getWebChromeClient_2()
    {
        // Returns the anonymous subclass from init, so its progress handling is the progress-bar
        // variant and not the window-feature one.
        return mWebChromeClient;
    }
    
    public String getJSMethodeName()
    {
        return m_strJSMethodeName;
    }
    
    /**
     * An argument that splits on "=" into exactly one part is read as a show or hide command for
     * the caption button. With two or more parts, the text after the first "=" must be
     * "text",function: the button text must not contain an unencoded comma or "=", and extra comma
     * parts are ignored.
     */
    public void initURLTabCaptionButton(String _strParams)
    {
        Logger.enter();

        if (this != null && _strParams != null)
        {
            String[] straParams = _strParams.split("=");
            if (straParams != null && straParams.length == 1)
            {
                // The show and hide commands post an event without button data, so only the
                // button's visibility changes for this tab.
                if (_strParams.toLowerCase().contains("slitte://showcaptionbutton"))
                {
                    EventBus.getInstance().post(new OnSaveWebButtonMethodEvent(null, (Tab) getTag(), true));
                }
                else if (_strParams.toLowerCase().contains("slitte://hidecaptionbutton"))
                {
                    EventBus.getInstance().post(new OnSaveWebButtonMethodEvent(null, (Tab) getTag(), false));
                }
            }
            else if (straParams != null && straParams.length >= 2)
            {
                String[] straParams2 = straParams[1].split(",");
                if (straParams2 != null && straParams2.length >= 2)
                {
                    // For captionbutton="Save%20now",save() the parts are "\"Save%20now\"" and
                    // "save()", giving the text "Save now" after quote removal and URL decoding
                    // and the method "save()".
                    String strButtonText = straParams2[0].replace("\"", "").trim();
                    String strJSFunction = straParams2[1].trim();
                    
                    String strButtonText_decoded = strButtonText;
                    try
                    {
                        // UTF-8 is always supported, so the catch only logs; the trimmed,
                        // undecoded text would remain in place.
                        strButtonText_decoded = URLDecoder.decode(strButtonText_decoded, "UTF-8");
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                        Logger.e(e.getMessage());
                    }
                    
                    // WebButtonDataHolder is an inner class, so it has to be created through the
                    // manager instance; webView = this binds the button to this view.
                    ActionBarWebButtonManager.WebButtonDataHolder dataHolder = ActionBarWebButtonManager.getInstance().new WebButtonDataHolder();
                    dataHolder.strButtonText = strButtonText_decoded;
                    dataHolder.strMethodeName = strJSFunction;
                    dataHolder.webView = this;

                    EventBus.getInstance().post(new OnSaveWebButtonMethodEvent(dataHolder, (Tab) getTag(), true));
                }
            }
        }
    }

    /**
     * Returns true whenever a JS back handler is registered, even if the WebView has no history,
     * so callers hand Back to goBack.
     */
    public boolean canWebViewGoBack()
    {
        Logger.enter();

        if (!TextUtils.isEmpty(m_strBackJSMethodeName))
        {
            return true;
        }
        
        return super.canGoBack();
    }
    
    /**
     * A registered JS back handler takes precedence over native history; with neither, the call
     * does nothing.
     */
    public void goBack()
    {
        Logger.enter();

        if (!TextUtils.isEmpty(m_strBackJSMethodeName))
        {
            super.loadUrl("javascript:" + m_strBackJSMethodeName);
        }
        else if (super.canGoBack())
        {
            super.goBack();
        }
    }

    public void initURLTabBackEvent(String _strParams)
    {
        Logger.enter();
        
        if (this != null && _strParams != null)
        {
            String[] straParams = _strParams.split(",");
            if (straParams != null && straParams.length == 1)
            {
                if (_strParams.toLowerCase().contains("slitte://hidebackbutton"))
                {
                    m_strBackJSMethodeName = "";
                }
            }
            else if (straParams != null && straParams.length >= 2)
            {
                if (_strParams.toLowerCase().contains("slitte://showbackbutton"))
                {
                    String strJSFunction = straParams[1].trim();

                    m_strBackJSMethodeName = strJSFunction;
                }
            }
        }
    }
    
    /**
     * Keeps the text before the first "(", so "onTabActivated(1)" becomes "onTabActivated"; the
     * argument must contain "(", or substring(0, -1) throws StringIndexOutOfBoundsException.
     */
    public void setJSMethodeName(String _strJSMethodeName)
    {
        m_strJSMethodeName = _strJSMethodeName.substring(0, _strJSMethodeName.indexOf("("));
    }
    
    
    /**
     * Joins all parameters with "|" into one double-quoted string argument: with "a" and "b" it
     * loads javascript:fn("a|b"), and with no parameters it loads fn(""). Nothing happens when no
     * method name is stored.
     */
    @SuppressWarnings("deprecation")
    public void invokeJSMethode(String... _params)
    {
        Logger.enter();

        String strParams = "";
        if (!TextUtils.isEmpty(m_strJSMethodeName))
        {
            for (int i = 0; i < _params.length; i++)
            {
                if (i == _params.length - 1)
                {
                    strParams += _params[i];
                }
                else
                {
                    strParams += _params[i] + "|";
                }
            }
            
            Logger.d("javascript:" + m_strJSMethodeName + "(\"" + strParams + "\")");
            super.loadUrl("javascript:" + m_strJSMethodeName + "(\"" + strParams + "\")");
        }
    }

    public void setClearHistory(boolean _clearHistory)
    {
        m_clearHistory = _clearHistory;
    }
    
    public boolean isClearHistory()
    {
        return m_clearHistory;
    }
    
    public void setHasInitiateFacebookConnect(boolean _value)
    {
        m_bHasInitiateFacebookConnect  = _value;
    }
    
    public String getFileChooserJSFunction()
    {
        return m_fileChooserJSFunction;
    }
    
    public void setQRCodeFunction(String _function)
    {
        m_qrCodeScanFunction = _function;
    }
    
    public String getQRCodeFunction()
    {
        return m_qrCodeScanFunction;
    }
    
    public void setNFCCallbackPersonIDFunction(String _function)
    {
        m_strNFCCallbackPersonIDFunction = _function;
    }
    
    public String getNFCCallbackPersonIDFunction()
    {
        return m_strNFCCallbackPersonIDFunction;
    }
    
    public void setNFCCallbackRfidFunction(String _function)
    {
        m_strNFCCallbackRfidFunction = _function;
    }
    
    public String getNFCCallbackRfidFunction()
    {
        return m_strNFCCallbackRfidFunction;
    }
    
    /**
     * Stores the value as the tapp's extra URL parameter, which the next load appends; the view's
     * tag must be a Tab.
     */
    public void setRequestPermissionURLParams(String _value)
    {
        Tab tab = (Tab) getTag();
        SlitteApp.addTappURLParam(tab.getTappID(), _value);
    }
    
    public void setRequestPermissionsJSFunction(String _function)
    {
        m_strRequestPermissionsJSFunction = _function;
    }
    
    public String getRequestPermissionsJSFunction()
    {
        return m_strRequestPermissionsJSFunction;
    }
    
    /**
     * The callback name doubles as the scan switch: a non-null name starts a Bluetooth scan, and
     * null stops it.
     */
    public void setBluetoothCallback(String _callback)
    {
        m_strBluetoothCallback = _callback;
        
        if (m_strBluetoothCallback == null)
        {
            BluetoothManager.getInstance().stopScan();
        }
        else
        {
            BluetoothManager.getInstance().startScan();
        }
    }
    
    public void setBluetoothEnabledCallback(String _callback)
    {
        m_strBluetoothEnabledCallback = _callback;
    }

    /**
     * Only stores the name; the FTL manager is initialized by the next onResume while this is
     * non-null.
     */
    public void setFTLCallback(String _callback)
    {
        m_strFTLCallback = _callback;
    }
    
    public String getFTLCallback()
    {
        return m_strFTLCallback;
    }

    /**
     * On the UI thread, the tab URL is reloaded if the tapp has a pending extra parameter, and
     * that parameter stays stored because the empty callback does not remove it. Then the
     * permission callback receives the success flag, for example javascript:cb(true), and is
     * cleared so it fires once.
     */
    @Subscribe
    public void onRequestPermissionsChangedEvent(final OnRequestPermissionsChangedEvent _event)
    {
        Logger.enter();

        if (mActivity != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Tab tab = (Tab) getTag();

                    String param = SlitteApp.getTappURLParam(tab.getTappID());
                    
                    if (param != null)
                    {
                        loadUrl(tab.getUrl(), new ICallback()
                        {
                            
                            @Override
                            public void callback()
                            {
                            }
                        });
                    }
                    
                    if (m_strRequestPermissionsJSFunction != null)
                    {
                        loadUrl("javascript:" + m_strRequestPermissionsJSFunction + "(" + _event.isSuccess() + ")");
                        
                        m_strRequestPermissionsJSFunction = null;
                    }
                }
            });
        }
    }
    
    /**
     * Reuses the token-change check. A Facebook token that became null is skipped by its non-null
     * test, so only the web-token branch can reload, and only while m_isChaynsWebsite is true.
     */
    @Subscribe
    public void onLoggedOutEvent(OnLoggedOutEvent _event)
    {
        if (mActivity != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Tab tab = (Tab) getTag();
                    
                    reloadBecauseOfFBAccessTokenChanged(tab);
                }
            });
        }
    }
    
    @Subscribe
    public void onLoggedInEvent(OnLoggedInEvent _event)
    {
        // Failed logins are ignored entirely; on success the two runnables run separately, and the
        // second one only after a Facebook connect was started through
        // setHasInitiateFacebookConnect.
        if (_event.isSuccess())
        {
            if (mActivity != null)
            {
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Tab tab = (Tab) getTag();
                        
                        String param = SlitteApp.getTappURLParam(tab.getTappID());
                        
                        if (param != null)
                        {
                            loadUrl(tab.getUrl(), new ICallback()
                            {
                                
                                @Override
                                public void callback()
                                {
                                }
                            });
                        }
                    }
                });
            }

            if (m_bHasInitiateFacebookConnect && mActivity != null)
            {
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String strFacebookId = LoginManager.getInstance().getFBID();
                        String strFacebookName = LoginManager.getInstance().getName();
                        
                        if (strFacebookName != null)
                        {
                            strFacebookName = strFacebookName.replace("\"", "\\\"").trim();
                        }

                        // For id 42, name N and user name U the raw text is "42","N","U","0";
                        // JSONObject.quote then escapes it, so facebookLogin receives it as one JS
                        // string.
                        String strParams = "\"" + (strFacebookId != null ? strFacebookId : "") + "\"";
                        strParams += ",\"" + (strFacebookName != null ? strFacebookName : "") + "\"";
                        strParams += ",\"" + Preferences.getPreference(SlitteApp.getAppContext(), "user_name", "") + "\"";
                        strParams += ",\"" + 0 + "\"";
                        
                        loadUrl("javascript:facebookLogin(" + JSONObject.quote(strParams) + ")");
                        
                        // Cleared inside the runnable, so one started connect produces at most one
                        // facebookLogin call.
                        m_bHasInitiateFacebookConnect = false;
                    }
                });
            }
        }
    }
    
    @Subscribe
    public void onBluetoothDeviceFoundEvent(final OnBluetoothDeviceFoundEvent _event)
    {
        if (mActivity != null && m_strBluetoothCallback != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Each found device produces one call with the device's JSON placed unquoted
                    // as an object argument.
                    loadUrl("javascript:" + m_strBluetoothCallback + "(" + _event.getDevice().toJSON() + ")");
                }
            });
        }
    }
    
    @Subscribe
    public void onBluetoothDeviceReadDataEvent(final OnBluetoothDeviceReadDataEvent _event)
    {
        if (mActivity != null && m_strBluetoothCallback != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Logger.e("Bluetooth Data: " + _event.getData());
                    
                    // Unlike the device event, the read data is passed as a quoted JSON string
                    // literal.
                    loadUrl("javascript:" + m_strBluetoothCallback + "(" + JSONObject.quote(_event.getData()) + ")");
                }
            });
        }
    }
    
    @Subscribe
    public void onBluetoothErrorEvent(final OnBluetoothErrorEvent _event)
    {
        if (mActivity != null && m_strBluetoothCallback != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The error text is put in single quotes. Clearing the callback drops later
                    // device and data events, but without stopScan, because setBluetoothCallback
                    // is not used here.
                    loadUrl("javascript:" + m_strBluetoothCallback + "('" + _event.getError() + "')");
                    m_strBluetoothCallback = null;
                }
            });
        }
    }
    
    @Subscribe
    public void onBluetoothEnabledCallback(final OnBluetoothEnabledCallback _event)
    {
        if (mActivity != null && m_strBluetoothEnabledCallback != null)
        {
            // The enabled state is read on the posting thread before switching to the UI thread,
            // and it is passed to the page as 1 or 0.
            final boolean enabled = BluetoothManager.getInstance().isBluetoothEnabled();
            
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    loadUrl("javascript:" + m_strBluetoothEnabledCallback + "(" + (enabled ? 1 : 0) + ")");
                    m_strBluetoothEnabledCallback = null;
                }
            });
        }
    }

    /**
     * Builds for example {"event":{"code":c,"description":t}} and adds a "status" object the same
     * way when a status is present; both use getText() as the description. With neither present
     * the page receives {}. Each put has its own try block, so one failed key does not drop the
     * others.
     */
    @Subscribe
    public void onFTLCallback(final OnFTLCallback _event)
    {
        if (mActivity != null && m_strFTLCallback != null)
        {
            final JSONObject retval = new JSONObject();
            
            if (_event.getEvent() != null)
            {
                JSONObject event = new JSONObject();
                
                try
                {
                    event.put("code", _event.getEvent().getValue());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    event.put("description", _event.getText());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                
                try
                {
                    retval.put("event", event);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            
            if (_event.getStatus() != null)
            {
                JSONObject status = new JSONObject();
                
                try
                {
                    status.put("code", _event.getStatus().getValue());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                try
                {
                    status.put("description", _event.getText());
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
                
                try
                {
                    retval.put("status", status);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    loadUrl("javascript:" + m_strFTLCallback + "(" + retval.toString() + ")");
                }
            });
        }
    }
    
    public void setLoadOnFirstShow(boolean _bLoadOnFirstShow)
    {
        Logger.enter();

        m_bLoadOnShow = _bLoadOnFirstShow;
    }
    
    /**
     * Skipped while the picture chooser is active; otherwise only the token-change reload logic
     * runs, with no marker or force handling.
     */
    public void facebookReload()
    {
        Logger.enter();

        Tab tabTag = (Tab) getTag();
        
        if (tabTag == null)
        {
            Log.e("reload: ", "Args waren null!");
        }
        else if (TextUtils.isEmpty(tabTag.getUrl()))
        {
            Log.i("reload: ", "Kein URLTab");
        }
        else if (!m_isChoosePicture)
        {
            reloadBecauseOfFBAccessTokenChanged(tabTag);
        }
    }
    
    public void setForceReloadOnNextLoad(boolean _bForceReload)
    {
        Logger.enter();

        m_bForceReload = _bForceReload;
    }
    
    public void reload(boolean _bForceReload)
    {        
        Logger.enter();

        if (mActivity != null && mActivity instanceof SlitteActivity)
        {
            ((SlitteActivity) mActivity).markTapp(false);
        }
        
        Tab tabTag = null;
        
        if (getTag() != null)
        {
            tabTag = (Tab) getTag();
        }
        
        if (tabTag == null)
        {
            Log.e("reload: ", "Args waren null!");
        }
        else if (TextUtils.isEmpty(tabTag.getUrl()))
        {
            Log.i("reload: ", "Kein URLTab");
        }
        else
        {
            // The location client is connected only for URLs with a "##longitude##" or
            // "##latitude##" marker, while the state is DISCONNECTED and the Play services check
            // passes; after a FAILED connection it is not retried here.
            if ((tabTag.getUrl().toLowerCase().contains("##longitude##") || tabTag.getUrl().toLowerCase().contains("##latitude##")) && m_eGeoStatus == Globals.ePlayServiceStatus.DISCONNECTED && StaticMethods.checkPlayServices(mActivity))
            {
                m_locationClient.connect();
            }
        
            if (!reloadBecauseOfFBAccessTokenChanged(tabTag))
            {                
                if (!_bForceReload && !m_bForceReload)
                {
                    if (!tabTag.getUrl().toLowerCase().contains("##refresh##"))
                        m_bNoRefresh = true;
                    else
                        m_bNoRefresh = false;
                    
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && tabTag.isUrlLoaded() && (tabTag.getUrl().toLowerCase().contains("##norefresh##") || m_bNoRefresh))
                    {
                        Log.i("reload", "");
                        return;
                    }
                }
                
                // The one-shot force flag is cleared before loading, whether the reload was forced
                // by the argument or by the flag.
                m_bForceReload = false;
                
                setClearHistory(true);
                
                final Tab finalTabTag = tabTag;
                // The completion callback removes the tapp's extra parameters right after this
                // load is requested, so they apply to this one load.
                loadUrl(tabTag.getUrl(), new ICallback()
                {
                    
                    @Override
                    public void callback()
                    {
                        SlitteApp.removeTappURLParam(finalTabTag.getTappID());
                    }
                });
            }
        }
    }
    
    public void setAdditionalParams(String _strParams)
    {
        Logger.enter();
        
        Tab tabTag = (Tab) getTag();
        
        if (tabTag == null)
        {
            Log.e("setAdditionalParams", "Args waren null!");
        }
        else
        {
            String strBaseUrl = tabTag.getUrl();
            
            if (TextUtils.isEmpty(strBaseUrl))
            {
                Log.i("setAdditionalParams", "Kein URLTab");
            }
            else
            {
                if (strBaseUrl.contains("?"))
                {
                    if (_strParams.startsWith("?"))
                    {
                        _strParams = _strParams.replace("?", "&");
                    }
                }
                else
                {
                    if (!_strParams.startsWith("?"))
                    {
                        if (_strParams.startsWith("&"))
                        {
                            _strParams = _strParams.substring(1);
                        }
                        
                        _strParams = "?" + _strParams;
                    }
                }
   
                Tab tab = (Tab) getTag();
                SlitteApp.addTappURLParam(tab.getTappID(), _strParams);
            }
        }
    }
    
    /**
     * Returns true only when it requested a page load. A Facebook token that changed to a non-null
     * value is either reported through FBLoginChanged, which still returns false, or reloads a tab
     * whose URL contains the lowercase "##fbtoken##". The web-token check runs only when no reload
     * happened.
     */
    @SuppressWarnings("deprecation")
    private boolean reloadBecauseOfFBAccessTokenChanged(Tab _tabTag)
    {
        boolean returnValue = false;
        
        // falls der fb_access_token geupdatet wurde?
        if (LoginManager.getInstance().getFBAccessToken() != null && !LoginManager.getInstance().getFBAccessToken().equals(m_strFBOldAccessTooken))
        {
            m_strFBOldAccessTooken = LoginManager.getInstance().getFBAccessToken();
            
            if (m_bFBCallback)
            {
                // The token is non-null at this point, so this branch is taken only for an empty
                // token and calls FBLoginChanged without arguments.
                if (TextUtils.isEmpty(m_strFBOldAccessTooken))
                {
                    super.loadUrl("javascript:FBLoginChanged()");
                }
                else
                {
                    String fbid = LoginManager.getInstance().getFBID();
                    String fbname = LoginManager.getInstance().getName();
                    // String.valueOf turns a missing id or name into the text "null" before
                    // quoting.
                    super.loadUrl("javascript:FBLoginChanged(" + JSONObject.quote(String.valueOf(fbid)) + ", " + JSONObject.quote(String.valueOf(fbname)) + ", " + JSONObject.quote(m_strFBOldAccessTooken) + ")");
                }
            }
            else
            {
                // ##FBToken## soll über das Aktualisieren vom FBToken in Kenntnis gesetzt werden
                if (_tabTag.getUrl().contains("##fbtoken##"))
                {
                    loadUrl(_tabTag.getUrl(), new ICallback()
                    {
                        
                        @Override
                        public void callback()
                        {
                        }
                    });
                    returnValue = true;
                }
            }
        }
        
        if (!returnValue)
        {
            // Reloads when the token changed, compared ignoring case, or when it went from a value
            // to null. For example stored "abc" and current "ABC" do not reload, while stored
            // "abc" and current null reload and store null.
            if (m_isChaynsWebsite && (LoginManager.getInstance().getWebToken() != null && !LoginManager.getInstance().getWebToken().equalsIgnoreCase(m_strWebToken) || LoginManager.getInstance().getWebToken() == null && m_strWebToken != null))
            {
                m_strWebToken = LoginManager.getInstance().getWebToken();
                loadUrl(_tabTag.getUrl(), new ICallback()
                {
                    
                    @Override
                    public void callback()
                    {
                    }
                });
                returnValue = true;
            }            
        }
        
        return returnValue;
    }
    
    /**
     * The callback is replaced on every call. When turning on with the client not yet connected,
     * the method only connects and returns; onConnected calls it again with the saved flag and
     * callback, which registers the listener.
     */
    public void getLiveGeoLocation(boolean _on, IValueCallback<Float> _callback)
    {
        Logger.enter();

        m_liveGeoCallback = _callback;
        
        if (m_gpsManager == null)
        {
            m_gpsManager = new GPSManager(mActivity);
        }
        
        if (_on)
        {
            m_isGPSScanning = true;
            
            if (!m_locationClient.isConnected())
            {
                m_locationClient.connect();
            }
            else
            {
                if (m_liveGeoListener == null)
                {
                    // Created once and reused; each fix stores longitude and latitude as strings
                    // in the preferences and passes the speed, in metres per second, to the
                    // current callback.
                    m_liveGeoListener = new LocationListener()
                    {
                        
                        @Override
                        public void onLocationChanged(Location location)
                        {
                            Preferences.setPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LONG", String.valueOf(location.getLongitude()));
                            Preferences.setPreference(SlitteApp.getAppContext(), "PREF_LOCATION_LAT", String.valueOf(location.getLatitude()));
                            
                            if (m_liveGeoCallback != null)
                            {
                                m_liveGeoCallback.callback(location.getSpeed());
                            }
                        }
                    };
                }

                m_gpsManager.getLiveLocationData(m_liveGeoListener, true, m_locationClient);
            }
        }
        else
        {
            m_isGPSScanning = false;
            
            // When not connected, only the flag changes; the listener is dropped and GPSManager is
            // told to stop only on a connected client.
            if (m_locationClient.isConnected())
            {
                m_liveGeoListener = null;

                m_gpsManager.getLiveLocationData(null, false, m_locationClient);
            }
        }
    }
    
    public boolean isGPSScanning()
    {
        return m_isGPSScanning;
    }
    
    /**
     * ProCard Callback
     * 
     */
    @Subscribe
    public void onProCard(final OnProCardEvent _event)
    {
        // On the UI thread, the person-ID callback receives the stored person's ID, or else the
        // event's RFID or an empty string, and the RFID callback receives the RFID or an empty
        // string. Both callbacks can fire for the same event.
        Logger.enter();

        if (mActivity != null)
        {
            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (getNFCCallbackPersonIDFunction() != null)
                    {
                        PersonData person = SlitteApp.getPersonData();
                        
                        if (person != null)
                        {
                            loadUrl("javascript:" + getNFCCallbackPersonIDFunction() + "('" + person.getPersonId() + "')");
                        }
                        else
                        {
                            String s = "";
                            if (_event != null && _event.getRFID() != null)
                            {
                                s = _event.getRFID();
                            }
                            
                            loadUrl("javascript:" + getNFCCallbackPersonIDFunction() + "('" + s + "')");
                        }
                        
                        // Outside the pro build the stored person data is cleared after it is
                        // sent, so the next card event falls back to the RFID.
                        if (!SlitteApp.isSlittePro())
                        {
                            SlitteApp.setPersonData(null);
                        }
                    }
            
                    if (getNFCCallbackRfidFunction() != null)
                    {
                        String s = "";
                        if (_event != null && _event.getRFID() != null)
                        {
                            s = _event.getRFID();
                        }
                        
                        loadUrl("javascript:" + getNFCCallbackRfidFunction() + "('" + s + "')");
                    }
                }
            });
        }
    }
    
    @Subscribe
    public void onWebViewDebuggingChanged(OnWebViewDebuggingChanged _event)
    {
        // The preference is read again on each event, and the static setting applies to every
        // WebView in the app process.
        WebView.setWebContentsDebuggingEnabled(Preferences.getPreference(SlitteApp.getAppContext(), "PREF_WEBVIEW_DEBUGGING", false));
    }
    
    /**
     * Creates the default video poster and the video loading view lazily and caches them, sends
     * page titles to the activity's title and page progress to the window progress feature, and
     * answers geolocation prompts.
     */
    @SuppressLint("InflateParams")
    public class ChaynsWebChromeClient extends WebChromeClient
    {
        @Override
        public void onHideCustomView()
        {
            super.onHideCustomView();
        }

        private Bitmap mDefaultVideoPoster;
        private View mVideoProgressView;
        
        @Override
        public Bitmap getDefaultVideoPoster()
        {
            if (mDefaultVideoPoster == null)
            {
                mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(), R.drawable.video);
            }
            
            return mDefaultVideoPoster;
        }
        
        @Override
        public View getVideoLoadingProgressView()
        {
            if (mVideoProgressView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                // Inflated without a parent, so the layout params of the layout's root element are
                // not applied; the lint warning is suppressed for this class.
                mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null);
            }
            
            return mVideoProgressView;
        }
        
        public void onReceivedTitle(WebView view, String title)
        {
            mActivity.setTitle(title);
        }
        
        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            // The window progress feature uses a 0 to 10000 range, so 50 percent becomes 5000. The
            // anonymous subclass built in init replaces this method.
            mActivity.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
        }
        
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        {
            // Location access is granted only to origins that match the tab's URL, and false for
            // retain means the decision is not remembered, so the next prompt is answered again.
            callback.invoke(origin, isTappOrigin(origin), false);
        }
    }
    
    @Subscribe
    public void onChoosePictureEvent(final OnChoosePictureEvent _event)
    {
        // m_isChoosePicture is reset even when no JS function is registered; a registered function
        // is called once with the URL in single quotes, or with JS null when there is no URL, and
        // then cleared.
        mActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (getFileChooserJSFunction() != null)
                {
                    String loadedURL = "javascript:" + getFileChooserJSFunction() + "('" + _event.getURL() + "')";
                    if (_event.getURL() == null)
                    {
                        loadedURL = "javascript:" + getFileChooserJSFunction() + "(null)";
                    }
                    
                    loadUrl(loadedURL);
                    setFileChooserJSFunction(null);
                }
                
                m_isChoosePicture = false;
            }
        });
    }
    
    public void setFileChooserJSFunction(String _function)
    {
        m_fileChooserJSFunction = _function;
    }
    
    public boolean isSendDocumentReady()
    {
        return m_documentReadySend;
    }
    
    public void setIsChoosePicture(boolean _value)
    {
        m_isChoosePicture = _value;
    }
    
    public void fireQRCodeResult(String _result)
    {
        // scanned content is passed as an escaped JS string literal
        super.loadUrl("javascript:" + getQRCodeFunction() + "(" + JSONObject.quote(String.valueOf(_result)) + ");");
        // Clearing the function means each registered QR scan callback receives one result.
        setQRCodeFunction(null);
    }
    
    public boolean isNFCEnabled()
    {
        // NFC counts as enabled while either NFC callback name is registered.
        return getNFCCallbackPersonIDFunction() != null || getNFCCallbackRfidFunction() != null;
    }
    
    public boolean isNFCRfidCallbackOn()
    {
        return getNFCCallbackRfidFunction() != null;
    }
    
    public boolean isNFCPersonIDCallbackOn()
    {
        return getNFCCallbackPersonIDFunction() != null;
    }
    
    /**
     * Stored like setRequestPermissionURLParams, so the next load appends it and a reload drops it
     * afterwards; the tag must be a Tab.
     */
    public void setTobitLoginExtraParams(String _extraParams)
    {
        Tab tab = (Tab) getTag();
        SlitteApp.addTappURLParam(tab.getTappID(), _extraParams);
    }
    
    public void setIsChaynsWebsite(boolean _value)
    {
        m_isChaynsWebsite = _value;
    }
    
    /**
     * Replaces the URL that isTappPage checks, until the next non-javascript load through loadUrl
     * sets it again.
     */
    public void setPageUrl(String _strUrl)
    {
        m_strPageUrl = _strUrl;
    }
    
    /**
     * Liegt _strUrl auf dem Ursprung (Schema, Host, Port) der URL des Tapps? Nur dessen Seiten dürfen die App aufrufen und den Standort lesen.
     */
    public boolean isTappOrigin(String _strUrl)
    {
        if (_strUrl == null || !(getTag() instanceof Tab) || ((Tab) getTag()).getUrl() == null)
        {
            return false;
        }
        
        Uri url = Uri.parse(_strUrl);
        Uri tappUrl = Uri.parse(((Tab) getTag()).getUrl());
        
        return url.getHost() != null && url.getHost().equalsIgnoreCase(tappUrl.getHost()) && url.getPort() == tappUrl.getPort()
                && String.valueOf(url.getScheme()).equalsIgnoreCase(tappUrl.getScheme());
    }
    
    /**
     * Ist die geladene Seite eine des Tapps (siehe isTappOrigin)?
     */
    public boolean isTappPage()
    {
        // Before any page load m_strPageUrl is null, so this returns false.
        return isTappOrigin(m_strPageUrl);
    }
    
    /**
     * Called when the client is connected.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        // Saves the last known location, marks the client as connected and resumes a live scan
        // requested while it was not yet connected.
        StaticMethods.saveLastKownLocation(m_locationClient);
        m_eGeoStatus = Globals.ePlayServiceStatus.CONNECTED;
        
        if (m_isGPSScanning)
        {
            getLiveGeoLocation(m_isGPSScanning, m_liveGeoCallback);
        }
    }

    /**
     * Called when the client is disconnected.
     */
    @Override
    public void onDisconnected()
    {
        // Back to DISCONNECTED, so a later reload of a tab with a location marker may connect
        // again.
        m_eGeoStatus = Globals.ePlayServiceStatus.DISCONNECTED;
    }
    
    /**
     * Called when the client attempt to connect to the service and the attempt fails.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // FAILED differs from DISCONNECTED, so reload does not try to connect again after a
        // failure; getLiveGeoLocation(true) still can, because it checks isConnected.
        m_eGeoStatus = Globals.ePlayServiceStatus.FAILED;
    }
}
