/*
 * Sets an empty headline list as the whole screen, then updates four sections one after another on
 * one worker thread: news, matches, polls, community. News is synchronized only when needed. The
 * other three either synchronize or fall back to their getList reader. Each step has its own try,
 * so a failure shows a toast and the later steps still run. Last, the news list is read and its
 * titles are posted to the adapter on the UI thread.
 */
package com.raldebex.madrid.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.raldebex.madrid.models.RssItem;
import com.raldebex.madrid.service.UpdateCommunity;
import com.raldebex.madrid.service.UpdateMatch;
import com.raldebex.madrid.service.UpdatePolls;
import com.raldebex.madrid.service.UpdateRss;

import java.util.List;

// / Ecran de lancement : met les rubriques a jour puis liste les titres
// des actualites
public class MainActivity extends Activity {

	/**
	 * Touched only on the UI thread. It stays empty until the worker posts titles.
	 */
	private ArrayAdapter<String> headlines;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		headlines = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		ListView list = new ListView(this);
		list.setAdapter(headlines);
		setContentView(list);

		final Context context = getApplicationContext();
		new Thread(new Runnable() {
			public void run() {
				try {
					if (UpdateRss.needSynchronization(context))
						UpdateRss.synchronization(context);
				} catch (Exception e) {
					show(e.getMessage());
				}
				try {
					if (UpdateMatch.needSynchronization(context))
						UpdateMatch.synchronization(context);
					else
						UpdateMatch.getListResults(context);
				} catch (Exception e) {
					show(e.getMessage());
				}
				try {
					if (UpdatePolls.needSynchronization(context))
						UpdatePolls.synchronization(context);
					else
						UpdatePolls.getList(context);
				} catch (Exception e) {
					show(e.getMessage());
				}
				try {
					if (UpdateCommunity.needSynchronization(context))
						UpdateCommunity.synchronization(context);
					else
						UpdateCommunity.getList(context);
				} catch (Exception e) {
					show(e.getMessage());
				}
				// La liste synchronisee, sinon celle de la base de donnees
				try {
					// Read after all four updates so it reflects any synchronization done above.
					// Adapter changes must happen on the UI thread, hence runOnUiThread.
					final List<RssItem> items = UpdateRss.getList(context);
					runOnUiThread(new Runnable() {
						public void run() {
							for (RssItem item : items) {
								headlines.add(item.getTitle());
							}
						}
					});
				} catch (Exception e) {
					show(e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * Can be called from the worker thread, because it posts a long toast to the UI thread.
	 */
	private void show(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG)
						.show();
			}
		});
	}
}
