/*
 * Keeps six SQLite tables behind content URIs. The first path segment picks a table by its
 * position in TABLES. An optional second segment replaces the caller's selection with an equality
 * test on that table's KEYS column. query uses the readable database, while insert and delete use
 * the writable one. The static add* helpers turn the model objects into ContentValues keyed by the
 * table columns, with dates passed through time() so they are stored as epoch milliseconds.
 */
package com.raldebex.madrid.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.raldebex.madrid.models.Comment;
import com.raldebex.madrid.models.Community;
import com.raldebex.madrid.models.Match;
import com.raldebex.madrid.models.Poll;
import com.raldebex.madrid.models.RssItem;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

// Copie locale des donnees de l'application : une table par rubrique, les dates en millisecondes
public class DataProvider extends ContentProvider {

	/**
	 * Every URI constant below is built from this authority, so changing it changes all of them.
	 */
	public static final String AUTHORITY = "com.raldebex.madrid.provider";

	public static final Uri URI_RSS = Uri.parse("content://" + AUTHORITY + "/rss");
	public static final Uri URI_MATCH = Uri.parse("content://" + AUTHORITY + "/matches");
	// URI_INCIDENT/<matchRef> : les incidents d'un match
	public static final Uri URI_INCIDENT = Uri.parse("content://" + AUTHORITY + "/incident");
	public static final Uri URI_POLL = Uri.parse("content://" + AUTHORITY + "/poll");
	// URI_POLLCOMMENT/<pollId> : les commentaires d'un sondage
	public static final Uri URI_POLLCOMMENT = Uri.parse("content://" + AUTHORITY + "/pollcomment");
	public static final Uri URI_COMMUNITY = Uri.parse("content://" + AUTHORITY + "/community");

	/**
	 * Column lists in CREATE TABLE order, for callers to pass as a query projection. A name
	 * missing from the table makes the query fail.
	 */
	public static final String[] projection_rss = { "title", "description",
			"link", "site", "pubDate", "image" };
	public static final String[] projection_match = { "ref", "journee", "date",
			"clubDomicile", "clubExterieur", "nbButClubDomicile",
			"nbButClubExterieur", "dateMatchReporte", "tv", "competition" };
	public static final String[] projection_incident = { "matchRef", "type",
			"info", "player", "playerOut", "minute", "team" };
	public static final String[] projection_poll = { "id", "user", "title",
			"date", "lastComment", "iLikeNum", "iDislikeNum", "iDontcareNum",
			"nbComments" };
	public static final String[] projection_pollcomment = { "id", "idPoll",
			"user", "message", "date", "link" };
	public static final String[] projection_community = { "id", "user",
			"message", "link", "date" };

	// Les tables, et la colonne que URI/<valeur> restreint a cette valeur
	private static final List<String> TABLES = Arrays.asList("rss", "matches",
			"incident", "poll", "pollcomment", "community");
	/**
	 * Index-aligned with TABLES: entry i names the column a trailing segment filters for table i.
	 * For example, index 2 (incident) uses matchRef, so .../incident/7 selects the rows where
	 * matchRef = '7'.
	 */
	private static final String[] KEYS = { null, null, "matchRef", null, "idPoll", null };

