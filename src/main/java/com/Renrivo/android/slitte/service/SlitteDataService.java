package com.Renrivo.android.slitte.service;

import android.app.IntentService;
import android.content.Intent;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Settings;
import com.Renrivo.android.slitte.events.OnSplashScreenProgressChangedEvent;
import com.Renrivo.android.slitte.events.OnStopDataTransferEvent;
import com.Renrivo.android.slitte.events.OnUpdateCompleteEvent;
import com.Renrivo.android.slitte.network.SlitteDataConnector;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.squareup.otto.Subscribe;

/**
 * This is a simple class that is used to call the DataService in the background thread.
 */
public class SlitteDataService extends IntentService 
{
    /** Intent key for transmitting a data update type (see Globals enum). **/ 
    public static final String SLITTE_DATA_TYPE = "SLITTE_DATA_TYPE";
    
    /** Intent Key for transmitting setting changes. **/
    public static final String SLITTE_SETTING = "SLITTE_SETTING";
    
    /** Intent Key to save the device name */
    public static final String SLITTE_SAVE_DEVICE_NAME = "SLITTE_SAVE_DEVICE_NAME";
    
    /**
     * IntentService handles intents one at a time on one worker thread and stops when its queue is
     * empty.
     */
    private SlitteDataConnector m_sdcDataConnector;

    /**
     * Basic constructor.
     */
    public SlitteDataService() 
    {
        super("SlitteDataService");
        Logger.enter();
        this.m_sdcDataConnector = new SlitteDataConnector();
    }
    
    @Override
    public void onCreate() 
    {
        Logger.enter();
        super.onCreate();
        // Registered for the service's lifetime so onStopTransfer can reach the connector. The
        // unregister in onDestroy must stay paired with this.
        EventBus.getInstance().register(this);
    }
    
    @Override
    public void onDestroy() 
    {
        Logger.enter();
        super.onDestroy();
        EventBus.getInstance().unregister(this);
    }

    /**
     * When started by another activity via an intent, this executes the corresponding update task.
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent _intent) 
    {
        Logger.enter();
        if(_intent != null)
        {
            // The extras are checked in this order, so an intent carrying several keys performs
            // only the first match.
            if(_intent.hasExtra(SLITTE_DATA_TYPE))
            {
            	// The extra is the enum ordinal written by createDataRequestIntent. An
            	// out-of-range value throws here, outside the try. Sender and receiver must share
            	// one enum order.
            	Globals.eDataTypes eType = Globals.eDataTypes.values()[_intent.getIntExtra(SLITTE_DATA_TYPE, 0)];
        		boolean bSucces = true;
                try
                {
                    // "first_start" counts as true when unset. On first start a Tabs request also
                    // loads the location ticker, whose result does not affect bSucces.
                    if(eType == Globals.eDataTypes.Tabs && Preferences.getPreference( SlitteApp.getAppContext(), "first_start", true)) {
                		bSucces = m_sdcDataConnector.getTabs();
                		m_sdcDataConnector.getLocationTicker();
                	}
                	else {
                		bSucces = m_sdcDataConnector.getSlitteData(eType);
                	}

                } 
                catch (Exception e) 
                {
                    // Although the Slitte Data Connector should catch all network errors, there can always be some coding error.
                    // But we don't want to crash, when this is the case.
                    e.printStackTrace();
                    Logger.e(e.getMessage());
                    bSucces = false;
                }
                // Completion is posted even on failure, with bSucces false, and progress 100
                // follows in every case. A waiting splash screen is therefore never left hanging.
                EventBus.getInstance().post(new OnUpdateCompleteEvent(eType, bSucces));

                // post the final progress so that the splash screen progress bar can finish
                EventBus.getInstance().post(
                        new OnSplashScreenProgressChangedEvent(100));
            }
            else if(_intent.hasExtra(SLITTE_SETTING))
            {
            	// The push flags are compared against a freshly constructed Settings. The server
            	// is called only when they differ.
            	Settings oldSetting = new Settings();
            	Settings newSetting = _intent.getParcelableExtra(SLITTE_SETTING); 
            	if(oldSetting != null && newSetting != null)
            	{
            		if(oldSetting.hasPushChanged(newSetting))
            		{
            			boolean bSucces = m_sdcDataConnector.saveSettings(newSetting);
            			Logger.d(SLITTE_SETTING + ": " + bSucces);
            			// Local push preferences are written only after the server accepted them,
            			// so a failed save leaves them unchanged.
            			if(bSucces)
						{
            				// settings saved on the server, store the push preferences locally
            				Preferences.setPreference(SlitteApp.getAppContext(), "push_news", newSetting.getPushNews());
            				Preferences.setPreference(SlitteApp.getAppContext(), "push_events", newSetting.getUsePushEvents());
            				Preferences.setPreference(SlitteApp.getAppContext(), "push_confirm", newSetting.getPushConfirm());
						}
            		}
            	}
            }
            else if(_intent.hasExtra(SLITTE_SAVE_DEVICE_NAME))
            {
            	m_sdcDataConnector.sendDeviceData();
            }
        }
    }

    /**
     * Stops the running data transfer of the slitte data connector.
     * 
     * @param _event
     *            The event requesting the transfer to stop.
     */
    @Subscribe
    public void onStopTransfer(OnStopDataTransferEvent _event) 
    {
        Logger.enter();
        // Can arrive while onHandleIntent is running a transfer on the worker thread.
        m_sdcDataConnector.stopDataTransfer();
    }
    
    /**
     * Static Factory that creates several data download related intents.
     */
    public static class DataIntentFactory
    {
        /**
         * Creates an intent that requests the update of server data by this background service.
         * 
         * @param _eDataType The type of related data to be refreshed.
         */
        public static Intent createDataRequestIntent(Globals.eDataTypes _eDataType)
        {
            Logger.enter();
            Intent downloadDataIntent= new Intent(SlitteApp.getAppContext(), SlitteDataService.class);
            // Identify which data needs to be downloaded
            downloadDataIntent.putExtra(SLITTE_DATA_TYPE, _eDataType.ordinal());
            
            return downloadDataIntent;
        }
    }
}
