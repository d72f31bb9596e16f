/*
 * Keeps one process-wide, sorted list of polls in static fields and fills it from three tiers: the
 * list in memory, the local content provider, then the polls web service. getList tries these
 * tiers in that order. synchronization replaces the list with the service's XML, stamps lastUpdate
 * and rewrites the local table on a background thread through saveDatabase, while morePolls
 * appends a further batch requested with a min value. needSynchronization compares lastUpdate with
 * timeToUpdate so callers can decide when to refresh. The add methods send a poll, vote or abuse
 * report with the session cookie and turn the first response line into a message string.
 */
package com.raldebex.madrid.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.madrid.R;
import com.raldebex.madrid.activity.AccountsActivity;
import com.raldebex.madrid.database.DataProvider;
import com.raldebex.madrid.models.Poll;
import com.raldebex.madrid.utils.Util;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All members are static, so every caller in the process shares the same poll list and the same
 * lastUpdate.
 */
public class UpdatePolls {

	// Liste des sondages
	public static List<Poll> listPoll;
	// Date de derniere actualisation
	public static Date lastUpdate;
	// Temps ecoule depuis la derniere synchro
	public static int timeToUpdate = 10 * 1000;

	// / Retourne true si un tps plus de tps que timeToUpdate s'est ecoule
	public static boolean needSynchronization(Context context) {
		Date currentDate = new Date();
		// Only synchronization sets lastUpdate, so until a server refresh has succeeded in this
		// process a refresh is requested.
		if (lastUpdate == null) {
			return true;
		}

		long time = currentDate.getTime();
		// With timeToUpdate at 10 000 ms and lastUpdate at t=0, a call at t=10 000 returns false
		// because the test is strictly greater, and a call at t=10 001 returns true.
		if (time > (lastUpdate.getTime() + timeToUpdate)) {
			return true;
		}
		return false;
	}

	// / Retourne la liste des sondages (memoire, base de donnees puis serveur)
	// / null si aucune liste n'a pu etre obtenue
	public static List<Poll> getList(Context context) throws Exception {
		// A non-null list is returned even when it is empty, so once any tier has produced a list,
		// later calls skip the database and the network.
		if (listPoll != null) {
			return listPoll;
		} else {
			getFromDatabase(context);
			// An empty database result is not accepted here, so a first launch with no stored
			// polls falls through to the network.
			if (listPoll != null && !listPoll.isEmpty())
				return listPoll;
			else {
				synchronization(context);
				// synchronization replaces listPoll only when the server sent at least one poll;
				// otherwise the empty list left by getFromDatabase is what comes back.
				if (listPoll != null) {
					return listPoll;
				} else {
					return null;
				}
			}
		}
	}

