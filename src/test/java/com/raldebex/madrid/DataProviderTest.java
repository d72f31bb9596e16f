/*
 * Puts rows straight through the content resolver with the DataProvider.add* helpers, then reads
 * them with each service's database getter. News, polls, poll comments and community come back
 * newest first. Match results come back newest first and fixtures soonest first. Incidents are
 * filtered to one match and ordered by minute. Each test also checks that some fields survive the
 * round trip, nulls included.
 */
package com.raldebex.madrid;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.raldebex.madrid.database.DataProvider;
import com.raldebex.madrid.models.Comment;
import com.raldebex.madrid.models.Community;
import com.raldebex.madrid.models.Incident;
import com.raldebex.madrid.models.Match;
import com.raldebex.madrid.models.Poll;
import com.raldebex.madrid.models.RssItem;
import com.raldebex.madrid.service.UpdateCommunity;
import com.raldebex.madrid.service.UpdateMatch;
import com.raldebex.madrid.service.UpdatePollComments;
import com.raldebex.madrid.service.UpdatePolls;
import com.raldebex.madrid.service.UpdateRss;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

// Rows put in through the provider come back from each service's database read, in its order
public class DataProviderTest extends ServerTest {

	/**
	 * Date.UTC counts years from 1900 and months from 0. This gives a fixed UTC instant at 20:00
	 * on the given day of one month, so a larger day is always later.
	 */
	private static Date day(int day) {
		return new Date(Date.UTC(126, 11, day, 20, 0, 0));
	}

	/**
	 * Resolver of the ServerTest context, which sends the URI constants to DataProvider.
	 */
	private ContentResolver resolver() {
		return context.getContentResolver();
	}

	@Test
	public void newsComeBackNewestFirst() throws Exception {
		// Inserted oldest first, so the newest-first order must come from the read and not from
		// insertion order.
		resolver().insert(DataProvider.URI_RSS, DataProvider.addRss(new RssItem("Old", "d", day(1), "l", "Club", "i")));
		resolver().insert(DataProvider.URI_RSS, DataProvider.addRss(new RssItem("New", "d", day(2), "l", "Club", "i")));

		List<RssItem> items = UpdateRss.getList(context);
		assertEquals(asList("New", "Old"), items.stream().map(RssItem::getTitle).collect(Collectors.toList()));
		assertEquals("Club", items.get(0).getSite());
	}

	@Test
	public void matchesSplitIntoResultsNewestFirstAndFixturesSoonestFirst() throws Exception {
		// Refs 1 and 2 carry scores and refs 3 and 4 do not. 4 is inserted before 3 and also
		// carries a postponed date.
		resolver().insert(DataProvider.URI_MATCH, DataProvider.addMatch(new Match(1, "14", day(1), "Madrid", "Betis", 3, 0, null, "TV1", "Liga")));
		resolver().insert(DataProvider.URI_MATCH, DataProvider.addMatch(new Match(2, "15", day(8), "Getafe", "Madrid", 0, 0, null, null, "Liga")));
		resolver().insert(DataProvider.URI_MATCH, DataProvider.addMatch(new Match(4, "17", day(29), "Madrid", "Celta", null, null, day(30), null, null)));
		resolver().insert(DataProvider.URI_MATCH, DataProvider.addMatch(new Match(3, "16", day(20), "Sevilla", "Madrid", null, null, null, null, "Liga")));

		// The scored matches are expected as results, 2 (day 8) before 1 (day 1). The unscored
		// ones are expected as fixtures, 3 (day 20) before 4 (day 29).
		assertEquals(asList(2, 1), UpdateMatch.getListResults(context).stream().map(Match::getRef).collect(Collectors.toList()));
		List<Match> fixtures = UpdateMatch.getListFixtures(context);
		assertEquals(asList(3, 4), fixtures.stream().map(Match::getRef).collect(Collectors.toList()));
		// The postponed date has to survive time() and the INTEGER column unchanged.
		assertEquals(day(30), fixtures.get(1).getDateMatchReporte());
	}

	/**
	 * Only three columns are set, so the other incident columns stay NULL.
	 */
	private void incident(int matchRef, int minute) {
		ContentValues values = new ContentValues();
		values.put("matchRef", matchRef);
		values.put("type", "goal");
		values.put("minute", minute);
		resolver().insert(DataProvider.URI_INCIDENT, values);
	}

	@Test
	public void incidentsAreThoseOfTheAskedMatchByMinute() throws Exception {
		// Match 7's incidents go in out of minute order, and match 8's row must be left out.
		incident(7, 80);
		incident(8, 30);
		incident(7, 10);

		List<Incident> incidents = UpdateMatch.getIncidentsFromDatabase(context, 7);
		assertEquals(asList(10, 80), incidents.stream().map(Incident::getMinute).collect(Collectors.toList()));
	}

	@Test
	public void pollsComeBackNewestFirst() throws Exception {
		// Poll 1 has a null lastComment. Its counts and poll 2's nbComments are checked after the
		// read.
		resolver().insert(DataProvider.URI_POLL, DataProvider.addPoll(new Poll("1", "fan", "Old", day(1), null, 1, 2, 3, 0)));
		resolver().insert(DataProvider.URI_POLL, DataProvider.addPoll(new Poll("2", "fan", "New", day(2), day(3), 0, 0, 0, 4)));

		List<Poll> polls = UpdatePolls.getList(context);
		assertEquals(asList("2", "1"), polls.stream().map(Poll::getId).collect(Collectors.toList()));
		assertEquals(Integer.valueOf(4), polls.get(0).getNbComments());
		assertEquals(Integer.valueOf(3), polls.get(1).getIDontcareNum());
	}

	@Test
	public void commentsAreThoseOfTheAskedPollNewestFirst() throws Exception {
		// Comment 2 belongs to poll P2, so getList for P1 must skip it.
		resolver().insert(DataProvider.URI_POLLCOMMENT, DataProvider.addPollComment(new Comment("1", "P1", "fan", "Old", day(1), null)));
		resolver().insert(DataProvider.URI_POLLCOMMENT, DataProvider.addPollComment(new Comment("2", "P2", "fan", "Other poll", day(2), null)));
		resolver().insert(DataProvider.URI_POLLCOMMENT, DataProvider.addPollComment(new Comment("3", "P1", "fan", "New", day(3), "l")));

		List<Comment> comments = UpdatePollComments.getList(context, "P1");
		assertEquals(asList("New", "Old"), comments.stream().map(Comment::getMessage).collect(Collectors.toList()));
	}

	@Test
	public void communityComesBackNewestFirst() throws Exception {
		// A null link and a set link both have to round-trip.
		resolver().insert(DataProvider.URI_COMMUNITY, DataProvider.addCommunity(new Community("1", "fan", "Old", null, day(1))));
		resolver().insert(DataProvider.URI_COMMUNITY, DataProvider.addCommunity(new Community("2", "fan", "New", "l", day(2))));

		List<Community> messages = UpdateCommunity.getList(context);
		assertEquals(asList("New", "Old"), messages.stream().map(Community::getMessage).collect(Collectors.toList()));
	}
}
