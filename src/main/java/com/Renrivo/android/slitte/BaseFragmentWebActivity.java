/*
 * Hosts web content in a NewURLFragment and ties a Facebook UiLifecycleHelper, an event-bus
 * listener and NFC card reading to the activity lifecycle. Nothing here assigns m_urlFragment or
 * m_waitCursor, so the methods that use them depend on subclasses setting them. The listener joins
 * both buses in onResume. It leaves the notification bus in onPause and the main bus in onStop. An
 * OnNFCEvent switches foreground dispatch on or off, so tags arrive in onNewIntent and are handled
 * on a background thread according to the WebView's callback flags. The outcome goes back out as
 * notification and OnProCardEvent posts, and the notification is shown on the UI thread.
 */
package com.Renrivo.android.slitte;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.MifareUltralight;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.nfc.NFCReader;
import com.Renrivo.android.sdk.login.facebook.FacebookManager;
import com.Renrivo.android.slitte.data.model.PersonData;
import com.Renrivo.android.slitte.events.OnNFCEvent;
import com.Renrivo.android.slitte.events.OnNFCReceivedFromSystemIntentEvent;
import com.Renrivo.android.slitte.events.OnProCardEvent;
import com.Renrivo.android.slitte.events.OnShowNotificationEvent;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.NFCManager;
import com.Renrivo.android.slitte.manager.NotificationManager;
import com.Renrivo.android.slitte.manager.OrderArticleResManager;
import com.Renrivo.android.slitte.network.PayBitSystemConnector;
import com.Renrivo.android.slitte.utils.analytics.AnalyticsHelper;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.facebook.UiLifecycleHelper;
import com.squareup.otto.Subscribe;

/**
 * Base activity for activities with webviews and its logic
 */
public class BaseFragmentWebActivity extends BaseFragmentActivity {
    /**
     * Fragment containing the WebView which gets pulled to refresh
     */
    protected NewURLFragment m_urlFragment;
    /**
     * Progress over the website
     */
    protected ProgressBar m_waitCursor;

    /**
     * Listener for eventbus
     */
    private Object m_busEventListener;

    /**
     * Facebook ui helper
     */
    protected UiLifecycleHelper m_uiHelper;


