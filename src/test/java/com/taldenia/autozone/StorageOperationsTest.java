/*
 * Tests StorageOperations.retrieveAds on the app's external files dir through Robolectric. A
 * missing folder and an empty folder both give null, and a stored ad is read back. A file holding
 * a different serialized class makes the whole read give null rather than returning the ads that
 * remain readable.
 */
package com.taldenia.autozone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.taldenia.autozone.models.AdDetail;
import com.taldenia.autozone.models.SearchParams;
import com.taldenia.autozone.utils.StorageOperations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class StorageOperationsTest {

	@Test
	public void retrieveAdsGivesNullForMissingOrEmptyFolderAndRefusesOtherClasses() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// No Ads folder exists yet in a fresh app.
		assertNull(StorageOperations.retrieveAds(ctx, "Ads"));
		File dir = new File(ctx.getExternalFilesDir(null), "Ads");
		// An existing but empty folder is treated the same as a missing one.
		dir.mkdir();
		assertNull(StorageOperations.retrieveAds(ctx, "Ads"));

		AdDetail ad = new AdDetail(7, 1500, "Dacia", "Logan", null, null, 2010, 1000, "benzina", "1400", 75,
				"manuala", null, null, null, "4/5", "pe stanga", null, null, null, null, null, null, null, null,
				null, null, "x", new HashSet<String>(), null, null, null, null);
		StorageOperations.storeAd(ctx, "Ads", ad);
		// The folder now holds only this ad, so it is at index 0.
		assertEquals("Logan", StorageOperations.retrieveAds(ctx, "Ads").get(0).model);

		// A file holding another serialized class hides every ad of the folder.
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "8")));
		out.writeObject(new SearchParams(null, null, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, null, null, null, null,
				null, null, null, null, null, null, null));
		out.close();
		// The Logan ad is still in the folder, yet the read gives null.
		assertNull(StorageOperations.retrieveAds(ctx, "Ads"));
	}
}
