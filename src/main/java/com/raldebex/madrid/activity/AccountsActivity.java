/*
 * Shows every device account name in a full-screen list, and a tap runs the sign-in for that name
 * on a new background thread. The name goes URL-encoded in the query of the HTTPS login request.
 * When the answer is HTTP 200 and carries a Set-Cookie header, the cookie is stored under "cookie"
 * in the private preferences file and the screen closes. Any other outcome leaves the screen open,
 * and exceptions only reach the log.
 */
package com.raldebex.madrid.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

// / Connexion : liste les comptes de l'appareil, connecte celui qui est
// touche et garde le cookie de session que Util.getCookie renvoie
public class AccountsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Account[] accounts = AccountManager.get(this).getAccounts();
		// Final so the click listener can read it. A list position is also the index of the same
		// account in this array.
		final String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}

		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				signIn(names[position]);
			}
		});
		setContentView(list);
	}

	private void signIn(final String account) {
		new Thread(new Runnable() {
			public void run() {
				try {
					// Network calls are not allowed on the main thread, so this runs on its own
					// thread. URLEncoder keeps characters such as @ or + intact in the query.
					HttpsURLConnection connection = (HttpsURLConnection) new URL(
							"https://api.example/secure/login?account="
									+ URLEncoder.encode(account, "UTF-8"))
							.openConnection();
					String cookie = connection.getHeaderField("Set-Cookie");
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK
							&& cookie != null) {
						// split(";")[0] keeps only the name=value pair, so "sid=abc; Path=/" is
						// stored as "sid=abc".
						getSharedPreferences("MadridNewsPrefsFile", MODE_PRIVATE).edit()
								.putString("cookie", cookie.split(";")[0])
								.commit();
						finish();
					}
				} catch (Exception e) {
					Log.e("Madrid News", "Failed to sign in", e);
				}
			}
		}).start();
	}
}
