/*
 * Groups article options under one id, name, type and mandatory flag, and owns the option list,
 * with each option pointing back to it. It is built from server JSON including its options, or
 * copied together with copies of all options and their checked state. The type comes from an
 * integer used as an index into OptionGroupType.
 */
package com.Renrivo.android.slitte.data.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Optionsgruppe eines Artikels; Combobox = hoechstens eine Option waehlbar
 */
public class ArticleOptionGroup
{
	// in der Datenbank als Ordinal gespeichert
	public enum OptionGroupType
	{
		/**
		 * Order matters: OptionType 0 selects checkbox and 1 combobox.
		 */
		OptionGroupTypeCheckbox, OptionGroupTypeCombobox
	}

	private int							m_iArticleOptionGroupId		= 0;
	private String						m_strArticleOptionGroupName	= null;
	private OptionGroupType				m_eOptionGroupType			= OptionGroupType.OptionGroupTypeCheckbox;
	private boolean						m_bMandatoryFlag			= false;
	/**
	 * Starts empty rather than null, but setOptions may replace it with null, which Article's
	 * loops skip.
	 */
	private ArrayList<ArticleOption>	m_alOptions					= new ArrayList<ArticleOption>();

	public ArticleOptionGroup()
	{
	}

	/**
	 * Konstruktor aus den JSON-Daten des Servers (inkl. "ArticleOptions")
	 */
	public ArticleOptionGroup(JSONObject _jsonGroup)
	{
		m_iArticleOptionGroupId = _jsonGroup.optInt("ArticleOptionGroupID");
		m_strArticleOptionGroupName = _jsonGroup.isNull("ArticleOptionGroupName") ? null : _jsonGroup.optString("ArticleOptionGroupName");
		// Out-of-range values such as 5 or -1 keep the checkbox default.
		int iType = _jsonGroup.optInt("OptionType");
		if (iType >= 0 && iType < OptionGroupType.values().length)
			m_eOptionGroupType = OptionGroupType.values()[iType];
		// Any value above 0 means mandatory.
		m_bMandatoryFlag = _jsonGroup.optInt("MandatoryFlag") > 0;

		JSONArray jsonOptions = _jsonGroup.optJSONArray("ArticleOptions");
		if (jsonOptions != null)
		{
			for (int i = 0; i < jsonOptions.length(); i++)
			{
				// Passes this group's id as the fallback for options without their own.
				ArticleOption option = new ArticleOption(jsonOptions.optJSONObject(i), m_iArticleOptionGroupId);
				option.setArticleOptionGroup(this);
				m_alOptions.add(option);
			}
		}
	}

	/**
	 * Kopier-Konstruktor inkl. Optionen (mit Auswahlstatus)
	 */
	public ArticleOptionGroup(ArticleOptionGroup _group)
	{
		m_iArticleOptionGroupId = _group.m_iArticleOptionGroupId;
		m_strArticleOptionGroupName = _group.m_strArticleOptionGroupName;
		m_eOptionGroupType = _group.m_eOptionGroupType;
		m_bMandatoryFlag = _group.m_bMandatoryFlag;
		if (_group.m_alOptions != null)
		{
			for (ArticleOption option : _group.m_alOptions)
			{
				// Each option is copied and linked to the new group, so the copy shares no option
				// objects with the source.
				ArticleOption copy = new ArticleOption(option);
				copy.setArticleOptionGroup(this);
				m_alOptions.add(copy);
			}
		}
	}

	public int getArticleOptionGroupId()
	{
		return m_iArticleOptionGroupId;
	}

	public void setArticleOptionGroupId(int _iArticleOptionGroupId)
	{
		m_iArticleOptionGroupId = _iArticleOptionGroupId;
	}

	public String getArticleOptionGroupName()
	{
		return m_strArticleOptionGroupName;
	}

	public void setArticleOptionGroupName(String _strArticleOptionGroupName)
	{
		m_strArticleOptionGroupName = _strArticleOptionGroupName;
	}

	public OptionGroupType getOptionGroupType()
	{
		return m_eOptionGroupType;
	}

	public void setOptionGroupType(OptionGroupType _eOptionGroupType)
	{
		m_eOptionGroupType = _eOptionGroupType;
	}

	public boolean getMandatoryFlag()
	{
		return m_bMandatoryFlag;
	}

	public void setMandatoryFlag(boolean _bMandatoryFlag)
	{
		m_bMandatoryFlag = _bMandatoryFlag;
	}

	public ArrayList<ArticleOption> getOptions()
	{
		return m_alOptions;
	}

	public void setOptions(ArrayList<ArticleOption> _alOptions)
	{
		// Options passed in are not linked back to this group.
		m_alOptions = _alOptions;
	}
}
