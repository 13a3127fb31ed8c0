package com.taldenia.autozone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldenia.autozone.models.AdDetail;
import com.taldenia.autozone.utils.StorageOperations;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

public class UpdateAdActivityTest extends ServiceTestBase {

	@Before
	public void reset() {
		// The post form's parameters are static; reset so one test's choices do not reach the next
		// postAd.
		PostAdActivityTest.resetPostParameters();
	}

	/** The posted ad is in My Ads with its local first photo; a tap opens UpdateAdActivity. */
	@Test
	public void myAdsShowsPostedAdAndOpensUpdate() throws Exception {
		// Posts an ad priced at 9000 and returns the id the server gave it.
		int id = PostAdActivityTest.postAd(server, "9000");

		Intent intent = openFromMyAds(id);
		assertEquals(UpdateAdActivity.class.getName(), intent.getComponent().getClassName());
		// The "index" extra is the ad's position in AutoZoneSingleton.list.
		assertEquals(id, AutoZoneSingleton.list.get(intent.getIntExtra("index", -1)).ad_id);
	}

	/** Updating an ad: a changed price and one more photo reach the server and the stored ad. */
	@Test
	public void updateSendsChangedPrice() throws Exception {
		final int id = PostAdActivityTest.postAd(server, "9000");
		Intent intent = openFromMyAds(id);

		ActivityController<UpdateAdActivity> controller = Robolectric.buildActivity(UpdateAdActivity.class, intent).setup();
		final UpdateAdActivity activity = controller.get();
		assertEquals(activity.getString(R.string.title_update_ad), ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());
		EditText etPret = (EditText) activity.findViewById(R.id.et_pret);
		assertEquals("9000", etPret.getText().toString());
		assertEquals("Logan", ((TextView) activity.findViewById(R.id.txt_value_model)).getText().toString());

		etPret.setText("8500");
		// Adds one photo to the single one already on the ad.
		PostAdActivityTest.takePhoto(activity);
		activity.findViewById(R.id.rl_btn_send).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		// only the new photo is uploaded, as the ad's second
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The server keeps image names comma-separated; two means the posted one plus the
				// new one.
				return server.ad(id).get("images").split(",").length == 2;
			}
		});

		assertEquals("8500", server.ad(id).get("pret"));
		assertEquals("Logan", server.ad(id).get("model"));
		AdDetail mine = PostAdActivityTest.myAd(id);
		assertEquals(8500, mine.pret);
		// A field the update did not touch is still in the stored ad.
		assertTrue(mine.confort2.contains("Aer conditionat"));
		// The new photo is kept locally as <id>_2.jpg in the folder named by the id.
		assertTrue(StorageOperations.isImageAvailable(AutoZoneSingleton.INSTANCE, String.valueOf(id), id + "_2.jpg"));
	}

	/** Opens My Ads, checks the card's local photo and taps the card; returns the intent it started. */
	private Intent openFromMyAds(int id) {
		// The "myAd" extra makes this screen list the user's own stored ads.
		ResultActivity result = Robolectric.buildActivity(ResultActivity.class, new Intent().putExtra("myAd", true)).setup().get();
		// every test starts with empty app storage, so the posted ad is the only one
		assertEquals(1, AutoZoneSingleton.list.size());
		assertEquals(id, AutoZoneSingleton.list.get(0).ad_id);

		ImageView img = (ImageView) result.findViewById(R.id.img);
		// The card's photo comes from local storage, so no download is needed.
		assertTrue("card has no local photo", img.getDrawable() instanceof BitmapDrawable);
		assertNotNull(((BitmapDrawable) img.getDrawable()).getBitmap());

		// the fragment's own view (the pager may hold it in a wrapper) takes the tap
		View tapped = img;
		while (!tapped.hasOnClickListeners())
			tapped = (View) tapped.getParent();
		tapped.performClick();
		// Takes the started intent, so a later check starts from an empty queue.
		Intent intent = shadowOf(result).getNextStartedActivity();
		assertNotNull("the tap started nothing", intent);
		return intent;
	}
}
