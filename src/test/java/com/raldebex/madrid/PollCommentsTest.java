/*
 * Checks poll comments end to end through UpdatePollComments against the local ClubServer. Each
 * test signs in through ServerTest and creates one poll with newPoll, then posts comments to that
 * poll and reads them back. The first test expects comments in pages of ten, newest first, with a
 * second page appended to this poll's list in hm without repeats. The second expects an empty
 * message to be refused and a saved comment to raise the poll's comment count and give it a last
 * comment. It also expects three reports against the author to block that author's next comment.
 */
package com.raldebex.madrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.raldebex.madrid.models.Comment;
import com.raldebex.madrid.models.Poll;
import com.raldebex.madrid.service.UpdatePollComments;
import com.raldebex.madrid.service.UpdatePolls;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class PollCommentsTest extends ServerTest {

	/**
	 * Posts one poll and synchronizes, so the id the server gave it can be read back. Index 0 is
	 * that poll because each test starts with a new server that holds no polls, and ServerTest
	 * clears listPoll before each test.
	 */
	private String newPoll(Activity screen) throws Exception {
		assertEquals("", UpdatePolls.addPoll(screen, "Best signing?", "phone"));
		UpdatePolls.synchronization(screen);
		return UpdatePolls.listPoll.get(0).getId();
	}

	@Test
	public void commentsPageNewestFirstWithoutRepeats() throws Exception {
		Activity screen = signIn("fan@example.com");
		String id = newPoll(screen);
		// Twelve comments span two pages: the ten newest, which the first read is expected to
		// return, then the last two.
		for (int i = 1; i <= 12; i++) {
			assertEquals("", UpdatePollComments.addPollComment(screen, id, "Comment " + i, null, "phone"));
		}

		// Nothing in the database for this poll, so the list comes from the server
		List<Comment> comments = UpdatePollComments.getList(screen, id);
		assertEquals(10, comments.size());
		assertEquals("Comment 12", comments.get(0).getMessage());

		// Passing 10, the number already held, asks for what follows. Afterwards hm for this poll
		// should hold all 12, with the oldest at index 11.
		UpdatePollComments.morePollComments(screen, id, 10);
		List<String> messages = UpdatePollComments.hm.get(id).stream().map(Comment::getMessage).collect(Collectors.toList());
		// Counting distinct messages catches a page that was fetched twice or that overlapped the
		// first one.
		assertEquals(12, messages.stream().distinct().count());
		assertEquals("Comment 1", messages.get(11));
	}

	@Test
	public void aCommentRaisesItsPollCountAndAReportedAuthorIsBanished() throws Exception {
		Activity screen = signIn("fan@example.com");
		String id = newPoll(screen);
		// The empty message is refused with the error_save text before any comment exists, so the
		// count checked below stays at 1.
		assertEquals(screen.getString(R.string.error_save), UpdatePollComments.addPollComment(screen, id, "", null, "phone"));
		// The ampersand tests that the message survives both the query string and the XML answer.
		// The link is optional and is passed as null elsewhere.
		assertEquals("", UpdatePollComments.addPollComment(screen, id, "Great & cheap", "https://news.example/1", "phone"));

		// Polls are read again so this poll carries the server's updated comment count and last
		// comment.
		UpdatePolls.synchronization(screen);
		Poll poll = UpdatePolls.listPoll.get(0);
		assertEquals(Integer.valueOf(1), poll.getNbComments());
		assertNotNull(poll.getLastComment());
		// Loads this poll's comments into hm. Index 0 is the newest, and here the only one.
		UpdatePollComments.synchronization(screen, id);
		Comment comment = UpdatePollComments.hm.get(id).get(0);
		assertEquals("Great & cheap", comment.getMessage());
		assertEquals(id, comment.getIdPoll());

		// Each report on this comment counts against its author, the signed-in account. After the
		// third, the next post is expected to be refused with error_banish instead of being saved.
		for (int i = 0; i < 3; i++) {
			assertEquals("", UpdatePollComments.addAbuse(screen, comment.getId()));
		}
		assertEquals(screen.getString(R.string.error_banish), UpdatePollComments.addPollComment(screen, id, "Again", null, "phone"));
	}
}