	// / Recupere les sondages de la base de donnees
	// / Ferme le curseur initialise
	public static void getFromDatabase(Context context) throws Exception {
		Log.i("Madrid News", "Get Poll from DB");
		try {
			// The query passes no selection and no sort order; the order comes from
			// Collections.sort on Poll's natural ordering once every row has been read.
			Cursor cursor = context.getContentResolver().query(
					DataProvider.URI_POLL, DataProvider.projection_poll, null,
					null, null);

			String id;
			String user;
			String title;
			Date date;
			Date lastComment;
			Integer iLikeNum;
			Integer iDislikeNum;
			Integer iDontcareNum;
			Integer nbComments;

			// listPoll is reassigned to a fresh list before any row is read, and it is set back to
			// null if reading fails rather than being left partly filled.
			listPoll = new ArrayList<Poll>();
			try {
				while (cursor.moveToNext()) {
					// Each value is reset for every row so that a NULL column cannot inherit the
					// previous row's value.
					id = null;
					user = null;
					title = null;
					date = null;
					iLikeNum = null;
					iDislikeNum = null;
					iDontcareNum = null;
					nbComments = null;

					// Text and count columns are read only when getString shows they are not SQL
					// NULL, which leaves the Java value null; getString serves as the null test
					// even for integer columns.
					if (cursor.getString(cursor.getColumnIndex("id")) != null)
						id = cursor.getString(cursor.getColumnIndex("id"));
					if (cursor.getString(cursor.getColumnIndex("user")) != null)
						user = cursor.getString(cursor.getColumnIndex("user"));
					if (cursor.getString(cursor.getColumnIndex("title")) != null)
						title = cursor.getString(cursor
								.getColumnIndex("title"));
					// Dates are stored as epoch milliseconds and rebuilt with new Date(long).
					Long dateTimeInMilliseconds = cursor.getLong(cursor
							.getColumnIndex("date"));
					date = new Date(dateTimeInMilliseconds);
					dateTimeInMilliseconds = cursor.getLong(cursor
							.getColumnIndex("lastComment"));
					lastComment = new Date(dateTimeInMilliseconds);
					if (cursor.getString(cursor.getColumnIndex("iLikeNum")) != null)
						iLikeNum = cursor.getInt(cursor
								.getColumnIndex("iLikeNum"));
					if (cursor.getString(cursor.getColumnIndex("iDislikeNum")) != null)
						iDislikeNum = cursor.getInt(cursor
								.getColumnIndex("iDislikeNum"));
					if (cursor.getString(cursor.getColumnIndex("iDontcareNum")) != null)
						iDontcareNum = cursor.getInt(cursor
								.getColumnIndex("iDontcareNum"));
					if (cursor.getString(cursor.getColumnIndex("nbComments")) != null)
						nbComments = cursor.getInt(cursor
								.getColumnIndex("nbComments"));

					// Ajout du sondage dans la liste des sondages
					Poll poll = new Poll(id, user, title, date, lastComment,
							iLikeNum, iDislikeNum, iDontcareNum, nbComments);
					listPoll.add(poll);
				}

				Collections.sort(listPoll);
			} catch (Exception e) {
				// On any read or sort failure the list is cleared to null and the cause is
				// replaced by a localized message, so callers see only the resource string.
				listPoll = null;
				e.printStackTrace();
				Log.e("Madrid News", "Failed to get the Poll in the database.");
				throw new Exception(context.getResources().getString(
						R.string.error_get_polls_database));
			} finally {
				// The cursor is closed in finally, on the success path and the failure path alike.
				cursor.close();
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
			Log.e("Madrid News", "Failed to get the Poll in the database.");
			throw new Exception(context.getResources().getString(
					R.string.error_get_polls_database));
		}
	}

	/**
	 * listPoll must be non-null here. It is copied before the thread starts, so the thread writes
	 * a snapshot that later changes to the shared list do not affect.
	 */
	public static void saveDatabase(final Context context) throws Exception {
		final List<Poll> polls = new ArrayList<Poll>(listPoll);
		new Thread(new Runnable() {
			public void run() {
				Log.i("Madrid News", "Save Poll in the DB");

				try {
					// Every stored poll is deleted, then the snapshot is inserted one row at a
					// time; if an insert throws, the loop stops and the table holds only the rows
					// already inserted.
					context.getContentResolver().delete(DataProvider.URI_POLL,
							null, null);

					for (Poll poll : polls) {
						context.getContentResolver().insert(
								DataProvider.URI_POLL,
								DataProvider.addPoll(poll));
					}
				} catch (Exception e) {
					// Errors are only logged, because the caller has already returned and receives
					// no signal.
					e.printStackTrace();
					Log.e("Madrid News",
							"Failed to save the Poll in the database.");
				}
			}
		}).start();
	}

	/**
	 * Turns each poll element into a Poll from its first id, user, title, date, lastComment and
	 * four count children. id, user, title and the counts are required: a missing element or
	 * missing text raises NullPointerException or NumberFormatException, and the calling network
	 * method turns that into its localized error.
	 */
	private static ArrayList<Poll> parseData(NodeList nodeList) {
		ArrayList<Poll> listPoll = new ArrayList<Poll>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element element = (Element) nodeList.item(i);

			Element elementId = (Element) element
					.getElementsByTagName("id").item(0);
			Element elementUser = (Element) element.getElementsByTagName(
					"user").item(0);
			Element elementTitle = (Element) element.getElementsByTagName(
					"title").item(0);
			Element elementDate = (Element) element
					.getElementsByTagName("date").item(0);
			Element elementLastComment = (Element) element
					.getElementsByTagName("lastComment").item(0);
			Element elementILikeNum = (Element) element
					.getElementsByTagName("iLikeNum").item(0);
			Element elementIDislikeNum = (Element) element
					.getElementsByTagName("iDislikeNum").item(0);
			Element elementIDontCareNum = (Element) element
					.getElementsByTagName("iDontcareNum").item(0);
			Element elementNbComments = (Element) element
					.getElementsByTagName("nbComments").item(0);

			String id = elementId.getFirstChild().getNodeValue();
			String user = elementUser.getFirstChild().getNodeValue();
			// When the parser splits the text into several child nodes, for example around an
			// entity, the remaining siblings are appended so the full user name is kept.
			if (elementUser.getChildNodes().getLength() > 1) {
				Node nodeUser = elementUser.getFirstChild().getNextSibling();
				while (nodeUser != null) {
					user += nodeUser.getNodeValue();
					nodeUser = nodeUser.getNextSibling();
				}
			}
			String title = elementTitle.getFirstChild().getNodeValue();
			// The title is rebuilt from all of its text nodes in the same way as the user name.
			if (elementTitle.getChildNodes().getLength() > 1) {
				Node nodeTitle = elementTitle.getFirstChild()
						.getNextSibling();
				while (nodeTitle != null) {
					title += nodeTitle.getNodeValue();
					nodeTitle = nodeTitle.getNextSibling();
				}
			}

			Date date = null;
			// Dates are optional: a missing element, no child or empty text leaves null. Any other
			// text goes to the Date(String) parser, which throws IllegalArgumentException for
			// formats it cannot read.
			if (elementDate != null
					&& elementDate.getFirstChild() != null
					&& !elementDate.getFirstChild().getNodeValue()
							.equals("")) {
				date = new Date(elementDate.getFirstChild()
						.getNodeValue());
			}
			Date lastComment = null;
			if (elementLastComment != null
					&& elementLastComment.getFirstChild() != null
					&& !elementLastComment.getFirstChild().getNodeValue()
							.equals("")) {
				lastComment = new Date(
						elementLastComment.getFirstChild()
								.getNodeValue());
			}

			// Counts must be decimal integers; otherwise Integer.valueOf throws
			// NumberFormatException and the whole batch fails.
			int iLikeNum = Integer.valueOf(elementILikeNum.getFirstChild()
					.getNodeValue());
			int iDislikeNum = Integer.valueOf(elementIDislikeNum
					.getFirstChild().getNodeValue());
			int iDontcareNum = Integer.valueOf(elementIDontCareNum
					.getFirstChild().getNodeValue());
			int nbComments = Integer.valueOf(elementNbComments
					.getFirstChild().getNodeValue());

			Poll poll = new Poll(id, user, title, date, lastComment,
					iLikeNum, iDislikeNum, iDontcareNum, nbComments);
			// Polls keep the order of the document, and callers sort them afterwards.
			listPoll.add(poll);
		}

		return listPoll;
	}

