/*
 * Tests SendEmailActivity against the ads service stub, where every message that arrives is
 * recorded in server.outbox as one text line. The intent extras choose between feedback and a
 * message to an ad's seller. The send helper fills the email and message fields and presses send,
 * and waitForSent polls until the expected line is recorded and the screen is closing.
 */
package com.taldenia.autozone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

public class SendEmailActivityTest extends ServiceTestBase {

	private SendEmailActivity send(Intent intent, String email, String message) {
		final SendEmailActivity activity = Robolectric.buildActivity(SendEmailActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.email)).setText(email);
		((EditText) activity.findViewById(R.id.message)).setText(message);
		activity.findViewById(R.id.send).performClick();
		return activity;
	}

	private void waitForSent(final SendEmailActivity activity, final String entry) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both conditions must hold, so a send that arrives while the screen stays open
				// still fails the test.
				return server.outbox.contains(entry) && activity.isFinishing();
			}
		});
	}

	@Test
	public void feedbackIsSent() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendEmailActivity.class);
		intent.putExtra("feedback", true);
		// A feedback entry records the sender and the message text.
		waitForSent(send(intent, "a@b.ro", "Merge bine"), "feedback from=a@b.ro: Merge bine");
	}

	@Test
	public void emailReachesTheSeller() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendEmailActivity.class);
		intent.putExtra("ad_id", 3);
		// An email to a seller also records the ad_id taken from the intent.
		waitForSent(send(intent, "a@b.ro", "Mai este de vanzare?"), "email ad_id=3 from=a@b.ro: Mai este de vanzare?");
	}

	@Test
	public void emptyMessageShowsAlert() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendEmailActivity.class);
		intent.putExtra("feedback", true);
		SendEmailActivity activity = send(intent, "a@b.ro", "");
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertTrue(alert.isShowing());
		assertEquals(activity.getString(R.string.enter_message), shadowOf(alert).getMessage().toString());
		// Waits a short time so that a request sent in the background, if any, would have reached
		// the stub before the outbox is checked.
		Thread.sleep(200);
		assertTrue(server.outbox.isEmpty());
		assertFalse(activity.isFinishing());
	}
}
