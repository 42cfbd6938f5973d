/*
 * Renders the side-menu rows for a list of tabs, each with its text, an optional key icon and an
 * admin icon, coloured by whether the tab is selected. selectListItemAndMarkIt marks one tab
 * selected and redraws. setUserMode decides whether admin icons may appear. Row views are recycled
 * through a view holder stored in each view's tag.
 */
package com.Renrivo.android.slitte.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.ColorManager;
import com.Renrivo.android.slitte.manager.LoginManager;

import java.util.List;

public class TabListAdapter extends ArrayAdapter<Tab> {
    /**
     * Java runs field initializers after the super constructor, so getContext() already returns
     * the context here; all colours, including the ColorManager shades, are read once per adapter.
     */
    private int m_nonSelectedColor = getContext().getResources().getColor(R.color.slidingmenu_textcolor);
    private int m_selectedColor = getContext().getResources().getColor(R.color.slidingmenu_textcolor_selected);
    private int m_nonSelectedBackgroundColor = getContext().getResources().getColor(R.color.slidingmenu_background);
    private int m_selectedBackgroundColor = ColorManager.get80Percent();
    private int m_selectedLightBackgroundColor = ColorManager.get60Percent();

    /**
     * Admin icons stay hidden until setUserMode switches to Admin.
     */
    private Globals.eUserModes m_userMode = Globals.eUserModes.User;

    public TabListAdapter(Context _context, int _iTextViewResourceId, List<Tab> _alAllTabs) {
        super(_context, _iTextViewResourceId, _alAllTabs);
        Logger.enter();
    }

    @Override
    public View getView(int _iPosition, View _vConvertView, ViewGroup _vgParent) {
        Logger.enter();

        Tab tab = getItem(_iPosition);
        String text = tab.getText();

        ViewHolderTabListItem holder;

        if (_vConvertView != null) {
            // Recycled views carry the holder set as their tag at the end of getView.
            holder = (ViewHolderTabListItem) _vConvertView.getTag();
        } else {
            _vConvertView = LayoutInflater.from(getContext()).inflate(R.layout.left_menu_item, _vgParent, false);
            holder = new ViewHolderTabListItem();
            holder.m_ivImageViewIcon = (ImageView) _vConvertView.findViewById(R.id.ivLeftMenuItemIcon);
            holder.m_ivImageViewAdminIcon = (ImageView) _vConvertView.findViewById(R.id.ivLeftMenuItemAdminIcon);
            holder.m_tvTextView = (TextView) _vConvertView.findViewById(R.id.tvLeftMenuItemText);
            holder.m_tvTextView.setSelected(true);
        }

        holder.m_ivImageViewIcon.setVisibility(View.VISIBLE);
        holder.m_tvTextView.setVisibility(View.VISIBLE);

        holder.m_ivImageViewAdminIcon.setVisibility(View.GONE);
        // The admin icon appears only in Admin mode for tabs whose UAC ids contain 1 and that are
        // marked show-only-in-admin-mode.
        if (m_userMode == Globals.eUserModes.Admin && tab.getUACIDs() != null && tab.getUACIDs().contains(1) && tab.isShowOnlyAdminMode()) {
            holder.m_ivImageViewAdminIcon.setVisibility(View.VISIBLE);
        }

        // A trailing asterisk is stripped from the shown text, e.g. "Orders*" shows "Orders", and
        // marks the tab for a closed or open key icon depending on login state, unless the admin
        // icon already occupies the row.
        if (text != null && text.endsWith("*")) {
            text = text.substring(0, text.lastIndexOf("*"));

            if (holder.m_ivImageViewAdminIcon.getVisibility() == View.GONE) {

                holder.m_ivImageViewIcon.setVisibility(View.VISIBLE);

                if (!LoginManager.getInstance().isLoggedIn()) {
                    holder.m_ivImageViewIcon.setImageResource(R.drawable.key);
                } else {
                    holder.m_ivImageViewIcon.setImageResource(R.drawable.key_open);
                }
            } else {
                holder.m_ivImageViewIcon.setVisibility(View.GONE);
            }
        } else {
            holder.m_ivImageViewIcon.setVisibility(View.GONE);

        }


        if (tab.isSelected()) {
            holder.m_ivImageViewIcon.setColorFilter(m_selectedColor);
            holder.m_ivImageViewAdminIcon.setColorFilter(m_selectedColor);
            // Selected tabs that are not a URL root get the lighter 60 percent shade; others get
            // the 80 percent shade.
            if (tab.isNotURLRoot()) {
                _vConvertView.setBackgroundColor(m_selectedLightBackgroundColor);
            } else {
                _vConvertView.setBackgroundColor(m_selectedBackgroundColor);
            }
            holder.m_tvTextView.setTextColor(m_selectedColor);
        } else {
            // Unselected icons are tinted with the selected background shade, so they keep the
            // accent colour on the plain background.
            holder.m_ivImageViewIcon.setColorFilter(m_selectedBackgroundColor);
            holder.m_ivImageViewAdminIcon.setColorFilter(m_selectedBackgroundColor);
            _vConvertView.setBackgroundColor(m_nonSelectedBackgroundColor);
            holder.m_tvTextView.setTextColor(m_nonSelectedColor);
        }

        holder.m_tvTextView.setText(text);
        _vConvertView.setTag(holder);

        // hide the menu item of this tapp
        if(tab.getTappID()==5925)
        {
            // Only the three children are hidden; the row view itself keeps its background colour.
            holder.m_ivImageViewIcon.setVisibility(View.GONE);
            holder.m_ivImageViewAdminIcon.setVisibility(View.GONE);
            holder.m_tvTextView.setVisibility(View.GONE);
        }

        return _vConvertView;
    }

    /**
     * Selects exactly one tab and clears the rest; e.g. position 2 in five tabs leaves only the
     * third selected, and a position outside the list clears them all.
     */
    public void selectListItemAndMarkIt(int _iPosition) {
        Logger.enter();
        for (int i = 0; i < getCount(); i++) {
            if (i == _iPosition) {
                getItem(i).setSelected(true);
            } else {
                getItem(i).setSelected(false);
            }
        }
        notifyDataSetChanged();
    }

    public void setUserMode(Globals.eUserModes _userMode) {
        m_userMode = _userMode;
    }

    /**
     * Caches the row's child views so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolderTabListItem {
        ImageView m_ivImageViewIcon;
        ImageView m_ivImageViewAdminIcon;
        TextView m_tvTextView;
    }
}
