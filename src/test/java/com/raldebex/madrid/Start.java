package com.raldebex.madrid;

import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ClubServer;

// The app's start (README): the club servers' stand-in on the sample data in stubs/data, then the
// launcher screen in Robolectric, printing the headlines it lists. Run: mvn -B -q test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ClubServer server = new ClubServer(443, "stubs/keystore.p12", new File("stubs/data"));
		try {
			ListView list = MainActivityTest.launch();
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println(list.getItemAtPosition(i));
			}
		} finally {
			server.stop();
		}
	}
}
