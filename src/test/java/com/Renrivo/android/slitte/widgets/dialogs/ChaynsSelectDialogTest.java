/*
 * Opens ChaynsSelectDialog through chaynsCall id 50 and checks which items reach the page callback
 * as a JSON array. The third argument is the dialog config as JSON and the fourth is the item
 * list. With Selection 1, taps collect items and the positive button sends them. Without it, the
 * first tap sends its item at once. With Quickfind, the search field filters the list, and items
 * picked earlier stay selected.
 */
package com.Renrivo.android.slitte.widgets.dialogs;

import android.widget.EditText;
import android.widget.ListView;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.WelcomeTappHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ChaynsSelectDialogTest {

    /**
     * Three items whose Value is either a number or a string; the callback echoes each chosen
     * item's Text and Value unchanged.
     */
    private static final String ITEMS = "[{\"Text\":\"Kaffee\",\"Value\":1},{\"Text\":\"Kuchen\",\"Value\":2},{\"Text\":\"Tee\",\"Value\":\"t\"}]";

    @Test
    public void multiSelectionGoesBackAsJsonArray_singleSelectionOnTheFirstTap() {
        WelcomeTappHost host = WelcomeTappHost.start();

        host.call("chayns://chaynsCall(50,'sel()','{\"Headline\":\"Was darf es sein?\",\"Selection\":1,"
                + "\"Buttons\":[{\"Text\":\"OK\",\"Value\":1},{\"Text\":\"Abbrechen\",\"Value\":0}]}','" + ITEMS + "')");
        ChaynsSelectDialog dialog = (ChaynsSelectDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.lvChaynsSelectDialogListView);
        assertEquals(3, list.getAdapter().getCount());
        // Click positions refer to the list as it is shown now: 0 is Kaffee and 2 is Tee.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        dialog.findViewById(R.id.btnChaynsDialogPositive).performClick();
        // Chosen items go back in list order with their Value types kept, so 1 stays a number and
        // "t" stays a string.
        assertEquals("javascript:sel([{\"Text\":\"Kaffee\",\"Value\":1},{\"Text\":\"Tee\",\"Value\":\"t\"}])", host.lastLoaded());

        host.call("chayns://chaynsCall(50,'sel()','{\"Headline\":\"Eins\"}','" + ITEMS + "')");
        list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvChaynsSelectDialogListView);
        list.performItemClick(null, 1, 1);
        // No Selection and no Buttons: the single tap sends its item without any button press.
        assertEquals("javascript:sel([{\"Text\":\"Kuchen\",\"Value\":2}])", host.lastLoaded());
    }

    @Test
    public void multiSelectionKeepsTheItemsTheQuickFinderHides() {
        WelcomeTappHost host = WelcomeTappHost.start();

        host.call("chayns://chaynsCall(50,'sel()','{\"Headline\":\"Was darf es sein?\",\"Selection\":1,\"Quickfind\":1,"
                + "\"Buttons\":[{\"Text\":\"OK\",\"Value\":1},{\"Text\":\"Abbrechen\",\"Value\":0}]}','" + ITEMS + "')");
        ChaynsSelectDialog dialog = (ChaynsSelectDialog) ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog.findViewById(R.id.lvChaynsSelectDialogListView);
        list.performItemClick(null, 0, 0);
        ((EditText) dialog.findViewById(R.id.etChaynsSelectDialogListSearch)).setText("ku");
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        dialog.findViewById(R.id.btnChaynsDialogPositive).performClick();
        // Kaffee, picked before filtering and hidden now, is still sent, ahead of Kuchen.
        assertEquals("javascript:sel([{\"Text\":\"Kaffee\",\"Value\":1},{\"Text\":\"Kuchen\",\"Value\":2}])", host.lastLoaded());
    }
}
