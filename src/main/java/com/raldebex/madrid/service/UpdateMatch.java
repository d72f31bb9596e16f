/*
 * Keeps two in-memory match lists shared by every caller: results (matches with a home goal count)
 * and fixtures (matches without one). They are filled either from the local content provider or
 * from a remote XML feed. A successful feed sync replaces both lists, stamps lastUpdate and
 * rewrites the database rows on a background thread. needSynchronization uses that stamp to decide
 * when to sync again. Incidents for one match are read the same two ways, from the provider or the
 * feed, but they are returned to the caller and never cached here.
 */
package com.raldebex.madrid.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.raldebex.madrid.R;
import com.raldebex.madrid.database.DataProvider;
import com.raldebex.madrid.models.Incident;
import com.raldebex.madrid.models.Match;

import java.io.InputStream;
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
import org.w3c.dom.NodeList;

public class UpdateMatch {

	/**
	 * Minimum gap between feed syncs in milliseconds: 1*60*1000 = 60000. It is public and
	 * non-final, so callers can change the interval.
	 */
	public static int timeToUpdate = 1*60*1000; // 1 min

	/**
	 * Null means not loaded yet, or the last database read failed; once loaded, results are held
	 * in reverse of Match's natural order.
	 */
	private static List<Match> listResults;
	/**
	 * Null means not loaded; once loaded, fixtures are held in Match's natural order.
	 */
	private static List<Match> listFixtures;

	/**
	 * Set only by synchronization, after every match in the feed has parsed, so a database load
	 * alone leaves needSynchronization returning true.
	 */
	public static Date lastUpdate;
	public static Match currentMatch;



	/**
	 * Returns the cache as it stands without loading anything, so the result can be null.
	 */
	public static List<Match> getResults(){
		return listResults;
	}

	public static List<Match> getFixtures(){
		return listFixtures;
	}

	/**
	 * The comparison is strict. If lastUpdate is 10:00:00.000, a probe at 10:01:00.000 gives false
	 * and one a millisecond later gives true.
	 */
	public static boolean needSynchronization(Context context) {

		Date probeDate = new Date();
		if (lastUpdate == null || probeDate.getTime() > lastUpdate.getTime() + timeToUpdate ){
			return true;
		}
		return false;
	}


	/**
	 * A single getFromDatabase call fills both lists, so after this load a getListFixtures call is
	 * answered from the cache. Any load error is printed and swallowed rather than thrown.
	 */
	public static List<Match> getListResults(Context context) {

		if ( listResults != null ) {
			return listResults;
		}

		try {
			getFromDatabase(context);
		} catch (Exception ex) {
			ex.printStackTrace();
		}


		if ( listResults != null ) {
			return listResults;
		}

		// Null here means getFromDatabase failed.
		return null;
	}


	/**
	 * Mirrors getListResults. A database load started here also refills listResults.
	 */
	public static List<Match> getListFixtures(Context context) {

		if ( listFixtures != null ) {
			return listFixtures;
		}

		try {
			getFromDatabase(context);
		} catch (Exception ex) {
			ex.printStackTrace();
		}


		if ( listFixtures != null ) {
			return listFixtures;
		}

		return null;
	}


