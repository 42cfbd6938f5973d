/*
 * Models an orderable article with its base price and, once assigned, option groups whose checked
 * options add to that price. It is built from server JSON, which carries only option group ids, or
 * as a copy that duplicates groups and options with their checked state, so choices made on one
 * article do not touch the other. getTotalPrice sums the base price and checked options. toJSON
 * emits the identifying fields plus the checked options for an order.
 */
package com.Renrivo.android.slitte.data.model;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Bestellbarer Artikel mit seinen Optionsgruppen; Preise in Cent
 */
public class Article
{
	public enum SpecialArticle
	{
		NONE, LASTORDER
	}

	private long							m_lArticleId				= 0;
	private int								m_iPriceBrutto				= 0;
	private String							m_strArticleName			= null;
	private String							m_strDescription			= null;
	private long							m_lArticleGroupId			= 0;
	private long							m_lArticleAreaId			= 0;
	private long							m_lImageId					= 0;
	private ArticleImage					m_image						= null;
	private long							m_lSortId					= 0;
	private String							m_strTables					= null;
	private String							m_strArticleNo				= null;
	/**
	 * Ids from the JSON; null when the JSON had none, in which case getArticleOptionGroupIds
	 * derives them from the groups.
	 */
	private long[]							m_laArticleOptionGroupIds	= null;
	/**
	 * Null until setArticleOptionGroups is called; the JSON constructor does not fill it.
	 */
	private ArrayList<ArticleOptionGroup>	m_alArticleOptionGroups		= null;
	private boolean							m_bSelected					= false;
	private String							m_strPersonId				= null;
	private SpecialArticle					m_eSpecialArticle			= SpecialArticle.NONE;
	private int								m_iTableCheck				= 0;	// 2 = Artikel nicht fuer den Tisch erlaubt

	public Article()
	{
	}

	/**
	 * Kopier-Konstruktor; Optionsgruppen und Optionen werden mit Auswahl kopiert
	 */
	public Article(Article _article)
	{
		m_lArticleId = _article.m_lArticleId;
		m_iPriceBrutto = _article.m_iPriceBrutto;
		m_strArticleName = _article.m_strArticleName;
		m_strDescription = _article.m_strDescription;
		m_lArticleGroupId = _article.m_lArticleGroupId;
		m_lArticleAreaId = _article.m_lArticleAreaId;
		m_lImageId = _article.m_lImageId;
		// The image and the id array are shared with the source by reference; only the option
		// groups are duplicated.
		m_image = _article.m_image;
		m_lSortId = _article.m_lSortId;
		m_strTables = _article.m_strTables;
		m_strArticleNo = _article.m_strArticleNo;
		m_laArticleOptionGroupIds = _article.m_laArticleOptionGroupIds;
		m_bSelected = _article.m_bSelected;
		m_strPersonId = _article.m_strPersonId;
		m_eSpecialArticle = _article.m_eSpecialArticle;
		m_iTableCheck = _article.m_iTableCheck;
		// Deep copy through ArticleOptionGroup's copy constructor, so checking an option on the
		// copy leaves the source's total price unchanged.
		if (_article.m_alArticleOptionGroups != null)
		{
			m_alArticleOptionGroups = new ArrayList<ArticleOptionGroup>();
			for (ArticleOptionGroup group : _article.m_alArticleOptionGroups)
				m_alArticleOptionGroups.add(new ArticleOptionGroup(group));
		}
	}

	/**
	 * Konstruktor aus den JSON-Daten des Servers
	 */
	public Article(JSONObject _jsonArticle)
	{
		// Missing numbers become 0; ArticleAreaID is not read here and stays 0.
		m_lArticleId = _jsonArticle.optLong("ArticleID");
		m_iPriceBrutto = _jsonArticle.optInt("PriceBrutto");
		m_strArticleName = _jsonArticle.isNull("ArticleName") ? null : _jsonArticle.optString("ArticleName");
		m_strDescription = _jsonArticle.isNull("Description") ? null : _jsonArticle.optString("Description");
		m_lArticleGroupId = _jsonArticle.optLong("ArticleGroupID");
		m_lImageId = _jsonArticle.optLong("ImageID");
		m_lSortId = _jsonArticle.optLong("SortID");
		m_strTables = _jsonArticle.isNull("Tables") ? null : _jsonArticle.optString("Tables");
		m_strArticleNo = _jsonArticle.isNull("ArticleNo") ? null : _jsonArticle.optString("ArticleNo");

		// Each id is read with optLong, so a non-numeric entry becomes 0.
		JSONArray jsonIds = _jsonArticle.optJSONArray("ArticleOptionGroupIDs");
		if (jsonIds != null)
		{
			m_laArticleOptionGroupIds = new long[jsonIds.length()];
			for (int i = 0; i < jsonIds.length(); i++)
				m_laArticleOptionGroupIds[i] = jsonIds.optLong(i);
		}
	}

	/**
	 * Aufklappbar, wenn es Optionen, eine Beschreibung oder Tischnummern gibt
	 */
	public boolean canExpand()
	{
		// True with at least one option group, or with a non-empty description or tables text.
		return (m_alArticleOptionGroups != null && m_alArticleOptionGroups.size() > 0) || !TextUtils.isEmpty(m_strDescription) || !TextUtils.isEmpty(m_strTables);
	}

