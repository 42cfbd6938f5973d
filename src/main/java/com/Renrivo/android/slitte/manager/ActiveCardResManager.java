/*
 * Enum singleton that holds the current card list and the last loaded account data, shared between
 * writers such as AccountManager.onAccountData and any readers.
 */
package com.Renrivo.android.slitte.manager;

import com.Renrivo.android.sdk.account.models.AccountData;
import com.Renrivo.android.slitte.data.model.Card;

import java.util.ArrayList;

public enum ActiveCardResManager
{
	INSTANCE;

	/**
	 * Starts as an empty list rather than null; getListCards returns this same list object, not a
	 * copy.
	 */
	private ArrayList<Card> m_alCards;
	/**
	 * Stays null until the first account data arrives.
	 */
	private AccountData m_acAccountData;
	
	private ActiveCardResManager()
	{
		m_alCards = new ArrayList<Card>();
		m_acAccountData = null;
	}
	
	public static ActiveCardResManager getInstance() 
	{
		return INSTANCE;
	}
	
	public ArrayList<Card> getListCards() 
	{
		return m_alCards;
	}
	
	public void setListCards(ArrayList<Card> _cards) 
	{
		m_alCards = _cards;
	}
	
	public void setAccountData(AccountData _data)
	{
		m_acAccountData = _data;
	}
	
	public AccountData getAccountData()
	{
		return m_acAccountData;
	}
}
