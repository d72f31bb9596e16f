/*
 * Keeps one list of community posts in static fields, shared by every caller, filled from a
 * content provider table or from a remote XML endpoint. getList tries memory, then the database
 * through getFromDatabase, then the network through synchronization. synchronization parses the
 * reply with parseData, sorts it, replaces the list, stamps lastUpdate and rewrites the table on a
 * background thread through saveDatabase. moreCommunity appends a further page to the same list,
 * so it needs the list loaded first. addCommunity and addAbuse send a GET request with a cookie
 * and turn the first line of the reply into a status string.
 */
package com.raldebex.madrid.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.raldebex.madrid.R;
import com.raldebex.madrid.activity.AccountsActivity;
import com.raldebex.madrid.database.DataProvider;
import com.raldebex.madrid.models.Community;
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

public class UpdateCommunity {

    /**
     * Null means not loaded. getFromDatabase sets it to a fresh list, or to null when reading
     * fails; synchronization replaces it; moreCommunity appends to it in place.
     */
    public static List<Community> listCommunity = null;

    /**
     * In milliseconds, since it is added to Date.getTime(); 1000 marks the data stale once more
     * than one second has passed since lastUpdate.
     */
    public static int timeToUpdate = 1000;
    /**
     * Set only by a synchronization that parsed at least one item, so null means no such sync has
     * happened in this process.
     */
    public static Date lastUpdate = null;

    /**
     * With lastUpdate at 10000 ms and timeToUpdate 1000, a current time of 11001 returns true,
     * while exactly 11000 returns false because the comparison is strict.
     */
    public static boolean needSynchronization(Context context) {
        Date currentDate = new Date();
        if (lastUpdate == null)
            return true;
        if (currentDate.getTime() > (lastUpdate.getTime() + timeToUpdate))
            return true;
        return false;
    }

    /**
     * Once listCommunity is non-null, even when it is empty, later calls return it without
     * touching the database or network; staleness is left to needSynchronization. An empty table
     * falls through to the network, and exceptions from either step propagate to the caller.
     */
    public static List<Community> getList(Context context) throws Exception{
        if (listCommunity != null) {
            return listCommunity;
        }
        getFromDatabase(context);
        if (listCommunity != null && !listCommunity.isEmpty()) {
            return listCommunity;
        }
        synchronization(context);
        if (listCommunity != null) {
            return listCommunity;
        }
        return null;
    }

    public static void getFromDatabase(final Context context) throws Exception {
        Log.i("Madrid News", "Get Community from DB");

        // No selection and no sort order are passed, so every row is read and the order comes only
        // from the Collections.sort below.
        Cursor cr = context.getContentResolver().query(DataProvider.URI_COMMUNITY, DataProvider.projection_community, null, null, null);
        // The cache is replaced before rows are read; the catch block resets it to null so a
        // half-read list is never left behind.
        listCommunity = new ArrayList<>();

        try {
            while(cr.moveToNext()) {
                // Text columns that hold null stay null in the Community.
                String id = null;
                if (cr.getString(cr.getColumnIndex("id")) != null)
                    id = cr.getString(cr.getColumnIndex("id"));
                String user = null;
                if (cr.getString(cr.getColumnIndex("user")) != null)
                    user = cr.getString(cr.getColumnIndex("user"));
                String message = null;
                if (cr.getString(cr.getColumnIndex("message")) != null)
                    message = cr.getString(cr.getColumnIndex("message"));
                String link = null;
                if (cr.getString(cr.getColumnIndex("link")) != null)
                    link = cr.getString(cr.getColumnIndex("link"));
                // The date column is read as epoch milliseconds.
                Long d = cr.getLong(cr.getColumnIndex("date"));
                Date date = new Date(d);

                Community community = new Community(id, user, message, link, date);
                listCommunity.add(community);
            }

            // Uses Community's own compareTo, so the order is whatever that comparison defines.
            Collections.sort(listCommunity);
        }
        catch (Exception fe) {
            // The original cause is only printed; callers get a new Exception carrying the
            // localized message. The finally block still closes the cursor.
            listCommunity = null;
            fe.printStackTrace();
            Log.e("Madrid News", "Failed to get the Community in the database.");
            throw new Exception(context.getResources().getString(R.string.error_get_community_database));
        }
        finally {
            cr.close();
        }

    }

