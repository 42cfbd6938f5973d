/*
 * Checks that call 30 of the web bridge opens pickers and reports the chosen moment to the page
 * callback named in the call, as whole seconds since the epoch. With '3' as the third argument, a
 * date dialog is followed by a time dialog. With '1', the single dialog is cancelled, and the
 * callback receives -1 instead of a time.
 */
package com.Renrivo.android.slitte.dialog;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;

import com.Renrivo.android.slitte.WelcomeTappHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SlitteDatePickerTest {

    @Test
    public void dateThenTimeGoBackAsSeconds_cancelAsMinusOne() {
        WelcomeTappHost host = WelcomeTappHost.start();
        Calendar start = Calendar.getInstance();
        // Only the picker's initial value; dividing by 1000 turns the milliseconds into the
        // seconds the call expects.
        start.set(2024, Calendar.MAY, 1, 12, 0, 0);

        // call 30 takes the bare function name (it does not strip "()" as the other calls do)
        host.call("chayns://chaynsCall(30,'dt','3','" + start.getTimeInMillis() / 1000 + "')");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(2024, Calendar.MAY, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the posted work, so the time dialog exists before
        // getLatestDialog is read.
        ShadowLooper.idleMainLooper();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(18, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        Calendar expected = Calendar.getInstance();
        // clear() drops the fields left over from the current time, so only the picked date and
        // time define the instant.
        expected.clear();
        expected.set(2024, Calendar.MAY, 17, 18, 30, 0);
        // The callback gets the function name with the seconds as its only argument.
        assertEquals("javascript:dt(" + expected.getTimeInMillis() / 1000 + ")", host.lastLoaded());

        host.call("chayns://chaynsCall(30,'dt','1','" + start.getTimeInMillis() / 1000 + "')");
        // Cancelling, rather than pressing a button, is the path that yields -1.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:dt(-1)", host.lastLoaded());
    }
}
