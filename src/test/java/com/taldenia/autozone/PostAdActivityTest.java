/*
 * Drives the post-ad form: list picks, price, a camera photo and send. It then checks the server's
 * record, the copy stored in My Ads and the cached photo. It also checks that a missing price
 * raises an alert and posts nothing, and that choosing a new make clears the model. The static
 * helpers are shared with UpdateAdActivityTest. Form state lives in static fields of
 * PostAdParameters and in AutoZoneSingleton.pathList, so it outlives each activity and is reset
 * before every test.
 */
package com.taldenia.autozone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.taldenia.autozone.models.AdDetail;
import com.taldenia.autozone.models.ChoiceItem;
import com.taldenia.autozone.models.PostAdParameters;
import com.taldenia.autozone.utils.StorageOperations;

import adsservice.AdsServiceStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;

public class PostAdActivityTest extends ServiceTestBase {

	@Before
	public void reset() {
		// Without this, picks and photos left by an earlier test would already be in the form.
		resetPostParameters();
	}

	/** Posting an ad: list picks, price, one camera photo, send. */
	@Test
	public void postAdKeepsItOnServerAndInMyAds() throws Exception {
		final int id = postAd(server, "12500");

		Map<String, String> ad = server.ad(id);
		assertEquals("Dacia", ad.get("marca"));
		assertEquals("Logan", ad.get("model"));
		assertEquals("12500", ad.get("pret"));
		assertEquals("Aer conditionat", ad.get("confort"));
		assertEquals("benzina", ad.get("combustibil"));
		assertEquals("1600", ad.get("motor"));
		// The one photo is uploaded as <id>_1.jpg, so an ad given id 37 would list a file ending
		// in "37_1.jpg".
		assertTrue(ad.get("images"), ad.get("images").endsWith(id + "_1.jpg"));

		AdDetail mine = myAd(id);
		// The price typed as the string "12500" comes back in My Ads as the int 12500.
		assertEquals(12500, mine.pret);
		assertEquals("Logan", mine.model);
		assertTrue(mine.confort2.contains("Aer conditionat"));
		assertTrue(StorageOperations.isImageAvailable(AutoZoneSingleton.INSTANCE, String.valueOf(id), id + "_1.jpg"));
	}

	@Test
	public void missingPriceShowsAlertAndPostsNothing() throws Exception {
		// The make and model are put straight into the static fields before the screen is built.
		// That way price is the only required value missing when send is clicked.
		PostAdParameters.marca = "Dacia";
		PostAdParameters.model = "Logan";
		PostAdActivity activity = Robolectric.buildActivity(PostAdActivity.class).setup().get();

		activity.findViewById(R.id.rl_btn_send).performClick();
		// Runs the queued main-thread work so the alert from the click is shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertTrue(alert.isShowing());
		assertEquals(activity.getString(R.string.message_post_required), shadowOf(alert).getMessage().toString());
		assertNull(server.ad(37)); // the stand-in is seeded with ads 1..36
		assertFalse(activity.isFinishing());
	}

	@Test
	public void newMarcaClearsTheModel() {
		// A second make pick after a model is chosen must leave model null.
		ActivityController<PostAdActivity> controller = Robolectric.buildActivity(PostAdActivity.class).setup();
		pick(controller, R.id.txt_lbl_marca, "marca", "Dacia");
		pick(controller, R.id.txt_lbl_model, "model", "Logan");
		pick(controller, R.id.txt_lbl_marca, "marca", "BMW");
		assertEquals("BMW", PostAdParameters.marca);
		assertNull(PostAdParameters.model);
	}

	// ---- helpers, also used by UpdateAdActivityTest ----

	/** The main menu resets PostAdParameters and pathList when it resumes, as before each new ad. */
	static void resetPostParameters() {
		Robolectric.buildActivity(OptionActivity.class).setup();
	}