	/**
	 * Preis des Artikels inkl. der gewaehlten Optionen
	 *
	 * @param _bWithoutOptions nur der Artikelpreis
	 */
	public int getTotalPrice(boolean _bWithoutOptions)
	{
		// Example: base 350 with checked options of 50 and 100 gives 500; with _bWithoutOptions
		// the result is just 350.
		int iPrice = m_iPriceBrutto;
		if (!_bWithoutOptions && m_alArticleOptionGroups != null)
		{
			for (ArticleOptionGroup group : m_alArticleOptionGroups)
			{
				// Groups without an option list are skipped here and in toJSON.
				if (group.getOptions() == null)
					continue;
				for (ArticleOption option : group.getOptions())
				{
					if (option.isChecked())
						iPrice += option.getPriceBrutto();
				}
			}
		}
		return iPrice;
	}

	/**
	 * JSON fuer Bestellung; gleiche Artikel mit gleichen Optionen ergeben denselben Text (Warenkorb-Schluessel)
	 */
	public JSONObject toJSON()
	{
		JSONObject retval = new JSONObject();
		try
		{
			// A null ArticleNo, name or PersonID passed to put removes that key, so the key is
			// absent from the output.
			retval.put("ArticleID", m_lArticleId);
			retval.put("ArticleNo", m_strArticleNo);
			retval.put("ArticleName", m_strArticleName);
			retval.put("PriceBrutto", m_iPriceBrutto);
			retval.put("PersonID", m_strPersonId);

			// Entries follow group order, then option order within each group; each one repeats
			// its group id.
			JSONArray jsonOptions = new JSONArray();
			if (m_alArticleOptionGroups != null)
			{
				for (ArticleOptionGroup group : m_alArticleOptionGroups)
				{
					if (group.getOptions() == null)
						continue;
					for (ArticleOption option : group.getOptions())
					{
						if (option.isChecked())
						{
							JSONObject jsonOption = new JSONObject();
							jsonOption.put("ArticleOptionGroupID", group.getArticleOptionGroupId());
							jsonOption.put("ArticleOptionID", option.getArticleOptionId());
							jsonOption.put("ArticleOptionName", option.getArticleOptionName());
							jsonOption.put("PriceBrutto", option.getPriceBrutto());
							jsonOptions.put(jsonOption);
						}
					}
				}
			}
			retval.put("ArticleOptions", jsonOptions);
		}
		catch (JSONException e)
		{
			// On a JSONException the partly filled object is returned.
			e.printStackTrace();
		}
		return retval;
	}

	public long getArticleId()
	{
		return m_lArticleId;
	}

	public void setArticleId(long _lArticleId)
	{
		m_lArticleId = _lArticleId;
	}

	public int getPriceBrutto()
	{
		return m_iPriceBrutto;
	}

	public void setPriceBrutto(int _iPriceBrutto)
	{
		m_iPriceBrutto = _iPriceBrutto;
	}

	public String getArticleName()
	{
		return m_strArticleName;
	}

	public void setArticleName(String _strArticleName)
	{
		m_strArticleName = _strArticleName;
	}

	public String getDescription()
	{
		return m_strDescription;
	}

	public void setDescription(String _strDescription)
	{
		m_strDescription = _strDescription;
	}

	public long getArticleGroupId()
	{
		return m_lArticleGroupId;
	}

	public void setArticleGroupId(long _lArticleGroupId)
	{
		m_lArticleGroupId = _lArticleGroupId;
	}

	public long getArticleAreaId()
	{
		return m_lArticleAreaId;
	}

	public void setArticleAreaId(long _lArticleAreaId)
	{
		m_lArticleAreaId = _lArticleAreaId;
	}

	public long getImageId()
	{
		return m_lImageId;
	}

	public void setImageId(long _lImageId)
	{
		m_lImageId = _lImageId;
	}

	public ArticleImage getImage()
	{
		return m_image;
	}

	public void setImage(ArticleImage _image)
	{
		m_image = _image;
	}

	public long getSortId()
	{
		return m_lSortId;
	}

	public void setSortId(long _lSortId)
	{
		m_lSortId = _lSortId;
	}

	public String getTables()
	{
		return m_strTables;
	}

	public void setTables(String _strTables)
	{
		m_strTables = _strTables;
	}

	public String getArticleNo()
	{
		return m_strArticleNo;
	}

	public void setArticleNo(String _strArticleNo)
	{
		m_strArticleNo = _strArticleNo;
	}

	/**
	 * IDs der Optionsgruppen; ohne gesetzte IDs die der zugeordneten Gruppen
	 */
	public long[] getArticleOptionGroupIds()
	{
		// Stored ids win even if groups were set later; otherwise ids are taken from the groups in
		// list order, and null is returned when neither exists.
		if (m_laArticleOptionGroupIds == null && m_alArticleOptionGroups != null)
		{
			long[] laIds = new long[m_alArticleOptionGroups.size()];
			for (int i = 0; i < laIds.length; i++)
				laIds[i] = m_alArticleOptionGroups.get(i).getArticleOptionGroupId();
			return laIds;
		}
		return m_laArticleOptionGroupIds;
	}

	public ArrayList<ArticleOptionGroup> getArticleOptionGroups()
	{
		// Returns the live list, so changes to it affect both price and JSON.
		return m_alArticleOptionGroups;
	}

	public void setArticleOptionGroups(ArrayList<ArticleOptionGroup> _alArticleOptionGroups)
	{
		m_alArticleOptionGroups = _alArticleOptionGroups;
	}

	public boolean isSelected()
	{
		return m_bSelected;
	}

	public void setSelected(boolean _bSelected)
	{
		m_bSelected = _bSelected;
	}

	public String getPersonId()
	{
		return m_strPersonId;
	}

	public void setPersonId(String _strPersonId)
	{
		m_strPersonId = _strPersonId;
	}

	public SpecialArticle getSpecialArticle()
	{
		return m_eSpecialArticle;
	}

	public int getTableCheck()
	{
		return m_iTableCheck;
	}

}
