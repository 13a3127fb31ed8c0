/*
 * Tests the search results pager against the ads service stub that ServiceTestBase starts for each
 * test. Most tests get their starting intent from SearchTest.search(), which leaves the first page
 * of a 27-match default search in AutoZoneSingleton.list. That shared static list, the files under
 * the external files dir and the favourites folder are what the assertions read. Background work
 * finishes on real threads, so the tests poll with waitFor instead of asserting straight away.
 * They cover card contents and image caching, paging by arrows, sorting (including across pause
 * and network failure) and the favourite heart.
 */
package com.taldenia.autozone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldenia.autozone.models.AdDetail;
import com.taldenia.autozone.utils.StorageOperations;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;

public class SearchResultActivityTest extends ServiceTestBase {

	/**
	 * Runs a fresh default search and opens its results.
	 */
	private static SearchResultActivity openResults() throws Exception {
		return Robolectric.buildActivity(SearchResultActivity.class, SearchTest.search()).setup().get();
	}

	/** The card view showing this car name, or null. */
	private static View card(SearchResultActivity activity, String carName) {
		// Only the pages the pager currently has attached are searched. A card far from the
		// current item is not found and gives null.
		ViewGroup pager = (ViewGroup) activity.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View card = pager.getChildAt(i);
			// The name text joins make and model with a space, then adds the year on a new line.
			if (((TextView) card.findViewById(R.id.car_name)).getText().toString().equals(carName))
				return card;
		}
		return null;
	}

	private static boolean hasPhoto(View card) {
		Drawable d = ((ImageView) card.findViewById(R.id.img)).getDrawable();
		// True only when a bitmap of width 320 is set; any other drawable, or another width,
		// counts as no photo.
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 320;
	}

	private static boolean favourite(AdDetail ad) {
		// Favourites are tracked per ad id in the DIR_FAVORITE_ADS folder of the app instance.
		return StorageOperations.isAdAvailable(AutoZoneSingleton.INSTANCE, AutoZoneSingleton.DIR_FAVORITE_ADS, ad.ad_id);
	}

	@Test
	public void cardShowsAdAndItsFirstImageDownloadedOnce() throws Exception {
		SearchResultActivity activity = openResults();
		// Ad 35 is the first result of the default search, so its card is built at once.
		Map<String, String> ad = server.ad(35);
		final View card = card(activity, ad.get("marca") + " " + ad.get("model") + "\n" + ad.get("fabricatie"));
		assertNotNull(card);
		assertEquals(ad.get("combustibil"), ((TextView) card.findViewById(R.id.diesel_val)).getText().toString());
		assertEquals(ad.get("cp") + " CP", ((TextView) card.findViewById(R.id.cp_val)).getText().toString());
		assertEquals(ad.get("judet"), ((TextView) card.findViewById(R.id.alba_val)).getText().toString());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return hasPhoto(card);
			}
		});
		// The downloaded image is kept under a folder named by ad id, as id_index.jpg, so the
		// first image of ad 35 is 35_1.jpg.
		assertTrue(new File(activity.getExternalFilesDir(null), "AdImages/35/35_1.jpg").isFile());

		// a second visit reads the image from storage, with no server to download from
		server.stop();
		SearchResultActivity again = Robolectric.buildActivity(SearchResultActivity.class, activity.getIntent()).setup().get();
		assertTrue(hasPhoto(card(again, ad.get("marca") + " " + ad.get("model") + "\n" + ad.get("fabricatie"))));
	}

	@Test
	public void arrowsMoveAndNearTheEndFetchTheNextPage() throws Exception {
		SearchResultActivity activity = openResults();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Going back from the first card stays at index 0.
		activity.findViewById(R.id.arrow_previous).performClick();
		assertEquals(0, pager.getCurrentItem());
		// Fifteen clicks reach index 15 of the 20 ads loaded. That is near enough to the end to
		// start fetching the next page.
		for (int i = 0; i < 15; i++)
			activity.findViewById(R.id.arrow_next).performClick();
		assertEquals(15, pager.getCurrentItem());
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AutoZoneSingleton.list.size() == 27;
			}
		});
		HashSet<Integer> ids = new HashSet<Integer>();
		// A set of ids catches a page fetched twice or overlapping ads: 27 entries must give 27
		// distinct ids.
		for (AdDetail ad : AutoZoneSingleton.list)
			ids.add(ad.ad_id);
		assertEquals(27, ids.size());
		assertEquals(27, pager.getAdapter().getCount()); // no more pages
		// The title is the one-based position over the total, so index 15 shows as 16.
		assertEquals("16 / 27", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
	}

	/** Opens the sort panel, picks ascending and sorts by pret. */
	private static void sortByPretAscending(SearchResultActivity activity) {
		// The panel opens with descending marked, so one tap on the asc row switches to ascending
		// before the field is picked.
		activity.findViewById(R.id.btn_sort).performClick();
		activity.findViewById(R.id.rl_asc).performClick();
		((ListView) activity.findViewById(R.id.list_sort_options)).performItemClick(null, 1, 1); // pret
		// The progress overlay must appear as soon as the field is picked, before any response
		// arrives.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_sr_progress).getVisibility());
	}

	private static void waitForSortedByPret(final SearchResultActivity activity) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The overlay going away marks the end of the re-query.
				return activity.findViewById(R.id.rl_sr_progress).getVisibility() == View.GONE;
			}
		});
		// A new sorted query replaces the list with one page of 20, each price no lower than the
		// one before it.
		assertEquals(20, AutoZoneSingleton.list.size());
		for (int i = 1; i < 20; i++)
			assertTrue(AutoZoneSingleton.list.get(i - 1).pret <= AutoZoneSingleton.list.get(i).pret);
	}

	@Test
	public void sortFieldAscendingRequeriesInThatOrder() throws Exception {
		SearchResultActivity activity = openResults();
		// a direction toggled and left by closing the panel is not kept
		activity.findViewById(R.id.btn_sort).performClick();
		activity.findViewById(R.id.rl_asc).performClick();
		// Tapping the panel's own layout closes it without applying anything.
		activity.findViewById(R.id.rl_sort_options).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.img_desc_tick).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.img_asc_tick).getVisibility());

		sortByPretAscending(activity);
		waitForSortedByPret(activity);
		// A completed sort also hides the panel.
		assertEquals(View.GONE, activity.findViewById(R.id.rl_sort_options).getVisibility());
	}

	/** A sort picked on a later page, while its next page loads: page 1 is shown, and paging goes on. */
	@Test
	public void sortFromALaterPageShowsItsFirstAdAndPagesOn() throws Exception {
		SearchResultActivity activity = openResults();
		for (int i = 0; i < 15; i++)
			activity.findViewById(R.id.arrow_next).performClick();
		sortByPretAscending(activity);
		waitForSortedByPret(activity);
		// After the sort the pager is back at the first ad; the title then reads 1 over 21.
		assertEquals("1 / 21", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
		activity.findViewById(R.id.btn_favorite).performClick();
		// The heart acts on the shown ad, so this proves the first sorted ad is the one on screen.
		assertTrue(favourite(AutoZoneSingleton.list.get(0)));

		// Paging on from the new first page must still fetch the remaining ads, up to 27.
		for (int i = 0; i < 15; i++)
			activity.findViewById(R.id.arrow_next).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AutoZoneSingleton.list.size() == 27;
			}
		});
	}

	@Test
	public void sortStoppedByLeavingIsMadeOnReturn() throws Exception {
		ActivityController<SearchResultActivity> controller = Robolectric.buildActivity(SearchResultActivity.class, SearchTest.search()).setup();
		sortByPretAscending(controller.get());
		// The sort is started, then the screen leaves before the response is handled; on return
		// the sorted list must still arrive.
		controller.pause().stop();
		controller.restart().resume();
		waitForSortedByPret(controller.get());
	}

	@Test
	public void failedSortCancelledFreesTheScreen() throws Exception {
		SearchResultActivity activity = openResults();
		// With the server down, the sort request fails and brings up the network alert.
		server.stop();
		sortByPretAscending(activity);
		SearchTest.waitForDialog(activity.getString(R.string.message_network_alert)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work queued by the button click run before the overlay is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.findViewById(R.id.rl_sr_progress).getVisibility());
	}

	@Test
	public void heartStoresAndRemovesTheShownAd() throws Exception {
		Intent intent = SearchTest.search();
		// The list already holds the first page from search(), so its first two ads are known
		// before the screen exists.
		AdDetail first = AutoZoneSingleton.list.get(0), second = AutoZoneSingleton.list.get(1);
		// Marking the first ad as a favourite before the screen is built checks that the heart
		// reads storage when it first shows.
		StorageOperations.storeAd(AutoZoneSingleton.INSTANCE, AutoZoneSingleton.DIR_FAVORITE_ADS, first);
		SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
		ImageView heart = (ImageView) activity.findViewById(R.id.btn_favorite);
		assertEquals(R.drawable.heart_selected, shadowOf(heart.getDrawable()).getCreatedFromResId());
		heart.performClick();
		assertFalse(favourite(first));
		// The heart follows the shown ad: each click toggles the current ad only, and moving back
		// to the first ad lets it be stored again.
		activity.findViewById(R.id.arrow_next).performClick();
		heart.performClick();
		assertTrue(favourite(second));
		heart.performClick();
		assertFalse(favourite(second));
		activity.findViewById(R.id.arrow_previous).performClick();
		heart.performClick();
		assertTrue(favourite(first));
	}
}
