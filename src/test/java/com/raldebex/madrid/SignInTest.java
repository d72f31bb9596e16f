/*
 * Checks that a post made without signing in returns "unknown" and starts AccountsActivity. It
 * then checks that once the account is chosen there, the same post succeeds and is stored under
 * that account name. Unlike ServerTest.signIn, the test registers the account but posts first. It
 * then builds AccountsActivity from the intent the app itself started.
 */
package com.raldebex.madrid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.raldebex.madrid.activity.AccountsActivity;
import com.raldebex.madrid.service.UpdateCommunity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SignInTest extends ServerTest {

	@Test
	public void postWithoutSessionOpensSignInThenSucceedsUnderTheAccount() throws Exception {
		shadowOf(AccountManager.get(context)).addAccount(new Account("fan@example.com", "com.google"));
		Activity screen = Robolectric.setupActivity(Activity.class);

		// No sign-in has been done yet, so this post is expected to fail and to start the sign-in
		// screen.
		assertEquals("unknown", UpdateCommunity.addCommunity(screen, "Hala Madrid", null, "phone"));
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(AccountsActivity.class.getName(), intent.getComponent().getClassName());

		// Building from the captured intent lets AccountsActivity receive whatever the app put in
		// it.
		AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class, intent).setup().get();
		content(accounts).performItemClick(null, 0, 0);
		await(accounts::isFinishing);

		// The same screen now posts successfully. After synchronization, the newest message at
		// index 0 must carry the chosen account.
		assertEquals("", UpdateCommunity.addCommunity(screen, "Hala Madrid", null, "phone"));
		UpdateCommunity.synchronization(screen);
		assertEquals("fan@example.com", UpdateCommunity.listCommunity.get(0).getUser());
	}
}
