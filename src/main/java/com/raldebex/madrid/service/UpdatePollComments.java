package com.raldebex.madrid.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.raldebex.madrid.R;
import com.raldebex.madrid.activity.AccountsActivity;
import com.raldebex.madrid.database.DataProvider;
import com.raldebex.madrid.models.Comment;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class defines all the methods to get the poll comments.<br>
 * By default every 1000 milliseconds, the application will synchronize data<br>
 * between the application stored in the database and server.
 * 
 */
public class UpdatePollComments {
	/**
	 * One timestamp covers every poll, so refreshing any poll restarts the wait for all of them.
	 */
	public static Date lastUpdate;
	public static int timeToUpdate = 1000;
	/**
	 * Every load, database read and server call overwrites this, so it holds the poll id of the
	 * most recent call.
	 */
	public static String currentPollId;
	/**
	 * Sorted comment lists keyed by poll id. getList answers from here first, so a poll found here
	 * is not read again from the database or the server by that method.
	 */
	public static Map<String,List<Comment>> hm = new HashMap<String, List<Comment>>();

	/**
	 * There are needed the poll comments from the server?
	 * 
	 * @param context
	 *            the activity
	 * @return True if there are needed the poll comments from the server, False
	 *         otherwise.
	 */
	public static boolean needSynchronization(Context context) {
		Date now = new Date();
		// With the default 1000 ms, an update stamped at 10 000 ms makes this true only from 11
		// 001 ms; exactly 11 000 still returns false.
		if (lastUpdate == null)
			return true;
		else if (now.getTime() > (lastUpdate.getTime() + timeToUpdate))
			return true;
		else
			return false;
	}
	
	
	/**
	 * Get the poll comments of the current poll.
	 * 
	 * @param context
	 *            the activity
	 * @param pollCurrentId
	 *            the current poll id
	 * @return list of the poll comments
	 * @throws Exception
	 *             information of the error
	 */
	public static List<Comment> getList(final Context context,
			final String pollCurrentId) throws Exception {
		currentPollId = pollCurrentId;
		
		// Lookup order is memory cache, then database, then server. The database answers only if
		// it holds comments for this poll, and the server is asked otherwise.
		if (hm.get(pollCurrentId) != null)
			return hm.get(pollCurrentId);
		
		getFromDatabase(context,pollCurrentId);
		if (hm.get(pollCurrentId) != null && !hm.get(pollCurrentId).isEmpty())
			return hm.get(pollCurrentId);

		synchronization(context,pollCurrentId);
		if (hm.get(pollCurrentId) != null)
			return hm.get(pollCurrentId);
		
		return null;
		
	}
		
	
	/**
	 * Get the poll comments stored in the database table.
	 * 
	 * @param context
	 *            the activity
	 * @throws Exception
	 * 			  information of the error
	 */
	public static void getFromDatabase(final Context context,
			final String pollCurrentId) throws Exception {
		Log.i("Madrid News", "Get Poll Comments from DB");
		currentPollId = pollCurrentId;

		final Uri URI = Uri.parse(DataProvider.URI_POLLCOMMENT + "/"
				+ currentPollId);
		final Cursor c = context.getContentResolver().query(URI,
				DataProvider.projection_pollcomment, null, null, null);
		// The list is stored before any row is read. A poll without stored rows still maps to an
		// empty list, and an error midway removes it again.
		hm.put(pollCurrentId, new ArrayList<Comment>());

		try {
			while (c.moveToNext()) {
				String id = null;
				if (c.getString(c.getColumnIndex("id")) != null)
					id = c.getString(c.getColumnIndex("id"));

				String idPoll = null;
				if (c.getString(c.getColumnIndex("idPoll")) != null)
					idPoll = c.getString(c.getColumnIndex("idPoll"));

				String user = null;
				if (c.getString(c.getColumnIndex("user")) != null)
					user = c.getString(c.getColumnIndex("user"));

				String message = null;
				if (c.getString(c.getColumnIndex("message")) != null)
					message = c.getString(c.getColumnIndex("message"));

				final Long millisec = c.getLong(c.getColumnIndex("date"));
				final Date date = new Date(millisec);

				String link = null;
				if (c.getString(c.getColumnIndex("link")) != null)
					link = c.getString(c.getColumnIndex("link"));

				final Comment pollComment = new Comment(id, idPoll, user,
						message, date, link);
				hm.get(pollCurrentId).add(pollComment);

			}
			Collections.sort(hm.get(pollCurrentId));
		} catch (Exception e) {
			hm.remove(pollCurrentId);
			e.printStackTrace();
			Log.e("Madrid News",
					"Failed to get the Poll comments in the database.");
			// The cursor error is replaced by a localized message meant for display; the original
			// stack trace only reaches the log.
			throw new Exception(context.getResources().getString(
					R.string.error_get_poll_comments_database));
		} finally {
			// Closing in finally releases the cursor on both the normal and the error path.
			c.close();
		}
	}

