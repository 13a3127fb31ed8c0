/*
 * Launches the activity named by the package's launch intent and lets the main looper run 3
 * seconds of clock time. It then prints the app name, BASE_URL, the number of makes loaded into
 * marcaList, and the visible texts of the first screen's view tree.
 */
package com.taldenia.autozone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app under Robolectric against the ads service stand-in and prints the main menu.
 * Not part of the test run: mvn -q test -Dtest=AppStart
 */
public class AppStart extends ServiceTestBase {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launch intent carries only a class name, so the class is looked up by name and cast
		// unchecked to an Activity type for buildActivity.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity menu = Robolectric.buildActivity(launcher, launch).setup().get();
		// Three seconds is the same wait OptionActivityTest uses before the menu buttons get their
		// listeners.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		System.out.println(app.getString(R.string.app_name) + " (ads service at " + AutoZoneSingleton.BASE_URL + ")");
		System.out.println("Makes loaded: " + AutoZoneSingleton.INSTANCE.marcaList.size());
		System.out.println("Main menu:");
		print(menu.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Returning here skips the whole subtree of a hidden view.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// A text counts as active when it or its parent has a click listener, because labels sit
		// inside clickable rows. && binds tighter than ||, so the test is (parent is a View and
		// has a listener) or the view itself has one.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  [" + ((TextView) view).getText() + "]" + (view.getParent() instanceof View && ((View) view.getParent()).hasOnClickListeners() || view.hasOnClickListeners() ? "" : " (inactive)"));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
