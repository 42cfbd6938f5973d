package com.Renrivo.android.slitte.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.interfaces.IPushPreferenceChange;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.adapters.DialogCheckBoxAdapter;
import com.Renrivo.android.slitte.data.model.OptionDialogItem;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;

import java.util.ArrayList;

/**
 * Manages all used Dialogs
 */
public enum DialogManager
{
    INSTANCE;

    /**
     * hideNoConnectionDialog() dismisses this dialog if it is showing and always resets it to
     * null, so calling it twice is harmless.
     */
    private static Dialog m_NoConnectionDialog = null;

    /**
     * This is shared by every call to create(). It holds the last dialog created or shown there,
     * which lets a caller detect one that is still visible.
     */
    private static Dialog m_ShowOnceDialog = null;

    /**
     * Creates a PushDialog
     *
     * @param _activity            Activity which needs to display the Dialog
     * @param _strTitleText        String for the Dialog title
     * @param _strText             String for the Dialog description
     * @param _strButton1Text      String for the Button which dismisses the Dialog
     * @param _oclButton1          Button Click Listener
     * @param _bIsCancelable       defines if the dialog can be cancelable
     * @return a Dialog which can be displayed
     */
    public static Dialog showPushDialog(Activity _activity, String _strTitleText, String _strText, String _strButton1Text, OnClickListener _oclButton1, boolean _bIsCancelable)
    {
        Logger.enter();
        return create(_activity, _strTitleText, _strText, _strButton1Text, _oclButton1, null, null, _bIsCancelable);
    }

    /**
     * Creates a Dialog
     *
     * @param _activity                Activity which needs to display the Dialog
     * @param _strTitleText            String for the Dialog title
     * @param _strText                 String for the Dialog description
     * @param _strButtonNegativText    String for the Button which dismisses the Dialog
     * @param _oclButtonNegativ        Click Listener to the Button which dismisses the Dialog
     * @param _bIsCancelable           defines if the dialog can be canceled or not
     * @return a Dialog which can be displayed
     */
    public static Dialog show(Activity _activity, String _strTitleText, String _strText, String _strButtonNegativText, OnClickListener _oclButtonNegativ, boolean _bIsCancelable)
    {
        Logger.enter();
        return create(_activity, _strTitleText, _strText, _strButtonNegativText, _oclButtonNegativ, null, null, _bIsCancelable);
    }

    /**
     * Creates a Dialog
     *
     * @param _activity                Activity which needs to display the Dialog
     * @param _strTitleText            String for the Dialog title
     * @param _strText                 String for the Dialog description
     * @param _strButtonNegativText    String for the Negative Button
     * @param _oclButtonNegativ        Click Listener to the Button which dismisses the Dialog
     * @param _strButtonPositivText    String for the Positive Button
     * @param _oclButtonPositiv        Click Listener to the Button which dismisses the Dialog
     * @param _bIsCancelable           defines if the dialog can be canceled or not
     * @return a Dialog which can be displayed
     */
    public static Dialog show(Activity _activity, String _strTitleText, String _strText, String _strButtonNegativText, OnClickListener _oclButtonNegativ,
		    String _strButtonPositivText, OnClickListener _oclButtonPositiv, boolean _bIsCancelable)
    {
        Logger.enter();
        return create(_activity, _strTitleText, _strText, _strButtonNegativText, _oclButtonNegativ, _strButtonPositivText, _oclButtonPositiv, _bIsCancelable);
    }

    /**
     * Creates a Dialog
     *
     * @param _activity                Activity which needs to display the Dialog
     * @param _strTitleText            String for the Dialog title
     * @param _strText                 String for the Dialog description
     * @param _strButtonNegativText    String for the Negative Button
     * @param _oclButtonNegativ        Click Listener to the Button which dismisses the Dialog
     * @param _strButtonPositivText    String for the Positive Button
     * @param _oclButtonPositiv        Click Listener to the Button which dismisses the Dialog
     * @param _bIsCancelable           Flag if the Dialog is Cancelable
     * @return a Dialog which can be displayed
     */
    @SuppressLint("InlinedApi")
    private static Dialog create(final Activity _activity, String _strTitleText, String _strText, String _strButtonNegativText, OnClickListener _oclButtonNegativ,
		    String _strButtonPositivText, OnClickListener _oclButtonPositiv, boolean _bIsCancelable)
    {
        Logger.enter();

        AlertDialog.Builder dialogBuild;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            dialogBuild = new AlertDialog.Builder(_activity, AlertDialog.THEME_HOLO_DARK);
        }
        else
        {
            dialogBuild = new AlertDialog.Builder(_activity);
        }