    public static void saveDatabase(final Context context) throws Exception {

        // The copy is taken on the calling thread, so later changes to listCommunity, such as
        // moreCommunity appending, do not affect what the thread writes. A null listCommunity
        // throws here, before any thread starts.
        final List<Community> communities = new ArrayList<>(listCommunity);
        Runnable runnable = new Runnable() {
            public void run() {
                // The table is emptied and then refilled, so it ends up holding exactly the
                // snapshot. Failures are logged only and never reach the caller, because the
                // method returns as soon as the thread starts.
                try {
                    // Delete all Community in database
                    context.getContentResolver().delete(DataProvider.URI_COMMUNITY, null, null);

                    // Save all the Community
                    for (Community message : communities) {
                        ContentValues values = DataProvider.addCommunity(message);
                        context.getContentResolver().insert(DataProvider.URI_COMMUNITY, values);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Madrid News", "Failed to save the Community in the database.");
                }
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Each node is cast to Element, and only the first id, user, message, date and link children
     * are read. id, user and message must each have a text child, or a NullPointerException ends
     * the parse and reaches the caller's catch block.
     */
    private static ArrayList<Community> parseData(NodeList nodes) {

        ArrayList<Community> listCommunity = new ArrayList<>();

        int length = nodes.getLength();

        for (int i = 0; i < length; i++) {
            Element element = (Element) nodes.item(i);

            //---gets the id node---
            Element idElement = (Element)element.getElementsByTagName("id").item(0);
            //---gets the user node---
            Element userElement = (Element)element.getElementsByTagName("user").item(0);
            //---gets the message node---
            Element messageElement = (Element)element.getElementsByTagName("message").item(0);
            //---gets the date node---
            Element dateElement = (Element)element.getElementsByTagName("date").item(0);
            // getElementsByTagName returns an empty list rather than null when there is no link
            // tag; item(0) then yields null and link stays null below.
            Element linkElement = null;
            //---gets the link node---
            if (element.getElementsByTagName("link") != null)
                 linkElement = (Element)element.getElementsByTagName("link").item(0);
            //---gets the verifiedUser node---
            Element verifiedUserElement = (Element)element.getElementsByTagName("verifiedUser").item(0);

            //---gets the text within the node---
            String id = idElement.getFirstChild().getNodeValue();
            String user = userElement.getFirstChild().getNodeValue();
            // User can be on several line
            if (userElement.getChildNodes().getLength() > 1) {
                Node nd = userElement.getFirstChild().getNextSibling();
                while (nd != null) {
                    user += nd.getNodeValue();
                    nd = nd.getNextSibling();
                }
            }
            String message = messageElement.getFirstChild().getNodeValue();
            // Message can be on several line
            if (messageElement.getChildNodes().getLength() > 1) {
                Node nd = messageElement.getFirstChild().getNextSibling();
                while (nd != null) {
                    message += nd.getNodeValue();
                    nd = nd.getNextSibling();
                }
            }
            // A missing date tag, an empty date tag, or an empty text value leaves the date null.
            Date date = null;
            if (dateElement != null
                    && dateElement.getFirstChild() != null
                    && ! dateElement.getFirstChild().getNodeValue().equals("")) {
                // Uses the Date(String) constructor, which follows Date.parse rules; an
                // unparseable value throws IllegalArgumentException and aborts the whole parse.
                date = new Date(dateElement.getFirstChild().getNodeValue());
            }
            String link = null;
            if (linkElement != null
                    && linkElement.getFirstChild() != null) {
                link = linkElement.getFirstChild().getNodeValue();
                if (linkElement.getChildNodes().getLength() > 1) {
                    Node nd = linkElement.getFirstChild().getNextSibling();
                    while (nd != null) {
                        link += nd.getNodeValue();
                        nd = nd.getNextSibling();
                    }
                }
            }
            Community community = new Community(id, user, message, link, date);
            listCommunity.add(community);
        }
        return listCommunity;
    }

    public static void synchronization(final Context context) throws Exception {
        Log.i("Madrid News", "Synchronization of the Community");

        try {

            ArrayList<Community> community = new ArrayList<>();

            // The language from Util.getLanguage is appended to the query without encoding.
            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(
                    "https://community-api.example/secure/getCommunity?api_version=2&club=madrid&language="
                            + Util.getLanguage(context)).openConnection();

            // A non-200 status throws here; the catch below logs again and rethrows the same
            // localized message.
            if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                Log.e("Madrid News", "Failed to Synchronize the Community");
                throw new Exception(context.getResources().getString(R.string.error_synchronize_community));
            }

            InputStream is = urlConnection.getInputStream();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.parse(is);

            Element docElement = dom.getDocumentElement();

            NodeList nodes = docElement.getElementsByTagName("community");

            // With no community elements the list stays empty, so the cache, the table and
            // lastUpdate are all left as they were and needSynchronization keeps returning true.
            if (nodes.getLength() > 0) {
                community = parseData(nodes);
            }
            if (community != null && community.size() > 0) {
                lastUpdate = new Date();

                // A new list is assigned rather than clearing the old one, so a list returned
                // earlier by getList keeps its previous contents.
                listCommunity = new ArrayList<>();
                listCommunity.addAll(community);
                // Sort the list before save in database
                Collections.sort(listCommunity);
                // Called after sorting so the table holds the same order; it returns immediately
                // while the write runs on its own thread.
                saveDatabase(context);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("Madrid News", "Failed to Synchronize the Community");
            throw new Exception(context.getResources().getString(R.string.error_synchronize_community));
        }
    }

    /**
     * count is sent as the min parameter of the request. New items are sorted only among
     * themselves and then appended, so the whole list stays ordered only if the new page sorts
     * after the existing items. Duplicates are not removed, and neither the database nor
     * lastUpdate is touched, so appended items live only in memory until the next synchronization
     * replaces the list. A null listCommunity throws and surfaces as error_add_more_community.
     */
    public static void moreCommunity(final Context context, int count) throws Exception {
        Log.i("Madrid News", "More Communities");

        try {

            ArrayList<Community> community = new ArrayList<>();

            HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(
                    "https://community-api.example/secure/getCommunity?api_version=2&club=madrid&language="
                            + Util.getLanguage(context)
                            + "&min=" + count).openConnection();

            if (urlConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                Log.e("Madrid News", "Failed to add more communities");
                throw new Exception(context.getResources().getString(R.string.error_add_more_community));
            }

            InputStream is = urlConnection.getInputStream();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document dom = db.parse(is);

            Element docElement = dom.getDocumentElement();

            NodeList nodes = docElement.getElementsByTagName("community");

            if (nodes.getLength() > 0) {
                community = parseData(nodes);
            }
            if (community != null && community.size() > 0) {
                // Sort the new items before appending them to the list
                Collections.sort(community);
                listCommunity.addAll(community);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.e("Madrid News", "Failed to add more communities");
            throw new Exception(context.getResources().getString(R.string.error_add_more_community));
        }
    }

    public static String addCommunity(Context context, String message, String link, String device) {

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();

            // Query parameters
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
            // Null arguments are sent as empty values, so the request always carries all five
            // parameters.
            if (message != null) {
                nameValuePairs.add(new BasicNameValuePair("message", message));
            } else {
                nameValuePairs.add(new BasicNameValuePair("message", ""));
            }
            if (link != null) {
                nameValuePairs.add(new BasicNameValuePair("link", link));
            } else {
                nameValuePairs.add(new BasicNameValuePair("link", ""));
            }
            if (device != null) {
                nameValuePairs.add(new BasicNameValuePair("device", device));
            } else {
                nameValuePairs.add(new BasicNameValuePair("device", ""));
            }
            nameValuePairs.add(new BasicNameValuePair("club", "madrid"));
            nameValuePairs.add(new BasicNameValuePair("language", Util.getLanguage(context)));

            // URLEncodedUtils.format encodes the parameters as UTF-8 into a query string.
            String url = "https://community-api.example/secure/addCommunity?"
                    + URLEncodedUtils.format(nameValuePairs, "UTF-8");

            HttpGet post = new HttpGet(url);
            post.setHeader("Cookie", Util.getCookie(context));

            HttpResponse resp = httpClient.execute(post);

            BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
            // Only the first line of the reply is checked. An empty body makes readLine return
            // null, and the resulting exception is caught and reported as error_save.
            String answer = reader.readLine();

            // The checks run in this order, so a reply containing both "banish" and "failed"
            // yields the banish message. A reply matching none, such as "ok", falls through to the
            // empty string, which marks success.
            if (answer.contains("banish")) {
                return context.getResources().getString(R.string.error_banish);
            }
            else if (answer.contains("user unknown") || answer.contains("not logged in")) {
                // Opens the accounts screen and returns the literal "unknown" instead of a
                // localized message, so callers can tell this case apart from the others.
                context.startActivity(new Intent(context, AccountsActivity.class));
                return "unknown";

            }
            else if (answer.contains("failed")) {
                return context.getResources().getString(R.string.error_save);
            }
        } catch(Exception e) {
            e.printStackTrace();
            return context.getResources().getString(R.string.error_save);
        }
        return "";
    }


    /**
     * Sends messageId and device in place of message and link, then maps the reply exactly as
     * addCommunity does: empty string on success, "unknown" after opening the accounts screen, or
     * a localized error.
     */
    public static String addAbuse(Context context, String messageId, String device){

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();

            // Query parameters
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
            if (messageId != null) {
                nameValuePairs.add(new BasicNameValuePair("messageId", messageId));
            } else {
                nameValuePairs.add(new BasicNameValuePair("messageId", ""));
            }
            if (device != null) {
                nameValuePairs.add(new BasicNameValuePair("device", device));
            } else {
                nameValuePairs.add(new BasicNameValuePair("device", ""));
            }
            nameValuePairs.add(new BasicNameValuePair("club", "madrid"));
            nameValuePairs.add(new BasicNameValuePair("language", Util.getLanguage(context)));

            String url = "https://community-api.example/secure/addAbuse?"
                    + URLEncodedUtils.format(nameValuePairs, "UTF-8");

            HttpGet post = new HttpGet(url);
            post.setHeader("Cookie", Util.getCookie(context));

            HttpResponse resp = httpClient.execute(post);

            BufferedReader reader = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));
            String answer = reader.readLine();

            // The same ordered substring checks as addCommunity apply to this reply.
            if (answer.contains("banish")) {
                return context.getResources().getString(R.string.error_banish);
            }
            else if (answer.contains("user unknown") || answer.contains("not logged in")) {
                context.startActivity(new Intent(context, AccountsActivity.class));
                return "unknown";

            }
            else if (answer.contains("failed")) {
                return context.getResources().getString(R.string.error_save);
            }
        } catch(Exception e) {
            e.printStackTrace();
            return context.getResources().getString(R.string.error_save);
        }
        return "";
    }

}
