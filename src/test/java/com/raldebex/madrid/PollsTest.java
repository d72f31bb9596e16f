/*
 * Exercises polls through UpdatePolls against the local ClubServer. One test posts twelve polls.
 * It expects the first read to give the ten newest and morePolls to append the other two in order,
 * with no repeats. The other test expects an empty title and a null score to be refused. It also
 * expects scores 1, 2 and 3 to land in the like, dislike and don't-care counts, and three reports
 * against a poll's author to block that author's next poll.
 */
package com.raldebex.madrid;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.raldebex.madrid.models.Poll;
import com.raldebex.madrid.service.UpdatePolls;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class PollsTest extends ServerTest {

	@Test
	public void pollsPageNewestFirstWithoutRepeats() throws Exception {
		Activity screen = signIn("fan@example.com");
		for (int i = 1; i <= 12; i++) {
			assertEquals("", UpdatePolls.addPoll(screen, "Poll " + i, "phone"));
		}

		// First launch: nothing in the database, so the list comes from the server
		assertEquals(10, UpdatePolls.getList(screen).size());
		// getList fills listPoll newest first, so the last poll posted leads.
		assertEquals("Poll 12", UpdatePolls.listPoll.get(0).getTitle());

		// 10 is the number already held, so only the two oldest polls remain to come.
		UpdatePolls.morePolls(screen, 10);
		List<String> titles = UpdatePolls.listPoll.stream().map(Poll::getTitle).collect(Collectors.toList());
		assertEquals(12, titles.stream().distinct().count());
		// "Poll 1" at index 11 shows the second page was put after the first, with the oldest
		// last.
		assertEquals("Poll 1", titles.get(11));
	}

	@Test
	public void votesCountByScoreAndAReportedAuthorIsBanished() throws Exception {
		Activity screen = signIn("fan@example.com");
		assertEquals(screen.getString(R.string.error_save), UpdatePolls.addPoll(screen, "", "phone"));
		assertEquals("", UpdatePolls.addPoll(screen, "Best signing?", "phone"));
		UpdatePolls.synchronization(screen);
		String id = UpdatePolls.listPoll.get(0).getId();

		// The scores 1, 1, 2, 3 should give two likes, one dislike and one don't-care. The null
		// score below must fail without changing these counts.
		for (int score : new int[] { 1, 1, 2, 3 }) {
			assertEquals("", UpdatePolls.addVote(screen, id, score));
		}
		assertEquals(screen.getString(R.string.error_save), UpdatePolls.addVote(screen, id, null));
		UpdatePolls.synchronization(screen);
		Poll poll = UpdatePolls.listPoll.get(0);
		assertEquals(Integer.valueOf(2), poll.getILikeNum());
		assertEquals(Integer.valueOf(1), poll.getIDislikeNum());
		assertEquals(Integer.valueOf(1), poll.getIDontcareNum());

		// Each report on the poll counts against its author, the signed-in account. After three, a
		// new poll is expected to be refused with error_banish.
		for (int i = 0; i < 3; i++) {
			assertEquals("", UpdatePolls.addAbuse(screen, id));
		}
		assertEquals(screen.getString(R.string.error_banish), UpdatePolls.addPoll(screen, "Again?", "phone"));
	}
}
