/*
 * Debug screen that binds checkboxes to persisted debug preferences or to a static sandbox flag,
 * refreshes a memory readout every two seconds and downloads an APK with progress. It also offers
 * handlers that throw a test exception, hold or release extra memory, and post a stop-transfer
 * event. The timer runs on its own thread and posts its text to the TextView; it is stopped both
 * on back press and in onDestroy. The activity registers itself on both event buses while resumed
 * and unregisters from them in onPause.
 */
package com.Renrivo.android.slitte;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.events.OnStopDataTransferEvent;
import com.Renrivo.android.slitte.network.APKDownloader;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.utils.events.EventBus;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class DebugActivity extends BaseActivity {
    /**
     * Timer for displaying the current mem
     */
    private Timer m_timerRAM;

    /**
     * Textview for displaying the memory information
     */
    private TextView m_tvRAMOutput ;

    private CheckBox m_cbProModus;

    private CheckBox m_cbDebugServer;
    private CheckBox m_cbAlwaysBlackCard;
    /**
     * This checkbox mirrors the static SlitteApp.m_bUseSandboxPayPalURL rather than a preference,
     * so the choice lasts only as long as the process.
     */
    private CheckBox m_cbPayPalSandbox;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.enter();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);

        m_tvRAMOutput = (TextView) findViewById(R.id.tvActivityDebugRAM);

        //Init gui items
        m_cbDebugServer = (CheckBox) findViewById(R.id.cbActivityDebugUseTestServer);
        m_cbAlwaysBlackCard = (CheckBox) findViewById(R.id.cbActivityDebugUseBackCardDialog);
        m_cbPayPalSandbox = (CheckBox) findViewById(R.id.cbActivityDebugPayPalSandbox);
        m_cbProModus = (CheckBox) findViewById(R.id.cbActivityDebugProModus);

        //Init values
        m_cbDebugServer.setChecked(Preferences.getPreference(SlitteApp.getAppContext(),"PREF_DEBUG_TEST_SERVICE", false));
        // Each toggle is persisted immediately under the same key that was just read; an unset key
        // reads as false.
        m_cbDebugServer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                Preferences.setPreference(SlitteApp.getAppContext(),"PREF_DEBUG_TEST_SERVICE", isChecked);
            }
        });

        // This follows the same read-then-persist pattern for the pro-mode preference key.
        m_cbProModus.setChecked(Preferences.getPreference(SlitteApp.getAppContext(),"PREF_DEBUG_PRO_MODUS", false));
        m_cbProModus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                Preferences.setPreference(SlitteApp.getAppContext(),"PREF_DEBUG_PRO_MODUS", isChecked);
            }
        });

        m_cbPayPalSandbox.setChecked(SlitteApp.m_bUseSandboxPayPalURL);
        m_cbPayPalSandbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                SlitteApp.m_bUseSandboxPayPalURL = isChecked;
            }
        });
        getSupportActionBar().setTitle("Debug");

        m_timerRAM = new Timer();
        // The task first runs immediately (delay 0) and then every 2000 ms until the timer is
        // stopped.
        m_timerRAM.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
			/* Find out the memory usage in MB */
                final DecimalFormat df = new DecimalFormat();
                df.setMaximumFractionDigits(2);
                df.setMinimumFractionDigits(2);

                // The TimerTask runs on the timer's thread, so the text update is posted onto the
                // TextView's UI queue.
                m_tvRAMOutput.post(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        // Dividing bytes by 1048576 gives MB with two decimals; for example, a
                        // totalMemory of 25165824 shows as "24.00MB". The free figure counts only
                        // within the currently allocated heap.
                        m_tvRAMOutput.setText("debug.memory: "
                                + "allocated: " + df.format(Runtime.getRuntime().totalMemory() / 1048576d) + "MB of " + df.format(Runtime.getRuntime().maxMemory() / 1048576d) + "MB" + " ("
                                + df.format(Runtime.getRuntime().freeMemory() / 1048576d) + "MB free)");
                    }
                });
            }
        }, 0, 2000L);


        final Button btnActivityDebugUpdateAPK = (Button) findViewById(R.id.btnActivityDebugUpdateAPK);
        final ProgressBar pbActivityDebugUpdateAPK = (ProgressBar) findViewById(R.id.pbActivityDebugUpdateAPK);

        getPackageManager().getInstallerPackageName(getPackageName());

        btnActivityDebugUpdateAPK.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The download may report progress off the UI thread, so each value is applied to
                // the bar through runOnUiThread.
                APKDownloader downloader = new APKDownloader(new IValueCallback<Integer>() {
                    @Override
                    public void callback(final Integer Value) {
                        DebugActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pbActivityDebugUpdateAPK.setProgress(Value);

                            }
                        });

                    }
                });
                // The file name joins two string resources with a hyphen; for example, "a" and "b"
                // give "a-b.apk".
                downloader.execute(getResources().getString(R.string.site_id1) + "-" + getResources().getString(R.string.site_id2) + ".apk");
            }
        });

    }

    @Override
    protected void onPause() {
        Logger.enter();
        super.onPause();
        // This is the counterpart of the registration in onResume, so the activity receives bus
        // events only while it is resumed.
        EventBus.getInstance().unregister(this);
        EventBus.getNotificationInstance().unregister(this);

        SlitteApp.setIsActivityInForground(false);
    }

    @Override
    protected void onResume() {
        Logger.enter();
        super.onResume();

        EventBus.getInstance().register(this);
        EventBus.getNotificationInstance().register(this);

        SlitteApp.setIsActivityInForground(true);
    }

    @Override
    protected void onStart() {
        Logger.enter();
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.enter();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.enter();
        super.onDestroy();
        // The timer is also stopped on back press; this call covers every other way the activity
        // is destroyed.
        StaticMethods.stopTimer(m_timerRAM);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Logger.enter();
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Logger.enter();
        StaticMethods.stopTimer(m_timerRAM);
        super.onBackPressed();
    }

/* ------------------------------------ Buttons ------------------------------------------- */

    public void onExeptionClick(View _view) {
        Logger.enter();
        SlitteApp.createExeption();
    }

    public void addMoreRAM(View _view) {
        Logger.enter();
        // Each call keeps 5*1024*1024 = 5,242,880 bytes referenced from a static list, so the
        // memory stays held after this activity closes until it is cleared.
        SlitteApp.LIST_DEBUG_EXTRA_RAM.add(new byte[5 * 1024 * 1024]); // 5MB
    }

    public void clearMoreRAM(View _view) {
        Logger.enter();
        SlitteApp.LIST_DEBUG_EXTRA_RAM.clear();
        // Clearing the list drops the references; the GC call only requests a collection.
        System.gc();
    }

    public void stopTransfer(View _view) {
        Logger.enter();

        // The event is posted on the main bus for whichever subscribers handle transfer stopping.
        EventBus.getInstance().post(new OnStopDataTransferEvent());
    }
}
