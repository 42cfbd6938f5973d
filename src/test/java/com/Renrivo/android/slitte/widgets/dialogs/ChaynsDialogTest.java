/*
 * Opens ChaynsDialog through chaynsCall id 16, then checks the title and message shown and the
 * number passed to the page callback. The positive button sends 1, the negative button 2, and
 * cancelling the dialog sends 0.
 */
package com.Renrivo.android.slitte.widgets.dialogs;

import android.widget.TextView;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.WelcomeTappHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ChaynsDialogTest {

    @Test
    public void pageDialogAnswersWithTheButtonPressed() {
        WelcomeTappHost host = WelcomeTappHost.start();

        // The arguments are callback, title, message, positive text and negative text; the \' in
        // the message shows as a plain apostrophe in the dialog.
        host.call("chayns://chaynsCall(16,'dlg()','Bestellung','Willst du\\'s, wirklich?','Ja','Nein')");
        ChaynsDialog dialog = (ChaynsDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bestellung", ((TextView) dialog.findViewById(R.id.tvChaynsDialogTitle)).getText().toString());
        assertEquals("Willst du's, wirklich?", ((TextView) dialog.findViewById(R.id.tvChaynsDialogMessage)).getText().toString());
        dialog.findViewById(R.id.btnChaynsDialogPositive).performClick();
        assertEquals("javascript:dlg(1)", host.lastLoaded());

        host.call("chayns://chaynsCall(16,'dlg()','Bestellung','Sicher?','Ja','Nein')");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnChaynsDialogNegative).performClick();
        assertEquals("javascript:dlg(2)", host.lastLoaded());

        host.call("chayns://chaynsCall(16,'dlg()','Bestellung','Sicher?','Ja','Nein')");
        ShadowDialog.getLatestDialog().cancel();
        // Dialog.cancel posts its cancel message to a handler, so the looper must be idled before
        // the 0 reaches the page.
        ShadowLooper.idleMainLooper();
        assertEquals("javascript:dlg(0)", host.lastLoaded());
    }
}
