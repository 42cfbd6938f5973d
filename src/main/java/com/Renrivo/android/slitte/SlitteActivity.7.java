package com.Renrivo.android.slitte;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.interfaces.IClientVersionChecker;
import com.Renrivo.android.slitte.events.OnAudioStreamStatusChangedEvent;
import com.Renrivo.android.slitte.events.OnFileChooserEvent;
import com.Renrivo.android.slitte.events.OnLoggedInEvent;
import com.Renrivo.android.slitte.events.OnLoggedOutEvent;
import com.Renrivo.android.slitte.events.OnNFCEvent;
import com.Renrivo.android.slitte.events.OnProgressBarActiveEvent;
import com.Renrivo.android.slitte.events.OnShowCheckinItem;
import com.Renrivo.android.slitte.manager.DialogManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.service.AudioStreamService;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.widgets.FixedViewPager;
import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileOutputStream;

public class SlitteActivity extends BaseFragmentActivity implements AdapterView.OnItemClickListener, IClientVersionChecker, GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener
{
    private MenuItem            m_miPlayStream = null;
    private Handler             m_handler = null;
    private FixedViewPager m_vpMainViewPager = null;
    private PagerSlidingTabStrip m_ptsTabNameStrip = null;
    private ValueCallback<Uri>  m_uploadMessage = null;
    private Uri                 m_uploadImageUri = null;
    private LocationClient      m_locationClient = null;
    private Dialog              m_dlgProModus = null;
    private Dialog              m_dlgProModusOk = null;

