/*
 * Serves as the base of the server tests. Before each test it starts a new ClubServer on port 443
 * over an empty temporary data folder. It also clears the static lists and update times of the
 * app's Update classes, which would otherwise carry from one test into the next within the same
 * JVM. Subclasses call signIn to pass through AccountsActivity with a shadow Google account and
 * get back a plain Activity to post from. await repeatedly checks a condition while it drains the
 * main looper, so that work the app's threads post to the UI thread can run. write, rows and
 * content help tests seed XML files, count a provider's rows or reach a screen's list.
 */
package com.raldebex.madrid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.raldebex.madrid.activity.AccountsActivity;
import com.raldebex.madrid.service.UpdateCommunity;
import com.raldebex.madrid.service.UpdateMatch;
import com.raldebex.madrid.service.UpdatePollComments;
import com.raldebex.madrid.service.UpdatePolls;
import com.raldebex.madrid.service.UpdateRss;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ClubServer;

// Each test runs as a new process of the app would, against the club servers' stand-in on a
// data folder of its own
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

	/**
	 * Gives each test its own folder, which is deleted afterwards. The server reads its XML files
	 * from here, so the folder stays empty unless a test calls write.
	 */
	@Rule
	public TemporaryFolder data = new TemporaryFolder();

	protected Context context;
	protected ClubServer server;

	/**
	 * The server is started before the static fields below are cleared, and both happen before any
	 * test body makes app calls.
	 */
	@Before
	public void startServer() throws Exception {
		context = RuntimeEnvironment.getApplication();
		server = new ClubServer(443, "stubs/keystore.p12", data.getRoot());
		UpdateRss.init();
		clearMatches();
		UpdateMatch.lastUpdate = null;
		UpdatePolls.listPoll = null;
		UpdatePolls.lastUpdate = null;
		UpdatePollComments.hm.clear();
		UpdatePollComments.lastUpdate = null;
		UpdateCommunity.listCommunity = null;
		UpdateCommunity.lastUpdate = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	// The calendar cache as a new process finds it
	protected static void clearMatches() throws Exception {
		// These two fields are private in UpdateMatch, so they are set through reflection. They
		// are static, which is why null is passed as the target object.
		for (String name : new String[] { "listResults", "listFixtures" }) {
			Field field = UpdateMatch.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	protected void write(String name, String xml) throws Exception {
		Files.write(new File(data.getRoot(), name).toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Counts every row the provider gives for uri, with no projection or filter.
	 * try-with-resources closes the cursor.
	 */
	static int rows(Uri uri) {
		try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
			return cursor.getCount();
		}
	}

	// Waits for the app's own threads, running what they post to the UI thread
	static void await(Callable<Boolean> done) throws Exception {
		// Makes up to 400 checks 25 ms apart, roughly ten seconds, before failing. Idling the main
		// looper on each pass runs posted UI work, which may be what makes done return true.
		for (int i = 0; !done.call(); i++) {
			assertTrue("timed out", i < 400);
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Takes the first child of the content view as the screen's ListView. A screen whose root is
	 * something else throws ClassCastException.
	 */
	protected static ListView content(Activity activity) {
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	// Signs in through the app's own sign-in screen; returns a screen to post from
	protected Activity signIn(String account) throws Exception {
		// Registers one Google account, so item 0 in AccountsActivity's list is expected to be it.
		// The click then signs in, and the wait lasts until that screen finishes.
		shadowOf(AccountManager.get(context)).addAccount(new Account(account, "com.google"));
		AccountsActivity accounts = Robolectric.setupActivity(AccountsActivity.class);
		content(accounts).performItemClick(null, 0, 0);
		await(accounts::isFinishing);
		// A bare Activity serves as the screen the Update calls are given.
		return Robolectric.setupActivity(Activity.class);
	}
}
