/*
 * Builds home-screen launcher shortcuts that start the splash activity, either for the whole app
 * with a fixed name and icon resource, or for one tab with an icon loaded from a URL or composed
 * from the app icon and the tab's icon. The public overloads all funnel into the three-argument
 * createShortcut, which prepares the bitmap on a background task and then, in onPostExecute,
 * assembles the install intent and broadcasts it. generateTappBitmap is the drawing step used when
 * a tab shortcut has no image URL.
 */
package com.Renrivo.android.helpers;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlitteSplashScreenActivity;
import com.Renrivo.android.slitte.data.ImageLoader;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.TabResourceManager;
import com.Renrivo.android.utils.thread.TaskExecutor;

public class ShortcutBuilder
{
    /**
     * Legt eine neue App-Verknüpfung auf dem Homescreen an.
     * Es wird ein Standarticon verwendet.
     */
    public static void createAppShortcut()
    {
        // With onlyApp true all bitmap work is skipped; tab and imageURL stay null and are never
        // read, because every tab access below sits behind a !onlyApp check.
        createShortcut(null, null, true);
    }
    
    /**
     * Legt eine neue Verknüpfung auf dem Homescreen an.
     * Es wird das im Tab hinterlegte Bild als Icon verwendet.
     * @param tab
     */
    public static void createShortcut(Tab tab)
    {
        // A null imageURL makes the background task compose the icon with generateTappBitmap
        // instead of downloading one.
        createShortcut(tab, null);
    }
    
    /**
     * Legt eine neue Verknüpfung auf dem Homescreen an.
     * Es wird das per URL bereitgestellt Bild als Icon verwendet.
     * @param tab
     * @param imageURL
     */
    public static void createShortcut(final Tab tab, final String imageURL)
    {
        createShortcut(tab, imageURL, false);
    }
    
