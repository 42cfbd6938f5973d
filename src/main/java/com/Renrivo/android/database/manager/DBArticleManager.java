/*
 * Stores a product catalogue in SQLite and rebuilds model objects from it. The catalogue has
 * areas, article groups, articles, option groups with their options, images, and a table linking
 * articles to option groups. Writers turn a model or JSON object into ContentValues and insert
 * them with replace-on-conflict. Some writers first delete dependent rows, so the child set is
 * replaced rather than added to. Readers call open(), query through getDataset, and map cursor
 * rows into models. Article reads run further queries to attach the image and each option group
 * with its options. One instance is shared through the static INSTANCE field.
 */
package com.Renrivo.android.database.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.LongSparseArray;

import com.Renrivo.android.helpers.Logger;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Article;
import com.Renrivo.android.slitte.data.model.ArticleGroup;
import com.Renrivo.android.slitte.data.model.ArticleImage;
import com.Renrivo.android.slitte.data.model.ArticleOption;
import com.Renrivo.android.slitte.data.model.ArticleOptionGroup;
import com.Renrivo.android.slitte.utils.Preferences;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DBArticleManager extends DBBaseManager
{

	/**
	 * Several WHERE clauses below spell "articles" and "articlegroups" as literal text inside
	 * subqueries, so these values must stay the same as those literals.
	 */
	public static final String ARTICLEAREA_TABLE = "articleareas";
	public static final String ARTICLEGROUP_TABLE = "articlegroups";
	public static final String ARTICLE_TABLE = "articles";
	public static final String ARTICLE_OPTIONGROUP_TABLE = "articles_optiongroups";
	public static final String OPTIONGROUP_TABLE = "optiongroups";
	public static final String OPTION_TABLE = "options";
	public static final String IMAGE_TABLE = "images";


	/**
	 * Created lazily by getInstance and set back to null by clearInstance; the next getInstance
	 * call then builds a fresh manager.
	 */
	public static DBArticleManager INSTANCE;

	//////////////////////// SQL-Methoden //////////////////////////
	@Override
	public void onCreateTable(SQLiteDatabase _database)
	{
		Logger.enter();

		// Every entity table gets a unique index on _id; that index is what makes the
		// CONFLICT_REPLACE inserts below overwrite a row with the same id instead of adding a
		// duplicate.
		_database.execSQL("CREATE TABLE IF NOT EXISTS " + ARTICLEAREA_TABLE + " (_id long, name text, sortid long, imageid long, hiddenflag integer)");
		_database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS "+ARTICLEAREA_TABLE+"_INDEX ON " + ARTICLEAREA_TABLE + "(_id)");
		_database.execSQL("CREATE TABLE IF NOT EXISTS " + ARTICLE_TABLE + " (_id long, pricebrutto integer, articlename text, description text, articlegroupid long, imageid long, sortid long, tables text, articleno text)");
		_database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS "+ARTICLE_TABLE+"_INDEX ON " + ARTICLE_TABLE + "(_id)");
		_database.execSQL("CREATE TABLE IF NOT EXISTS " + ARTICLEGROUP_TABLE + " (_id long, articlegroupname text, sortid long, lastarticleid long, articleareaid long, hiddenflag integer)");
		_database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS "+ARTICLEGROUP_TABLE+"_INDEX ON " + ARTICLEGROUP_TABLE + "(_id)");
		_database.execSQL("CREATE TABLE IF NOT EXISTS " + OPTIONGROUP_TABLE + " (_id long, articleoptiongroupname text, optiontype integer, mandatoryflag integer)");
		_database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS "+OPTIONGROUP_TABLE+"_INDEX ON " + OPTIONGROUP_TABLE + "(_id)");
		_database.execSQL("CREATE TABLE IF NOT EXISTS " + OPTION_TABLE + " (_id long, articleoptiongroupid long, pricebrutto integer, articleoptionname text, checked integer)");
		_database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS "+OPTION_TABLE+"_INDEX ON " + OPTION_TABLE + "(_id)");
		// The link table has no _id; its unique index on the pair means adding the same
		// article/option-group pair twice leaves one row.
		_database.execSQL("CREATE TABLE IF NOT EXISTS " + ARTICLE_OPTIONGROUP_TABLE + " (articleid long, articleoptiongroupid long)");
		_database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS "+ARTICLE_OPTIONGROUP_TABLE+"_INDEX ON " + ARTICLE_OPTIONGROUP_TABLE + "(articleid, articleoptiongroupid)");
		_database.execSQL("CREATE TABLE IF NOT EXISTS " + IMAGE_TABLE + " (_id long, serverimagepath text, timestamp integer, downloaded integer)");
		_database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS "+IMAGE_TABLE+"_INDEX ON " + IMAGE_TABLE + "(_id)");
	}

	/**
	 * Ignores the old version number: every table is dropped and recreated empty, and a preference
	 * flag is then set to true so the rest of the app can see that the article data was wiped.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase _database, int _oldVersion)
	{
		Logger.enter();
		_database.execSQL("DROP TABLE IF EXISTS " + ARTICLE_TABLE);
		_database.execSQL("DROP TABLE IF EXISTS " + OPTIONGROUP_TABLE);
		_database.execSQL("DROP TABLE IF EXISTS " + OPTION_TABLE);
		_database.execSQL("DROP TABLE IF EXISTS " + ARTICLEAREA_TABLE);
		_database.execSQL("DROP TABLE IF EXISTS " + ARTICLEGROUP_TABLE);
		_database.execSQL("DROP TABLE IF EXISTS " + ARTICLE_OPTIONGROUP_TABLE);
		_database.execSQL("DROP TABLE IF EXISTS " + IMAGE_TABLE);
		onCreateTable(_database);
		Preferences.setPreference(SlitteApp.getAppContext(), "PREF_DB_ARTICLE_RESET", true);
	}

	//////////////////////// DBArticleManager Methoden //////////////////////////
	public static DBArticleManager getInstance()
	{
		// Reuses the existing instance once one exists.
		if (INSTANCE == null)
			INSTANCE = new DBArticleManager();
		return INSTANCE;
	}

	/**
	 * Clears the static field even though this is an instance method; managers already handed out
	 * keep working.
	 */
	public void clearInstance()
	{
		INSTANCE = null;
	}

///////////////////////// Fügen Methoden ////////////////////////

	public boolean addArticle(Article _article)
	{
		Logger.enter();

		// Every article column except none is written here, so a replace leaves no stale column
		// values from an earlier row.
		ContentValues cvArticle = new ContentValues();
		cvArticle.put("_id", _article.getArticleId());
		cvArticle.put("pricebrutto", _article.getPriceBrutto());
		cvArticle.put("articlename", _article.getArticleName());
		cvArticle.put("description", _article.getDescription());
		cvArticle.put("articlegroupid", _article.getArticleGroupId());
		cvArticle.put("imageid", _article.getImageId());
		cvArticle.put("sortid", _article.getSortId());
		cvArticle.put("tables", _article.getTables());
		cvArticle.put("articleno", _article.getArticleNo());

		open();
		// If database is null or closed, the insert is skipped by short-circuit and the else
		// branch reports failure; insertWithOnConflict returns -1 when the insert fails.
		if((database != null && database.isOpen()) && database.insertWithOnConflict(ARTICLE_TABLE, null, cvArticle, SQLiteDatabase.CONFLICT_REPLACE) != -1)
		{
			// Removes all existing links of this article before re-adding them, so the stored
			// option groups match the article exactly. For example, links (7,3) and (7,5) followed
			// by a new list {5} leave only (7,5).
			del(ARTICLE_OPTIONGROUP_TABLE, "articleid=" + _article.getArticleId());
			long[] lOptionGroupIds = _article.getArticleOptionGroupIds();
			// A null id array leaves the article with no links at all, because the delete above
			// has already run.
			if(lOptionGroupIds != null)
			{
				for (int j = 0; j < _article.getArticleOptionGroupIds().length; j++)
				{
					// Stops at the first failed link and returns false; the article row and any
					// links inserted before it stay written, since no transaction wraps these
					// steps.
					if (!addArticle_OptionGroup(_article.getArticleId(), lOptionGroupIds[j]))
						return false;
				}
			}
		}
		else
		{
			Logger.e("Fehler beim Hinzufuegen des Articles!");
			return false;
		}
		return true;
	}

	public boolean addArticleOptionGroup(ArticleOptionGroup _articleOptionGroup)
	{
		Logger.enter();
		open();
		ContentValues cvArticleOptionGroup = new ContentValues();
		cvArticleOptionGroup.put("_id", _articleOptionGroup.getArticleOptionGroupId());
		cvArticleOptionGroup.put("articleoptiongroupname", _articleOptionGroup.getArticleOptionGroupName());
		// Stores the enum ordinal; fillArticleOptionGroupFromCursor maps it back with
		// values()[ordinal], so the order of OptionGroupType constants must not change.
		cvArticleOptionGroup.put("optiontype", _articleOptionGroup.getOptionGroupType().ordinal());
		cvArticleOptionGroup.put("mandatoryflag", _articleOptionGroup.getMandatoryFlag());

		open();
		// Deletes all options of this group before inserting the current list, so options dropped
		// from the group vanish from the table.
		del(OPTION_TABLE, "articleoptiongroupid=" + _articleOptionGroup.getArticleOptionGroupId());
		ArrayList<ArticleOption> alOptions = _articleOptionGroup.getOptions();
		if(alOptions != null)
		{
			for (int i = 0; i < alOptions.size(); i++)
			{
				ArticleOption articleOption = alOptions.get(i);
				ContentValues cvArticleOption = new ContentValues();
				cvArticleOption.put("_id", articleOption.getArticleOptionId());
				cvArticleOption.put("articleoptiongroupid", articleOption.getArticleOptionGroupId());
				cvArticleOption.put("pricebrutto", articleOption.getPriceBrutto());
				cvArticleOption.put("articleoptionname", articleOption.getArticleOptionName());
				cvArticleOption.put("checked", articleOption.isChecked() ? 1 : 0);

				// Only an insert that actually runs and fails returns false; with a null or closed
				// database the condition is false and the loop carries on.
				if((database != null && database.isOpen()) && database.insertWithOnConflict(OPTION_TABLE, null, cvArticleOption, SQLiteDatabase.CONFLICT_REPLACE) == -1)
				{
					Logger.e("Fehler beim Hinzufuegen der ArticleOption!");
					return false;
				}
			}
		}
		// The group row is written after its options; if an option insert failed, the method has
		// already returned, leaving the options deleted and partly reinserted but the group row
		// unchanged.
		open();
		if((database != null && database.isOpen()) && database.insertWithOnConflict(OPTIONGROUP_TABLE, null, cvArticleOptionGroup, SQLiteDatabase.CONFLICT_REPLACE) != -1)
		{
			return true;
		}
		else
		{
			Logger.e("Fehler beim Hinzufuegen der ArticleOptionGroup!");
			return false;
		}

	}

	/**
	 * Writes one article-to-option-group link; because of the unique index on the pair, repeating
	 * a pair leaves one row.
	 */
	public boolean addArticle_OptionGroup(long _lArticleId, long _lOptionGroupId)
	{
		Logger.enter();
		ContentValues cvArticleOptionGroup = new ContentValues();
		cvArticleOptionGroup.put("articleid", _lArticleId);
		cvArticleOptionGroup.put("articleoptiongroupid", _lOptionGroupId);

		open();
		if((database != null && database.isOpen()) && database.insertWithOnConflict(ARTICLE_OPTIONGROUP_TABLE, null, cvArticleOptionGroup, SQLiteDatabase.CONFLICT_REPLACE) != -1)
			return true;
		else
		{
			Logger.e("Fehler beim Hinzufuegen der Article - ArticleOptionGroup-Verknuepfung!");
			return false;
		}
	}

	/**
	 * Returns null both when no row matches and on error; only the log line differs. Outside the
	 * pro build a hidden group is filtered out and so also yields null.
	 */
	public ArticleGroup getArticleGroup(long _lArticleGroupId)
	{
		Logger.enter();
		Cursor cursor = null;

		String hiddenString = "";
		if(!SlitteApp.isSlittePro())
			hiddenString = "AND hiddenflag=0";

		try
		{
			open();

			cursor = getDataset(ARTICLEGROUP_TABLE,
					"*",
					"WHERE _id=" + _lArticleGroupId + " "+hiddenString,
					null, false,
					1);
			if(cursor != null)
			{
				if(cursor.moveToFirst())
					return fillArticleGroupFromCursor(cursor);
				else
					return null;
			}
			else
				Logger.e("Cursor ist null!");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		Logger.e("Fehler beim Abrufen der Artikelgruppe!");
		return null;
	}

	/**
	 * Returns only groups that have at least one article, ordered by sortid, or null when none
	 * match. For example, area 4 with the flag set in the non-pro build gives "WHERE
	 * (articleareaid=4 OR articleareaid=0) AND _id IN (SELECT articlegroupid FROM articles) AND
	 * hiddenflag=0".
	 */
	public ArrayList<ArticleGroup> getArticleGroups(long _lArticleAreaId, boolean _bLoadArticleGroupsWithoutArticleArea)
	{
		Logger.enter();
		Cursor cursor = null;
		ArrayList<ArticleGroup> alArticleGroups;

		open();
		String strHidden = "";
		if(!SlitteApp.isSlittePro())
			strHidden = "AND hiddenflag=0";
		String strWhere = "";
		if(_bLoadArticleGroupsWithoutArticleArea)
			strWhere = "WHERE (articleareaid=" + _lArticleAreaId + " OR articleareaid=0) AND _id IN (SELECT articlegroupid FROM articles)";
		else
			strWhere = "WHERE articleareaid=" + _lArticleAreaId + " AND _id IN (SELECT articlegroupid FROM articles)";

		try
		{
			cursor = getDataset(ARTICLEGROUP_TABLE,
					"*",
					strWhere + " " + strHidden,
					"sortid",
					true,
					0);
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					alArticleGroups = new ArrayList<>();
					do
					{
						ArticleGroup articleGroup = fillArticleGroupFromCursor(cursor);
						alArticleGroups.add(articleGroup);
					}
					while(cursor.moveToNext());
					return alArticleGroups;
				}
				else
					return null;
			}
			else
			{
				Logger.e("Fehler beim Abrufen der ArticleGroups!");
				return null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		Logger.e("Fehler beim Abrufen der ArticleGroups!");
		return null;
	}

	/**
	 * Maps area id to name, ordered by sortid. It never returns null: with no rows or on error the
	 * map is empty.
	 */
	public LongSparseArray<String> getArticleAreas()
	{
		Logger.enter();
		LongSparseArray<String> retval = new LongSparseArray<>();
		Cursor cursor = null;

		open();
		String hiddenString = "";
		if(!SlitteApp.isSlittePro())
			hiddenString = "WHERE hiddenflag=0";

		try
		{
			cursor = getDataset(ARTICLEAREA_TABLE,
					"_id, name",
					hiddenString,
					"sortid",
					true,
					0);

			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					do
					{
						long lId = -1;
						String strName = null;

						if(cursor.getColumnIndex("_id") != -1)
							lId = cursor.getLong(cursor.getColumnIndex("_id"));
						if(cursor.getColumnIndex("name") != -1)
							strName = cursor.getString(cursor.getColumnIndex("name"));

						// Rows with an id of 0 or less, or with a null name, are left out of the
						// map.
						if(lId > 0 && strName != null)
							retval.put(lId, strName);
					}
					while(cursor.moveToNext());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		return retval;
	}

	/**
	 * Builds one mixed list. Areas come first, as ArticleGroup objects with articleAreaId -1.
	 * Groups with articleareaid 0 follow. An area is listed only if one of its groups has
	 * articles, and outside the pro build the hidden filter applies both to those groups and to
	 * the area itself.
	 */
	public ArrayList<ArticleGroup> getArticleAreasAndArticleGroupsWithoutArticleArea()
	{
		Logger.enter();
		Cursor cursor = null;
		ArrayList<ArticleGroup> alArticleGroups = new ArrayList<>();

		open();
		String hiddenString = "";
		if(!SlitteApp.isSlittePro())
			hiddenString = "AND hiddenflag=0";

		try
		{
			/* Artikelbereiche abrufen */
			cursor = getDataset(ARTICLEAREA_TABLE,
					"*",
					"WHERE _id IN (SELECT articleareaid FROM articlegroups WHERE _id IN (SELECT articlegroupid FROM articles) " + hiddenString + ") " + hiddenString,
					"sortid",
					true,
					0);
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					do
					{
						// An area row has no articleareaid column, so fillArticleGroupFromCursor
						// takes its area branch, reading name and imageid.
						ArticleGroup articleGroup = fillArticleGroupFromCursor(cursor);
						alArticleGroups.add(articleGroup);
					}
					while(cursor.moveToNext());
				}
				// Closes the first cursor before the variable is reused; the finally block only
				// sees the second one.
				if(cursor != null)
					cursor.close();
			}

			/* Artikelgruppen ohne Artikelbereich abrufen */

			cursor = getDataset(ARTICLEGROUP_TABLE,
					"*",
					"WHERE articleareaid=0 AND _id IN (SELECT articlegroupid FROM articles) " + hiddenString,
					"sortid",
					true,
					0);
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					do
					{
						ArticleGroup articleGroup = fillArticleGroupFromCursor(cursor);
						alArticleGroups.add(articleGroup);
					}
					while(cursor.moveToNext());
				}
			}
			// Returns null rather than an empty list when neither query found anything.
			if(alArticleGroups == null || alArticleGroups.isEmpty())
				return null;
			else
				return alArticleGroups;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		return null;
	}

	/**
	 * Returns the article with its image and option groups attached, or null when the id is
	 * unknown or the read fails.
	 */
	public Article getArticle(long _lArticleId)
	{
		Logger.enter();

		Cursor cursor = null;
		try
		{
			open();
			cursor = getDataset(ARTICLE_TABLE,
					"*",
					"WHERE _id=" + _lArticleId,
					null, false,
					1);
			if(cursor != null)
			{
				if(cursor.moveToFirst())
				{
					return fillArticleFromCursor(cursor);
				}
				else
				{
					return null;
				}
			}
			else
				Logger.e("Cursor ist null!");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		Logger.e("Fehler beim Abrufen des Artikels!");
		return null;
	}

	/**
	 * Returns the group's articles ordered by sortid, with _iLimit handed to getDataset, or null
	 * for a null group, no rows or an error.
	 */
	public ArrayList<Article> getArticles(ArticleGroup _articleGroup, int _iLimit)
	{
		Logger.enter();

		ArrayList<Article> alArticles;
		if(_articleGroup == null)
		{
			Logger.e("ArticleGroup == null");
			return null;
		}
		else
		{
			Cursor cursor = null;
			long lArticleAreaId = _articleGroup.getArticleAreaId();
			try
			{
				open();
				cursor = getDataset(ARTICLE_TABLE,
						"*",
						"WHERE articlegroupid=" + _articleGroup.getId(),
						"sortid",
						true,
						_iLimit);
				if(cursor != null)
				{
					if(cursor.moveToFirst())
					{
						alArticles = new ArrayList<>();
						do
						{
							Article article = fillArticleFromCursor(cursor);
							// The articles table has no area column, so each article takes the
							// area id from the group it was loaded through.
							article.setArticleAreaId(lArticleAreaId);
							alArticles.add(article);
						}
						while(cursor.moveToNext());
						return alArticles;
					}
					else
						return null;
				}
				else
				{
					Logger.e("Fehler beim Abrufen der Article!");
					return null;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if(cursor != null)
					cursor.close();
			}
			Logger.e("Fehler beim Abrufen der Article!");
			return null;
		}
	}

	/**
	 * REPLACE deletes the conflicting row before inserting, so lastarticleid is not written here
	 * and is not kept from the old row.
	 */
	public boolean addArticleGroup(ArticleGroup _articleGroup)
	{
		Logger.enter();

		ContentValues cvArticleGroup = new ContentValues();
		cvArticleGroup.put("_id", _articleGroup.getId());
		cvArticleGroup.put("articlegroupname", _articleGroup.getName());
		cvArticleGroup.put("sortid", _articleGroup.getSortId());
		cvArticleGroup.put("articleareaid", _articleGroup.getArticleAreaId());
		cvArticleGroup.put("hiddenflag", _articleGroup.isHidden() ? 1 : 0);

		open();
		if((database != null && database.isOpen()) && database.insertWithOnConflict(ARTICLEGROUP_TABLE, null, cvArticleGroup, SQLiteDatabase.CONFLICT_REPLACE) != -1)
			return true;
		else
		{
			Logger.e("Fehler beim Hinzufuegen der Articlegroup!");
			return false;
		}
	}

	/**
	 * JSON keys that are missing fall back to 0, or null for the name. Nothing is written unless
	 * ID is above 0. A JSONException, for example from a value of the wrong type, ends in false.
	 */
	public boolean addArticleArea(JSONObject _jsonArticleArea)
	{
		ContentValues cv = new ContentValues();
		open();
		try
		{
			long lId = 0;
			if(_jsonArticleArea.has("ID"))
				lId = _jsonArticleArea.getLong("ID");
			cv.put("_id", lId);

			String strName = null;
			if(_jsonArticleArea.has("Name"))
				strName = _jsonArticleArea.getString("Name");
			cv.put("name", strName);

			long lSortID = 0;
			if(_jsonArticleArea.has("SortID"))
				lSortID = _jsonArticleArea.getLong("SortID");
			cv.put("sortid", lSortID);

			long lImageID = 0;
			if(_jsonArticleArea.has("ImageID"))
				lImageID = _jsonArticleArea.getLong("ImageID");
			cv.put("imageid", lImageID);

			int iHiddenFlag = 0;
			if(_jsonArticleArea.has("HiddenFlag"))
				iHiddenFlag = _jsonArticleArea.getInt("HiddenFlag");
			cv.put("hiddenflag", iHiddenFlag);

			if(lId > 0 && ((database != null && database.isOpen()) && database.insertWithOnConflict(ARTICLEAREA_TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1))
				return true;

		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		Logger.e("Fehler beim Hinzufuegen der ArticleArea!");
		return false;
	}

	/**
	 * Tells the two row kinds apart by the articleareaid column: group rows have it, while area
	 * rows from the area table do not. An area becomes a group carrying the area's name and image
	 * id, with area id -1. A closed cursor yields an empty object.
	 */
	private ArticleGroup fillArticleGroupFromCursor(Cursor _cursor)
	{
		ArticleGroup articleGroup = new ArticleGroup();

		if(!_cursor.isClosed())
		{
			if(_cursor.getColumnIndex("articleareaid") != -1)
			{
				articleGroup.setId(_cursor.getLong(_cursor.getColumnIndex("_id")));
				articleGroup.setName(_cursor.getString(_cursor.getColumnIndex("articlegroupname")));
				articleGroup.setSortId(_cursor.getInt(_cursor.getColumnIndex("sortid")));
				articleGroup.setLastArticleId(_cursor.getLong(_cursor.getColumnIndex("lastarticleid")));
				articleGroup.setArticleAreaId(_cursor.getLong(_cursor.getColumnIndex("articleareaid")));
			}
			else
			{
				articleGroup.setId(_cursor.getLong(_cursor.getColumnIndex("_id")));
				articleGroup.setName(_cursor.getString(_cursor.getColumnIndex("name")));
				articleGroup.setAreaImageId(_cursor.getLong(_cursor.getColumnIndex("imageid")));
				articleGroup.setArticleAreaId(-1L);
			}
		}
		return articleGroup;
	}

	/**
	 * Reads the option-group columns from the current row of the join cursor, then runs a separate
	 * query for the group's options. The _id value is read as an int.
	 */
	private ArticleOptionGroup fillArticleOptionGroupFromCursor(Cursor _cursor)
	{
		ArticleOptionGroup articleOptionGroup = new ArticleOptionGroup();

		int iCursorColumnIndex = _cursor.getColumnIndex("_id");
		if(iCursorColumnIndex != -1)
			articleOptionGroup.setArticleOptionGroupId(_cursor.getInt(iCursorColumnIndex));

		iCursorColumnIndex = _cursor.getColumnIndex("articleoptiongroupname");
		if(iCursorColumnIndex != -1)
			articleOptionGroup.setArticleOptionGroupName(_cursor.getString(iCursorColumnIndex));
		iCursorColumnIndex = _cursor.getColumnIndex("optiontype");
		if(iCursorColumnIndex != -1)
			articleOptionGroup.setOptionGroupType(ArticleOptionGroup.OptionGroupType.values()[_cursor.getInt(iCursorColumnIndex)]);
		iCursorColumnIndex = _cursor.getColumnIndex("mandatoryflag");
		if(iCursorColumnIndex != -1)
			articleOptionGroup.setMandatoryFlag(_cursor.getInt(iCursorColumnIndex) > 0);

		articleOptionGroup.setOptions(fillArticleOptionsFromCursor(articleOptionGroup));

		return articleOptionGroup;
	}

	/**
	 * Despite its name, this runs its own query on the options table by group id and does not call
	 * open(), so the caller must already have the database open. It returns an empty list when
	 * there are no options or the read fails.
	 */
	private ArrayList<ArticleOption> fillArticleOptionsFromCursor(ArticleOptionGroup _optionGroup)
	{
		ArrayList<ArticleOption> retval = new ArrayList<>();
		if(_optionGroup == null)
			return retval;
		Cursor optionCursor = null;
		try
		{
			optionCursor = getDataset(
					OPTION_TABLE,
					"*",
					"WHERE articleoptiongroupid=" + _optionGroup.getArticleOptionGroupId(),
					null,
					false,
					0
			);
			if(optionCursor != null)
			{
				if(optionCursor.moveToFirst())
				{
					int iNumberOfOptions = optionCursor.getCount();

					do
					{
						int iPosition = optionCursor.getPosition();
						ArticleOption articleOption = new ArticleOption(optionCursor);
						articleOption.setArticleOptionGroup(_optionGroup);

						// Picks a list background by position. For example, with three options,
						// position 0 gets bg_top, 1 gets bg_middle and 2 gets bg_bottom; a single
						// option gets bg_full.
						if(iNumberOfOptions > 1)
						{
							if(iPosition == 0)
								articleOption.setListViewBackgroundId(R.drawable.bg_top);
							else if(iPosition == iNumberOfOptions - 1)
								articleOption.setListViewBackgroundId(R.drawable.bg_bottom);
							else
								articleOption.setListViewBackgroundId(R.drawable.bg_middle);
						}
						else
							articleOption.setListViewBackgroundId(R.drawable.bg_full);

						retval.add(articleOption);
					}
					while(optionCursor.moveToNext());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(optionCursor != null)
				optionCursor.close();
		}

		return retval;
	}

	/**
	 * Each column is read only if the cursor has it, so a cursor selecting only some columns
	 * leaves the others at the defaults of new Article(). The image lookup and the option-group
	 * join are extra queries, made once for each article.
	 */
	private Article fillArticleFromCursor(Cursor _cursor)
	{
		Cursor optionGroupIdCursor = null;
		Article art = new Article();

		int iCursorColumnIndex = _cursor.getColumnIndex("_id");
		if(iCursorColumnIndex != -1)
			art.setArticleId(_cursor.getLong(iCursorColumnIndex));
		iCursorColumnIndex = _cursor.getColumnIndex("pricebrutto");
		if(iCursorColumnIndex != -1)
			art.setPriceBrutto(_cursor.getInt(iCursorColumnIndex));
		iCursorColumnIndex = _cursor.getColumnIndex("articlename");
		if(iCursorColumnIndex != -1)
			art.setArticleName(_cursor.getString(iCursorColumnIndex));
		iCursorColumnIndex = _cursor.getColumnIndex("description");
		if(iCursorColumnIndex != -1)
			art.setDescription(_cursor.getString(iCursorColumnIndex));
		iCursorColumnIndex = _cursor.getColumnIndex("articlegroupid");
		if(iCursorColumnIndex != -1)
			art.setArticleGroupId(_cursor.getLong(iCursorColumnIndex));
		iCursorColumnIndex = _cursor.getColumnIndex("imageid");
		if(iCursorColumnIndex != -1)
		{
			art.setImageId(_cursor.getLong(iCursorColumnIndex));
			art.setImage(getImage(art.getImageId()));
		}
		iCursorColumnIndex = _cursor.getColumnIndex("sortid");
		if(iCursorColumnIndex != -1)
			art.setSortId(_cursor.getLong(iCursorColumnIndex));
		iCursorColumnIndex = _cursor.getColumnIndex("tables");
		if(iCursorColumnIndex != -1)
			art.setTables(_cursor.getString(iCursorColumnIndex));
		iCursorColumnIndex = _cursor.getColumnIndex("articleno");
		if(iCursorColumnIndex != -1)
			art.setArticleNo(_cursor.getString(iCursorColumnIndex));

		if(_cursor.getColumnIndex("_id") != -1)
		{
			// The clause text starts with On, not WHERE, and pairs with the Inner Join in the
			// table argument. It keeps only the link rows of this article, joined to their option
			// group by id.
			optionGroupIdCursor = getDataset(
					OPTIONGROUP_TABLE + " Inner Join " + ARTICLE_OPTIONGROUP_TABLE,
					"*",
					"On articleid==" + art.getArticleId() + " and articleoptiongroupid=_id",
					null,
					false,
					0
			);
			if(optionGroupIdCursor != null)
			{
				if(optionGroupIdCursor.moveToFirst())
				{
					// The option-group list is set only when at least one group is linked;
					// otherwise it stays as new Article() left it.
					art.setArticleOptionGroups(new ArrayList<ArticleOptionGroup>());
					do
					{
						art.getArticleOptionGroups().add(fillArticleOptionGroupFromCursor(optionGroupIdCursor));
					}
					while(optionGroupIdCursor.moveToNext());
				}
				optionGroupIdCursor.close();
			}
		}
		return art;
	}

	/**
	 * Returns null when no image has this id or the read fails.
	 */
	public ArticleImage getImage(long _lImageId)
	{
		Logger.enter();

		ArticleImage retval = null;

		Cursor cursor = null;

		open();
		try
		{
			cursor = getDataset(IMAGE_TABLE,
					"*",
					"WHERE _id=" + _lImageId,
					null, false,
					1);
			if(cursor != null)
			{
				if(cursor.moveToFirst())
					retval = fillArticleImageFromCursor(cursor);
			}
			else
				Logger.e("Cursor ist null!");

		}
		catch (Exception e)
		{
			e.printStackTrace();
			Logger.e("Fehler beim Abrufen des Bildes!");
		}
		finally
		{
			if(cursor != null)
				cursor.close();
		}
		return retval;
	}

	/**
	 * Loads the first article of the given group by sortid, reading only _id and imageid, so other
	 * article fields stay at their defaults. It returns null when the group has no articles or the
	 * database cannot be opened.
	 */
	public Article fillArticleWithImageCursor(long _lID)
	{
		Article art = null;
		Cursor cursor = null;
		Cursor optionGroupIdCursor = null;

		open();
		try
		{
			if(database != null)
			{
				// Falls back to the base-class open if the overridden open() above left the
				// database closed.
				if(!database.isOpen())
					super.open();
				if(database.isOpen())
				{
					cursor = getDataset(
							ARTICLE_TABLE,
							"_id, imageid",
							"WHERE articlegroupid=" + _lID,
							"sortid",
							true,
							1);

					if(cursor != null)
					{
						if(cursor.moveToFirst())
						{
							art = fillArticleFromCursor(cursor);
							art.setImage(getImage(art.getImageId()));

							if(cursor.getColumnIndex("_id") != -1)
							{
								optionGroupIdCursor = getDataset(
										OPTIONGROUP_TABLE + " Inner Join " + ARTICLE_OPTIONGROUP_TABLE,
										"*",
										"On articleid==" + art.getArticleId() + " and articleoptiongroupid=_id",
										null,
										false,
										0
								);
								if(optionGroupIdCursor != null)
								{
									if(optionGroupIdCursor.moveToFirst())
									{
										art.setArticleOptionGroups(new ArrayList<ArticleOptionGroup>());
										do
										{
											art.getArticleOptionGroups().add(fillArticleOptionGroupFromCursor(optionGroupIdCursor));
										}
										while(optionGroupIdCursor.moveToNext());
										optionGroupIdCursor.close();
									}
								}
							}
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(cursor != null)
				cursor.close();
			if(optionGroupIdCursor != null)
				optionGroupIdCursor.close();
		}

		return art;
	}

	/**
	 * Reads the columns by name without checking them, so it needs a cursor selecting all image
	 * columns, as getImage provides with "*".
	 */
	private ArticleImage fillArticleImageFromCursor(Cursor _cursor)
	{
		ArticleImage articleImage = new ArticleImage();

		articleImage.setImageId(_cursor.getInt(_cursor.getColumnIndex("_id")));
		articleImage.setServerImagePath(_cursor.getString(_cursor.getColumnIndex("serverimagepath")));
		articleImage.setTimeStamp(_cursor.getInt(_cursor.getColumnIndex("timestamp")));
		articleImage.setDownloaded(_cursor.getInt(_cursor.getColumnIndex("downloaded")) > 0);

		return articleImage;
	}

	/**
	 * Opens the database before delegating, so callers do not have to.
	 */
	@Override
	public int getCount(String articleTable, String _strSelect, String _strWhereString, int iLimit)
	{
		open();
		return super.getCount(articleTable, _strSelect, _strWhereString, iLimit);
	}

	/**
	 * Opens the database first; addArticle and addArticleOptionGroup rely on this when they clear
	 * old link and option rows.
	 */
	@Override
	public boolean del(String _table, String _Where)
	{
		open();
		return super.del(_table, _Where);
	}


	/**
	 * Builds an Article that carries only an image id and the image looked up for it. The image is
	 * null when the id is unknown, and all other fields keep the defaults of new Article().
	 */
	public Article fillArticleWithImageID(long areaImageId) {
		Article article = new Article();
		article.setImage(getImage(areaImageId));
		article.setImageId(areaImageId);


		return article;
	}
}