	/**
	 * Save the poll comments stored in specific list in the database table.
	 * 
	 * @param context
	 *            the activity
	 * @throws Exception
	 * 			  information of the error
	 */
	public static void saveDatabase(final Context context,
			final String pollCurrentId) throws Exception {
		// Writing runs on its own thread, so saveDatabase returns before any row is written, and
		// its errors are only logged, never thrown to the caller.
		final List<Comment> comments = new ArrayList<Comment>(hm.get(pollCurrentId));
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.i("Madrid News", "Save Poll Comments in the DB");
				try {
					// delete all the previous updates
					final Uri URI = Uri.parse(DataProvider.URI_POLLCOMMENT
							+ "/" + pollCurrentId);
					// All stored rows of this poll are deleted first and the cached list, as it
					// was when the save was asked for, is then inserted, so the table ends up
					// holding the same comments as hm for this poll.
					context.getContentResolver().delete(URI, null, null);
					for (Comment m : comments) {
						context.getContentResolver().insert(
								DataProvider.URI_POLLCOMMENT,
								DataProvider.addPollComment(m));
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("Madrid News",
							"Failed to save the Poll comment in the database.");
				}
			}
		});
		t.start();
	}

	/**
	 * Parses the comment nodes received from the server.
	 * 
	 * @param childList
	 *            list of nodes
	 * @param thePollId
	 *            the id of the poll
	 * @return the list comments
	 */
	private static ArrayList<Comment> parseData(NodeList childList,
			String thePollId) {
		final ArrayList<Comment> childArray = new ArrayList<Comment>();
		for (int t = 0; t < childList.getLength(); t++) {
			Element element = (Element) childList.item(t);

			// The id, user and message elements are required. If one is missing or empty,
			// getFirstChild() fails with a NullPointerException that aborts the whole parse, and
			// the callers turn that into their sync error.
			Element idElement = (Element) element.getElementsByTagName("id").item(
					0);
			Element userElement = (Element) element.getElementsByTagName("user")
					.item(0);
			Element messageElement = (Element) element.getElementsByTagName(
					"message").item(0);
			Element dateElement = (Element) element.getElementsByTagName("date")
					.item(0);

			Element linkElement = null;
			if (element.getElementsByTagName("link") != null)
				linkElement = (Element) element.getElementsByTagName("link").item(0);

			// get the values
			String id = "";
			String user = "";
			// idPoll is not read from the XML; every parsed comment gets the poll id passed in.
			String idPoll = "";
			String message = "";
			// The date stays null when the element is missing or empty. Otherwise the text goes to
			// the deprecated Date(String) constructor, which throws IllegalArgumentException on
			// text it cannot parse.
			Date date = null;
			// The link stays null when the element is absent or has no text.
			String link = null;

			// id
			id = idElement.getFirstChild().getNodeValue();

			// user
			user = userElement.getFirstChild().getNodeValue();

			// if there are more than 1 child, thus we need to read all of them
			if (userElement.getChildNodes().getLength() > 1) {
				// A parser can split one text value into several sibling nodes, for example plain
				// text next to a CDATA section, so all siblings are joined. Reading only the first
				// child would cut the text there.
				Node next = userElement.getFirstChild().getNextSibling();
				while (next != null) {
					user += next.getNodeValue();
					next = next.getNextSibling();
				}
			}

			// idPoll
			idPoll = thePollId;

			// message
			message = messageElement.getFirstChild().getNodeValue();

			// if there are more than 1 child, thus we need to read all of them
			if (messageElement.getChildNodes().getLength() > 1) {
				Node next = messageElement.getFirstChild().getNextSibling();
				while (next != null) {
					message += next.getNodeValue();
					next = next.getNextSibling();
				}
			}

			// date
			if (dateElement != null && dateElement.getFirstChild() != null
					&& !dateElement.getFirstChild().getNodeValue().equals(""))
				date = new Date(dateElement.getFirstChild().getNodeValue());

			// link
			if (linkElement != null && linkElement.getFirstChild() != null) {
				link = linkElement.getFirstChild().getNodeValue();

				// if there are more than 1 child, thus we need to read all of
				// them
				if (linkElement.getChildNodes().getLength() > 1) {
					Node next = linkElement.getFirstChild().getNextSibling();
					while (next != null) {
						link += next.getNodeValue();
						next = next.getNextSibling();
					}
				}
			}

			final Comment result = new Comment(id, idPoll, user, message, date,
					link);
			childArray.add(result);
		}
		return childArray;
	}

	/**
	 * Get the poll comments from the remote server.
	 * 
	 * @param context
	 *            the activity
	 * @param pollCurrentId
	 *            the current poll id
	 * @throws Exception
	 * 			  information of the error
	 */
	public static void synchronization(Context context, String pollCurrentId) throws Exception {
		Log.i("Madrid News", "Synchronization of the Poll Comments");
		currentPollId = pollCurrentId;

		try {
			final String url = "https://comments.example"
					+ "/secure/getPollComments?api_version="
					+ 2
					+ "&club="
					+ "madrid"
					+ "&language="
					+ Util.getLanguage(context)
					+ "&pollId="
					+ pollCurrentId;
			final URL site = new URL(url);
			final HttpsURLConnection connection = (HttpsURLConnection) site
					.openConnection();
			// getResponseCode() sends the request. Any status other than 200 becomes the sync
			// error without the body being read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e("Madrid News", "Failed to Synchronize the Poll comments");
				throw new Exception(context.getResources().getString(
						R.string.error_synchronize_poll_comments));
			} else {
				List<Comment> childArray = new ArrayList<Comment>();

				InputStream inputS = connection.getInputStream();

				// get the full file
				DocumentBuilder builder = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder();
				Document doc = builder.parse(inputS);

				NodeList listOfComments = doc.getDocumentElement()
						.getElementsByTagName("comment");
				if (listOfComments != null && listOfComments.getLength() > 0)
					childArray = parseData(listOfComments, pollCurrentId);

				// if there any new information
				if (childArray != null && childArray.size() > 0) {
					// lastUpdate is set only when the server returned at least one comment, so an
					// empty answer leaves needSynchronization returning true on the next check.
					lastUpdate = new Date(); // set the current time in order not to do again after
										// trying in lastest milliseconds

					List<Comment> newList = new ArrayList<Comment>();
					newList.addAll(childArray);
					Collections.sort(newList);

					// The server answer replaces the cached list for this poll instead of being
					// merged into it.
					hm.put(pollCurrentId, newList);

					// save in the database
					saveDatabase(context, pollCurrentId);
				}
			}
		} catch (Exception e) {
			Log.e("Madrid News", "Failed to Synchronize the Poll comments");
			// This also catches the exception thrown for a non-200 status, so every failure, parse
			// errors included, reaches the caller as the same localized message.
			throw new Exception(context.getResources().getString(
					R.string.error_synchronize_poll_comments));
		}
	}

	/**
	 * Get the poll more comments from the remote server.
	 * 
	 * @param context
	 *            the activity
	 * @param pollCurrentId
	 *            the current poll id
	 * @param min
	 *            minimum amount of results to get
	 * @throws Exception
	 * 			  information of the error
	 */
	public static void morePollComments(Context context, String pollCurrentId,
			int min) throws Exception {
		Log.i("Madrid News", "More Poll Comments");
		currentPollId = pollCurrentId;

		try {
			final String url = "https://comments.example"
					+ "/secure/getPollComments?api_version="
					+ 2
					+ "&club="
					+ "madrid"
					+ "&language="
					+ Util.getLanguage(context)
					+ "&pollId="
					+ pollCurrentId
					+ "&min="
					+ min;
			final URL site = new URL(url);
			final HttpsURLConnection connection = (HttpsURLConnection) site
					.openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e("Madrid News", "Failed to add more poll comments");
				throw new Exception(context.getResources().getString(
						R.string.error_add_more_poll_comments));
			} else {
				List<Comment> childArray = new ArrayList<Comment>();

				InputStream inputS = connection.getInputStream();

				// get the full file
				DocumentBuilder builder = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder();
				Document doc = builder.parse(inputS);

				NodeList listOfComments = doc.getDocumentElement()
						.getElementsByTagName("comment");
				if (listOfComments != null && listOfComments.getLength() > 0)
					childArray = parseData(listOfComments, pollCurrentId);

				// if there any new information
				if (childArray != null && childArray.size() > 0) {
					lastUpdate = new Date(); // set the current time in order not to do again after
										// trying in lastest milliseconds

					List<Comment> newList = null;
					// Received comments are appended to the cached list object itself, without
					// removing ones already present, and the whole list is then re-sorted.
					if (hm.get(pollCurrentId) != null
							&& !hm.get(pollCurrentId).isEmpty())
						newList = hm.get(pollCurrentId);
					else
						newList = new ArrayList<Comment>();
					newList.addAll(childArray);
					Collections.sort(newList);

					hm.put(pollCurrentId, newList);

					// save in the database
					saveDatabase(context, pollCurrentId);
				}
			}
		} catch (Exception e) {
			Log.e("Madrid News", "Failed to add more poll comments");
			throw new Exception(context.getResources().getString(
					R.string.error_add_more_poll_comments));
		}
	}

	/**
	 * Add poll comment to the server
	 * 
	 * @param context
	 *            the activity
	 * @param pollId
	 * 			  the poll id
	 * @param message
	 *            the comment message
	 * @param link
	 *            the link
	 * @param device
	 *            the device
	 * @return an error message, "unknown" if the user is not logged in, or an
	 *         empty string on success
	 */
	public static String addPollComment(Context context, String pollId,
			String message, String link, String device) {
		String result = "";

		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// A null argument is sent as an empty parameter rather than left out, so the request
			// always carries all four keys.
			if (pollId != null)
				params.add(new BasicNameValuePair("pollId", pollId));
			else
				params.add(new BasicNameValuePair("pollId", ""));

			if (message != null)
				params.add(new BasicNameValuePair("message", message));
			else
				params.add(new BasicNameValuePair("message", ""));

			if (link != null)
				params.add(new BasicNameValuePair("link", link));
			else
				params.add(new BasicNameValuePair("link", ""));

			if (device != null)
				params.add(new BasicNameValuePair("device", device));
			else
				params.add(new BasicNameValuePair("device", ""));

			params.add(new BasicNameValuePair("club", "madrid"));
			params.add(new BasicNameValuePair("language", Util
					.getLanguage(context)));

			// Parameters are form-encoded in UTF-8, so a message "hola mundo" is sent as
			// message=hola+mundo.
			String paramString = URLEncodedUtils.format(params, "UTF-8");

			String urlString = "https://comments.example/secure/addPollComment?"
					+ paramString;
			final HttpGet getRequest = new HttpGet(urlString);
			getRequest.setHeader("Cookie", Util.getCookie(context));

			HttpResponse response = httpClient.execute(getRequest);
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			// only the first line of the answer is checked
			String line = rd.readLine();
			// Only the first response line is checked, in this order, so "banish" wins over the
			// login checks. An answer matching none of the checks counts as success and leaves ""
			// as the result.
			if (line.contains("banish")) {
				result = context.getResources()
						.getString(R.string.error_banish);
			} else if (line.contains("user unknown")
					|| line.contains("not logged in")) {
				Intent accountIntent = new Intent(context,
						AccountsActivity.class);
				context.startActivity(accountIntent);
				// "unknown" tells callers the user was not logged in; the account screen has
				// already been started at this point.
				result = "unknown";
			} else if (line.contains("failed")) {
				result = context.getResources().getString(
						R.string.error_save);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An empty body makes readLine() return null, and the resulting NullPointerException
			// lands here. It is therefore reported as error_save, like any network failure.
			result = context.getResources().getString(R.string.error_save);
		}

		return result;
	}
	/**
	 * Send an abuse report to the server
	 * 
	 * @param context
	 *            the activity
	 * @param idComment
	 *            the id of the comment
	 * @return result
	 */
	public static String addAbuse(Context context, String idComment) {
		String result = "";

		try {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Answer handling matches addPollComment: "" on success, "unknown" after starting the
			// account screen, and a localized message otherwise.
			if (idComment != null)
				params.add(new BasicNameValuePair("pollCommentId", idComment));
			else
				params.add(new BasicNameValuePair("pollCommentId", ""));

			params.add(new BasicNameValuePair("club", "madrid"));
			params.add(new BasicNameValuePair("language", Util
					.getLanguage(context)));

			String paramString = URLEncodedUtils.format(params, "UTF-8");

			String urlString = "https://comments.example/secure/addAbusePollComment?"
					+ paramString;
			final HttpGet getRequest = new HttpGet(urlString);
			getRequest.setHeader("Cookie", Util.getCookie(context));

			HttpResponse response = httpClient.execute(getRequest);
			BufferedReader rd = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			// only the first line of the answer is checked
			String line = rd.readLine();
			if (line.contains("banish")) {
				result = context.getResources()
						.getString(R.string.error_banish);
			} else if (line.contains("user unknown")
					|| line.contains("not logged in")) {
				Intent accountIntent = new Intent(context,
						AccountsActivity.class);
				context.startActivity(accountIntent);
				result = "unknown";
			} else if (line.contains("failed")) {
				result = context.getResources().getString(
						R.string.error_save);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = context.getResources().getString(R.string.error_save);
		}

		return result;
	}
}