        dialogBuild.setCancelable(_bIsCancelable);

        dialogBuild.setTitle(_strTitleText);
        dialogBuild.setMessage(_strText);
        // Empty or null button text leaves that button out entirely.
        if (!TextUtils.isEmpty(_strButtonNegativText))
        {
            dialogBuild.setNegativeButton(_strButtonNegativText, _oclButtonNegativ);
        }
        // Empty or null button text leaves that button out entirely.
        if (!TextUtils.isEmpty(_strButtonPositivText))
        {
            dialogBuild.setPositiveButton(_strButtonPositivText, _oclButtonPositiv);
        }
        // Showing on a null or finishing activity would fail because there is no valid window. In
        // that case the dialog is only created, not shown.
        if (_activity != null && !_activity.isFinishing())
        {
            _activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    // Only one dialog from this method is kept at a time. If the previous one is
                    // still showing, the new content is dropped and the existing dialog is
                    // returned unchanged.
                    if (m_ShowOnceDialog == null || !m_ShowOnceDialog.isShowing())
                    {
                        m_ShowOnceDialog = dialogBuild.show();
                    }
                }
            });
        }
        // When called on the UI thread, runOnUiThread runs the block at once, so the shown dialog
        // is returned here. From another thread, or when the activity is null or finishing, an
        // unshown dialog is created and stored instead.
        if (m_ShowOnceDialog == null || !m_ShowOnceDialog.isShowing())
        {
            m_ShowOnceDialog = dialogBuild.create();
        }
        return m_ShowOnceDialog;
    }

    public static void setText(Dialog _dialog, String _strText)
    {
        Logger.enter();
        if (_dialog != null)
        {
            TextView tvText = (TextView) _dialog.findViewById(R.id.tvText);
            if (tvText != null)
            {
                if (!TextUtils.isEmpty(_strText))
                {
                    tvText.setText(_strText);
                    tvText.setVisibility(View.VISIBLE);
                }
                else
                {
                    tvText.setVisibility(View.GONE);
                }
            }
        }
    }

    public static Dialog showOkDialog(Activity _activity, String _strText, OnClickListener _onClickListenerOk, boolean _bIsCancelable)
    {
        Logger.enter();
        // _activity must not be null here, because it is used to load the OK text before create()
        // checks it for null.
        return show(_activity, null, _strText, _activity.getString(R.string.ok), _onClickListenerOk, _bIsCancelable);
    }

    public static void hideNoConnectionDialog()
    {
        Logger.enter();
        if (m_NoConnectionDialog != null)
        {
            if (m_NoConnectionDialog.isShowing())
            {
                m_NoConnectionDialog.dismiss();
            }
            m_NoConnectionDialog = null;
        }
    }

    /**
     * Creates and displays the dialog that shows the first order notification
     * @param _activity         Activity which needs to display the context of the Dialog
     * @param _oclOk            Callback to perform the OK click action
     * @param _oclCancel        Callback to perform the Cancel click action
     */
    public static void showFirstOrderDialog(Activity _activity, OnClickListener _oclOk, OnClickListener _oclCancel)
    {
        Logger.enter();

        // This dialog cannot be cancelled, so the user must answer with OK or Cancel.
        show(_activity, SlitteApp.getAppContext().getString(R.string.first_order_notification_title)
                        , SlitteApp.getAppContext().getString(R.string.first_order_notification_text), SlitteApp.getAppContext().getString(R.string.ok), _oclOk,
                SlitteApp.getAppContext().getString(R.string.cancel), _oclCancel, false);
    }

    public static Dialog showYesNoDialog(Activity _activity, int _iTitleStringId, String _strText, OnClickListener _onClickListenerYes, OnClickListener _onClickListenerNo, boolean _bIsCancelable)
    {
        Logger.enter();
        String strTitle = null;
        // Passing -1 as the title id means no title is set.
        if (_iTitleStringId != -1)
        {
            strTitle = SlitteApp.getAppContext().getString(_iTitleStringId);
        }
        return show(_activity, strTitle, _strText, SlitteApp.getAppContext().getString(R.string.yes), _onClickListenerYes, SlitteApp.getAppContext().getString(R.string.no), _onClickListenerNo
                , _bIsCancelable);
    }

    /**
     * Creates and Displays ProgressDialog
     * @param _acActivity       Activity which displays the dialog
     * @param _title            String for the Title of the Dialog
     * @param _message          String for the Message
     * @return A ProgressDialog which can be used to display some progress
     */
    public static ProgressDialog showProgressDialog(Activity _acActivity, String _title, String _message)
    {
        ProgressDialog dlg;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            dlg = new ProgressDialog(_acActivity, ProgressDialog.THEME_HOLO_DARK);
        }
        else
        {
            dlg = new ProgressDialog(_acActivity);
        }
        // The progress dialog cannot be cancelled by the user. The caller must dismiss the
        // returned dialog itself.
        dlg.setCancelable(false);
        dlg.setProgress(0);
        dlg.setTitle(_title);
        dlg.setMessage(_message);

        dlg.show();

        return dlg;
    }

    /**
     * Creates and Displays CheckBox Dialog
     * @param _activity         Activity which needs to display the Dialog
     * @param _adapter          Adapter which is used for creating the ListView in the Dialog
     * @param _onchange         Interface to call when checkbox changed
     */
    public static void showComboBoxDialogNew(final Activity _activity, final DialogCheckBoxAdapter _adapter, final IPushPreferenceChange _onchange)
    {
        Logger.enter();
        ListView listView = new ListView(_activity);
        listView.setDivider((SlitteApp.getAppContext().getResources().getDrawable(android.R.drawable.divider_horizontal_dark)));
        listView.setAdapter(_adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> listView, View itemView, int position, long itemId)
            {
                _adapter.getItem(position).setActive(!_adapter.getItem(position).getActive());
                // Item 0 acts as a master switch. Turning it off also turns off items 1 and 2, and
                // turning on any other item turns item 0 back on. The adapter must therefore hold
                // at least three items.
                if (position == 0 && ! _adapter.getItem(0).getActive())
                {
                    _adapter.getItem(1).setActive(false);
                    _onchange.callback(_adapter.getItem(1).getTitle(), _adapter.getItem(1).getActive());
                    _adapter.getItem(2).setActive(false);
                    _onchange.callback(_adapter.getItem(2).getTitle(), _adapter.getItem(1).getActive());
                }
                else if (position != 0 && _adapter.getItem(position).getActive())
                {
                    _adapter.getItem(0).setActive(true);
                    _onchange.callback(_adapter.getItem(0).getTitle(), _adapter.getItem(0).getActive());
                }
                // The clicked item's own change is always reported last, after any dependent items
                // changed above.
                _onchange.callback(_adapter.getItem(position).getTitle(), _adapter.getItem(position).getActive());
            }
        });
        // The adapter gets the same listener as the item clicks, so changes made inside rows are
        // reported through it too.
        _adapter.setOnChangeListener(_onchange);
        AlertDialog b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // The OK button has no action of its own. Changes are reported as items are toggled,
            // and the button only closes the dialog.
            b = new AlertDialog.Builder(_activity, AlertDialog.THEME_HOLO_DARK).setCancelable(true).setPositiveButton(R.string.ok,
		            new  DialogInterface.OnClickListener()
		            {
			            @Override
			            public void onClick(DialogInterface dialogInterface, int i)
			            {

			            }
		            }).setView(listView).
				            create();
        }
        else
        {
            b = new AlertDialog.Builder(_activity).setCancelable(true).setPositiveButton(R.string.ok,
				            new  DialogInterface.OnClickListener()
				            {
					            @Override
					            public void onClick(DialogInterface dialogInterface, int i)
					            {

					            }
				            }).setView(listView).
						            create();

        }

        b.show();
    }

    public static void showCustomDialog(final Activity _activity, final String _title, final String _message, final String _button1Text, final ICallback _button1Callback, final String _button2Text, final ICallback _button2Callback
            , final String _button3Text, final ICallback _button3Callback, final ICallback _cancelCallback)
    {
        // Nothing is shown unless there is a message and at least one button text. An empty
        // message or three empty button texts produce no dialog at all.
        if (!TextUtils.isEmpty(_message) && (!TextUtils.isEmpty(_button1Text) || !TextUtils.isEmpty(_button2Text) || !TextUtils.isEmpty(_button3Text)))
        {
            View view = LayoutInflater.from(_activity.getApplicationContext()).inflate(R.layout.dialog_chaynscall, null);
            final TextView title = (TextView) view.findViewById(R.id.tvDialogChaynsTitle);
            final TextView message = (TextView) view.findViewById(R.id.tvDialogChaynsMessage);
            final TextView buttonleft = (TextView) view.findViewById(R.id.bDialogChaynsLeft);
            final TextView buttonmiddle = (TextView) view.findViewById(R.id.bDialogChaynsMiddle);
            final TextView buttonright = (TextView) view.findViewById(R.id.bDialogChaynsRight);
            View leftDivider = view.findViewById(R.id.tvDialogChaynsLeftDivider);
            View rightDivider = view.findViewById(R.id.tvDialogChaynsRightDivider);

            final AlertDialog dialog;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                // show() returns the live dialog, so the click listeners below can still be
                // attached after it is already on screen.
                dialog = new AlertDialog.Builder(_activity, AlertDialog.THEME_HOLO_DARK).setView(view).show();
            }
            else
            {
                dialog = new AlertDialog.Builder(_activity).setView(view).show();
            }

            if (_cancelCallback != null)
            {
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	            {
		            @Override
		            public void onCancel(DialogInterface dialog)
		            {
			            _cancelCallback.callback();
		            }
	            });
            }
            if (!TextUtils.isEmpty(_title))
            {
                title.setText(_title);
            }
            else
            {
                title.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(_message))
            {
                message.setText(_message);
            }
            else
            {
               message.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(_button1Text))
            {
                // The text color is forced to white only below Honeycomb, where the holo dark
                // theme is not applied.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                {
                    buttonleft.setTextColor(Color.WHITE);
                }
                buttonleft.setText(_button1Text);

                buttonleft.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (_button1Callback != null)
                        {
                            _button1Callback.callback();
                        }
                        // The button callback runs before the dialog is dismissed. A null callback
                        // still closes the dialog.
                        dialog.dismiss();
                    }
                });
            }
            else
            {
                buttonleft.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(_button2Text))
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                {
                    buttonmiddle.setTextColor(Color.WHITE);
                }
                buttonmiddle.setText(_button2Text);

                buttonmiddle.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (_button2Callback != null)
                        {
                            _button2Callback.callback();
                        }
                        dialog.dismiss();
                    }
                });
            }
            else
            {
                buttonmiddle.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(_button3Text))
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                {
                    buttonright.setTextColor(Color.WHITE);
                }
                buttonright.setText(_button3Text);

                buttonright.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (_button3Callback != null)
                        {
                            _button3Callback.callback();
                        }
                        dialog.dismiss();
                    }
                });
            }
            else
            {
                buttonright.setVisibility(View.GONE);
            }

            // Each divider is hidden once the button beside it is gone, so no divider is left
            // dangling next to a missing button.
            if (buttonleft.getVisibility() == View.GONE)
            {
                leftDivider.setVisibility(View.GONE);
            }
            if (buttonright.getVisibility() == View.GONE)
            {
                rightDivider.setVisibility(View.GONE);
            }
            if (buttonmiddle.getVisibility() == View.GONE)
            {
                rightDivider.setVisibility(View.GONE);
            }
        }
    }

    public static void showOptionDialog(Context _context, final ArrayList<OptionDialogItem<String>> _items)
    {
        // A null or empty list shows nothing.
        if (_items != null && _items.size() > 0)
        {
            AlertDialog.Builder dialogBuild;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                dialogBuild = new AlertDialog.Builder(_context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
            }
            else
            {
                dialogBuild = new AlertDialog.Builder(_context);
            }

            // The option title is set only when exactly one item is offered.
            if (_items.size() == 1)
            {
                dialogBuild.setTitle(R.string.dialog_option_title);
            }

            String[] items = new String[_items.size()];
            for (int i = 0; i < _items.size(); i++)
            {
                items[i] = _items.get(i).getTitle();
            }

            dialogBuild.setItems(items, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Items without a callback close the list silently. Otherwise the item's value
                    // is passed to its callback.
                    if (_items.get(which).getCallback() != null)
                    {
                        _items.get(which).getCallback().callback(_items.get(which).getValue());
                    }
                }
            });

            dialogBuild.create().show();
        }
    }

	/**
	 *
	 * @param _activity                    Activity which needs to display the Dialog
	 * @param _customView                  View which will be used in the Dialog
	 * @param _positiveText                String for the positive button
	 * @param _positive                    Callback for the positive button
	 * @param _negativeText                String for the negative button
	 * @param _negative                    Callback for the negative button
	 * @return Custom View which can be displayed
	 */
    public static AlertDialog showCustomViewDialog(Activity _activity, View _customView, String _positiveText, final ICallback _positive, String _negativeText, final ICallback _negative)
    {
        AlertDialog.Builder dialogBuild;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            dialogBuild = new AlertDialog.Builder(_activity, AlertDialog.THEME_HOLO_DARK);
        }
        else
        {
            dialogBuild = new AlertDialog.Builder(_activity);
        }

        dialogBuild.setView(_customView);
        if (_positiveText != null)
        {
            dialogBuild.setNegativeButton(_positiveText, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (_positive != null)
                    {
                        _positive.callback();
                    }
                }
            });
        }
        if (_negativeText != null)
        {
            dialogBuild.setPositiveButton(_negativeText, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (_negative != null)
                    {
                        _negative.callback();
                    }
                }
            });
        }
        AlertDialog dialog = dialogBuild.create();
        dialog.show();
        return dialog;
    }

    public static void showInputDialog(final Context _context, int _resMessageID, final IValueCallback<Integer> _callback)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(_context);
        alert.setMessage(_resMessageID);

        final EditText input = new EditText(_context);
        // This requests a numeric keyboard that allows decimals. It only limits typing, so the
        // text is still parsed defensively.
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        alert.setView(input);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String value = "" + input.getText();
                // -1 remains the value whenever Float.valueOf throws.
                float fValue = -1;
                try
                {
                    fValue = Float.valueOf(value);
                }
                catch (Exception _ex)
                {

                }
                if (_callback != null)
                {
                    // The entered amount is converted to an integer number of cents, for example
                    // "12.5" -> 12.5 * 100 = 1250. Had parsing failed, -1 would become -100.
                    int retval = Math.round(fValue * 100); // value as integer in cents
                    _callback.callback(retval);
                }
                // cancel() closes the dialog after the value has been delivered.
                dialog.cancel();
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                if (_callback != null)
                {
                    // Cancel always reports -1 to the callback.
                    _callback.callback(-1);
                }
                dialog.cancel();
            }
        });

        // getButton() returns the button only after the dialog has been shown. That is why the
        // text watcher and the initial disable come after show().
        final Button buttonPositive = alert.show().getButton(AlertDialog.BUTTON_POSITIVE);

        input.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                String value = "" + input.getText();
                float fValue = -1;
                try
                {
                    fValue = Float.valueOf(value);
                }
                catch (Exception _ex)
                {
                }

                // Only strictly positive values enable OK. Empty text, "0", "-" or text that does
                // not parse (for example "12,5" with a comma) keeps it disabled.
                if (fValue > 0)
                {
                    buttonPositive.setEnabled(true);
                }
                else
                {
                    buttonPositive.setEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        // The field starts empty, so the OK button stays disabled until the text parses to a value
        // above zero.
        buttonPositive.setEnabled(false);
    }

    public static void showRadioButtonDialog(Activity _activity, CharSequence[] _items, int _selectedItem, final OnClickListener _onclickListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
        // _onclickListener must not be null. The choice is delivered first and then the dialog is
        // dismissed, so a single tap both selects and closes.
        builder.setSingleChoiceItems(_items, _selectedItem, new DialogInterface.OnClickListener()
	    {
		    public void onClick(DialogInterface dialog, int which)
		    {

			    _onclickListener.onClick(dialog, which);
			    dialog.dismiss();
		    }

	    });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
