/*
 * Shows the main menu behind a logo splash. After a one-second delay the logo scales up while its
 * container fades out. The five menu buttons get click listeners only when the fade ends, so taps
 * during the splash do nothing. Each button then opens its own screen with a matching transition.
 * Every time the menu resumes, it resets the shared PostAdParameters fields and the singleton's
 * pathList to defaults, so a new ad starts from a blank form. Device and screen details are
 * written to the log once, on creation.
 */
package com.taldenia.autozone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldenia.autozone.models.PostAdParameters;
import com.taldenia.autozone.utils.LogEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Acts as the click listener for all five buttons; onClick tells them apart by view id.
 */
public class OptionActivity extends Activity implements View.OnClickListener
{
	private RelativeLayout btnPostAd;
	private RelativeLayout btnSearchAd;
	private RelativeLayout btnFavoriteAd;
	private RelativeLayout btnMyAd;
	/**
	 * Splash overlay that holds the logo; it is hidden for good once its fade-out ends.
	 */
	private RelativeLayout rlLogoContainer;
	private ImageView imgLogo;
	private TextView btnFeedback;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_option);

		rlLogoContainer = (RelativeLayout) findViewById(R.id.rl_logo);
		imgLogo = (ImageView) findViewById(R.id.logo);

		// ----- Device Details -----
		String MODEL = android.os.Build.MODEL;
		String MANUFACTURER = android.os.Build.MANUFACTURER;
		String DEVICE = android.os.Build.DEVICE;
		String BOARD = android.os.Build.BOARD;
		String BOOTLOADER = android.os.Build.BOOTLOADER;
		String BRAND = android.os.Build.BRAND;
		String CPU_ABI = android.os.Build.CPU_ABI;
		String CPU_ABI2 = android.os.Build.CPU_ABI2;
		String DISPLAY = android.os.Build.DISPLAY;
		String HARDWARE = android.os.Build.HARDWARE;
		String ID = android.os.Build.ID;
		String PRODUCT = android.os.Build.PRODUCT;
		String SERIAL = android.os.Build.SERIAL;
		String RELEASE = android.os.Build.VERSION.RELEASE;
		// Built from the singleton's stored screen size: a width of 720 and a height of 1280 give
		// "720 X 1280 Pixels".
		String RESOLUTION = AutoZoneSingleton.screenWidth + " X " + AutoZoneSingleton.screenHeight + " Pixels";

		LogEvent.Log("DeviceInfo", "MODEL: " + MODEL);
		LogEvent.Log("DeviceInfo", "MANUFACTURER: " + MANUFACTURER);
		LogEvent.Log("DeviceInfo", "DEVICE: " + DEVICE);
		LogEvent.Log("DeviceInfo", "BOARD: " + BOARD);
		LogEvent.Log("DeviceInfo", "BOOTLOADER: " + BOOTLOADER);
		LogEvent.Log("DeviceInfo", "BRAND: " + BRAND);
		LogEvent.Log("DeviceInfo", "CPU_ABI: " + CPU_ABI);
		LogEvent.Log("DeviceInfo", "CPU_ABI2: " + CPU_ABI2);
		LogEvent.Log("DeviceInfo", "DISPLAY: " + DISPLAY);
		LogEvent.Log("DeviceInfo", "HARDWARE: " + HARDWARE);
		LogEvent.Log("DeviceInfo", "ID: " + ID);
		LogEvent.Log("DeviceInfo", "PRODUCT: " + PRODUCT);
		LogEvent.Log("DeviceInfo", "SERIAL: " + SERIAL);
		LogEvent.Log("DeviceInfo", "RELEASE: " + RELEASE);
		LogEvent.Log("DeviceInfo", "RESOLUTION: " + RESOLUTION);

		final Animation scaleUpAnim = AnimationUtils.loadAnimation(this, R.anim.scale_up);
		final Animation fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		// Listeners are attached only when the fade-out finishes, so the buttons stay inert during
		// the splash. The button fields are read when this runs, and by then the findViewById
		// calls at the end of onCreate have assigned them.
		fadeOutAnim.setAnimationListener(new Animation.AnimationListener()
		{

			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				// GONE takes the overlay out of layout, so the menu beneath is fully exposed.
				rlLogoContainer.setVisibility(View.GONE);
				btnPostAd.setOnClickListener(OptionActivity.this);
				btnSearchAd.setOnClickListener(OptionActivity.this);
				btnFavoriteAd.setOnClickListener(OptionActivity.this);
				btnMyAd.setOnClickListener(OptionActivity.this);
				btnFeedback.setOnClickListener(OptionActivity.this);
			}
		});

		// The Handler is created on the main thread and bound to its looper, so both animations
		// start on the UI thread 1000 ms after onCreate.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			public void run()
			{
				imgLogo.startAnimation(scaleUpAnim);
				rlLogoContainer.startAnimation(fadeOutAnim);
			}
		}, 1000);

		// These are assigned after the listener and runnable are built, which works because
		// neither reads them until the delayed animation ends.
		btnPostAd = (RelativeLayout) findViewById(R.id.rl_btn_post_ad);
		btnSearchAd = (RelativeLayout) findViewById(R.id.rl_btn_search_ad);
		btnFavoriteAd = (RelativeLayout) findViewById(R.id.rl_btn_fav_ad);
		btnMyAd = (RelativeLayout) findViewById(R.id.rl_btn_my_ad);
		btnFeedback = (TextView) findViewById(R.id.btn_feedback);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every return to this screen, not just the first, so a half-filled ad from an
		// earlier visit is discarded.
		resetPostParameters();
	}

	@Override
	public void onClick(View v)
	{
		Intent intent;
		switch (v.getId())
		{
		case R.id.rl_btn_post_ad:
			intent = new Intent(OptionActivity.this, PostAdActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
			break;

		case R.id.rl_btn_search_ad:
			intent = new Intent(OptionActivity.this, SearchActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
			break;

		// Favorites and My Ads share ResultActivity; the myAd extra picks which stored list it
		// loads (false for favorites, true for the user's own ads).
		case R.id.rl_btn_fav_ad:
			intent = new Intent(OptionActivity.this, ResultActivity.class);
			intent.putExtra("myAd", false);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
			break;

		case R.id.rl_btn_my_ad:
			intent = new Intent(OptionActivity.this, ResultActivity.class);
			intent.putExtra("myAd", true);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
			break;
			
		// Feedback slides up from the bottom instead of in from the right, and passes
		// feedback=true to the email screen.
		case R.id.btn_feedback:
			intent = new Intent(OptionActivity.this, SendEmailActivity.class);
			intent.putExtra("feedback", true);
			startActivity(intent);
			overridePendingTransition(R.anim.bottom_up, R.anim.no_anim);
			break;
		}
	}

	private void resetPostParameters()
	{
		// The year defaults to the current calendar year, read fresh on each reset.
		PostAdParameters.fabricatie = new GregorianCalendar().get(Calendar.YEAR);

		// Fields set to null have no default and must be chosen again; the others get fixed
		// starting values.
		PostAdParameters.marca = null;
		PostAdParameters.model = null;
		PostAdParameters.capacitate = 1600;
		PostAdParameters.rulaj = 0;
		PostAdParameters.putere = 60;
		PostAdParameters.caroserie = null;
		PostAdParameters.combustibil = "benzina";
		PostAdParameters.usi = "4/5";
		PostAdParameters.volan = "pe stanga";
		PostAdParameters.culoare = null;
		PostAdParameters.judet = null;
		PostAdParameters.norma = null;
		PostAdParameters.transmissie = "manuala";

		// Passing each list to its own removeAll empties it in place, so the same list objects
		// stay in PostAdParameters.
		PostAdParameters.confort.removeAll(PostAdParameters.confort);
		PostAdParameters.siguranta.removeAll(PostAdParameters.siguranta);
		PostAdParameters.dotari.removeAll(PostAdParameters.dotari);
		PostAdParameters.istoric.removeAll(PostAdParameters.istoric);
		PostAdParameters.altele.removeAll(PostAdParameters.altele);

		// A fresh empty list replaces the picked photo paths; PhotosFragment reads this list by
		// index when its ad index is negative.
		AutoZoneSingleton.INSTANCE.pathList = new ArrayList<>();
	}
}