	/**
	 * Fetches the polls and, when at least one arrives, replaces the in-memory list and stores it;
	 * an empty response leaves both listPoll and lastUpdate unchanged.
	 */
	public static void synchronization(Context context) throws Exception {
		Log.i("Madrid News", "Synchronization of the Polls");

		try {
			// Construction de la requete a envoyer
			URL url = new URL(
					"https://polls-api.example/secure/getPolls?api_version=2&club=madrid&language="
							+ Util.getLanguage(context));
			HttpsURLConnection urlConnection = (HttpsURLConnection) url
					.openConnection();

			// Any status other than 200 counts as a failure, redirects included.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				ArrayList<Poll> listPoll = new ArrayList<Poll>();
				InputStream myInputStream = urlConnection.getInputStream();
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(myInputStream);
				Element element = doc.getDocumentElement();

				NodeList nodeList = element.getElementsByTagName("poll");
				// With no poll elements, the local list stays the empty list created above, so the
				// update block below is skipped.
				if (nodeList.getLength() > 0) {
					listPoll = parseData(nodeList);
				}

				if (listPoll != null && listPoll.size() > 0) {
					// Actualisation de la liste des sondages
					lastUpdate = new Date();
					// A new list is built instead of clearing the old one, so references that
					// getList handed out earlier keep the previous polls.
					UpdatePolls.listPoll = new ArrayList<Poll>();
					UpdatePolls.listPoll.addAll(listPoll);
					Collections.sort(UpdatePolls.listPoll);
					// saveDatabase copies the freshly sorted list before its thread starts.
					saveDatabase(context);
				}
			} else {
				Log.e("Madrid News", "Failed to Synchronize the Polls");
				throw new Exception(
						context.getResources().getString(
								R.string.error_synchronize_polls));
			}
		} catch (Exception e) {
			// Every failure, including the non-200 exception thrown just above and XML parsing
			// errors, is rewrapped so that callers receive only the localized synchronization
			// message.
			Log.e("Madrid News", "Failed to Synchronize the Polls");
			e.printStackTrace();
			throw new Exception(context.getResources().getString(
					R.string.error_synchronize_polls));
		}
	}

	/**
	 * Fetches another batch by passing min to the service and appends it to the end of listPoll,
	 * sorted only within itself. With 20 polls already held and 10 arriving, the new ones fill
	 * positions 20 to 29 whatever their order relative to the first 20. listPoll must already
	 * exist, or the append fails and is reported as the add-more error.
	 */
	public static void morePolls(Context context, int min) throws Exception {
		Log.i("Madrid News", "MorePolls");

		try {
			// Construction de la requete a envoyer
			URL url = new URL(
					"https://polls-api.example/secure/getPolls?api_version=2&club=madrid&language="
							+ Util.getLanguage(context) + "&min=" +
									min);

			HttpsURLConnection urlConnection = (HttpsURLConnection) url
					.openConnection();

			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

				ArrayList<Poll> listPoll = new ArrayList<Poll>();
				InputStream myInputStream = urlConnection.getInputStream();
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(myInputStream);
				Element element = doc.getDocumentElement();

				NodeList nodeList = element.getElementsByTagName("poll");
				if (nodeList.getLength() > 0) {
					listPoll = parseData(nodeList);
				}

				if (listPoll != null && listPoll.size() > 0) {
					Collections.sort(listPoll);
					// Actualisation de la liste des sondages
					UpdatePolls.listPoll.addAll(listPoll);
				}
			} else {
				Log.e("Madrid News", "Failed to add more Polls");
				throw new Exception(context.getResources().getString(
						R.string.error_add_more_polls));
			}
		} catch (Exception e) {
			// No stack trace is printed on this path; the caller gets only the localized message.
			Log.e("Madrid News", "Failed to add more Polls");
			throw new Exception(context.getResources().getString(
					R.string.error_add_more_polls));
		}
	}

	/**
	 * Sends a new poll title as GET query parameters with the stored session cookie and reads only
	 * the first response line. Returns an empty string on success, "unknown" after opening the
	 * account screen when the server reports no session, and a localized message for banishment,
	 * failure or any exception.
	 */
	public static String addPoll(Context context, String title, String device) {
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();

			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// Null arguments are sent as empty parameters rather than being left out.
			if (title != null) {
				parameters.add(new BasicNameValuePair("title", title));
			} else
				parameters.add(new BasicNameValuePair("title", ""));
			if (device != null) {
				parameters.add(new BasicNameValuePair("device", device));
			} else
				parameters.add(new BasicNameValuePair("device", ""));
			parameters.add(new BasicNameValuePair("club", "madrid"));

			parameters.add(new BasicNameValuePair("language", Util.getLanguage(context)));
			// URLEncodedUtils form-encodes each name and value as UTF-8 and joins the pairs with
			// '&', so a title "A & B" becomes title=A+%26+B.
			String paramString = URLEncodedUtils.format(parameters, "UTF-8");

			// Invocation de la methode distante
			HttpGet httpGet = new HttpGet(
					"https://polls-api.example/secure/addPoll?"
					+ paramString);

			httpGet.setHeader("Cookie", Util.getCookie(context));

			HttpResponse httpResponse = httpClient.execute(httpGet);
			InputStream inputStream = httpResponse.getEntity().getContent();
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);

			// readLine returns null on an empty body; contains then throws, the catch takes over,
			// and the save error is returned.
			String str = bufferedReader.readLine();

			// The checks are substring matches taken in this order, so a line that contains both
			// "banish" and "failed" yields the banish message.
			if (str.contains("banish")) {
				return context.getResources().getString(R.string.error_banish);
			} else if (str.contains("user unknown")
					|| str.contains("not logged in")) {
				// Opens the account screen so the user can sign in, and returns "unknown" so the
				// caller can tell this case from the others.
				Intent intent = new Intent(context, AccountsActivity.class);
				context.startActivity(intent);
				return "unknown";
			} else if (str.contains("failed")) {
				return context.getResources().getString(R.string.error_save);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return context.getResources().getString(R.string.error_save);
		}

		// Any first line without one of the listed markers counts as success.
		return "";
	}

	/**
	 * Uses the same request and response handling as addPoll and sends pollId and the score as
	 * text; a null id or score is sent as an empty value.
	 */
	public static String addVote(Context context, String id, Integer score) {
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();

			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			if (id != null) {
				parameters.add(new BasicNameValuePair("pollId", id));
			} else
				parameters.add(new BasicNameValuePair("pollId", ""));
			if (score != null) {
				parameters.add(new BasicNameValuePair("score", score.toString()));
			} else
				parameters.add(new BasicNameValuePair("score", ""));
			parameters.add(new BasicNameValuePair("club", "madrid"));
			parameters.add(new BasicNameValuePair("language", Util.getLanguage(context)));
			String paramString = URLEncodedUtils.format(parameters, "UTF-8");

			// Invocation de la methode distante
			HttpGet httpGet = new HttpGet(
					"https://polls-api.example/secure/addVote?"
					+ paramString);

			// The session cookie from Util identifies the voter to the server.
			httpGet.setHeader("Cookie", Util.getCookie(context));

			HttpResponse httpResponse = httpClient.execute(httpGet);
			InputStream inputStream = httpResponse.getEntity().getContent();
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);

			String str = bufferedReader.readLine();

			if (str.contains("banish")) {
				return context.getResources().getString(R.string.error_banish);
			} else if (str.contains("user unknown")
					|| str.contains("not logged in")) {
				Intent intent = new Intent(context, AccountsActivity.class);
				context.startActivity(intent);
				return "unknown";
			} else if (str.contains("failed")) {
				return context.getResources().getString(R.string.error_save);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return context.getResources().getString(R.string.error_save);
		}

		return "";
	}

	/**
	 * Uses the same request and response handling as addPoll to report the given poll id.
	 */
	public static String addAbuse(Context context, String id) {
		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			if (id != null) {
				parameters.add(new BasicNameValuePair("pollId", id));
			} else
				parameters.add(new BasicNameValuePair("pollId", ""));
			parameters.add(new BasicNameValuePair("club", "madrid"));
			parameters.add(new BasicNameValuePair("language", Util.getLanguage(context)));
			String paramString = URLEncodedUtils.format(parameters, "UTF-8");

			// Invocation de la methode distante
			HttpGet httpGet = new HttpGet(
					"https://polls-api.example/secure/addAbusePoll?"
					+ paramString);

			httpGet.setHeader("Cookie", Util.getCookie(context));

			HttpResponse httpResponse = httpClient.execute(httpGet);
			InputStream inputStream = httpResponse.getEntity().getContent();
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream);
			BufferedReader bufferedReader = new BufferedReader(
					inputStreamReader);

			String str = bufferedReader.readLine();

			if (str.contains("banish")) {
				return context.getResources().getString(R.string.error_banish);
			} else if (str.contains("user unknown")
					|| str.contains("not logged in")) {
				Intent intent = new Intent(context, AccountsActivity.class);
				context.startActivity(intent);
				return "unknown";
			} else if (str.contains("failed")) {
				return context.getResources().getString(R.string.error_save);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return context.getResources().getString(R.string.error_save);
		}

		// An empty string tells the caller the report was accepted.
		return "";
	}
}
