/*
 * Saves the first two search results as favourites and opens ResultActivity with myAd false. It
 * checks that exactly those two ads are listed and the title reads "1 / 2". Clicking the heart
 * then unfavourites the shown ad until none are left, after which the empty message shows.
 */
package com.taldenia.autozone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.taldenia.autozone.models.AdDetail;
import com.taldenia.autozone.utils.StorageOperations;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.HashSet;

public class FavouritesTest extends ServiceTestBase {

	@Test
	public void favouritesListedUnfavouritedThenEmpty() throws Exception {
		SearchTest.search();
		AdDetail first = AutoZoneSingleton.list.get(0), second = AutoZoneSingleton.list.get(1);
		// The ads are written straight to the favourites directory; the result screen then
		// rebuilds AutoZoneSingleton.list from that store, which is what the loop below reads.
		StorageOperations.storeAd(AutoZoneSingleton.INSTANCE, AutoZoneSingleton.DIR_FAVORITE_ADS, first);
		StorageOperations.storeAd(AutoZoneSingleton.INSTANCE, AutoZoneSingleton.DIR_FAVORITE_ADS, second);

		Intent intent = new Intent(AutoZoneSingleton.INSTANCE, ResultActivity.class).putExtra("myAd", false);
		ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
		HashSet<Integer> listed = new HashSet<Integer>();
		for (AdDetail ad : AutoZoneSingleton.list)
			listed.add(ad.ad_id);
		// The ids are compared as sets, so the order in which stored favourites come back does not
		// matter.
		assertEquals(new HashSet<Integer>(Arrays.asList(first.ad_id, second.ad_id)), listed);
		assertEquals("1 / 2", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());

		// the last page is unfavourited, then the only one left
		View heart = activity.findViewById(R.id.btn_favorite);
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		// The id is read after switching to page 1, so it is the ad the heart click acts on.
		int shown = AutoZoneSingleton.list.get(1).ad_id;
		heart.performClick();
		assertFalse(StorageOperations.isAdAvailable(activity, AutoZoneSingleton.DIR_FAVORITE_ADS, shown));
		// Unfavouriting removes the ad from AutoZoneSingleton.list, and the title becomes current
		// page over the new total.
		assertEquals(1, AutoZoneSingleton.list.size());
		assertEquals("1 / 1", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.rl_empty).getVisibility());
		// The first click removes the last ad; the second is made on the already empty screen. The
		// checks after both show the empty state with a blank title.
		heart.performClick();
		heart.performClick();
		assertTrue(AutoZoneSingleton.list.isEmpty());
		assertEquals("", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_empty).getVisibility());
		assertEquals(activity.getString(R.string.favorite_empty), ((TextView) activity.findViewById(R.id.txt_empty)).getText().toString());
		// With every favourite removed, retrieveAds gives null rather than an empty list.
		assertEquals(null, StorageOperations.retrieveAds(activity, AutoZoneSingleton.DIR_FAVORITE_ADS));
	}
}
