/*
 * Static helpers that build ChaynsDialog and ChaynsSelectDialog instances, show them, and report
 * the user's choice through an IValueCallback. The int overloads resolve string resources through
 * the app context and then delegate to the String overloads. Plain dialogs report one of the
 * button id constants, and select dialogs report the chosen list items. The Facebook friends
 * dialog opens empty with a wait cursor, loads friends through LoginManager, adds them after a
 * delay, and maps the chosen items back to GraphUser objects.
 */
package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.widgets.dialogs.ChaynsDialog;
import com.Renrivo.android.slitte.widgets.dialogs.ChaynsSelectDialog;
import com.Renrivo.android.slitte.widgets.dialogs.models.ChaynsSelectDialogListItem;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class ChaynsDialogManager 
{
	/**
	 * These ids are passed to a plain dialog's callback: 0 for cancel, 1 for the positive button
	 * and 2 for the negative button.
	 */
	public static int CHAYNS_DIALOG_CANCEL_ID = 0;
	public static int CHAYNS_DIALOG_POSITIVE_BUTTON_ID = 1;
	public static int CHAYNS_DIALOG_NEGATIVE_BUTTON_ID = 2;

	public static void showDialog(Activity _activity,
							int _title, 
							int _message, 
							String _btnpositiveText, 
							String _btnnegativeText, 
							final IValueCallback<Integer> _callback) 	
	{

		// _title and _message are string resource ids, resolved through the app context rather
		// than _activity.
		showDialog(_activity, SlitteApp.getAppContext().getString(_title), SlitteApp.getAppContext().getString(_message), _btnpositiveText, _btnnegativeText, _callback);
	}
	
	public static void showDialog(Activity _activity,
			String _title, 
			String _message, 
			String _btnpositiveText, 
			String _btnnegativeText, 
			final IValueCallback<Integer> _callback) 	
	{
		ChaynsDialog dialog = new ChaynsDialog(_activity);
		dialog.setTitle(_title);
		dialog.setMessage(_message);
		dialog.setPositiveButton(_btnpositiveText, new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (_callback != null)
				{
					_callback.callback(CHAYNS_DIALOG_POSITIVE_BUTTON_ID);
				}
			}
		});
		
		dialog.setNegativeButton(_btnnegativeText, new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (_callback != null)
				{
					_callback.callback(CHAYNS_DIALOG_NEGATIVE_BUTTON_ID);
				}
			}
		});
		
		// Cancelling the dialog reports CANCEL_ID, which callers can tell apart from the negative
		// button.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) {
				if (_callback != null)
				{
					_callback.callback(CHAYNS_DIALOG_CANCEL_ID);
				}
			}
		});
		
		dialog.show();
	}
	
	public static void showSelectDialog(Activity _activity,
			                            int _title, 
			                            int _message,
			                            String _btnpositiveText,
			                            String _btnnegativeText,
			                            boolean _multiSelect,
			                            boolean _quickfinder,
			                            ArrayList<ChaynsSelectDialogListItem> _items, 
			                            final IValueCallback<ArrayList<ChaynsSelectDialogListItem>> _callback) 	
	{
		// Resolves the title and message resources and forwards every other argument unchanged.
		showSelectDialog(_activity, SlitteApp.getAppContext().getString(_title), SlitteApp.getAppContext().getString(_message), _btnpositiveText, _btnnegativeText, _multiSelect, _quickfinder, _items, _callback);
	}

	public static void showSelectDialog(Activity _activity,
                                        String _title, 
                                        String _message,
                                        String _btnpositiveText,
                                        String _btnnegativeText,
                                        boolean _multiSelect,
                                        boolean _quickfinder,
                                        ArrayList<ChaynsSelectDialogListItem> _items, 
                                        final IValueCallback<ArrayList<ChaynsSelectDialogListItem>> _callback) 	
	{
		ChaynsSelectDialog dialog = new ChaynsSelectDialog(_activity);
		dialog.setTitle(_title);
		dialog.setMessage(_message);
		dialog.setMultiSelect(_multiSelect);
		dialog.setPositiveButton(_btnpositiveText);
		dialog.setNegativeButton(_btnnegativeText);
		// Adapts the widget package's IValueCallback to the app's IValueCallback of the same name,
		// passing the selected items through as they are.
		dialog.setCallback(new com.Renrivo.android.slitte.widgets.dialogs.callbacks.IValueCallback<ArrayList<ChaynsSelectDialogListItem>>()
		{
			@Override
			public void callback(ArrayList<ChaynsSelectDialogListItem> _value) 
			{
				if (_callback != null)
				{
					_callback.callback(_value);
				}
			}
		});
		
		dialog.setListItems(_items);
		
		// The quickfinder placeholder text always comes from STR_Quickfinder_Placeholder.
		dialog.setQuickfinder(_quickfinder, SlitteApp.getAppContext().getResources().getString(R.string.STR_Quickfinder_Placeholder));
		
		dialog.show();
	}

	/**
	 * _items holds the friend ids to preselect, and _withMe is forwarded to
	 * LoginManager.loadFBFriends.
	 */
	public static void showFBFriendsDialog(Activity _activity,
            String _title, 
            String _message,
            String _btnpositiveText,
            String _btnnegativeText,
            boolean _multiSelect,
            final ArrayList<String> _items, 
            boolean _withMe,
            final IValueCallback<ArrayList<GraphUser>> _callback)
	{
		// Filled once the friends have loaded and read when the user confirms. A confirmation
		// before loading completes therefore returns an empty list.
		final List<GraphUser> fbFriends = new ArrayList<GraphUser>();
		
		final ChaynsSelectDialog dialog = new ChaynsSelectDialog(_activity);
		dialog.setTitle(_title);
		dialog.setMessage(_message);
		dialog.setMultiSelect(false);
		dialog.setPositiveButton(_btnpositiveText);
		dialog.setNegativeButton(_btnnegativeText);
		dialog.setCallback(new com.Renrivo.android.slitte.widgets.dialogs.callbacks.IValueCallback<ArrayList<ChaynsSelectDialogListItem>>()
		{
			@Override
			public void callback(ArrayList<ChaynsSelectDialogListItem> _value) 
			{
				if (_callback != null)
				{
					// For each loaded friend in load order, the first selected item whose String
					// key equals the friend id, ignoring case, adds that friend. The result
					// follows friend order and holds each friend at most once; items with
					// non-String keys are ignored.
					ArrayList<GraphUser> retval = new ArrayList<GraphUser>();
					
					for(int i = 0; i < fbFriends.size(); i++)
					{
						for (int y = 0; y < _value.size(); y++) 
						{
							if (_value.get(y).getKey() instanceof String) 
							{
								String fbid = (String) _value.get(y).getKey();
								
								if (fbid.equalsIgnoreCase(fbFriends.get(i).getId()))
								{
									retval.add(fbFriends.get(i));
									break;
								}
							}
						}
					}
					
					_callback.callback(retval);
				}
			}
		});
		// The dialog opens with a wait cursor and no items while the friends load.
		dialog.setShowWaitCursor(true, SlitteApp.getAppContext().getResources().getColor(R.color.Percent100));
		dialog.setListItems(null);
		dialog.setMultiSelect(_multiSelect);
		dialog.setQuickfinder(true, SlitteApp.getAppContext().getResources().getString(R.string.STR_Quickfinder_Placeholder));
		dialog.show();

		LoginManager.getInstance().loadFBFriends(_activity, new IValueCallback<List<GraphUser>>() 
		{
			@Override
			public void callback(List<GraphUser> Value) 
			{
				final ArrayList<ChaynsSelectDialogListItem> items = new ArrayList<ChaynsSelectDialogListItem>();

				if (Value != null && Value.size() > 0)
				{
					for (int i = 0; i < Value.size(); i++)
					{
						fbFriends.add(Value.get(i));
						// The item key is the friend id, which the selection callback above
						// matches against. An item is preselected when its id is in _items, and
						// its picture URL is built from the same id.
						items.add(new ChaynsSelectDialogListItem("https://graph.facebook.com/" + Value.get(i).getId() + "/picture", Value.get(i).getId(), Value.get(i).getName(), _items.contains(Value.get(i).getId())));
					}
				}
				
				// The items are added one second later through a Handler; when nothing loaded, an
				// empty list is added.
				new Handler().postDelayed(new Runnable() 
				{
					@Override
					public void run() 
					{
						dialog.addListItems(items);
					}
				}, 1000);
			}
		}, _withMe);
	}
}