    /**
     * Hidden function for taking a screenshot of the device to the sdcard.
     * Writes <location name>-<counter>.png and <location name>-<counter>_amazon.png,
     * the latter with the button bar and scaled to 480x800.
     * @param _iPictureCounter number used in the file names
     */
    private void takeScreenshot(int _iPictureCounter)
    {
        Logger.enter();
        String root = "/sdcard/";
        if (SlitteApp.isEmulator())
            root = "/mnt/shared/Screenshots/";
        View rootView = m_vpMainViewPager.getRootView();
        rootView.setBackgroundColor(Color.BLACK);
        rootView.setDrawingCacheEnabled(true);
        
        
        
        Bitmap backBitmap = rootView.getDrawingCache();
        String strLocationName = SlitteApp.getAppContext().getString(R.string.location_name);
        strLocationName = StaticMethods.removeInvalidCharsForScreenshots(strLocationName);
        File imagePath = new File(root + strLocationName + "-" + _iPictureCounter + ".png");
        FileOutputStream fos;
        try
        {
            imagePath.createNewFile(); 
            fos = new FileOutputStream(imagePath);
            backBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        
        //BIG PICTURE
        Bitmap bigBitmap = rootView.getDrawingCache();
        //BUTTONBAR
        Display realDisplay = getWindowManager().getDefaultDisplay();
        DisplayMetrics realMetrics = new DisplayMetrics();
        realDisplay.getRealMetrics(realMetrics);
        
        BitmapFactory.Options mOptions = new BitmapFactory.Options();
        mOptions.inScaled = false;
        Bitmap buttonBarBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.buttonbar, mOptions);
        Bitmap finalBitmap = Bitmap.createBitmap(realMetrics.widthPixels, realMetrics.heightPixels, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(finalBitmap);
        canvas.drawBitmap(finalBitmap, new Matrix(), null);
        canvas.drawBitmap(bigBitmap, 0, 0, null);
        Rect src = new Rect(0,0,buttonBarBitmap.getWidth(), buttonBarBitmap.getHeight());
        Rect dest = new Rect(src);
        dest.offset(0, bigBitmap.getHeight());
        
        canvas.drawBitmap(buttonBarBitmap, src, dest, null);
        
        Bitmap resized = Bitmap.createScaledBitmap(finalBitmap, 480, 800, true);
        
        //AMAZON
        File amazonImagePath = new File(root + strLocationName + "-" + _iPictureCounter + "_amazon.png");
        try
        {
            amazonImagePath.createNewFile(); 
            fos = new FileOutputStream(amazonImagePath);

            resized.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        resized.recycle();
        buttonBarBitmap.recycle();
        finalBitmap.recycle();
        bigBitmap.recycle();
        backBitmap.recycle();
        rootView.setDrawingCacheEnabled(false);
        

        MediaScannerConnection.scanFile(SlitteApp.getAppContext(), 
                new String[] { imagePath.toString() }, null,
                new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {
                Logger.i("ExternalStorage", "Scanned " + path + ":");
                Logger.i("ExternalStorage", "-> uri=" + uri);
            }
        });
    }

    /**
     * Eventbus Events
     */

    @Subscribe
    public void onAudioStreamStatusChange(final OnAudioStreamStatusChangedEvent _event)
    {
        SlitteApp.setIsPlayStream(_event.isIsPlaying());
        if (m_miPlayStream != null)
        {
            runOnUiThread(new Runnable()
            {
                
                public void run()
                {
                    Logger.enter();
                    if (Build.VERSION.SDK_INT < 11)
                        m_miPlayStream.setActionView(null);
                    if (_event.isIsPlaying())
                    {                           
                        if (m_miPlayStream.getActionView() != null)
                        {
                            Logger.e("PlayStream Button!");
                            ImageView icon = (ImageView) m_miPlayStream.getActionView().findViewById(R.id.ivPlayButton);
                            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_stop_stream));
                            icon.setVisibility(View.VISIBLE);
                            ProgressBar waitcursor = (ProgressBar) m_miPlayStream.getActionView().findViewById(R.id.pgWaitCursor);
                            waitcursor.setVisibility(View.GONE);
                            m_miPlayStream.getActionView().invalidate();
                        }
                        else
                        {
                            Logger.e("PlayStream Button!No Custom View");
                            m_miPlayStream.setIcon(R.drawable.ic_action_stop_stream);
                        }
                    }
                    else
                    {
                        if (m_miPlayStream.getActionView() != null)
                        {
                            Logger.e("PlayStream Button!");
                            ImageView icon = (ImageView) m_miPlayStream.getActionView().findViewById(R.id.ivPlayButton);
                            icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_play_stream));
                            icon.setVisibility(View.VISIBLE);
                            ProgressBar waitcursor = (ProgressBar) m_miPlayStream.getActionView().findViewById(R.id.pgWaitCursor);
                            waitcursor.setVisibility(View.GONE);
                            m_miPlayStream.getActionView().invalidate();
                        }
                        else
                        {
                            Logger.e("PlayStream Button!No Custom View");
                            m_miPlayStream.setIcon(R.drawable.ic_action_play_stream);
                        }
                    }
                    checkAudioButtonState();
                }
            });
        }
    }

    @Subscribe
    public void OnFileChooserEvent(final OnFileChooserEvent _event)
    {
        Logger.enter();
        m_uploadMessage = _event.getUploadMessage();
        m_uploadImageUri = _event.getImageUri();
    }

    private boolean checkAudioButtonState()
    {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean ok = false;
        if ((SlitteApp.getSettings() == null) || TextUtils.isEmpty(SlitteApp.getSettings().getStreamURL())||(SlitteApp.isSlittePro()))
        {
            if (m_miPlayStream != null)
            {
                Preferences.setPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_BUTTON_VISIBLE", false);
                m_miPlayStream.setVisible(false);
            }
        }
        else
        {
            if (Preferences.getPreference(SlitteApp.getAppContext(), "PREF_AUDIO_ONLY_ON_WIFI", false) && !mWifi.isConnected())
            {
                if (m_miPlayStream != null)
                {
                    Preferences.setPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_BUTTON_VISIBLE", false);
                    m_miPlayStream.setVisible(false);
                }
                if (SlitteApp.isPlayStream())
                {
                    Intent intent = new Intent(SlitteActivity.this, AudioStreamService.class);
                    intent.setAction("com.Renrivo.android.slitte.STOP_STREAM");                                             
                    startService(intent);
                }
             }
            else
            {
                if (m_miPlayStream != null)
                {
                    Preferences.setPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_BUTTON_VISIBLE", true);
                    m_miPlayStream.setVisible(true);
                }
                ok = true;
            }
        }
        return ok;
    }

    private void handleAudioStream()
    {
        Logger.enter();
        if (m_miPlayStream != null)
        {
            Preferences.setPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_BUTTON_VISIBLE", true);
            m_miPlayStream.setVisible(true);
        }
        if ((SlitteApp.getSettings() != null)  && (checkAudioButtonState()) )
        {
            String strUrl = SlitteApp.getSettings().getStreamURL();
            if (! TextUtils.isEmpty(strUrl))
            {
                Intent intent = new Intent(SlitteActivity.this, AudioStreamService.class);
                if (SlitteApp.isPlayStream())                                       
                    intent.setAction("com.Renrivo.android.slitte.STOP_STREAM");
                else
                    intent.setAction("com.Renrivo.android.slitte.START_STREAM");
                intent.putExtra("INTENT_EXTRA_STREAM_URL", strUrl);
                startService(intent);
            }
        }
    }

    @Subscribe
    public void onNFCEvent(final OnNFCEvent _event)
    {
        if (_event.isActivate())
        {
            enableNFC();
        }
        else
        {
            disableNFC();
        }
    }


    /**
     *  GooglePlayServices callbacks
     */

    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        Logger.enter();
        Logger.e("GooglePlayServices Error: " + connectionResult.getErrorCode());
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog( connectionResult.getErrorCode(), this, 913);
        if (dialog != null)
            dialog.show();
    }

    public void onConnected(Bundle arg0)
    {
        Logger.enter();
        StaticMethods.saveLastKownLocation(m_locationClient);
        EventBus.getInstance().post(new OnShowCheckinItem(true));
        m_handler.postDelayed(new Runnable()
        {
            public void run()
            {
                if (SlitteApp.isActivityInForground())
                    showCheckinDialog();
            }
        }, 200);
    }

    public void onDisconnected()
    {
        Logger.enter();
    }

    @Subscribe
    public void onLoggedInEvent(OnLoggedInEvent _event)
    {
        Logger.enter();
        if (SlitteApp.isSlitteProInt() == 2)
        {
            if (_event.isSuccess())
            {
                SlitteDataConnector connector = new SlitteDataConnector();
                if (m_dlgProModus != null)
                {
                    m_dlgProModus.dismiss();
                    m_dlgProModus = null;
                }
                connector.isUserStaff(LoginManager.getInstance().getFBID(), new IValueCallback<Boolean>()
                {
                    
                    public void callback(Boolean _result)
                    {
                        if (! _result)
                        {
                            LoginManager.getInstance().logout(false);
                            m_dlgProModusOk = DialogManager.showOkDialog(SlitteActivity.this, SlitteApp.getAppContext().getString(R.string.slitte_pro_login_nostaff_fb), new DialogInterface.OnClickListener()
                            {

                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                    staffLogin();
                                    m_dlgProModusOk = null;

                                }
                            }, false);
                        }
                    }
                });
            }
            else
                finish();
        }
        else
        {
            if (_event.isSuccess())
            {
                this.setLeftMenuHeader();
                this.setFBLoginIcon();
            }
        }
    }    

    @Subscribe
    public void onLoggedOutEvent(OnLoggedOutEvent _event)
    {
        this.setLeftMenuHeader();
        
    }

    private void staffLogin()
    {
        Logger.enter();
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_FBNAME");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_FBID");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_PersonID");

        m_dlgProModus = null;
        m_dlgProModus = DialogManager.show(this, SlitteApp.getAppContext().getString(R.string.slitte_pro_login_headline), 
                SlitteApp.getAppContext().getString(R.string.slitte_pro_login_text),
                SlitteApp.getAppContext().getString(R.string.SettingsFacebookConnectText),
                new DialogInterface.OnClickListener()
                {     
                    public void onClick(DialogInterface dialog, int which)
                    {
                        LoginManager.getInstance().login(SlitteActivity.this, true);
                    }
                },
                SlitteApp.getAppContext().getString(R.string.cancel), new DialogInterface.OnClickListener()
                {               
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SlitteActivity.this.finish();
                    }
                }, false);
    }

    private void staffLogout()
    {
        Logger.enter();
        LoginManager.getInstance().logout(false);
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_FBNAME");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_FBID");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_PersonID");
        Preferences.removePreference(SlitteApp.getAppContext(), "PREF_PROMODUS_STAFF_RESTART");
    }

    @Subscribe
    public void onProgessBarActive(OnProgressBarActiveEvent _event)
    {
        Logger.enter();
        if (_event.getActive())
            m_ptsTabNameStrip.setUnderlineHeight(0);
        else
            m_ptsTabNameStrip.setUnderlineHeight(2);
    }

    private void createPushPreferences()
    {
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_EVENTS_SOUND"))
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_EVENTS_SOUND", true);
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_EVENTS_VIBRATE"))
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_EVENTS_VIBRATE", true);
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_NEWS_SOUND"))
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_NEWS_SOUND", true);
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_NEWS_VIBRATE"))
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_NEWS_VIBRATE", true);
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL"))
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL", true);
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_SOUND"))
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_SOUND", true);
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_VIBRATE"))
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_VIBRATE", true);
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_TEXT2SPEECH"))
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_GOAL_TEXT2SPEECH", false);
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER_SOUND"))
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER_SOUND", true);
        if (!Preferences.exists(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER_VIBRATE"))
            Preferences.setPreference(SlitteApp.getAppContext(), "PREFERENCES_PUSH_SETTINGS_ORDER_VIBRATE", true);

    }
}