    /**
     * Init activity
     *
     * @param _args Instance state passed
     */
    @Override
    protected void onCreate(final Bundle _args) {
        super.onCreate(_args);
        // Facebook session lifecycle helper
        m_uiHelper = new UiLifecycleHelper(this, FacebookManager.DEFAULT_CALLBACK);
        // Every lifecycle callback below forwards to m_uiHelper in the same order as the activity,
        // so the helper must exist before onResume runs.
        m_uiHelper.onCreate(_args);

        // The anonymous subscriber is kept in a field so that the identical instance is passed to
        // every register and unregister call on both buses.
        m_busEventListener = new Object() {
            @Subscribe
            public void onShowNotification(final OnShowNotificationEvent _event) {
                Logger.enter();
                // Otto delivers on the posting thread, which may be a background one, so the
                // crouton is shown through runOnUiThread.
                BaseFragmentWebActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationManager.getInstace().showCrouton(BaseFragmentWebActivity.this, _event.getMessage());
                    }
                });
            }

            @Subscribe
            public void onNFCEvent(final OnNFCEvent _event) {
                // A true flag turns foreground dispatch on and a false one turns it off; both do
                // nothing on a device without an NFC adapter.
                if (_event.isActivate()) {
                    BaseFragmentWebActivity.this.enableNFC();
                } else {
                    BaseFragmentWebActivity.this.disableNFC();
                }
            }
        };
    }

    @Override
    protected void onResume() {
        Logger.enter();
        // The resume is forwarded to the fragment by hand, only from API 11 on and only once a
        // fragment has been assigned.
        if (m_urlFragment != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                m_urlFragment.onResume();
            }
        }
        super.onResume();
        m_uiHelper.onResume();

        // Registration happens on every resume; the notification bus is unregistered in onPause
        // and the main bus in onStop.
        EventBus.getInstance().register(m_busEventListener);
        EventBus.getNotificationInstance().register(m_busEventListener);

        // The foreground flag becomes true here and goes back to false in onPause.
        SlitteApp.setIsActivityInForground(true);
    }

    @Override
    protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This lets the Facebook helper receive the results of activities it started.
        m_uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        Logger.enter();
        super.onStart();

        // Every start reports a "WebDetail" view, including a return from another activity.
        AnalyticsHelper.getTracker(SlitteApp.getAppContext()).sendView("WebDetail");
    }

    @Override
    protected void onStop() {
        Logger.enter();
        if (m_urlFragment != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                m_urlFragment.onPause();
            }
        }
        super.onStop();
        // Otto throws when unregistering an object that is not registered, so any exception here
        // is printed and logged rather than propagated.
        try {
            EventBus.getInstance().unregister(m_busEventListener);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }

    }

    @Override
    protected void onPause() {
        Logger.enter();
        super.onPause();
        m_uiHelper.onPause();
        EventBus.getNotificationInstance().unregister(m_busEventListener);

        SlitteApp.setIsActivityInForground(false);
    }

    @Override
    protected void onDestroy() {
        Logger.enter();
        m_uiHelper.onDestroy();
        // The WebView is destroyed after the Facebook helper's teardown and before
        // super.onDestroy, and only when both the fragment and its WebView exist.
        if (m_urlFragment != null && m_urlFragment.getWebView() != null) {
            m_urlFragment.getWebView().destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.enter();
        super.onSaveInstanceState(outState);
        m_uiHelper.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Logger.enter();
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up behaves like Back, so it may step back in the WebView history instead of
                // leaving; super is still called afterwards.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Logger.enter();
        // When the WebView has history, back moves within it. Otherwise the WebView is paused (API
        // 11 and up) and the activity finishes.
        if (m_urlFragment.getWebView() != null && m_urlFragment.getWebView().canGoBack()) {
            m_urlFragment.getWebView().goBack();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                    && m_urlFragment.getWebView() != null) {
                m_urlFragment.getWebView().onPause();
            }
            finish();
        }
    }

    // ------------------------------------------------------------------------------
    // NFC intents are received in `onNewIntent`; the foreground dispatch for them
    // is switched in `enableNFC` and `disableNFC`
    // ------------------------------------------------------------------------------

    /**
     * query discovery tag information when application is at foreground
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && null != intent.getAction()) {
            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())
                    || NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())
                    || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
                // In pro mode, tags are not handled here. Otherwise they are handled
                // asynchronously whenever the action is one of the three NFC discovery actions.
                if (!SlitteApp.isSlittePro()) {
                    onNFCReceivedFromService(new OnNFCReceivedFromSystemIntentEvent(intent));
                }
            }
        }
    }

    /**
     * Show the progress bar and animate it
     */
    public void showProgressBar() {
        if (m_waitCursor != null) {
            // Posting onto the view's queue lets this be called from any thread; a fresh fade-in
            // is attached on each show.
            m_waitCursor.post(new Runnable() {
                public void run() {
                    Animation anim = AnimationUtils.loadAnimation(SlitteApp.getAppContext(), android.R.anim.fade_in);
                    m_waitCursor.setVisibility(View.VISIBLE);
                    m_waitCursor.setAnimation(anim);
                }
            });
        }

    }

    /**
     * Hide the progress bar and animate it
     */
    public void hideProgressBar() {
        if (m_waitCursor != null) {
            m_waitCursor.post(new Runnable() {
                public void run() {
                    // The fade-out is attached only if the bar was visible, so hiding an already
                    // hidden bar just sets GONE with no animation.
                    if (m_waitCursor.getVisibility() == View.VISIBLE) {
                        Animation anim = AnimationUtils.loadAnimation(SlitteApp.getAppContext(), android.R.anim.fade_out);
                        m_waitCursor.setAnimation(anim);
                    }
                    m_waitCursor.setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * Disables/enables the pull to refresh the web content
     *
     * @param _on true then the pull to refresh is enabled
     */
    public void pulltoRefresh(boolean _on) {
        // This does nothing when either the fragment or its refreshable view is missing.
        if (m_urlFragment != null && m_urlFragment.getRefreshableView() != null)
            m_urlFragment.getRefreshableView().enablePullToRefresh(_on);
    }

    /**
     * enable foreground dispatch to catch tech_discovered intent
     */
    private void enableNFC() {
        Logger.enter();

        try {
            // TAG_DISCOVERED is matched with the default category, and TECH_DISCOVERED is matched
            // as well.
            IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            IntentFilter[] intentFiltersArray = new IntentFilter[]{filter, techFilter};

            // create PendingIntent object.
            // when a tag is discovered, android will use this PendingIntent to
            // fire the intent
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            // The tech list limits TECH_DISCOVERED matches to tags exposing MifareUltralight. The
            // pending intent targets this same class with SINGLE_TOP, so a dispatched tag reaches
            // the running instance through onNewIntent.
            String[][] techList = new String[][]{new String[]{MifareUltralight.class.getName()}};
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter != null) {
                // Android throws IllegalStateException if this is called while the activity is not
                // resumed; such failures are caught below and logged.
                nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFiltersArray, techList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(e.getMessage());
        }
    }

    /**
     * disable foreground dispatch to catch tech_discovered intent
     */
    private void disableNFC() {
        Logger.enter();
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * Checks the nfc result if the nfc event is called from this activity
     *
     * @param _event
     */
    private void onNFCReceivedFromService(final OnNFCReceivedFromSystemIntentEvent _event) {
        Logger.enter();
        // Tag handling leaves the UI thread because checkIntentAndInitNewCard calls
        // PayBitSystemConnector synchronously to look up the person.
        TaskExecutor.executeAsynchronous(new Runnable() {
            /**
             * Starts executing the active part of the class' code. This method is
             * called when a thread is started that has been created with a class which
             * implements {@code Runnable}.
             */
            @Override
            public void run() {
                if (m_urlFragment != null) {
                    if (m_urlFragment.getWebView() != null) {
                        // The two flags are checked independently, so one tag can both post its
                        // RFID and trigger a person lookup.
                        if (m_urlFragment.getWebView().isNFCRfidCallbackOn()) {
                            // NFCManager reads the RFID, and an OnProCardEvent carrying it is
                            // posted on the main bus.
                            String RFID = NFCManager.getInstance().getRFID(_event.getIntent());
                            EventBus.getInstance().post(new OnProCardEvent(RFID));
                        }
                        if (m_urlFragment.getWebView().isNFCPersonIDCallbackOn()) {
                            checkIntentAndInitNewCard(_event.getIntent());
                        }
                    }
                    // Outside pro mode, the activity's current intent is cleared once the tag has
                    // been processed.
                    if (!SlitteApp.isSlittePro())
                        setIntent(null);
                }
            }
        });

    }

    /**
     * Retrieves the rfid from the intent and gets the persondata for this tag. If no person was found, null is set as persondata.
     *
     * @param _intent Intent which contains the rfid
     * @return true if a intend was found. (This not mean, that the nfc tag has a person id)
     */
    private boolean checkIntentAndInitNewCard(Intent _intent) {
        Logger.enter();
        boolean bFoundIntent = false;
        if (_intent != null) {
            String strIntentAction = _intent.getAction();
            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(strIntentAction)
                    || NfcAdapter.ACTION_TAG_DISCOVERED.equals(strIntentAction)
                    || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(strIntentAction)) {
                bFoundIntent = true;
                // The pattern alternates wait and vibrate times in milliseconds: 0 wait, 150 on,
                // 100 off, 150 on, 100 off. A repeat index of -1 plays it once.
                Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
                long[] pattern = {0, 150, 100, 150, 100};
                v.vibrate(pattern, -1);

                NFCReader nfcReader = new NFCReader();
                // The id that NFCReader extracts is the lookup key, and personData is null when no
                // account matches.
                String strRfId = nfcReader.getDataFromIntent(_intent);
                final PersonData personData = PayBitSystemConnector.getInstance().getPersonData(strRfId, false);

                if (SlitteApp.isSlittePro() && SlitteApp.isTKWY()) {
                    OrderArticleResManager.getInstance().clearOrder(-1L);
                }

                // The person, or null, is stored app-wide before the UI is notified, so handlers
                // of the events below already see it.
                SlitteApp.setPersonData(personData);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both branches post an OnProCardEvent without arguments; only the
                        // notification text differs, and the recognised message formats the person
                        // id as a string.
                        if (personData == null) {
                            EventBus.getNotificationInstance().post(new OnShowNotificationEvent(SlitteApp.getAppContext().getString(R.string.no_account_with_this_card_found)));
                            EventBus.getInstance().post(new OnProCardEvent());
                        } else {
                            EventBus.getNotificationInstance().post(new OnShowNotificationEvent(String.format(SlitteApp.getAppContext().getString(R.string.this_card_with_is_reconized), personData.getPersonId() + "")));
                            EventBus.getInstance().post(new OnProCardEvent());
                        }
                    }
                });
            }
        }
        // The result is true whenever the action was an NFC discovery action, whether or not a
        // person was found.
        return bFoundIntent;
    }
}
