/*
 * Tests the home screen widget as the QR code update service draws it. Each test clears the login,
 * turns off the beacon notification, drains the started-service queue and creates a widget through
 * the widget manager shadow. It then runs the update service from its recorded intent and polls
 * until the widget's views are filled. Native graphics mode gives real bitmaps, which the second
 * test decodes back.
 */
package com.Renrivo.android.slitte.service;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.Renrivo.android.barcode.core.BarcodeUtilsTest;
import com.Renrivo.android.helpers.QRCodeValueGenerator;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.widget.WidgetProvider;
import com.Renrivo.android.slitte.fragments.TappHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QRCodeUpdateServiceTest {

    @Test
    public void homeScreenWidgetGetsTheLocationQrCodeThatOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginManager.getInstance().clearTobitSession();
        SlitteApp.setShowBeaconNoti(false);
        // Empties the queue so the next recorded service start is the one caused by creating the
        // widget.
        while (shadowOf(app).getNextStartedService() != null) {
            // the logout's own refreshes
        }
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int iWidget = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);

        // Creating the widget must have asked for the QR code update service.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(QRCodeUpdateService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(QRCodeUpdateService.class, start).create().startCommand(0, 1);
        View widget = null;
        // Up to 60 polls of 50 ms; stops as soon as the image view holds a bitmap.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            widget = widgets.getViewFor(iWidget);
            if (((ImageView) widget.findViewById(R.id.ivQRCodeWidget)).getDrawable() instanceof BitmapDrawable)
                break;
        }
        // If the loop ran out without a bitmap, this cast fails; otherwise the code must be 256
        // pixels wide.
        assertEquals(256, ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.ivQRCodeWidget)).getDrawable()).getBitmap().getWidth());

        // Clicking the container fires its pending intent, which is recorded as a started
        // activity.
        widget.findViewById(R.id.llWidgetContainer).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SlitteSplashScreenActivity.class.getName(), open.getComponent().getClassName());
        // No action and a non-empty QR byte extra: when logged out, the widget opens the splash
        // screen with the location code.
        assertNull(open.getAction());
        assertTrue(open.getByteArrayExtra("INTENT_QR_CODE_DATA").length > 0);
    }

    @Test
    public void afterLoginTheWidgetShowsTheAccountQrCodeAndName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginManager.getInstance().clearTobitSession();
        SlitteApp.setShowBeaconNoti(false);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int iWidget = widgets.createWidget(WidgetProvider.class, R.layout.widget_layout);
        // Drained after creating the widget, unlike the first test, because here the service start
        // that counts comes from the login.
        while (shadowOf(app).getNextStartedService() != null) {
            // the logout's refreshes and the widget's first drawing
        }

        // Carries the name parts the widget shows; it becomes the middle part of the token built
        // below.
        String payload = "{\"PersonID\":\"P-1001\",\"FirstName\":\"Anna\",\"LastName\":\"Berger\",\"Name\":\"Anna Berger\"}";
        LoginManager.getInstance().openTobitSession("eyJhbGciOiJIUzI1NiJ9."
                + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2ln", "anna", "kaffee");
        // Waits up to 100 rounds for the login to start the update service, then runs it with that
        // intent.
        Robolectric.buildService(QRCodeUpdateService.class, TappHost.waitForService(app, QRCodeUpdateService.class, 100)).create().startCommand(0, 1);
        View widget = null;
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            widget = widgets.getViewFor(iWidget);
            // Stops once the user name view has any text.
            if (((TextView) widget.findViewById(R.id.tvQRCodeUserName)).length() > 0)
                break;
        }
        assertEquals("Anna Berger", ((TextView) widget.findViewById(R.id.tvQRCodeUserName)).getText().toString());
        Bitmap code = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.ivQRCodeWidget)).getDrawable()).getBitmap();
        QRCodeValueGenerator account = new QRCodeValueGenerator();
        // The drawn bitmap is decoded and parsed as an account code, which must name P-1001 from
        // the token payload.
        assertEquals(QRCodeValueGenerator.DESERILAZIONSTATE.OK, account.decodeForAccount(BarcodeUtilsTest.decode(code)));
        assertEquals("P-1001", account.PersonID);

        widget.findViewById(R.id.llWidgetContainer).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        // After login the click carries the splash QR action and the user name extra.
        assertEquals("com.Renrivo.android.slitte.SPLASH_INTENT_QR_CODE", open.getAction());
        assertEquals("Anna Berger", open.getStringExtra("INTENT_USERNAME_DATA"));
        // Logs out again so the session does not carry into later tests.
        LoginManager.getInstance().clearTobitSession();
    }
}
