/*
 * Tests the search form through Robolectric, covering the filters a user sets and the searches a
 * user saves. The first test picks a make and model through ListActivity, chooses a fuel, drags
 * the year bar and types a price range. It then rebuilds the screen and checks that the choices
 * come back from storage, not from the static SearchParameters fields. The second test drives
 * SaveSearchDialogActivity and the saved-searches list. The helpers pick, touch and text drive the
 * views the way a user would.
 */
package com.taldenia.autozone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldenia.autozone.models.ChoiceItem;
import com.taldenia.autozone.models.SearchParameters;
import com.taldenia.autozone.models.SearchParams;
import com.taldenia.autozone.utils.RangeSeekBar;
import com.taldenia.autozone.utils.StorageOperations;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
	/**
	 * Read once when the class loads, so every year assertion follows the machine's clock rather
	 * than a fixed year.
	 */
	private static final int YEAR = new GregorianCalendar().get(Calendar.YEAR);

	/** The search form: list pick, fuel button, dragged thumb and typed price; read back by a new screen. */
	@Test
	public void filtersAreSetAndReadBack() {
		// setup() runs the activity through create, start and resume. The controller is kept so
		// that pick can pause and resume this same instance.
		ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
		SearchActivity search = controller.get();

		pick(controller, R.id.txt_lbl_marca, "marca", "Dacia");
		pick(controller, R.id.txt_lbl_model, "model", "Logan");
		// The model chosen in ListActivity must show on the form once the form resumes.
		assertEquals("Logan", text(search, R.id.txt_value_model));
		// another marca drops the model of the first
		pick(controller, R.id.txt_lbl_marca, "marca", "BMW");
		assertEquals("BMW", text(search, R.id.txt_value_marca));
		// The static field is cleared, not just the label, so a search run now would send no
		// model.
		assertNull(SearchParameters.model);

		search.findViewById(R.id.txt_btn_diesel).performClick();
		assertEquals("diesel", SearchParameters.combustibil);
		// The background's resource id proves the pressed button is marked selected and the other
		// fuel button is not.
		assertEquals(R.drawable.background_rounded_orange, shadowOf(search.findViewById(R.id.txt_btn_diesel).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.background_rounded_gray, shadowOf(search.findViewById(R.id.txt_btn_benzina).getBackground()).getCreatedFromResId());

		// The year bar's min thumb is dragged to the middle of the track.
		RelativeLayout rlFabricatie = (RelativeLayout) search.findViewById(R.id.rl_fabricatie);
		// The bar is located as the last child of the year row rather than by id.
		RangeSeekBar<?> bar = (RangeSeekBar<?>) rlFabricatie.getChildAt(rlFabricatie.getChildCount() - 1);
		// Lets posted main-thread work run before the bar's width and height are read.
		shadowOf(Looper.getMainLooper()).idle();
		// The press lands 12 dp (in pixels) from the left edge at half height, where the test
		// expects the min thumb to sit.
		float radius = 12 * search.getResources().getDisplayMetrics().density, y = bar.getHeight() / 2f;
		touch(bar, MotionEvent.ACTION_DOWN, radius, y);
		touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y);
		touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y);
		// Dropping the thumb at half the track width must give YEAR - 25 as the lower year, while
		// the upper year stays at YEAR.
		assertEquals(YEAR - 25, SearchParameters.fabricatieFrom);
		assertEquals(YEAR, SearchParameters.fabricatieTo);
		assertEquals((YEAR - 25) + " - " + YEAR, text(search, R.id.txt_fabricatie_range));

		// A typed price outside the bar's bounds is dropped, the one inside is kept.
		shadowOf(search).setCurrentFocus(search.findViewById(R.id.et_pret_from));
		// Tapping the range label opens the two price fields for typing. The from field is made
		// the current focus first.
		search.findViewById(R.id.txt_pret_range).performClick();
		((EditText) search.findViewById(R.id.et_pret_from)).setText("5000");
		((EditText) search.findViewById(R.id.et_pret_to)).setText("250000");
		View form = search.findViewById(R.id.search_options);
		MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
		// The form's touch listener is called directly with a down event. That is what commits the
		// typed prices and hides the fields.
		shadowOf(form).getOnTouchListener().onTouch(form, down);
		assertEquals(5000, SearchParameters.pretFrom);
		// The 250000 typed in the to field does not stick, and the upper price reads 200000.
		assertEquals(200000, SearchParameters.pretTo);
		// The amounts are shown with a euro sign and a dot as the thousands separator, for example
		// 5000 shows as 5.000.
		assertEquals("\u20AC 5.000 - \u20AC 200.000", text(search, R.id.txt_pret_range));
		assertEquals(View.GONE, search.findViewById(R.id.et_pret_from).getVisibility());
		// more digits than a number holds are not taken
		search.findViewById(R.id.txt_pret_range).performClick();
		((EditText) search.findViewById(R.id.et_pret_from)).setText("123456789012");
		// Twelve digits exceed an int, so the previous 5000 must survive.
		shadowOf(form).getOnTouchListener().onTouch(form, down);
		assertEquals(5000, SearchParameters.pretFrom);

		// After the screen is destroyed, the statics are overwritten. The new screen can only
		// restore BMW, diesel and 5000 from what the first screen stored.
		controller.pause().stop().destroy();
		SearchParameters.marca = null;
		SearchParameters.combustibil = "benzina";
		SearchParameters.pretFrom = 0;
		SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
		assertEquals("BMW", SearchParameters.marca);
		assertEquals("diesel", SearchParameters.combustibil);
		assertEquals(5000, SearchParameters.pretFrom);
		assertEquals("BMW", text(again, R.id.txt_value_marca));
		assertEquals((YEAR - 25) + " - " + YEAR, text(again, R.id.txt_fabricatie_range));
	}

	/** A named search is stored and listed; an empty name only shows the alert. */
	@Test
	public void savedSearchIsStoredAndListed() {
		// A fresh form with nothing stored yet; the null check below relies on that.
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();

		SaveSearchDialogActivity empty = openSaveDialog(search);
		// Sending with the name field left empty.
		empty.findViewById(R.id.send).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(search.getString(R.string.enter_search_name), shadowOf(alert).getMessage().toString());
		// The empty name stored nothing, so no saved search can be read back.
		assertNull(StorageOperations.retrieveSearchParams(search));

		SaveSearchDialogActivity dialog = openSaveDialog(search);
		((EditText) dialog.findViewById(R.id.message)).setText("Ieftine");
		dialog.findViewById(R.id.send).performClick();
		// A named save closes the dialog.
		assertTrue(dialog.isFinishing());

		search.findViewById(R.id.btn_saved_searches).performClick();
		// The saved-searches button reveals the list panel on the same screen.
		assertEquals(View.VISIBLE, search.findViewById(R.id.rl_saved_searches).getVisibility());
		ListView saved = (ListView) search.findViewById(R.id.list_saved_searches);
		assertEquals(1, saved.getAdapter().getCount());
		assertEquals("Ieftine", ((SearchParams) saved.getAdapter().getItem(0)).searchName);
	}

	/**
	 * Taps the save row, then builds the started dialog activity from the exact intent the form
	 * sent. getNextStartedActivity consumes that intent.
	 */
	private static SaveSearchDialogActivity openSaveDialog(SearchActivity search) {
		search.findViewById(R.id.rl_save).performClick();
		Intent intent = shadowOf(search).getNextStartedActivity();
		return Robolectric.buildActivity(SaveSearchDialogActivity.class, intent).setup().get();
	}

	/** Clicks the row, taps the label in the list it opens, and resumes the form. */
	private static void pick(ActivityController<SearchActivity> controller, int rowId, String listType, String label) {
		// The row click starts ListActivity; its intent carries a ListType extra naming the list
		// to show.
		controller.get().findViewById(rowId).performClick();
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(listType, intent.getStringExtra("ListType"));
		// Pausing the form first mirrors a real screen change, so the resume at the end replays
		// the form's onResume with the new choice.
		controller.pause();
		ListActivity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
		ListView listView = (ListView) list.findViewById(R.id.list);
		// The loop does not stop at a match, so every item whose label equals the wanted one gets
		// clicked.
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			if (((ChoiceItem) listView.getAdapter().getItem(i)).getLabel().equals(label))
				listView.performItemClick(null, i, i);
		}
		// A click on an item must close the list.
		assertTrue(list.isFinishing());
		controller.resume();
	}

	/**
	 * Down time and event time are both now, so each call is a separate event with no recorded
	 * duration.
	 */
	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/**
	 * Assumes the id belongs to a TextView or a subclass, such as an EditText.
	 */
	private static String text(SearchActivity search, int id) {
		return ((TextView) search.findViewById(id)).getText().toString();
	}
}
