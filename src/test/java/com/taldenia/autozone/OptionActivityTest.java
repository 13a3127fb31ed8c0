/*
 * Runs the main menu under the plain Robolectric runner and checks that its buttons do nothing
 * during the splash. After 3 seconds of looper time the logo is gone and each button starts its
 * own screen with the right extras. Then no further intent is waiting, and the eight makes were
 * loaded into marcaList.
 */
package com.taldenia.autozone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.taldenia.autozone.models.Marca;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OptionActivityTest {

	@Test
	public void afterSplashEachButtonOpensItsScreen() {
		OptionActivity menu = Robolectric.buildActivity(OptionActivity.class).setup().get();
		// During the splash the buttons have no listener yet.
		assertFalse(menu.findViewById(R.id.rl_btn_search_ad).hasOnClickListeners());
		// Advances the main looper's clock by 3 seconds so the delayed splash work runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, menu.findViewById(R.id.rl_logo).getVisibility());

		Intent post = click(menu, R.id.rl_btn_post_ad);
		assertEquals(PostAdActivity.class.getName(), post.getComponent().getClassName());
		assertEquals(SearchActivity.class.getName(), click(menu, R.id.rl_btn_search_ad).getComponent().getClassName());
		Intent fav = click(menu, R.id.rl_btn_fav_ad);
		assertEquals(ResultActivity.class.getName(), fav.getComponent().getClassName());
		// The myAd extra is read with the opposite default each time, so a missing extra fails
		// both checks. Favourites expect false and My Ads expects true.
		assertFalse(fav.getBooleanExtra("myAd", true));
		Intent mine = click(menu, R.id.rl_btn_my_ad);
		assertEquals(ResultActivity.class.getName(), mine.getComponent().getClassName());
		assertTrue(mine.getBooleanExtra("myAd", false));
		Intent feedback = click(menu, R.id.btn_feedback);
		assertEquals(SendEmailActivity.class.getName(), feedback.getComponent().getClassName());
		assertTrue(feedback.getBooleanExtra("feedback", false));
		// Each click's intent was already taken off the queue, so null here means no click started
		// a second activity.
		assertNull(shadowOf(menu).getNextStartedActivity());

		List<String> makes = new ArrayList<>();
		for (Marca m : AutoZoneSingleton.INSTANCE.marcaList)
			makes.add(m.getMarca());
		assertTrue(makes.containsAll(Arrays.asList("Dacia", "Volkswagen", "BMW", "Audi", "Ford", "Renault", "Skoda", "Opel")));
		// containsAll with eight distinct names plus a size of 8 means the list is exactly those
		// makes, in any order.
		assertEquals(8, makes.size());
	}

	/**
	 * Returns the intent the click started, or null if it started none.
	 */
	private static Intent click(OptionActivity menu, int id) {
		menu.findViewById(id).performClick();
		return shadowOf(menu).getNextStartedActivity();
	}
}
