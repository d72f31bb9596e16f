/*
 * Writes XML files for ServerTest's server, then drives UpdateRss and UpdateMatch. News from a
 * site switched off in preferences is dropped, and a later page is appended in date order. The
 * calendar splits into results and fixtures, and the same split comes back from the database.
 * Incidents load for a single match, ordered by minute. A stopped server makes synchronization
 * throw the service's message.
 */
package com.raldebex.madrid;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.raldebex.madrid.database.DataProvider;
import com.raldebex.madrid.models.Incident;
import com.raldebex.madrid.models.Match;
import com.raldebex.madrid.models.RssItem;
import com.raldebex.madrid.service.UpdateMatch;
import com.raldebex.madrid.service.UpdateRss;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

// News, calendar and incidents synchronized from the stand-in
public class NewsCalendarTest extends ServerTest {

	/**
	 * The link and enclosure url end in the title's length, so "Derby won" (9 characters) gives
	 * the image URL ending in 9.jpg that is checked below.
	 */
	private static String item(String title, String site, String date) {
		return "<item><title>" + title + "</title><description>d</description><link>https://news.example/" + title.length()
				+ "</link><pubDate>" + date + "</pubDate><source>" + site + "</source><enclosure url=\"https://news.example/"
				+ title.length() + ".jpg\" type=\"image/jpeg\"/></item>";
	}

	private static List<String> titles() {
		return UpdateRss.getRssList().stream().map(RssItem::getTitle).collect(Collectors.toList());
	}

	@Test
	public void newsKeepActiveSitesThenAppendPageTwo() throws Exception {
		// Page 1 mixes two sites. Page 2 also lists its items out of date order.
		write("news-1.xml", "<rss><channel>" + item("Derby won", "Club", "Wed, 16 Dec 2026 10:00:00 GMT")
				+ item("Rumour", "Gossip", "Tue, 15 Dec 2026 10:00:00 GMT")
				+ item("Squad named", "Club", "Mon, 14 Dec 2026 10:00:00 GMT") + "</channel></rss>");
		write("news-2.xml", "<rss><channel>" + item("Youth final", "Club", "Sat, 12 Dec 2026 10:00:00 GMT")
				+ item("Transfer talk", "Gossip", "Sun, 13 Dec 2026 11:00:00 GMT")
				+ item("Cup draw", "Club", "Sun, 13 Dec 2026 10:00:00 GMT") + "</channel></rss>");
		// Storing "0" under the site's name is expected to hide that site's items. Only Club
		// titles stay, while listRssSource still names both sites.
		context.getSharedPreferences("MadridNewsPrefsFile", Context.MODE_PRIVATE).edit().putString("Gossip", "0").commit();

		UpdateRss.synchronization(context);
		assertEquals(asList("Derby won", "Squad named"), titles());
		assertEquals("https://news.example/9.jpg", UpdateRss.getRssList().get(0).getImage());
		assertEquals(asList("Club", "Gossip"), UpdateRss.listRssSource.stream().map(s -> s.getSite()).collect(Collectors.toList()));
		// Waits for both kept items to reach the database instead of assuming they are stored when
		// synchronization returns.
		await(() -> rows(DataProvider.URI_RSS) == 2);

		// Page 2's Club items are appended newest first, and Transfer talk from the hidden site is
		// dropped.
		UpdateRss.getMore(context, 2);
		assertEquals(asList("Derby won", "Squad named", "Cup draw", "Youth final"), titles());

		// More pages before any list was loaded
		UpdateRss.init();
		// After init, only page 2's items are expected in the list.
		UpdateRss.getMore(context, 2);
		assertEquals(asList("Cup draw", "Youth final"), titles());
	}

	private static String match(int ref, String date, String home, String away) {
		// When home is null the score tags are left out, so the match has no result. tv holds the
		// literal text null.
		return "<match><ref>" + ref + "</ref><journee>" + ref + "</journee><date>" + date + "</date><clubDomicile>Madrid</clubDomicile>"
				+ "<clubExterieur>Rival</clubExterieur>" + (home == null ? "" : "<nbButClubDomicile>" + home + "</nbButClubDomicile><nbButClubExterieur>"
				+ away + "</nbButClubExterieur>") + "<tv>null</tv><competition>Liga</competition></match>";
	}

	private static List<Integer> refs(List<Match> matches) {
		return matches.stream().map(Match::getRef).collect(Collectors.toList());
	}

	@Test
	public void calendarSplitsThenComesBackFromTheDatabase() throws Exception {
		// Refs 3 and 4 come without scores and in reverse date order. Fixtures are expected
		// soonest first, so 4 comes before 3.
		write("rencontres.xml", "<rencontres>" + match(1, "Sun, 06 Dec 2026 20:00:00 GMT", "2", "1")
				+ match(2, "Sun, 13 Dec 2026 20:00:00 GMT", "0", "0") + match(3, "Sun, 27 Dec 2026 20:00:00 GMT", null, null)
				+ match(4, "Sat, 19 Dec 2026 20:00:00 GMT", null, null) + "</rencontres>");

		UpdateMatch.synchronization(context);
		assertEquals(asList(2, 1), refs(UpdateMatch.getResults()));
		assertEquals(asList(4, 3), refs(UpdateMatch.getFixtures()));
		await(() -> rows(DataProvider.URI_MATCH) == 4);

		// After clearMatches, the database getters must give the same split and order.
		clearMatches();
		assertEquals(asList(2, 1), refs(UpdateMatch.getListResults(context)));
		assertEquals(asList(4, 3), refs(UpdateMatch.getListFixtures(context)));
	}

	@Test
	public void incidentsAreThoseOfTheAskedMatchByMinute() throws Exception {
		// Match 7 gets two incidents out of minute order, and match 8 gets one that must not
		// appear.
		write("incidents-7.xml", "<incidents><incident><type>goal</type><player>Garcia</player><minute>80</minute><team>1</team></incident>"
				+ "<incident><type>card</type><player>null</player><minute>10</minute><team>2</team></incident></incidents>");
		write("incidents-8.xml", "<incidents><incident><type>goal</type><minute>30</minute></incident></incidents>");

		List<Incident> incidents = UpdateMatch.loadIncidents(context, 7);
		assertEquals(asList(10, 80), incidents.stream().map(Incident::getMinute).collect(Collectors.toList()));
	}

	@Test
	public void synchronizationWithoutTheServerGivesTheServiceMessage() {
		// With the server stopped, synchronization must throw with error_synchronize_rss as its
		// message, which is the text MainActivity shows in a toast.
		server.stop();
		Exception error = assertThrows(Exception.class, () -> UpdateRss.synchronization(context));
		assertEquals(context.getString(R.string.error_synchronize_rss), error.getMessage());
	}
}
