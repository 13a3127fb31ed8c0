package com.taldenia.autozone;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adsservice.AdsServiceStub;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

/**
 * Starts the ads service stand-in for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
	protected AdsServiceStub server;

	@Before
	public void startServer() throws Exception {
		// Port 0 asks for any free port; the real URLs are read back from the server once it is
		// started.
		server = new AdsServiceStub(0);
		server.start();
		// The app reads these statics, so each test's requests go to this test's server.
		AutoZoneSingleton.BASE_URL = server.baseUrl();
		AutoZoneSingleton.IMAGE_URL = server.imageUrl();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Runs the main looper until the condition holds; AsyncTasks work on real threads meanwhile.
	 */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// 500 rounds with 20 ms sleeps make the 10 s limit, not counting idle time.
		for (int i = 0; i < 500; i++) {
			// Runs callbacks posted to the main thread, such as AsyncTask results, before each
			// check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("condition not met in 10 s");
	}
}
