/*
 * Tests the search form's button that runs a search. It also provides the shared helpers the
 * results tests use to start from a known search. openSearch clears the static option sets, and
 * search() runs the default search and waits until the results screen is started. waitForDialog
 * and waitForStart poll through ServiceTestBase.waitFor, because the requests run on background
 * threads against the stub service.
 */
package com.taldenia.autozone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import adsservice.AdsServiceStub;

import com.taldenia.autozone.models.AdDetail;
import com.taldenia.autozone.models.SearchParameters;
import com.taldenia.autozone.models.SearchParams;
import com.taldenia.autozone.utils.StorageOperations;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.concurrent.Callable;

public class SearchTest extends ServiceTestBase {

	/** Opens the search form with its defaults (no saved prefs, no picked options). */
	static SearchActivity openSearch() {
		// These option sets are static and survive from test to test, so they are emptied before
		// each new form.
		SearchParameters.confort.clear();
		SearchParameters.siguranta.clear();
		SearchParameters.dotari.clear();
		SearchParameters.istoric.clear();
		return Robolectric.buildActivity(SearchActivity.class).setup().get();
	}

	/** Waits for the screen the activity starts. */
	static Intent waitForStart(final SearchActivity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only a peek, so the intent stays queued for the get below, which consumes it.
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	/** A default search: AutoZoneSingleton.list holds the first 20 of the 27 matches. */
	static Intent search() throws Exception {
		SearchActivity activity = openSearch();
		// The default filters match 27 ads, and the first page of 20 is loaded into
		// AutoZoneSingleton.list.
		activity.findViewById(R.id.rl_btn_search).performClick();
		return waitForStart(activity);
	}

	static AlertDialog waitForDialog(final String message) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// The dialog must be showing and carry exactly this message; an earlier or
				// dismissed alert does not count.
				return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void searchOpensResults() throws Exception {
		Intent intent = search();
		assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
		// The more extra is true because the first page of 20 holds fewer than all the matches.
		assertTrue(intent.getBooleanExtra("more", false));
		assertEquals(20, AutoZoneSingleton.list.size());
		assertEquals(35, AutoZoneSingleton.list.get(0).ad_id); // newest match first
	}

	/** Values with spaces and '+' reach the service as they are. */
	@Test
	public void searchSendsValuesWithSpacesAndPlus() throws Exception {
		SearchActivity activity = openSearch();
		// The fuel value contains spaces and a plus, which the request must carry without turning
		// the plus into a space.
		activity.findViewById(R.id.txt_btn_benzina_gpl).performClick();
		activity.findViewById(R.id.rl_btn_search).performClick();
		waitForStart(activity);
		assertTrue(AutoZoneSingleton.list.size() > 0);
		for (AdDetail ad : AutoZoneSingleton.list)
			assertEquals("benzina + GPL", ad.combustibil);
	}

	@Test
	public void noMatchShowsNoRecords() throws Exception {
		SearchActivity activity = openSearch();
		// The static make is read when the button is clicked, so it can be reset right after the
		// click, before the wait, keeping later tests unaffected.
		SearchParameters.marca = "Tesla";
		activity.findViewById(R.id.rl_btn_search).performClick();
		SearchParameters.marca = null;
		waitForDialog(activity.getString(R.string.message_no_records));
		// With no records, no results screen is started.
		assertTrue(shadowOf(activity).peekNextStartedActivity() == null);
	}

	@Test
	public void networkFailureTryAgainRepeatsCall() throws Exception {
		SearchActivity activity = openSearch();
		// The regex keeps the digits between the last colon and the following slash of the stub's
		// base URL.
		int port = Integer.parseInt(server.baseUrl().replaceAll(".*:(\\d+)/.*", "$1"));
		server.stop();
		activity.findViewById(R.id.rl_btn_search).performClick();
		AlertDialog dialog = waitForDialog(activity.getString(R.string.message_network_alert));

		// the retry reuses the URL already built, so a server on the same port must answer it
		server = new AdsServiceStub(port);
		server.start();
		// The negative button is the one that repeats the failed request.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(SearchResultActivity.class.getName(), waitForStart(activity).getComponent().getClassName());
	}

	/** Picking a saved search applies its filters and runs it. */
	@Test
	public void pickedSavedSearchIsAppliedAndRun() throws Exception {
		SearchActivity activity = openSearch();
		SearchParams bmw = new SearchParams("BMW", null, 1990, 2025, 0, 200000, 500, 6500, 0, 300000, 50, 500, null, "benzina",
				"4/5", "pe stanga", null, null, null, "manuala", new HashSet<String>(), new HashSet<String>(),
				new HashSet<String>(), new HashSet<String>());
		bmw.searchName = "BMW";
		// Stored before the list is opened, so the list shows this as its only entry.
		StorageOperations.storeSearchParams(activity, bmw);

		activity.findViewById(R.id.btn_saved_searches).performClick();
		ListView saved = (ListView) activity.findViewById(R.id.list_saved_searches);
		// One tap both applies the stored filters to the form and starts the search.
		saved.performItemClick(null, 0, 0);
		assertEquals("BMW", ((TextView) activity.findViewById(R.id.txt_value_marca)).getText().toString());
		assertEquals(2025, SearchParameters.fabricatieTo);

		assertEquals(SearchResultActivity.class.getName(), waitForStart(activity).getComponent().getClassName());
		assertTrue(AutoZoneSingleton.list.size() > 0);
		for (AdDetail ad : AutoZoneSingleton.list)
			assertEquals("BMW", ad.marca);
		// The applied make is left in the static field, so it is cleared for the tests that
		// follow.
		SearchParameters.marca = null;
	}
}
