/*
 * Opens the detail screen of ad 33 and checks it against the server's record for that ad. The
 * checks cover the photo pager and its cached files, each field's text, the option-group pages and
 * columns, the favourite toggle, and the e-mail and call intents. It then opens the full-screen
 * photo viewer and checks its arrows and tap behaviour. openDetail fills AutoZoneSingleton.list
 * through SearchTest.search and passes the index of ad 33 as the "index" extra. The test reads
 * that same extra back to get the AdDetail the screen shows.
 */
package com.taldenia.autozone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldenia.autozone.models.AdDetail;
import com.taldenia.autozone.utils.StorageOperations;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Callable;

/** The ad detail screen and the photo viewer, on ad 33: it has two images and a VIN. */
public class AdDetailActivityTest extends ServiceTestBase {

	/**
	 * Finds ad 33 by walking the search results, with no bound on the loop. If the search does not
	 * return ad 33, list.get throws IndexOutOfBoundsException instead of failing an assertion.
	 */
	private AdDetailActivity openDetail() throws Exception {
		SearchTest.search();
		int index = 0;
		while (AutoZoneSingleton.list.get(index).ad_id != 33)
			index++;
		Intent intent = new Intent(AutoZoneSingleton.INSTANCE, AdDetailActivity.class).putExtra("index", index);
		AdDetailActivity activity = Robolectric.buildActivity(AdDetailActivity.class, intent).setup().get();
		final ViewPager photos = (ViewPager) activity.findViewById(R.id.pager_detail);
		// The pager's pages are checked only after this wait. Later calls such as getChildAt(0)
		// rely on at least one page existing by then.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return photos.getAdapter() != null && photos.getChildCount() > 0;
			}
		});
		return activity;
	}

	private static String text(Activity root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the resource id the ImageView's drawable was created from, read through its
	 * Robolectric shadow. Tests compare it with R.drawable constants to tell the grey arrows from
	 * the active ones.
	 */
	private static int drawable(Activity root, int id) {
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void detailPagesImagesShowsFieldsAndActs() throws Exception {
		AdDetailActivity activity = openDetail();
		Map<String, String> ad = server.ad(33);
		AdDetail detail = AutoZoneSingleton.list.get(activity.getIntent().getIntExtra("index", 0));
		ViewPager photos = (ViewPager) activity.findViewById(R.id.pager_detail);
		assertEquals(2, photos.getAdapter().getCount());
		assertTrue(((ImageView) photos.getChildAt(0).findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);
		// Each photo is cached under the external files dir as AdImages/<ad_id>/<ad_id>_<n>.jpg,
		// with n counting from 1.
		for (String name : new String[] {"33_1.jpg", "33_2.jpg"})
			assertTrue(new File(activity.getExternalFilesDir(null), "AdImages/33/" + name).isFile());

		// ids and keys are parallel arrays: the view at ids[i] must show the server's value for
		// keys[i] verbatim. A new field needs an entry in both, at the same position. The key is
		// passed as the assertion message, so a failure names the field.
		int[] ids = {R.id.ad_value_fabricatie, R.id.ad_value_caroserie, R.id.ad_value_combustibil, R.id.ad_value_transmisie,
				R.id.ad_value_culoare, R.id.ad_value_usi, R.id.ad_value_volan, R.id.ad_value_norma_poluare, R.id.ad_value_co2,
				R.id.ad_value_localite, R.id.ad_value_judet, R.id.ad_value_origine, R.id.ad_value_data_inmatriculare,
				R.id.ad_value_tara_inmatriculare, R.id.ad_value_vin, R.id.car_desc};
		String[] keys = {"fabricatie", "caroserie", "combustibil", "transmisie", "culoare", "usi", "volan", "norma", "co2",
				"localitate", "judet", "origine", "data_inmatriculare", "tara_inmatriculare", "vin", "descriere"};
		for (int i = 0; i < ids.length; i++)
			assertEquals(keys[i], ad.get(keys[i]), text(activity, ids[i]));
		// Price and mileage are expected as formatText output with commas turned into dots. For
		// example, if formatText gave "12,500", the price text must end with "12.500" and the
		// mileage text must read "12.500 km".
		assertTrue(text(activity, R.id.car_pret).endsWith(AutoZoneSingleton.formatText(detail.pret).replace(",", ".")));
		assertEquals(ad.get("cp") + " CP / " + ad.get("kw") + " kW", text(activity, R.id.ad_value_putere));
		assertEquals(AutoZoneSingleton.formatText(detail.rulaj).replace(",", ".") + " km", text(activity, R.id.ad_value_rulaj));
		// Only a prefix is checked, so the capacity text may carry a unit after the number.
		assertTrue(text(activity, R.id.ad_value_capacitate).startsWith(AutoZoneSingleton.formatText(Long.parseLong(ad.get("motor"))).replace(",", ".")));

		// option groups: one page each, and columns of at most five values
		int pages = 0, columns = 0;
		// n counts the comma-separated values of a group. An empty string is counted as 0 because
		// split would return one empty element. Each non-empty group adds one page, and ceil(n/5)
		// columns: n=7 gives (7+4)/5 = 2, n=5 gives 1, n=0 gives 0.
		for (String key : new String[] {"confort", "siguranta", "dotari", "istoric", "altele"}) {
			int n = ad.get(key).isEmpty() ? 0 : ad.get(key).split(",").length;
			pages += n > 0 ? 1 : 0;
			columns += (n + 4) / 5;
		}
		assertEquals(pages, ((ViewPager) activity.findViewById(R.id.pager_multiple_choice)).getAdapter().getCount());
		assertEquals(columns, ((ViewGroup) activity.findViewById(R.id.ll_other_parameters)).getChildCount());

		// The heart toggles: the first click stores ad 33 in the favourites directory and the
		// second removes it again.
		View heart = activity.findViewById(R.id.btn_favorite);
		heart.performClick();
		assertTrue(StorageOperations.isAdAvailable(activity, AutoZoneSingleton.DIR_FAVORITE_ADS, 33));
		heart.performClick();
		assertFalse(StorageOperations.isAdAvailable(activity, AutoZoneSingleton.DIR_FAVORITE_ADS, 33));

		// getNextStartedActivity takes each started intent off the queue, so each read below sees
		// the intent from the click just before it.
		activity.findViewById(R.id.rl_email).performClick();
		Intent email = shadowOf(activity).getNextStartedActivity();
		assertEquals(SendEmailActivity.class.getName(), email.getComponent().getClassName());
		assertEquals(33, email.getIntExtra("ad_id", 0));
		activity.findViewById(R.id.rl_telefon).performClick();
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + ad.get("telefon"), call.getData().toString());
	}

	@Test
	public void photoViewerPagesToTheEndsAndTapTogglesBar() throws Exception {
		AdDetailActivity detail = openDetail();
		ViewGroup photos = (ViewGroup) detail.findViewById(R.id.pager_detail);
		// A tap on the first pager image opens the viewer at ImageIndex 0. The same intent is then
		// used to build the viewer.
		photos.getChildAt(0).findViewById(R.id.imageView).performClick();
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertEquals(ImageScreenActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("ImageIndex", -1));

		ImageScreenActivity viewer = Robolectric.buildActivity(ImageScreenActivity.class, intent).setup().get();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.custom_pager_photos);
		assertEquals(2, pager.getAdapter().getCount());
		// At the first photo the previous arrow is grey. Two next clicks on two photos end at
		// index 1, showing the second click does not move past the last page.
		assertEquals(R.drawable.previous_arrow_grey, drawable(viewer, R.id.img_previous_image));
		viewer.findViewById(R.id.img_next_image).performClick();
		viewer.findViewById(R.id.img_next_image).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.next_arrow_grey, drawable(viewer, R.id.img_next_image));
		assertEquals(R.drawable.previous_arrow, drawable(viewer, R.id.img_previous_image));
		viewer.findViewById(R.id.img_previous_image).performClick();
		viewer.findViewById(R.id.img_previous_image).performClick();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(R.drawable.previous_arrow_grey, drawable(viewer, R.id.img_previous_image));

		// Taps on the photo toggle the viewer's action bar: the first hides it and the second
		// shows it again.
		View image = pager.getChildAt(0).findViewById(R.id.image);
		View bar = viewer.findViewById(R.id.action_bar);
		image.performClick();
		assertEquals(View.GONE, bar.getVisibility());
		image.performClick();
		assertEquals(View.VISIBLE, bar.getVisibility());
	}
}