	/**
	 * Set in onCreate. The database file is opened only on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// The helper's onCreate runs only when madrid.db does not exist yet. No table has a
		// primary key or unique constraint, so inserting the same item twice stores two rows.
		helper = new SQLiteOpenHelper(getContext(), "madrid.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE rss (title TEXT, description TEXT, link TEXT, site TEXT, pubDate INTEGER, image TEXT)");
				db.execSQL("CREATE TABLE matches (ref INTEGER, journee TEXT, date INTEGER, clubDomicile TEXT, clubExterieur TEXT, "
						+ "nbButClubDomicile INTEGER, nbButClubExterieur INTEGER, dateMatchReporte INTEGER, tv TEXT, competition TEXT)");
				db.execSQL("CREATE TABLE incident (matchRef INTEGER, type TEXT, info TEXT, player TEXT, playerOut TEXT, minute INTEGER, team INTEGER)");
				db.execSQL("CREATE TABLE poll (id TEXT, user TEXT, title TEXT, date INTEGER, lastComment INTEGER, "
						+ "iLikeNum INTEGER, iDislikeNum INTEGER, iDontcareNum INTEGER, nbComments INTEGER)");
				db.execSQL("CREATE TABLE pollcomment (id TEXT, idPoll TEXT, user TEXT, message TEXT, date INTEGER, link TEXT)");
				db.execSQL("CREATE TABLE community (id TEXT, user TEXT, message TEXT, link TEXT, date INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * Looks up the first path segment in TABLES, so .../poll gives 3. Any other name throws
	 * IllegalArgumentException, which query, insert and delete raise before touching the database.
	 */
	private static int table(Uri uri) {
		int table = TABLES.indexOf(uri.getPathSegments().get(0));
		if (table < 0) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return table;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int table = table(uri);
		// A trailing segment overrides the caller's selection and arguments instead of combining
		// with them. The value is bound as a ? argument, so .../pollcomment/P1 becomes idPoll = ?
		// with ["P1"].
		if (uri.getPathSegments().size() > 1) {
			selection = KEYS[table] + " = ?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		// No grouping. sortOrder is passed through unchanged, so row order is up to the caller.
		return helper.getReadableDatabase().query(TABLES.get(table),
				projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The returned URI is the given URI with SQLite's row id appended. A failed insert returns
		// -1, and that is appended as it is.
		long id = helper.getWritableDatabase().insert(TABLES.get(table(uri)),
				null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int table = table(uri);
		// Same rule as query: .../incident/7 deletes only match 7's incidents. With no trailing
		// segment and a null selection, every row of the table is removed.
		if (uri.getPathSegments().size() > 1) {
			selection = KEYS[table] + " = ?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return helper.getWritableDatabase().delete(TABLES.get(table),
				selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * A boxed Long lets a missing date be stored as SQL NULL. For example, a match with no
	 * postponed date keeps dateMatchReporte NULL.
	 */
	private static Long time(Date date) {
		return date == null ? null : date.getTime();
	}

	/**
	 * Keys must equal the rss column names, because an unknown key makes the insert fail.
	 */
	public static ContentValues addRss(RssItem item) {
		ContentValues values = new ContentValues();
		values.put("title", item.getTitle());
		values.put("description", item.getDescription());
		values.put("link", item.getLink());
		values.put("site", item.getSite());
		values.put("pubDate", time(item.getPubDate()));
		values.put("image", item.getImage());
		return values;
	}

	/**
	 * Scores may be null, as for a match with no result yet, and are then stored as NULL.
	 */
	public static ContentValues addMatch(Match match) {
		ContentValues values = new ContentValues();
		values.put("ref", match.getRef());
		values.put("journee", match.getJournee());
		values.put("date", time(match.getDate()));
		values.put("clubDomicile", match.getClubDomicile());
		values.put("clubExterieur", match.getClubExterieur());
		values.put("nbButClubDomicile", match.getNbButClubDomicile());
		values.put("nbButClubExterieur", match.getNbButClubExterieur());
		values.put("dateMatchReporte", time(match.getDateMatchReporte()));
		values.put("tv", match.getTv());
		values.put("competition", match.getCompetition());
		return values;
	}

	/**
	 * Both date and lastComment go through time(), so a poll with no comment yet can carry a null
	 * lastComment.
	 */
	public static ContentValues addPoll(Poll poll) {
		ContentValues values = new ContentValues();
		values.put("id", poll.getId());
		values.put("user", poll.getUser());
		values.put("title", poll.getTitle());
		values.put("date", time(poll.getDate()));
		values.put("lastComment", time(poll.getLastComment()));
		values.put("iLikeNum", poll.getILikeNum());
		values.put("iDislikeNum", poll.getIDislikeNum());
		values.put("iDontcareNum", poll.getIDontcareNum());
		values.put("nbComments", poll.getNbComments());
		return values;
	}

	/**
	 * idPoll is the column that .../pollcomment/<pollId> filters on, so a comment without it is
	 * never found by poll.
	 */
	public static ContentValues addPollComment(Comment comment) {
		ContentValues values = new ContentValues();
		values.put("id", comment.getId());
		values.put("idPoll", comment.getIdPoll());
		values.put("user", comment.getUser());
		values.put("message", comment.getMessage());
		values.put("date", time(comment.getDate()));
		values.put("link", comment.getLink());
		return values;
	}

	/**
	 * link may be null. The five keys match the community columns one for one.
	 */
	public static ContentValues addCommunity(Community community) {
		ContentValues values = new ContentValues();
		values.put("id", community.getId());
		values.put("user", community.getUser());
		values.put("message", community.getMessage());
		values.put("link", community.getLink());
		values.put("date", time(community.getDate()));
		return values;
	}
}
