/*
 * Supplies ViewPager pages for a list of Tab objects and caches one fragment per tab name so
 * getItem reuses it instead of building a new one. updateAllTabs replaces the tab list.
 * checkIfUpdatedNeeded compares a new list against the stored one by name (case-insensitive), sort
 * id, URL and text, drops cached fragments of tabs that disappeared, and reports whether a refresh
 * is needed. Because it compares against the stored list, it has to run before updateAllTabs
 * replaces that list.
 */
package com.Renrivo.android.slitte.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.NewURLFragment;
import com.Renrivo.android.slitte.manager.TabManager;

import java.util.ArrayList;
import java.util.HashMap;

public class SectionPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Tab> m_alAllTabs = null;
    /**
     * Keyed by exact tab name, while checkIfUpdatedNeeded matches names ignoring case.
     */
    private HashMap<String, Fragment> m_allFragments = null;
    /**
     * Re-entry guard: while set, checkIfUpdatedNeeded returns false without comparing; every exit
     * path of the comparison resets it.
     */
    private boolean m_isChangeTapps = false;

    public SectionPagerAdapter(FragmentManager fm, ViewPager _viewPager) {
        super(fm);
        Logger.enter();
        m_alAllTabs = new ArrayList<Tab>();
        m_allFragments = new HashMap<String, Fragment>();
    }

    public void updateAllTabs(ArrayList<Tab> _alAllTabs) {
        Logger.enter();
        // Passing null empties the tab list, so getCount becomes 0.
        m_alAllTabs.clear();
        if (_alAllTabs != null)
            m_alAllTabs.addAll(_alAllTabs);
    }

    public void clearAllFragments() {
        if (m_allFragments != null)
            m_allFragments.clear();
    }

    /**
     * E.g. stored [A, B] and new [A, C]: B's cached fragment is removed, the sizes match, C has no
     * match, so true is returned. URL and text only count as changed when both sides are non-null.
     */
    public boolean checkIfUpdatedNeeded(ArrayList<Tab> _alAllTabs) {
        Logger.enter();
        boolean bUpdateNeeded = false;
        if (!m_isChangeTapps) {
            m_isChangeTapps = true;

            boolean bFound = false;
            for (Tab tab: m_alAllTabs) {
                bFound = false;
                for (Tab tab2: _alAllTabs) {
                    if (tab.getName().equalsIgnoreCase(tab2.getName())) {
                        bFound = true;
                        break;
                    }
                }
                if (!bFound) {
                    m_allFragments.remove(tab.getName());
                }
            }

            // A size difference returns true right after pruning, without comparing the remaining
            // fields.
            if (_alAllTabs.size() != m_alAllTabs.size()) {
                bUpdateNeeded = true;
                m_isChangeTapps = false;
                return bUpdateNeeded;
            }

            for (Tab tab : _alAllTabs) {
                bFound = false;
                for (Tab tab2 : m_alAllTabs) {
                    if (tab.getName().equalsIgnoreCase(tab2.getName())) {
                        bFound = true;
                        if (tab.getSortId() != tab2.getSortId()) {
                            bUpdateNeeded = true;
                            m_isChangeTapps = false;
                            return bUpdateNeeded;
                        }
                        if (tab.getUrl() != null && tab2.getUrl() != null) {
                            if (!tab.getUrl().equalsIgnoreCase(tab2.getUrl())) {
                                bUpdateNeeded = true;
                                m_isChangeTapps = false;
                                return bUpdateNeeded;
                            }
                        }
                        if (tab.getText() != null && tab2.getText() != null) {
                            if (!tab.getText().equalsIgnoreCase(tab2.getText())) {
                                bUpdateNeeded = true;
                                m_isChangeTapps = false;
                                return bUpdateNeeded;
                            }
                        }
                    }
                }
                if (!bFound) {
                    bUpdateNeeded = true;
                    m_isChangeTapps = false;
                    return bUpdateNeeded;
                }
            }
            m_isChangeTapps = false;
        }

        return bUpdateNeeded;
    }


    @Override
    public Fragment getItem(int _iPosition) {
        Logger.enter();
        Fragment fragment = null;
        // Positions past the tab list return null rather than throwing.
        if (_iPosition < m_alAllTabs.size()) {
            fragment = m_allFragments.get(m_alAllTabs.get(_iPosition).getName());
            if (_iPosition == 0) {
                // The first page's tab is always flagged to load on first show.
                m_alAllTabs.get(_iPosition).setLoadOnFirstShow(true);
            }
            if (fragment == null) {
                fragment = TabManager.createViewFragment(m_alAllTabs.get(_iPosition));
                m_allFragments.put(m_alAllTabs.get(_iPosition).getName(), fragment);
            } else {
                // A reused NewURLFragment is given the current Tab object, so changed tab data
                // reaches it without rebuilding.
                if (fragment instanceof NewURLFragment) {
                    ((NewURLFragment)fragment).setTab(m_alAllTabs.get(_iPosition));
                }
            }
        }
        return fragment;
    }


    public ArrayList<Tab> getTabs() {
        Logger.enter();
        // Returns the internal list itself, so changes by the caller change the adapter's pages.
        return m_alAllTabs;
    }

    @Override
    public int getCount() {
        return m_alAllTabs.size();
    }

    @Override
    public CharSequence getPageTitle(int _iPosition) {
        String title = m_alAllTabs.get(_iPosition).getText();
        // Titles are upper-cased; a tab without text yields a null title.
        return title != null ? title.toUpperCase() : null;
    }
}
