/*
 * Builds a JSON description of the running app, the device and the logged-in user from resources,
 * stored preferences, app-wide singletons and LoginManager. One public call passes through nested
 * static builders, and each builder catches its own exceptions and returns whatever it has filled
 * by then. A section can therefore come back partly filled instead of failing the whole call. The
 * optional tab adds a TappSelected entry when it is not null.
 */
package com.Renrivo.android.slitte.data.model;

import android.os.Build;

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier;
import com.Renrivo.android.database.manager.DBTabsManager;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.utils.Preferences;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalInformation
{
	/**
	 * Assembles AppInfo, Device and AppUser sections into one JSON object. Each section is added
	 * inside its own try, so a failure in one leaves the other two in the result.
	 */
	public static JSONObject getGlobalInformation(Tab _tab)
	{
		JSONObject retval = new JSONObject();
		
		try
		{
			retval.put("AppInfo", AppInfo.getAppInfo(_tab));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		try
		{
			retval.put("Device", Device.getDevice());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{
			retval.put("AppUser", AppUser.getAppUser());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return retval;
	}
	
	private static class AppInfo
	{
		private static JSONObject getAppInfo(Tab _tab)
		{
			JSONObject retval = new JSONObject();
			
			// A single catch covers every key below, so the first exception stops the remaining
			// keys while keeping those already put.
			try
			{
				retval.put("ColorScheme", SlitteApp.getAppContext().getResources().getInteger(R.integer.colorsheme));
				retval.put("FacebookAppID", SlitteApp.getAppContext().getResources().getString(R.string.facebook_app_id));
				// Without location data the page id falls back to an empty string and the licence
				// value below falls back to 0.
				retval.put("FacebookPageID", SlitteApp.getLocationData() != null ? SlitteApp.getLocationData().getFacebookID() : "");
				retval.put("SiteID", SlitteApp.getAppContext().getResources().getString(R.string.site_id1)+"-"+SlitteApp.getAppContext().getResources().getString(R.string.site_id2));
				retval.put("Title", SlitteApp.getAppContext().getResources().getText(R.string.location_name));
				retval.put("Version", String.valueOf(StaticMethods.getVersionCode(SlitteApp.getAppContext())));
				retval.put("SchemeColors", ColorScheme.getColorScheme());
				// getTappInfo returns null when no tabs exist, and Android's JSONObject.put with a
				// null value removes the key, so Tapps is then absent.
				retval.put("Tapps", TappInfo.getTappInfo());
				retval.put("PlaybackInfo", PlaybackInfo.getPlaybackInfo());
				retval.put("ChaynsProLicence", SlitteApp.getLocationData() != null ? SlitteApp.getLocationData().getChaynsProLicence() : 0);
	
				if(_tab!= null)
				{
					try
					{
						// Describes the passed tab with the same four keys used for each entry in
						// the Tapps array.
						retval.put("TappSelected", new JSONObject().put("InternalName", _tab.getName()).put("ShowName", _tab.getText()).put("SortID", _tab.getSortId()).put("TappID", _tab.getTappID()));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return retval;
		}
		
		private static class PlaybackInfo
		{
			private static JSONObject getPlaybackInfo()
			{
				JSONObject retval = new JSONObject();
				
				try
				{
					// Flags are sent as 1 or 0 instead of JSON booleans.
					retval.put("IsAppControlVisible", Preferences.getPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_BUTTON_VISIBLE", false) ? 1 : 0);
					retval.put("PlayBackStatus", SlitteApp.isPlayStream() ? 1 : 0);
					
					// The stored preference wins, and the settings stream URL is only a fallback;
					// when both are null the put removes StreamURL from the object.
					String streamURL = Preferences.getPreference(SlitteApp.getAppContext(), "PREF_PLAYBACK_CONTROL_STREAMURL", null);
					if(streamURL == null && SlitteApp.getSettings() != null && SlitteApp.getSettings().getStreamURL() != null)
					{
						streamURL = SlitteApp.getSettings().getStreamURL();
					}
					
					retval.put("StreamURL", streamURL);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				return retval;
			}
		}
		
		private static class ColorScheme
		{
			private static JSONObject getColorScheme()
			{
				JSONObject retval = new JSONObject();
				
				try
				{
					// Masking with 0x00FFFFFF drops the alpha byte before formatting as six hex
					// digits, for example 0xFF3366CC becomes "#3366CC".
					retval.put("Background", String.format("#%06X",(0x00FFFFFF & SlitteApp.getAppContext().getResources().getColor(R.color.background_color))));
					retval.put("C100", String.format("#%06X",(0x00FFFFFF & SlitteApp.getAppContext().getResources().getColor(R.color.Percent100))));
					retval.put("C80", String.format("#%06X",(0x00FFFFFF & SlitteApp.getAppContext().getResources().getColor(R.color.Percent80))));
					retval.put("C30", String.format("#%06X",(0x00FFFFFF & SlitteApp.getAppContext().getResources().getColor(R.color.Percent30))));
					retval.put("C20", String.format("#%06X",(0x00FFFFFF & SlitteApp.getAppContext().getResources().getColor(R.color.Percent20))));
					retval.put("C10", String.format("#%06X",(0x00FFFFFF & SlitteApp.getAppContext().getResources().getColor(R.color.Percent10))));
					retval.put("Item", String.format("#%06X",(0x00FFFFFF & SlitteApp.getAppContext().getResources().getColor(R.color.card_background)))); //card background
					retval.put("Menu", String.format("#%06X",(0x00FFFFFF & SlitteApp.getAppContext().getResources().getColor(R.color.menu))));
					retval.put("StartScreenBackground", String.format("#%06X",(0x00FFFFFF & SlitteApp.getAppContext().getResources().getColor(R.color.startscreen_background))));
					retval.put("Text", String.format("#%06X",(0x00FFFFFF & SlitteApp.getAppContext().getResources().getColor(R.color.bodytext))));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				return retval;
			}
		}
		
		private static class TappInfo
		{
			private static JSONArray getTappInfo()
			{
				JSONArray retval = null;
				
				// The array follows HashMap iteration order, so entries are not sorted; SortID is
				// sent so the receiver can order them.
				HashMap<String, Tab> tabHashMap = DBTabsManager.getInstance().getTabs(null);
				
				if(tabHashMap != null && tabHashMap.size() > 0)
				{
					Collection<Tab> tabs = tabHashMap.values();
					retval = new JSONArray();
					
					for(Tab tab : tabs)
					{
						// Tabs that are not displayed are left out.
						if(tab.isDisplayed())
						{
							try
							{
								JSONObject tapp = new JSONObject().put("InternalName", tab.getName()).put("ShowName", tab.getText()).put("SortID", tab.getSortId()).put("TappID", tab.getTappID());
								// UACGroupIDs is added only when the tab has at least one id, so
								// tabs without any have no such key.
								if(tab.getUACIDs() != null && tab.getUACIDs().size() > 0)
								{
									JSONArray uacgroupIds = new JSONArray();
									for(Integer uacid : tab.getUACIDs())
									{
										uacgroupIds.put(uacid);
									}
									tapp.put("UACGroupIDs", uacgroupIds);
								}
								retval.put(tapp);
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
					}
				}
				
				return retval;
			}
		}
	}
	
	private static class Device
	{
		private static JSONObject getDevice()
		{
			JSONObject retval = new JSONObject();
			
			try
			{
				retval.put("SystemName", "Android");
				retval.put("SystemVersion", android.os.Build.VERSION.RELEASE);
				// The device identifier is computed from the application context.
				retval.put("UID", DeviceIdentifier.getDeviceIdentifier(SlitteApp.getAppContext()));
				retval.put("LanguageID", SlitteApp.getAppContext().getString(R.string.language_id));
				retval.put("Model", android.os.Build.MODEL);
				retval.put("Metrics", DeviceMetrics.getDeviceMetrics());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return retval;
		}
		
		private static class DeviceMetrics
		{
			private static JSONObject getDeviceMetrics()
			{
				JSONObject retval = new JSONObject();
				
				try
				{
					// A 0 passed as a resource id means no value: Margin writes 0 for it without
					// looking anything up.
					retval.put("BodyText", Font.getFont(R.dimen.bodytext, R.dimen.default_margin, 0, 0, 0, R.dimen.text_line_height_default));
					retval.put("ContentTileMargin", Margin.getMargin(R.dimen.content_tile_margin_bottom, R.dimen.ticker_card_padding_left_right, 0, R.dimen.ticker_card_padding_left_right));
					retval.put("FontFace", "sans-serif");
					retval.put("H1", Font.getFont(R.dimen.headline_h1, R.dimen.headline_h1_margin_bottom, 0, 0, 0, R.dimen.text_line_height_h1));
					retval.put("H2", Font.getFont(R.dimen.headline_h2, R.dimen.default_margin, 0, 0, 0, R.dimen.text_line_height_h2));
					retval.put("Subtitle", Font.getFont(R.dimen.title_subline, R.dimen.default_margin, 0, 0, 0, R.dimen.text_line_height_title_subline));
					retval.put("TappIntroMargin", Margin.getMargin(R.dimen.tapp_header_margin_bottom, R.dimen.default_margin, R.dimen.tapp_header_margin_top, R.dimen.default_margin));
					retval.put("Title", Font.getFont(R.dimen.title, R.dimen.default_margin, 0, 0, 0, R.dimen.text_line_height_title));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				return retval;
			}
			
			private static class Font
			{
				/**
				 * LineHeight and Size are converted separately, with spToPx for the text size and
				 * dpToPx for the line height, and the four margin ids go on to getMargin.
				 */
				private static JSONObject getFont(int _resourceID, int _resourceBottom, int _resourceLeft, int _resourceTop, int _resourceRight, int _resourceLineHeight)
				{
					JSONObject retval = new JSONObject();
					
					try
					{
						retval.put("LineHeight", StaticMethods.dpToPx(_resourceLineHeight, true));
						retval.put("Margin", Margin.getMargin(_resourceBottom,_resourceLeft,_resourceTop,_resourceRight));
						retval.put("Size", StaticMethods.spToPx(_resourceID));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					return retval;
				}
			}
			
			private static class Margin
			{
				private static JSONObject getMargin(int _Bottom, int _Left, int _Top, int _Right)
				{
					JSONObject retval = new JSONObject();
					
					try
					{
						// Bottom and Top pass false as dpToPx's second argument while Left and
						// Right pass true, and a zero id yields 0 directly, for example
						// getMargin(id, 0, 0, 0) gives Left, Right and Top of 0.
						retval.put("Bottom", _Bottom == 0 ? 0 : StaticMethods.dpToPx(_Bottom, false));
						retval.put("Left", _Left == 0 ? 0 : StaticMethods.dpToPx(_Left, true));
						retval.put("Right", _Right == 0 ? 0 : StaticMethods.dpToPx(_Right, true));
						retval.put("Top", _Top == 0 ? 0 : StaticMethods.dpToPx(_Top, false));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					return retval;
				}
			}
		}
	}

	private static class AppUser
	{
		private static JSONObject getAppUser()
		{
			JSONObject retval = new JSONObject();
			
			try
			{
				// Login identifiers, tokens and names come from LoginManager; the display name
				// fills both FacebookUserName and FullName.
				retval.put("FacebookID", LoginManager.getInstance().getFBID());
				retval.put("FacebookAccessToken", LoginManager.getInstance().getFBAccessToken());
				retval.put("FacebookUserName", LoginManager.getInstance().getName());
				retval.put("PersonID", LoginManager.getInstance().getPersonID());
				// getUACGroups may return null, in which case the put removes UACGroups from the
				// object.
				retval.put("UACGroups", UACGroup.getUACGroups());
				retval.put("TobitUserID", LoginManager.getInstance().getTobitUserID());
				retval.put("TobitAccessToken", LoginManager.getInstance().getWebToken());
				retval.put("FirstName", LoginManager.getInstance().getFirstName());
				retval.put("LastName", LoginManager.getInstance().getLastName());
				retval.put("FullName", LoginManager.getInstance().getName());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return retval;
		}
		
		private static class UACGroup
		{
			private static JSONArray getUACGroups()
			{
				JSONArray retval = null;
				
				// Returns null rather than an empty array when settings or their group list are
				// missing or empty.
				if(SlitteApp.getSettings() != null && SlitteApp.getSettings().getUACGroups() != null && SlitteApp.getSettings().getUACGroups().size() > 0)
				{
					retval = new JSONArray();
					
					for(Settings.UACGroup group : SlitteApp.getSettings().getUACGroups())
					{
						try
						{
							// Active is encoded as 1 or 0; a JSONException skips only that group.
							retval.put(new JSONObject().put("GroupID", group.getGroupID()).put("Name", group.getGroupName()).put("Active", group.isActive() ? 1 : 0));
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
				
				return retval;
			}
		}
	}
}