	/**
	 * Replaces both cached lists with new ones built from the database rows. If reading fails
	 * partway through a row, both lists are set back to null so that the next call reads again.
	 */
	public static void getFromDatabase(Context context) throws Exception {

		Log.i("Madrid News", "Get Calendar from DB");

		ContentResolver cr;
		Cursor cursor;

		try {

			cr = context.getContentResolver();
			// Reads every match row with no selection or sort order; ordering is applied in memory
			// after the loop.
			cursor = cr.query(DataProvider.URI_MATCH, DataProvider.projection_match, null, null, null);


			// Both lists are replaced before any row is read, so whatever they held before is
			// dropped even if this read fails.
			listResults = new ArrayList<Match>();
			listFixtures = new ArrayList<Match>();

			try {

				while (cursor.moveToNext()) {
					
					
				    Integer ref = null;
					// The getString null test keeps a SQL NULL as a null Integer instead of the
					// numeric value getInt would return.
					if (cursor.getString(cursor.getColumnIndex("ref")) != null) {
					    ref = cursor.getInt(cursor.getColumnIndex("ref"));
				    }

                    String journee = null;
					if (cursor.getString(cursor.getColumnIndex("journee")) != null) {
					    journee = cursor.getString(cursor.getColumnIndex("journee"));
				    }
					
				    // The date column is read with no null check, so every row is expected to
				    // carry one.
				    Long dateL = cursor.getLong(cursor.getColumnIndex("date"));
					Date date = new Date(dateL);
					
					String clubDom = cursor.getString(cursor.getColumnIndex("clubDomicile"));
					
					String clubExt = cursor.getString(cursor.getColumnIndex("clubExterieur"));
	                
	                Integer nbButDom = null;
	                Integer nbButExt = null;
	                // Only the home goal column is tested. When it is present, the away count is
	                // read with it, and the pair marks the row as a played match.
	                if (cursor.getString(cursor.getColumnIndex("nbButClubDomicile")) != null) {
	                    nbButDom = cursor.getInt(cursor.getColumnIndex("nbButClubDomicile"));
	                    nbButExt = cursor.getInt(cursor.getColumnIndex("nbButClubExterieur"));
				    }
	                
	                Date dateReporte = null;
	                // An empty string is treated the same as NULL here. Otherwise the stored value
	                // is read as epoch milliseconds.
	                if ( (cursor.getString(cursor.getColumnIndex("dateMatchReporte")) != null) 
	                        && (!cursor.getString(cursor.getColumnIndex("dateMatchReporte")).equals("") ) ){
	                    
	                    Long dateReporteL = cursor.getLong(cursor.getColumnIndex("dateMatchReporte"));
	                    dateReporte = new Date(dateReporteL);
				    }
	                
	                String tv = null;
	                if ( (cursor.getString(cursor.getColumnIndex("tv")) != null) 
	                        && (!cursor.getString(cursor.getColumnIndex("tv")).equals("") ) ){
	                    tv = cursor.getString(cursor.getColumnIndex("tv"));
				    }
	                
	                String competition = null;
	                if ( (cursor.getString(cursor.getColumnIndex("competition")) != null) 
	                        && (!cursor.getString(cursor.getColumnIndex("competition")).equals("") ) ){
	                    competition = cursor.getString(cursor.getColumnIndex("competition"));
				    }
	                
	                
	                Match match = new Match( ref, journee, date, clubDom, clubExt, nbButDom, nbButExt, dateReporte, tv, competition );
	                
	                // The home goal count alone decides the list. A row with a stored 2-1 score
	                // goes to results, and a row with no score goes to fixtures.
	                if ( nbButDom != null ) {
	                    listResults.add(match);
	                } else {
	                    listFixtures.add(match);
	                }
				}

				// Results are kept in reverse of Match's natural order and fixtures in its natural
				// order; the feed path applies the same ordering.
				Collections.sort(listResults, Collections.reverseOrder());
				Collections.sort(listFixtures);

			} catch (Exception ex) {
				listResults = null;
				listFixtures = null;
				ex.printStackTrace();
				Log.e("Madrid News", "Failed to get the Calendar in the database.");
				// The original cause appears only in the log; callers receive only the localized
				// message.
				throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));
			} finally {
				// Runs on both the success and the failure path, so the cursor is never left open.
				cursor.close();
			}

		} catch (InterruptedException ex) {
			ex.printStackTrace();
			Log.e("Madrid News", "Failed to get the Calendar in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));
		}
	}
	
	
	/**
	 * Returns as soon as the thread starts. The rows are written later, and the method's own
	 * throws clause is never used because errors are only logged.
	 */
	public static void saveDatabase(final Context context) throws Exception {

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				Log.i("Madrid News", "Save Canlendar in the DB");

				try {
					// Deletes every match row before inserting. If an insert then fails, the rest
					// are skipped and the table keeps only the rows inserted so far.
					context.getContentResolver().delete(DataProvider.URI_MATCH, null, null);

					// Reads the static lists when the thread runs, not when saveDatabase was
					// called, so it writes whatever lists are current at that moment.
					for ( Match match : listResults ) {
						context.getContentResolver().insert(DataProvider.URI_MATCH, DataProvider.addMatch(match));
					}

					if ( (listFixtures == null) || (listFixtures.isEmpty()) ){
						Log.i("Madrid News", "listFixtures is empty !");
					}

					for ( Match match : listFixtures ) {
						context.getContentResolver().insert(DataProvider.URI_MATCH, DataProvider.addMatch(match));
					}

				} catch (Exception e) {
					Log.e("Madrid News", e.getMessage(), e);
				}
			}
		});
		thread.start();
	}




	/**
	 * Parses into local lists first, so a network or parse failure leaves the existing caches and
	 * lastUpdate untouched.
	 */
	public static void synchronization(final Context context) throws Exception {

		Log.i("Madrid News", "Synchronization of the Calendar");

		try {

			URL url = new URL("https://api.example/secure/rencontres?clubId=803");
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			// The connect timeout is 7000 ms.
			connection.setConnectTimeout(7 * 1000); // 7 secondes
			// getResponseCode sends the request. Anything other than 200 throws, and the outer
			// catch below rethrows with the same localized message.
			if( connection.getResponseCode() != HttpURLConnection.HTTP_OK){
				Log.e("Madrid News", "Failed to Synchronize the Calendar");
				throw new Exception(context.getResources().getString(R.string.error_synchronize_calendar));
			}else{

				List<Match> listRResults = new ArrayList<Match>();
				List<Match> listRFixtures = new ArrayList<Match>();
				
				
                InputStream in = connection.getInputStream();
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(in);
				Element element = doc.getDocumentElement();

				// getElementsByTagName matches descendants at any depth, in document order.
				NodeList listeMatch = element.getElementsByTagName("match");
				if(listeMatch.getLength()>0){
					for(int i=0;i<listeMatch.getLength();i++){
						Element match =(Element) listeMatch.item(i);
						
						// item(0) takes the first descendant with that name; an absent element
						// gives null, which the checks below test for.
						Element ref=(Element)match.getElementsByTagName("ref").item(0);
						Element journee=(Element)match.getElementsByTagName("journee").item(0);
						Element date=(Element)match.getElementsByTagName("date").item(0);
						Element clubDomicile=(Element)match.getElementsByTagName("clubDomicile").item(0);
						Element clubExterieur=(Element)match.getElementsByTagName("clubExterieur").item(0);
						Element nbButClubDomicile=(Element)match.getElementsByTagName("nbButClubDomicile").item(0);
						Element nbButClubExterieur=(Element)match.getElementsByTagName("nbButClubExterieur").item(0);
						Element dateMatchReporte=(Element)match.getElementsByTagName("dateMatchReporte").item(0);
						Element tv=(Element)match.getElementsByTagName("tv").item(0);
						Element competition=(Element)match.getElementsByTagName("competition").item(0);

						Integer ref_ = null;
	                    if ( (ref != null) && (ref.getFirstChild() != null)){
	                        // A non-numeric ref throws NumberFormatException and aborts the whole
	                        // sync, not just this match.
	                        ref_ = Integer.valueOf(ref.getFirstChild().getNodeValue());
	                    }
                        
                        String journee_ = null;
                        // The literal text "null" is treated as an absent value.
                        if ( (journee != null) && (journee.getFirstChild() != null) && (!journee.getFirstChild().getNodeValue().equals("null")) ){
                            journee_ = journee.getFirstChild().getNodeValue();
                        }
                        
					    // Date, home club and away club are required. If one is missing, a
					    // NullPointerException fails the whole sync. Date(String) throws
					    // IllegalArgumentException on text it cannot parse.
					    Date date_ = new Date(date.getFirstChild().getNodeValue());
					    
					    String clubDomicile_ = clubDomicile.getFirstChild().getNodeValue();
					    
					    String clubExterieur_ = clubExterieur.getFirstChild().getNodeValue();
					    
					    Integer nbButClubDomicile_ = null;
					    Integer nbButClubExterieur_ = null;
					    
	                    // As with the database rows, the away score is read only when the home
	                    // score is present.
	                    if ( (nbButClubDomicile != null) && (nbButClubDomicile.getFirstChild() != null)) {
	                        nbButClubDomicile_ = Integer.valueOf(nbButClubDomicile.getFirstChild().getNodeValue());
	                        nbButClubExterieur_ = Integer.valueOf(nbButClubExterieur.getFirstChild().getNodeValue());
	                    }
	                    
	                    Date dateMatchReporte_ = null;
	                    if ( (dateMatchReporte != null) && (dateMatchReporte.getFirstChild() != null)) {
	                        dateMatchReporte_ = new Date(dateMatchReporte.getFirstChild().getNodeValue());
	                    }
	                    
	                    String tv_ = null;
	                    if ( (tv != null) && (tv.getFirstChild() != null) && (!tv.getFirstChild().getNodeValue().equals("null")) ){
	                        tv_ = tv.getFirstChild().getNodeValue();
	                    }
	                    
	                    String competition_ = null;
	                    if ( (competition != null) && (competition.getFirstChild() != null) && (!competition.getFirstChild().getNodeValue().equals("null")) ){
	                        competition_ = competition.getFirstChild().getNodeValue();
	                    }
	                    
	                    Match match_ = new Match( ref_, journee_, date_, clubDomicile_, clubExterieur_, nbButClubDomicile_, nbButClubExterieur_, dateMatchReporte_, tv_, competition_ );
                        
                        // Uses the same split rule as getFromDatabase: a home goal count means
                        // results, and its absence means fixtures.
                        if(match_.getNbButClubDomicile() != null){
                            listRResults.add(match_);
                        }else{
                            listRFixtures.add(match_);
                        }
                        
					}
				}

				// Reached only after every match element has parsed.
				lastUpdate = new Date();
				
				// The caches get fresh lists holding the parsed matches, then the same orderings
				// as the database path are applied.
				listResults = new ArrayList<Match>();
				listResults.addAll(listRResults);
				Collections.sort(listResults, Collections.reverseOrder());
				
				listFixtures = new ArrayList<Match>();
				listFixtures.addAll(listRFixtures);
				Collections.sort(listFixtures);
				
				// Writes to the database asynchronously; the rows may not be written yet when
				// synchronization returns.
				saveDatabase(context);
			} 
		}catch (Exception e) {	
			e.printStackTrace();
			Log.e("Madrid News", "Failed to Synchronize the Calendar");
			// Every failure on this path, including the non-200 case, reaches the caller as the
			// same localized sync error, with the cause only in the log.
			throw new Exception(context.getResources().getString(R.string.error_synchronize_calendar));
		}

	}
	
	
	
	
	/**
	 * Reads the incidents of one match; the caller must handle null matchRef, which would produce
	 * a path ending in "/null".
	 */
	public static List<Incident> getIncidentsFromDatabase(Context context, Integer matchRef) throws Exception {

		Log.i("Madrid News", "Get Incidents from DB");

		ContentResolver cr;
		Cursor cursor;
		List<Incident> list;

		try {
			// The match reference is appended as a path segment; for example, matchRef 42 queries
			// URI_INCIDENT followed by "/42".
			Uri uri = Uri.parse(DataProvider.URI_INCIDENT+"/"+matchRef);
			cr = context.getContentResolver();
			cursor = cr.query(uri, DataProvider.projection_incident, null, null, null);

			list = new ArrayList<Incident>();
			
			try {

				while (cursor.moveToNext()) {
					
                    String type = null;
					if (cursor.getString(cursor.getColumnIndex("type")) != null) {
					    type = cursor.getString(cursor.getColumnIndex("type"));
				    }
					
                    String info = null;
					if (cursor.getString(cursor.getColumnIndex("info")) != null) {
					    info = cursor.getString(cursor.getColumnIndex("info"));
				    }
					
					String player = null;
					if (cursor.getString(cursor.getColumnIndex("player")) != null) {
					    player = cursor.getString(cursor.getColumnIndex("player"));
				    }
					
					String playerOut = null;
					if (cursor.getString(cursor.getColumnIndex("playerOut")) != null) {
					    playerOut = cursor.getString(cursor.getColumnIndex("playerOut"));
				    }
					
					Integer minute = null;
					// getString is used as a null test so that a missing minute or team stays null
					// rather than taking a numeric default.
					if (cursor.getString(cursor.getColumnIndex("minute")) != null) {
					    minute = cursor.getInt(cursor.getColumnIndex("minute"));
				    }
					
					Integer team = null;
					if (cursor.getString(cursor.getColumnIndex("team")) != null) {
					    team = cursor.getInt(cursor.getColumnIndex("team"));
				    }
					                    
					// Every incident takes its match reference from the argument, not from the
					// row.
					Incident incident = new Incident( matchRef, type, info, player, playerOut, minute, team );
					list.add(incident);
				}

				// Sorted by Incident's natural order before returning. A read failure throws with
				// the calendar database message.
				Collections.sort(list);

			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e("Madrid News", "Failed to get the Incidents in the database.");
				throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));
			} finally {
				cursor.close();
			}

		} catch (InterruptedException ex) {
			ex.printStackTrace();
			Log.e("Madrid News", "Failed to get the Incidents in the database.");
			throw new Exception(context.getResources().getString(R.string.error_get_calendar_database));
		}

		return list;
	}
	
	
	
	/**
	 * Has no outer catch, so URL, I/O, XML and number-format errors reach the caller as thrown.
	 * The result is neither cached nor saved to the database.
	 */
	public static List<Incident> loadIncidents(Context context, Integer matchRef) throws Exception {

        URL url = new URL("https://api.example/secure/incidents?matchRef="+matchRef);
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(7 * 1000); // 7 secondes
        
        List<Incident> list = new ArrayList<Incident>();
        
        // A non-200 response throws with the calendar sync message.
        if( connection.getResponseCode() != HttpURLConnection.HTTP_OK){
            Log.e("Madrid News", "Failed to Synchronize the Calendar");
            throw new Exception(context.getResources().getString(R.string.error_synchronize_calendar));
        }else{
            
            InputStream in = connection.getInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(in);
            Element element = doc.getDocumentElement();

            NodeList listIncident = element.getElementsByTagName("incident");
            // With no incident elements, the empty list is returned unsorted.
            if(listIncident.getLength()>0){
                for(int i=0;i<listIncident.getLength();i++){
                    Element incid =(Element) listIncident.item(i);
                    
                    Element type=(Element)incid.getElementsByTagName("type").item(0);
                    Element info=(Element)incid.getElementsByTagName("info").item(0);
                    Element player=(Element)incid.getElementsByTagName("player").item(0);
                    Element playerOut=(Element)incid.getElementsByTagName("playerOut").item(0);
                    Element minute=(Element)incid.getElementsByTagName("minute").item(0);
                    Element team=(Element)incid.getElementsByTagName("team").item(0);

                    
                    String type_ = null;
                    if ( (type != null) && (type.getFirstChild() != null) && (!type.getFirstChild().getNodeValue().equals("null")) ){
                        type_ = type.getFirstChild().getNodeValue();
                    }
                    
                    String info_ = null;
                    if ( (info != null) && (info.getFirstChild() != null) && (!info.getFirstChild().getNodeValue().equals("null")) ){
                        info_ = info.getFirstChild().getNodeValue();
                    }

                    String player_ = null;
                    if ( (player != null) && (player.getFirstChild() != null) && (!player.getFirstChild().getNodeValue().equals("null")) ){
                        player_ = player.getFirstChild().getNodeValue();
                    }
                    
                    String playerOut_ = null;
                    if ( (playerOut != null) && (playerOut.getFirstChild() != null) && (!playerOut.getFirstChild().getNodeValue().equals("null")) ){
                        playerOut_ = playerOut.getFirstChild().getNodeValue();
                    }
                    Integer minute_ = null;
                    if ( (minute != null) && (minute.getFirstChild() != null) && (!minute.getFirstChild().getNodeValue().equals("null")) ){
                        // The literal "null" counts as absent; other non-numeric text throws
                        // NumberFormatException to the caller.
                        minute_ = Integer.valueOf(minute.getFirstChild().getNodeValue());
                    }
                    Integer team_ = null;
                    if ( (team != null) && (team.getFirstChild() != null) && (!team.getFirstChild().getNodeValue().equals("null")) ){
                        team_ = Integer.valueOf(team.getFirstChild().getNodeValue());
                    }
                    
                    // As in the database read, the match reference comes from the argument rather
                    // than from the XML.
                    Incident incident = new Incident( matchRef, type_, info_, player_, playerOut_, minute_, team_ );
                    list.add(incident);
                }
                Collections.sort(list);
            }
        } 
        return list;
    }
}