	/** Posts Dacia Logan with confort "Aer conditionat" and one photo through the screen; returns its ad_id. */
	static int postAd(final AdsServiceStub server, String pret) throws Exception {
		// The whole ad is entered through the real screens, so the picks, the price field and the
		// photo all go through the form's own code.
		ActivityController<PostAdActivity> controller = Robolectric.buildActivity(PostAdActivity.class).setup();
		final PostAdActivity activity = controller.get();

		pick(controller, R.id.txt_lbl_marca, "marca", "Dacia");
		pick(controller, R.id.txt_lbl_model, "model", "Logan");
		pick(controller, R.id.txt_lbl_confort, "confort", "Aer conditionat");
		assertEquals("Logan", ((TextView) activity.findViewById(R.id.txt_value_model)).getText().toString());
		// A multi-choice row shows how many values were picked, not the values themselves.
		assertEquals("1 selected", ((TextView) activity.findViewById(R.id.txt_value_confort)).getText().toString());

		((EditText) activity.findViewById(R.id.et_pret)).setText(pret);
		takePhoto(activity);
		assertEquals(1, AutoZoneSingleton.INSTANCE.pathList.size());

		activity.findViewById(R.id.rl_btn_send).performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.isFinishing();
			}
		});
		// No alert dialog means the form passed its required-field check before it closed.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// The screen does not expose the new id, so the ad is found in My Ads by price. Callers
		// need a price no other stored ad has, because findByPret returns the first match.
		final int id = findByPret(StorageOperations.retrieveAds(AutoZoneSingleton.INSTANCE, AutoZoneSingleton.DIR_MY_ADS), pret).ad_id;
		// the photo upload runs after the screen has closed
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !server.ad(id).get("images").isEmpty();
			}
		});
		return id;
	}

	/** Clicks the row, opens the list it asked for and taps the label; then the form resumes. */
	static void pick(ActivityController<? extends PostAdActivity> controller, int rowId, String listType, String label) {
		Activity activity = controller.get();
		activity.findViewById(rowId).performClick();
		// Each row must open ListActivity4PostAd with a ListType extra naming the list it wants.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ListActivity4PostAd.class.getName(), intent.getComponent().getClassName());
		assertEquals(listType, intent.getStringExtra("ListType"));

		// The form is paused for the list screen and resumed after the tap, as in the app, so any
		// work the form does on resume sees the pick.
		controller.pause();
		ListActivity4PostAd list = Robolectric.buildActivity(ListActivity4PostAd.class, intent).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.list);
		// Only the first item whose label matches is clicked. If no label matches, nothing is
		// clicked and the helper returns without failing.
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			if (((ChoiceItem) listView.getAdapter().getItem(i)).getLabel().equals(label)) {
				listView.performItemClick(listView.getAdapter().getView(i, null, listView), i, i);
				break;
			}
		}
		controller.resume();
	}

	/** Add photo, then the camera's answer: a real JPEG written where the intent asked. */
	static void takePhoto(Activity activity) throws Exception {
		// The provider has to be registered before the click, because starting the camera intent
		// is when the file URI is handed to it.
		Robolectric.buildContentProvider(MediaStoreStandIn.class).create(MediaStore.AUTHORITY);
		activity.findViewById(R.id.rl_add_photo).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

		// A 64 by 48 blue bitmap saved as JPEG at quality 90 gives a file that decodes like a real
		// camera photo.
		Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(new File(output.getPath()));
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();

		// The result carries no data intent; the photo is only the file written at the
		// EXTRA_OUTPUT path.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
	}

	/**
	 * Stands in for the device's media provider: on API 30+ starting a camera intent with a file
	 * URI asks it to scan the file (Intent.maybeConvertFileToContentUri), and Robolectric has none.
	 * It answers with the same file URI, so EXTRA_OUTPUT stays that file.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Returns the path given in arg as a file URI under EXTRA_STREAM.
			Bundle out = new Bundle();
			// arg is the file's path
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		/**
		 * The remaining provider operations return only null or 0.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** The stored ad of My Ads with that id. */
	static AdDetail myAd(int id) {
		// retrieveAds gives null when My Ads is empty, and this loop would then throw
		// NullPointerException rather than the AssertionError below.
		for (AdDetail ad : StorageOperations.retrieveAds(AutoZoneSingleton.INSTANCE, AutoZoneSingleton.DIR_MY_ADS)) {
			if (ad.ad_id == id)
				return ad;
		}
		throw new AssertionError("ad " + id + " is not in My Ads");
	}

	private static AdDetail findByPret(ArrayList<AdDetail> ads, String pret) {
		// Unlike myAd, an empty My Ads here fails with a clear message before the loop.
		assertNotNull("My Ads is empty", ads);
		for (AdDetail ad : ads) {
			// The stored int price is matched as text, so "12500" matches 12500 but "012500" would
			// not.
			if (String.valueOf(ad.pret).equals(pret))
				return ad;
		}
		throw new AssertionError("no ad with pret " + pret + " in My Ads");
	}
}
