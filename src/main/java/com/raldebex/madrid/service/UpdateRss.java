/*
 * Holds one process-wide list of news items, plus state about the current article, in static
 * fields, and loads it from the local content provider or from NewsParser pages. synchronization
 * fetches page 1, keeps only items whose site is enabled in shared preferences, builds the source
 * list, stamps lastUpdate and rewrites the stored items on a background thread. getMore appends
 * further pages and re-sorts the whole list. getList reads memory first and then the database,
 * without contacting the network, and needSynchronization uses a 15-minute threshold.
 */
package com.raldebex.madrid.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.madrid.R;
import com.raldebex.madrid.database.DataProvider;
import com.raldebex.madrid.models.RssItem;
import com.raldebex.madrid.models.Source;
import com.raldebex.madrid.parsers.NewsParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class UpdateRss {

	// Liste des items recuperes sur les differents RSS
	private static List<RssItem> listRssItems;
	// Date de derniere actualisation
	public static Date lastUpdate;
	// Temps ecoule depuis la derniere synchro
	private static int timeToUpdate = 15 * 60 * 1000;
	// List des source RSS
	public static List<Source> listRssSource = null;

	public static RssItem currentArticle = null;
	public static Boolean fromWidget = false;
	public static Integer currentPosition = 0;

	// / Initialise la liste des rss si elle doit etre recupere de la base de
	// donnees
	public static void init() {
		// With lastUpdate cleared, needSynchronization returns true at the next check, and with
		// the list null, getList reloads from the database.
		listRssItems = null;
		listRssSource = null;
		lastUpdate = null;
	}

	// / Initialise la liste des rss
	public static void setRssList(List<RssItem> list) {
		listRssItems = list;
	}

	// / Ajout une liste au rss item
	public static void addToRssList(List<RssItem> list) {
		// listRssItems must be non-null, and the whole list is re-sorted after the append.
		listRssItems.addAll(list);

		Collections.sort(listRssItems);
	}

	// / Retourne true si un tps plus de tps que timeToUpdate s'est ecoule
	public static boolean needSynchronization(Context context) {
		Date currentDate = new Date();
		if (lastUpdate == null) {
			return true;
		}

		long time = currentDate.getTime();
		// 15 * 60 * 1000 is 900 000 ms, so an update made at 12:00:00 becomes due at any moment
		// after 12:15:00.
		if (time > (lastUpdate.getTime() + timeToUpdate)) {
			return true;
		}
		return false;
	}

	// / Retourne la liste des rss (memoire puis base de donnees)
	// / null si aucune liste n'a pu etre obtenue
	public static List<RssItem> getList(Context context) throws Exception {
		List<RssItem> items = listRssItems;
		if (items != null) {
			return items;
		} else {
			getFromDatabase(context);
			items = listRssItems;
			// An empty database result is returned as it is; getFromDatabase either sets a list or
			// throws, so this path does not return null.
			if (items != null) {
				return items;
			} else {
				return null;
			}
		}
	}

	public static List<RssItem> getRssList() {
		return listRssItems;
	}

	public static void getFromDatabase(Context context) throws Exception {
		Log.i("Madrid News", "Get Rss from DB");

		try {
			Cursor cursor = context.getContentResolver().query(
					DataProvider.URI_RSS, DataProvider.projection_rss, null,
					null, null);

			String title;
			String description;
			String link;
			String site;
			Date pubDate;
			String image;

			listRssItems = new ArrayList<RssItem>();
			try {

				while (cursor.moveToNext()) {
					title = cursor.getString(cursor.getColumnIndex("title"));
					description = cursor.getString(cursor
							.getColumnIndex("description"));
					link = cursor.getString(cursor.getColumnIndex("link"));
					site = cursor.getString(cursor.getColumnIndex("site"));
					Long dateTimeInMilliseconds = cursor.getLong(cursor
							.getColumnIndex("pubDate"));
					// pubDate is stored as epoch milliseconds.
					pubDate = new Date(dateTimeInMilliseconds);
					image = cursor.getString(cursor.getColumnIndex("image"));

					// Ajout de l'item dans la liste des rss
					RssItem item = new RssItem(title, description, pubDate,
							link, site, image);
					listRssItems.add(item);
				}

				Collections.sort(listRssItems);

			} catch (Exception e) {
				// On failure the list is cleared to null instead of being left partly filled, then
				// a localized message is thrown.
				listRssItems = null;
				e.printStackTrace();
				Log.e("Madrid News", "Failed to get the Rss in the database.");
				throw new Exception(context.getResources().getString(
						R.string.error_get_rss_database));
			} finally {
				cursor.close();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.e("Madrid News", "Failed to get the Rss in the database.");
			throw new Exception(context.getResources().getString(
					R.string.error_add_more_poll_comments));
		}
	}

	public static void synchronization(Context context) throws Exception {

		List<RssItem> items = null;
		try {
			// Only page 1 is fetched. The two caught exception types are rewrapped, and any other
			// exception from the parser propagates unchanged.
			items = NewsParser.getArticles(context, 1);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("Madrid News",
					"Failed to get the Rss from the server. (UnsupportedEncodingException)");
			throw new Exception(context.getResources().getString(
					R.string.error_synchronize_rss));
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Madrid News",
					"Failed to get the Rss from the server. (IOException)");
			throw new Exception(context.getResources().getString(
					R.string.error_synchronize_rss));
		}

		if (items != null && items.size() > 0) {
			// Actualisation de la liste de rss item
			lastUpdate = new Date();
			// Filtering happens before the list is stored, so items from disabled sites never
			// reach memory or the database, while the source list below is built from every
			// fetched item.
			UpdateRss.listRssItems = getActive(context, items);
			listRssSource = checkListSource(items);
			saveDatabase(context);
		}
	}

	public static void getMore(Context context, int page) throws Exception {

		List<RssItem> items = null;
		try {
			items = NewsParser.getArticles(context, page);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.e("Madrid News",
					"Failed to get the Rss from the server. (UnsupportedEncodingException)");
			throw new Exception(context.getResources().getString(
					R.string.error_synchronize_rss));
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("Madrid News",
					"Failed to get the Rss from the server. (IOException)");
			throw new Exception(context.getResources().getString(
					R.string.error_synchronize_rss));
		}

		if (items != null && items.size() > 0) {
			// Creates the list if it is missing so that addToRssList can append to it.
			if (UpdateRss.listRssItems == null)
				UpdateRss.listRssItems = new ArrayList<RssItem>();
			addToRssList(getActive(context, items));
		}
	}

	/**
	 * Builds one Source per distinct site in first-seen order, with an empty second argument:
	 * sites A, B, A, C give A, B, C.
	 */
	private static List<Source> checkListSource(List<RssItem> items) {
		List<Source> sources = new ArrayList<Source>();

		for (RssItem rssItem : items) {
			boolean missing = true;
			for (Source source : sources) {
				if (rssItem.getSite().equals(source.getSite())) {
					missing = false;
					break;
				}
			}
			if (missing) {
				sources.add(new Source(rssItem.getSite(), ""));
			}
		}

		return sources;
	}

	private static List<RssItem> getActive(Context context,
			List<RssItem> rssItems) {
		List<RssItem> activeRssItems = new ArrayList<RssItem>();

		SharedPreferences prefs = context.getSharedPreferences(
				"MadridNewsPrefsFile", Context.MODE_PRIVATE);

		for (RssItem rssItem : rssItems) {
			// A site with no stored preference defaults to "1", so new sites are shown until the
			// user turns them off; any other stored value hides them.
			String active = prefs.getString(rssItem.getSite(), "1");
			if (active.equals("1")) {
				activeRssItems.add(rssItem);
			}
		}
		return activeRssItems;
	}

	public static void saveDatabase(final Context context) throws Exception {
		// listRssItems must be non-null. It is copied so the thread writes a fixed snapshot,
		// deleting every stored item and then inserting the items one by one.
		final List<RssItem> items = new ArrayList<RssItem>(listRssItems);
		new Thread(new Runnable() {
			public void run() {
				Log.i("Madrid News", "Save Rss in the DB");

				try {
					context.getContentResolver().delete(DataProvider.URI_RSS,
							null, null);

					for (RssItem item : items) {
						context.getContentResolver()
								.insert(DataProvider.URI_RSS,
										DataProvider.addRss(item));
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Madrid News",
							"Failed to save the Rss in the database.");
				}
			}
		}).start();
	}
}
