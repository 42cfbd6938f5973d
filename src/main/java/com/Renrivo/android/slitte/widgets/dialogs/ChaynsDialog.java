/*
 * A dialog with an optional title, an optional message and up to two buttons. The setters only
 * store values, and onCreate applies them when it builds the view from the chayns_dialog layout,
 * so they take effect only if called before the dialog is first created. String title and message
 * are rendered as HTML and win over resource IDs. Once the dialog is shown, the narrower button is
 * widened to match the other.
 */
package com.Renrivo.android.slitte.widgets.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Renrivo.android.slitte.widgets.R;

public class ChaynsDialog extends Dialog
{
    private String                   m_title;
    private String                   m_message;
    /**
     * -1 means unset. onCreate uses an ID only when it is above zero and no non-empty string is
     * set.
     */
    private int                      m_titleID         = -1;
    private int                      m_messageID       = -1;
    /**
     * Assigned in onCreate and null before that, which the show listener checks.
     */
    protected Button                 m_btnChaynsDialogPositive;
    protected String                 m_PositiveText;
    /**
     * Runs after the positive button has dismissed the dialog, and may be null.
     */
    protected View.OnClickListener   m_PositiveClickListener;
    protected Button                 m_btnChaynsDialogNegative;
    protected String                 m_NegativeText;
    protected View.OnClickListener   m_NegativeClickListener;

    public ChaynsDialog(Context context)
    {
        super(context);
    }

    public ChaynsDialog(Context context, int theme)
    {
        super(context, theme);
    }

    protected ChaynsDialog(Context context, boolean cancelable, OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, or Android rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.chayns_dialog);

        // Stretches the dialog window to the full width of its parent.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(lp);

        TextView tvChaynsDialogTitle = ((TextView) findViewById(R.id.tvChaynsDialogTitle));
        // A non-empty string title wins over m_titleID. With neither set, the title view is
        // hidden.
        if (m_title != null && !m_title.isEmpty())
        {
            tvChaynsDialogTitle.setVisibility(View.VISIBLE);
            tvChaynsDialogTitle.setText(Html.fromHtml(m_title));
        }
        else if (m_titleID > 0)
        {
            tvChaynsDialogTitle.setVisibility(View.VISIBLE);
            tvChaynsDialogTitle.setText(m_titleID);
        }
        else
            tvChaynsDialogTitle.setVisibility(View.GONE);

        TextView tvChaynsDialogMessage = ((TextView) findViewById(R.id.tvChaynsDialogMessage));
        // Same order as the title: an HTML string first, then a resource ID, otherwise hidden.
        if (m_message != null && !m_message.isEmpty())
        {
            tvChaynsDialogMessage.setVisibility(View.VISIBLE);
            tvChaynsDialogMessage.setText(Html.fromHtml(m_message));
        }
        else if (m_messageID > 0)
        {
            tvChaynsDialogMessage.setVisibility(View.VISIBLE);
            tvChaynsDialogMessage.setText(m_messageID);
        }
        else
            tvChaynsDialogMessage.setVisibility(View.GONE);

        LinearLayout llChaynsDialogButtonContainer = (LinearLayout) findViewById(R.id.llChaynsDialogButtonContainer);

        m_btnChaynsDialogPositive = (Button) findViewById(R.id.btnChaynsDialogPositive);
        // The positive button appears only with non-empty text, so a listener set without text is
        // never attached.
        if (m_PositiveText != null && !m_PositiveText.isEmpty())
        {
            m_btnChaynsDialogPositive.setText(m_PositiveText);
            m_btnChaynsDialogPositive.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Dismisses before forwarding the click, so a press closes the dialog even
                    // with no listener.
                    dismiss();
                    if (m_PositiveClickListener != null)
                    {
                        m_PositiveClickListener.onClick(v);
                    }
                }
            });
        }
        else
            m_btnChaynsDialogPositive.setVisibility(View.GONE);

        m_btnChaynsDialogNegative = (Button) findViewById(R.id.btnChaynsDialogNegative);
        if (m_NegativeText != null && !m_NegativeText.isEmpty())
        {
            // Made visible explicitly. The width check in onShow widens the positive button only
            // while this one is visible.
            m_btnChaynsDialogNegative.setVisibility(View.VISIBLE);
            m_btnChaynsDialogNegative.setText(m_NegativeText);
            m_btnChaynsDialogNegative.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                    if (m_NegativeClickListener != null)
                    {
                        m_NegativeClickListener.onClick(v);
                    }
                }
            });
        }
        else
            m_btnChaynsDialogNegative.setVisibility(View.GONE);

        // With no text for either button, the whole button bar is hidden and 50 px of bottom
        // padding replaces it. This padding also sets the other three sides to 0.
        if ((m_PositiveText == null || m_PositiveText.isEmpty())
                && (m_NegativeText == null || m_NegativeText.isEmpty()))
        {
            RelativeLayout rlChaynsDialogContent = (RelativeLayout) findViewById(R.id.rlChaynsDialogContent);
            rlChaynsDialogContent.setPadding(0, 0, 0, 50);

            llChaynsDialogButtonContainer.setVisibility(View.GONE);
        }

        setOnShowListener(new OnShowListener()
        {

            @Override
            public void onShow(DialogInterface dialog)
            {
                // Widths are read on show and not in onCreate, because the views have no size
                // before layout.
                if (m_btnChaynsDialogNegative != null && m_btnChaynsDialogPositive != null)
                {
                    int buttonWidthNegative = m_btnChaynsDialogNegative.getWidth();
                    int buttonWidthPositive = m_btnChaynsDialogPositive.getWidth();

                    // Sets both buttons to the wider width. For example, positive 200 and negative
                    // 150 makes the negative button 200. A hidden negative button never stretches
                    // the positive one.
                    if (buttonWidthPositive > buttonWidthNegative)
                    {
                        m_btnChaynsDialogNegative.setWidth(buttonWidthPositive);
                    }
                    else if (buttonWidthPositive < buttonWidthNegative
                            && m_btnChaynsDialogNegative.getVisibility() == View.VISIBLE)
                    {
                        m_btnChaynsDialogPositive.setWidth(buttonWidthNegative);
                    }
                }

            }
        });
    }

    /**
     * Overloads rather than overrides Dialog.setTitle(CharSequence), so only calls typed as String
     * reach this. It just stores the value for onCreate.
     */
    public void setTitle(String title)
    {
        m_title = title;
    }

    /**
     * Does not call super, so no window title is set. onCreate shows this ID only when it is above
     * zero and no string title is set.
     */
    @Override
    public void setTitle(int titleId)
    {
        m_titleID = titleId;
    }

    public void setMessage(String message)
    {
        m_message = message;
    }

    public void setMessage(int messageID)
    {
        m_messageID = messageID;
    }

    public void setPositiveButton(String text)
    {
        m_PositiveText = text;
    }

    /**
     * The listener runs after the dialog has dismissed itself on the click.
     */
    public void setPositiveButton(String text, View.OnClickListener clickListener)
    {
        m_PositiveText = text;
        m_PositiveClickListener = clickListener;
    }

    /**
     * Without a listener, the button only dismisses the dialog.
     */
    public void setNegativeButton(String text)
    {
        m_NegativeText = text;
    }

    public void setNegativeButton(String text, View.OnClickListener clickListener)
    {
        m_NegativeText = text;
        m_NegativeClickListener = clickListener;
    }
}
