/*
 * Restarts the server on port 443 with the keystore and data files under stubs, signs in, and adds
 * a poll and a community post. It then launches MainActivity under Robolectric. The checks confirm
 * that the launch thread filled the headline list and refreshed the match, poll and community
 * lists.
 */
package com.raldebex.madrid;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.raldebex.madrid.activity.MainActivity;
import com.raldebex.madrid.service.UpdateCommunity;
import com.raldebex.madrid.service.UpdateMatch;
import com.raldebex.madrid.service.UpdatePolls;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.ClubServer;

public class MainActivityTest extends ServerTest {

	// Starts the app's launcher screen and waits for the headlines it lists
	static ListView launch() throws Exception {
		ListView list = content(Robolectric.setupActivity(MainActivity.class));
		await(() -> list.getCount() > 0);
		return list;
	}

	@Test
	public void startListsHeadlinesNewestFirstAndUpdatesEverySection() throws Exception {
		// The default server is replaced. The titles and counts asserted below depend on what
		// stubs/data serves.
		server.stop();
		server = new ClubServer(443, "stubs/keystore.p12", new File("stubs/data"));
		Activity screen = signIn("fan@example.com");
		// Created before launch so the poll and community updates have these items to bring back.
		assertEquals("", UpdatePolls.addPoll(screen, "Best signing?", "phone"));
		assertEquals("", UpdateCommunity.addCommunity(screen, "Hala Madrid", null, "phone"));

		ListView list = launch();
		assertEquals(2, list.getCount());
		assertEquals("Squad named for Saturday", list.getItemAtPosition(0));
		assertEquals("Madrid win the derby 2-1", list.getItemAtPosition(1));
		assertEquals(1, UpdateMatch.getResults().size());
		assertEquals(1, UpdateMatch.getFixtures().size());
		assertEquals("Best signing?", UpdatePolls.listPoll.get(0).getTitle());
		assertEquals("Hala Madrid", UpdateCommunity.listCommunity.get(0).getMessage());
	}
}