    /**
     * Legt eine Verknüpfung für den Tab oder, bei onlyApp, für die App an.
     * @param tab
     * @param imageURL
     * @param onlyApp
     */
    public static void createShortcut(final Tab tab, final String imageURL, final boolean onlyApp)
    {
        // With a null tab and onlyApp false nothing happens at all: no task is started, no error
        // is raised and no toast is shown.
        if (tab != null || onlyApp)
            TaskExecutor.executeAsyncTask(new AsyncTask<Void, Void, Bitmap>()
                    {
                        @Override
                        protected Bitmap doInBackground(Void... arg0)
                        {
                            Bitmap icon = null;
    
                            // For app shortcuts icon stays null, which onPostExecute accepts
                            // because onlyApp bypasses its null check.
                            if (!onlyApp)
                            {
                                if (imageURL != null)
                                {
                                    try
                                    {
                                        // Any exception from loading or scaling is caught and
                                        // printed, leaving icon null, so onPostExecute then
                                        // creates no shortcut and shows no toast.
                                        Bitmap tmpIcon = ImageLoader.getInstance().loadImageAsBitmap(imageURL);
                                        
                                        // Scaled to shortcut_width by shortcut_height, the same
                                        // size as the canvas generateTappBitmap allocates; a null
                                        // load also leaves icon null.
                                        if (tmpIcon != null)
                                            icon = Bitmap.createScaledBitmap(tmpIcon, SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.shortcut_width), SlitteApp.getAppContext().getResources().getDimensionPixelSize(R.dimen.shortcut_height), false);
                                    }
                                    catch (Exception ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                }
                                else    { icon = generateTappBitmap(tab.getIcon()); }
                            }
                            return icon;
                        }
                        
                        @Override
                        protected void onPostExecute(Bitmap icon)
                        {
                            // onPostExecute runs on the main thread, which the Toast shown at the
                            // end needs.
                            if (icon != null || onlyApp)
                            {
                                // Erstelle zuerst einen Intent, der beim Tab-Klick auf der Launcher-Seite ausgeführt werden soll
                                Intent	shortcutIntent = new Intent(SlitteApp.getAppContext(), SlitteSplashScreenActivity.class);
                                
                                // Wir sorgen dafür das die Activity neu gestartet wird
                                shortcutIntent.addFlags(
                                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP);  
                              
                                // The tab id travels under the key PREF_LAST_SELECTED_TAPP; app
                                // shortcuts carry no such extra.
                                if (!onlyApp)
                                    shortcutIntent.putExtra("PREF_LAST_SELECTED_TAPP", tab.getTappID());
                                
                                // Den Start-Intent an den Intent zum Anlegen des Shortcuts binden
                                Intent addIntent = new Intent();
                                addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
                                
                                // App shortcuts pass an icon resource for the launcher to load
                                // itself, while tab shortcuts embed the bitmap produced in the
                                // background.
                                if (onlyApp)
                                {
                                	addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, SlitteApp.getAppContext().getResources().getString(R.string.location_name));
                                	addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(SlitteApp.getAppContext(), R.drawable.icon_96x96));
                                }
                                else
                                {
	                                // Ein abschließendes * aus der Beschreibung entfernen
	                                String tappText = tab.getText();
	                                // Only one trailing asterisk is removed, so "Menu**" becomes
	                                // "Menu*"; a null text passes through as a null shortcut name.
	                                if (tappText != null && tappText.endsWith("*"))
	                                    tappText = tappText.substring(0, tappText.length() - 1);
	                                
	                                // Den richtigen Name und Icon setzen
	                                addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, tappText);
	                                addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
                                }
                                
                                // Intent senden, um die Erzeugung des Icons anzustoßen:
                                addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                                // The broadcast only asks the launcher to add the shortcut; no
                                // result comes back here, so the toast is shown regardless of
                                // whether it was added.
                                SlitteApp.getAppContext().sendBroadcast(addIntent);

                                // Bei Sony und Samsung keinen Toast anzeigen
                                
                                if (!onlyApp && !Build.MANUFACTURER.toLowerCase().contains("samsung") && !Build.MANUFACTURER.toLowerCase().contains("sony"))
                                    Toast.makeText(SlitteApp.getAppContext(), String.format(SlitteApp.getAppContext().getString(R.string.ToastCreateShortcut), tab.getText()), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Void[0]);
    }
    
    /**
     * Erstellt ein Bitmap, welches als Shortcut-Bild verwendet werden kann.
     * @param _tabIconName
     * @return Bitmap
     */
    private static Bitmap generateTappBitmap(String _tabIconName)
    {
        Bitmap retval = null;
        
        try
        {
            Resources res = SlitteApp.getAppContext().getResources(); 
            // The result bitmap is allocated before anything else, so if a later step throws, the
            // partly drawn or blank bitmap is still returned; only a failure here yields null.
            retval = Bitmap.createBitmap(res.getDimensionPixelSize(R.dimen.shortcut_width), res.getDimensionPixelSize(R.dimen.shortcut_height), Bitmap.Config.ARGB_8888);
    
            Bitmap icon = BitmapFactory.decodeResource(res, R.drawable.icon_96x96);
            // The app icon, scaled to app_icon size and drawn at 0,0, forms the bottom layer
            // beneath the circle and the tab icon.
            Bitmap iconResized = Bitmap.createScaledBitmap(icon, res.getDimensionPixelSize(R.dimen.app_icon_width), res.getDimensionPixelSize(R.dimen.app_icon_height), false);
    
            // The tab's icon name is mapped to a drawable id through TabResourceManager before
            // decoding.
            Bitmap tappIcon = BitmapFactory.decodeResource(res, TabResourceManager.getInstance().getBackgroundIconResourceIdByIconName(_tabIconName));
            Bitmap tappIconResized = Bitmap.createScaledBitmap(tappIcon, res.getDimensionPixelSize(R.dimen.tapp_icon_width), res.getDimensionPixelSize(R.dimen.tapp_icon_height), false);
    
            // Canvas erzeugen
            Canvas canvas = new Canvas(retval);
    
            // App-Icon malen
            canvas.drawBitmap(iconResized, 0f, 0f, null);
    
            // Kreis hinter Tile-Icon malen
            Paint rectPaint = new Paint();
            rectPaint.setColor(res.getColor(R.color.Percent100));
            // The oval's bounds come from the four container dimensions; it is a circle only when
            // those give equal width and height.
            Rect rectangle = new Rect(res.getDimensionPixelSize(R.dimen.container_left), res.getDimensionPixelSize(R.dimen.container_top), res.getDimensionPixelSize(R.dimen.container_right), res.getDimensionPixelSize(R.dimen.container_bottom));
            RectF rect = new RectF(rectangle);
            rectPaint.setAntiAlias(true);
    
            canvas.drawOval(rect, rectPaint);
            Paint paint = new Paint();
    
            // Mache das Tile-Icon überall weiß
            ColorFilter filter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            // SRC_ATOP replaces the colour of every non-transparent pixel with white while keeping
            // its alpha, so the tab icon becomes a white silhouette on the coloured circle.
            paint.setColorFilter(filter);
    
            // Tile-Icon malen
            canvas.drawBitmap(tappIconResized, res.getDimensionPixelSize(R.dimen.tapp_icon_position_left), res.getDimensionPixelSize(R.dimen.tapp_icon_position_top), paint);
    
            // The scaled copies are recycled once they have been drawn, since the canvas has
            // already copied their pixels into retval.
            iconResized.recycle();
            tappIconResized.recycle();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        
        return retval;
    }
}
