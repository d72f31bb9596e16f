/*
 * Runs community posting against ServerTest's server. Twelve posts are expected back ten per page,
 * newest first, and a second page completes them with no repeats. A blank post must be refused,
 * and so must a post from an author whose message was reported.
 */
package com.raldebex.madrid;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.raldebex.madrid.models.Community;
import com.raldebex.madrid.service.UpdateCommunity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class CommunityTest extends ServerTest {

	@Test
	public void communityPagesNewestFirstWithoutRepeats() throws Exception {
		// signIn comes from ServerTest and returns an activity that the service calls use as their
		// context.
		Activity screen = signIn("fan@example.com");
		for (int i = 1; i <= 12; i++) {
			// An empty string is addCommunity's success result.
			assertEquals("", UpdateCommunity.addCommunity(screen, "Message " + i, null, "phone"));
		}

		// First launch: nothing in the database, so the list comes from the server
		assertEquals(10, UpdateCommunity.getList(screen).size());
		assertEquals("Message 12", UpdateCommunity.listCommunity.get(0).getMessage());

		// After the second page, listCommunity must hold all 12 messages once each, with the
		// oldest, Message 1, last.
		UpdateCommunity.moreCommunity(screen, 10);
		List<String> messages = UpdateCommunity.listCommunity.stream().map(Community::getMessage).collect(Collectors.toList());
		assertEquals(12, messages.stream().distinct().count());
		assertEquals("Message 1", messages.get(11));
	}

	@Test
	public void aPostIsServedBackAndAReportedAuthorIsBanished() throws Exception {
		Activity screen = signIn("fan@example.com");
		// A message that is only a space is refused with error_save.
		assertEquals(screen.getString(R.string.error_save), UpdateCommunity.addCommunity(screen, " ", null, "phone"));
		assertEquals("", UpdateCommunity.addCommunity(screen, "See the goal", "https://news.example/goal", "phone"));

		UpdateCommunity.synchronization(screen);
		Community message = UpdateCommunity.listCommunity.get(0);
		assertEquals("See the goal", message.getMessage());
		assertEquals("https://news.example/goal", message.getLink());

		// Three abuse reports on that post are expected to block its author, so the next post gets
		// error_banish.
		for (int i = 0; i < 3; i++) {
			assertEquals("", UpdateCommunity.addAbuse(screen, message.getId(), "phone"));
		}
		assertEquals(screen.getString(R.string.error_banish), UpdateCommunity.addCommunity(screen, "Again", null, "phone"));
	}
}
