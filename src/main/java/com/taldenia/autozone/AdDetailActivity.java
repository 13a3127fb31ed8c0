/*
 * Shows the full detail screen for one car ad, picked from AutoZoneSingleton.list by the "index"
 * intent extra. onCreate fills the title, favorite toggle, spec rows and option groups. It then
 * either starts ImageDownloadTask to store any missing photos under the ad id, or binds
 * PhotoAdapter to the photo pager at once when every image is already stored. When the task fails,
 * an alert is shown instead of the pager. The non-empty option groups feed two views: a
 * MultipleOptionsAdapter pager sized from the longest group, and columns of five values added to a
 * plain layout.
 */
package com.taldenia.autozone;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldenia.autozone.models.AdDetail;
import com.taldenia.autozone.utils.LogEvent;
import com.taldenia.autozone.utils.StorageOperations;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AdDetailActivity extends FragmentActivity {

	/**
	 * Photo pager and its indicator; the adapter is created either in onCreate, when all images
	 * are stored, or in onPostExecute after a successful download.
	 */
	private ViewPager pager;
	private UnderlinePageIndicator indicator;
	private PhotoAdapter adapter;

	private ImageView imgFavorite;

	/**
	 * Mirrors whether the ad is stored in the favorites directory; read from storage in onCreate
	 * and flipped by each tap on the heart icon.
	 */
	private boolean favorited;

	/**
	 * Position of the ad in AutoZoneSingleton.list; handed to both adapters so their fragments can
	 * look up the same ad.
	 */
	private int index;
	private AdDetail ad;

	private String TAG = "AdDetailActivity.java";

	/**
	 * Read in onPostExecute to skip pager and dialog work when the activity is gone or finishing.
	 */
	private WeakReference<AdDetailActivity> weakRef;

	/**
	 * Progress overlay, visible only while ImageDownloadTask runs.
	 */
	private RelativeLayout rlPb;

	/**
	 * Non-empty option groups in fixed order (confort, siguranta, dotari, istoric, altele); entry
	 * i becomes page i of the options pager.
	 */
	private List<MultipleOptionsType> list;

	public enum MultipleOptionsType {
		CONFORT,
		SIGURANTA,
		DOTARI,
		ISTORIC,
		ALTELE
	}

	/**
	 * Passed through to PhotosFragment; this activity only uses HALF_SCREEN.
	 */
	public enum ImageType {
		FULL_SCREEN, HALF_SCREEN
	}

	private RelativeLayout rlEmail;
	private RelativeLayout rlTelefon;

	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad_deatil);

		weakRef = new WeakReference<AdDetailActivity>(this);

		// A missing extra yields 0, which selects the first ad; list.get throws if the index is
		// out of range, so callers must pass a valid position.
		index = getIntent().getIntExtra("index", 0);

		ad = AutoZoneSingleton.list.get(index);

		rlEmail = (RelativeLayout) findViewById(R.id.rl_email);
		rlEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The email screen receives only the ad id, not the whole ad.
				Intent intent = new Intent(AdDetailActivity.this, SendEmailActivity.class);
				intent.putExtra("ad_id", ad.ad_id);
				startActivity(intent);
				overridePendingTransition(R.anim.bottom_up, R.anim.no_anim);
			}
		});

		rlTelefon = (RelativeLayout) findViewById(R.id.rl_telefon);
		rlTelefon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_CALL places the call directly rather than opening the dialer, which on
				// Android needs the CALL_PHONE permission.
				Intent callintent = new Intent(Intent.ACTION_CALL);
				callintent.setData(Uri.parse("tel:" + ad.telefon));
				startActivity(callintent);
			}
		});

		rlPb = (RelativeLayout) findViewById(R.id.rl_pb);
		pager = (ViewPager) findViewById(R.id.pager_detail);
		indicator = (UnderlinePageIndicator) findViewById(R.id.indicator);
		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(ad.marca + " " + ad.model);

		ImageView imgBack = (ImageView) findViewById(R.id.back);
		imgBack.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
			}
		});

		imgFavorite = (ImageView) findViewById(R.id.btn_favorite);
		imgFavorite.setVisibility(View.VISIBLE);

		imgFavorite.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Field, icon and stored copy are changed together, so the heart keeps matching
				// what is saved in the favorites directory.
				if (favorited == true) {
					favorited = false;
					imgFavorite.setImageResource(R.drawable.heart_unselected);
					StorageOperations.removeAd(
							AutoZoneSingleton.INSTANCE,
							AutoZoneSingleton.DIR_FAVORITE_ADS,
							ad.ad_id);
				} else {
					favorited = true;
					imgFavorite.setImageResource(R.drawable.heart_selected);
					StorageOperations.storeAd(
							AutoZoneSingleton.INSTANCE,
							AutoZoneSingleton.DIR_FAVORITE_ADS,
							ad);
				}
			}
		});

		// The initial state comes from storage, so an ad favorited in an earlier session opens
		// with the selected heart.
		favorited = StorageOperations.isAdAvailable(
				getApplicationContext(), 
				AutoZoneSingleton.DIR_FAVORITE_ADS, 
				ad.ad_id);
		
		if (favorited == true)
			imgFavorite.setImageResource(R.drawable.heart_selected);
		else
			imgFavorite.setImageResource(R.drawable.heart_unselected);

		// True only when all ad.images.size() images exist in the folder named by the ad id.
		// Otherwise the task fetches what is missing; with 5 URLs and 3 stored files, only 2 are
		// downloaded before the pager is bound.
		if (StorageOperations.isImageAvailableForDir(getApplicationContext(), String.valueOf(ad.ad_id), ad.images.size()) == false) {
			new ImageDownloadTask().execute();

		} else {
			adapter = new PhotoAdapter(getSupportFragmentManager(), ad.images.size(), ImageType.HALF_SCREEN, index);
			pager.setAdapter(adapter);
			indicator.setViewPager(pager);
		}

		TextView txtPret = (TextView) findViewById(R.id.car_pret);
		TextView txtDesc = (TextView) findViewById(R.id.car_desc);
		// Commas in formatText's output become dots, so a grouping such as 12,500 shows as 12.500
		// after the euro sign.
		txtPret.setText(getResources().getString(R.string.euro) + " " + AutoZoneSingleton.formatText(ad.pret).replace(",", "."));

		// The description stores line breaks as HTML tags and carriage returns as character
		// references; both become real control characters for the plain TextView. Neither pattern
		// contains regex metacharacters, so replaceAll matches them literally.
		String desc = ad.descriere.replaceAll("<br/>", "\n");
		desc = desc.replaceAll("&#13;", "\r");
		txtDesc.setText(desc);

		TextView txtFabricatie = (TextView) findViewById(R.id.ad_value_fabricatie);
		TextView txtCp = (TextView) findViewById(R.id.ad_value_capacitate);
		TextView txtCaroserie = (TextView) findViewById(R.id.ad_value_caroserie);
		TextView txtCombustibil = (TextView) findViewById(R.id.ad_value_combustibil);
		TextView txtMotor = (TextView) findViewById(R.id.ad_value_putere);
		TextView txtRulaj = (TextView) findViewById(R.id.ad_value_rulaj);
		TextView txtTransmissie = (TextView) findViewById(R.id.ad_value_transmisie);
		TextView txtCuloare = (TextView) findViewById(R.id.ad_value_culoare);
		TextView txtUsi = (TextView) findViewById(R.id.ad_value_usi);
		TextView txtVolan = (TextView) findViewById(R.id.ad_value_volan);
		TextView txtNorma = (TextView) findViewById(R.id.ad_value_norma_poluare);
		TextView txtCo2 = (TextView) findViewById(R.id.ad_value_co2);
		TextView txtLocalitate = (TextView) findViewById(R.id.ad_value_localite);
		TextView txtJudet = (TextView) findViewById(R.id.ad_value_judet);
		TextView txtOrigine = (TextView) findViewById(R.id.ad_value_origine);
		TextView txtDataInmatriculare = (TextView) findViewById(R.id.ad_value_data_inmatriculare);
		TextView txtTaraInmatriculare = (TextView) findViewById(R.id.ad_value_tara_inmatriculare);

		LinearLayout llVin = (LinearLayout) findViewById(R.id.ll_row6);
		TextView txtVin = (TextView) findViewById(R.id.ad_value_vin);


		// Zero means the year is unknown, so the row is left blank.
		if (ad.fabricatie != 0)
			txtFabricatie.setText("" + ad.fabricatie);
		else
			txtFabricatie.setText("");

		// motor holds the engine capacity as a digit string; Long.parseLong throws
		// NumberFormatException on anything else. Html.fromHtml is used so the sup tag renders the
		// 3 as a superscript.
		if (ad.motor != null && ad.motor.equals("") == false) {
			txtCp.setText(Html.fromHtml(AutoZoneSingleton.formatText(Long.parseLong(ad.motor)).replace(",", ".") + " cm<sup>3</sup>"));
		} else
			txtCp.setText("");

		if (ad.caroserie != null && ad.caroserie.equals("") == false)
			txtCaroserie.setText(ad.caroserie);
		else
			txtCaroserie.setText("");


		if (ad.combustibil != null && ad.combustibil.equals("") == false)
			txtCombustibil.setText(ad.combustibil);
		else
			txtCombustibil.setText("");

		// Only cp gates the row; kw is printed as stored, even when it is 0.
		if (ad.cp != 0) {
			txtMotor.setText(ad.cp + " CP" + " / " + ad.kw + " kW");
		} else
			txtMotor.setText("");

		// Mileage uses the same comma-to-dot grouping as the price.
		if (ad.rulaj != 0) {
			txtRulaj.setText(AutoZoneSingleton.formatText(ad.rulaj).replace(",", ".") + " km");
		} else
			txtRulaj.setText("");


		if (ad.transmisie != null && ad.transmisie.equals("") == false)
			txtTransmissie.setText(ad.transmisie);
		else
			txtTransmissie.setText("");

		if (ad.culoare != null && ad.culoare.equals("") == false)
			txtCuloare.setText(ad.culoare);
		else
			txtCuloare.setText("");


		if (ad.usi != null && ad.usi.equals("") == false)
			txtUsi.setText(ad.usi);
		else
			txtUsi.setText("");


		if (ad.volan != null && ad.volan.equals("") == false)
			txtVolan.setText(ad.volan);
		else
			txtVolan.setText("");


		if (ad.norma != null && ad.norma.equals("") == false)
			txtNorma.setText(ad.norma);
		else
			txtNorma.setText("");


		if (ad.co2 != null && ad.co2.equals("") == false)
			txtCo2.setText(ad.co2);
		else
			txtCo2.setText("");


		if (ad.localitate != null && ad.localitate.equals("") == false)
			txtLocalitate.setText(ad.localitate);
		else
			txtLocalitate.setText("");


		if (ad.judet != null && ad.judet.equals("") == false)
			txtJudet.setText(ad.judet);
		else
			txtJudet.setText("");


		if (ad.origine != null && ad.origine.equals("") == false)
			txtOrigine.setText(ad.origine);
		else
			txtOrigine.setText("");


		if (ad.data_inmatriculare != null && ad.data_inmatriculare.equals("") == false)
			txtDataInmatriculare.setText(ad.data_inmatriculare);
		else
			txtDataInmatriculare.setText("");


		if (ad.tara_inmatriculare != null && ad.tara_inmatriculare.equals("") == false)
			txtTaraInmatriculare.setText(ad.tara_inmatriculare);
		else
			txtTaraInmatriculare.setText("");


		// Unlike the other rows, which show empty text, the VIN row is removed entirely when there
		// is no VIN.
		if (ad.vin != null && ad.vin.equals("") == false)
			txtVin.setText(ad.vin);
		else
			llVin.setVisibility(View.GONE);


		// pages counts the non-empty groups and maxItems keeps the size of the largest one; both
		// size the options pager below.
		int pages = 0;
		int maxItems = 0;
		list = new ArrayList<AdDetailActivity.MultipleOptionsType>();

		if (ad.confort != null && ad.confort.size() != 0) {
			pages++;
			if (maxItems < ad.confort.size())
				maxItems = ad.confort.size();
			list.add(MultipleOptionsType.CONFORT);
		}
		if (ad.siguranta != null && ad.siguranta.size() != 0) {
			pages++;
			if (maxItems < ad.siguranta.size())
				maxItems = ad.siguranta.size();
			list.add(MultipleOptionsType.SIGURANTA);
		}
		if (ad.dotari != null && ad.dotari.size() != 0) {
			pages++;
			if (maxItems < ad.dotari.size())
				maxItems = ad.dotari.size();
			list.add(MultipleOptionsType.DOTARI);
		}
		if (ad.istoric != null && ad.istoric.size() != 0) {
			pages++;
			if (maxItems < ad.istoric.size())
				maxItems = ad.istoric.size();
			list.add(MultipleOptionsType.ISTORIC);
		}
		if (ad.altele != null && ad.altele.size() != 0) {
			pages++;
			if (maxItems < ad.altele.size())
				maxItems = ad.altele.size();
			list.add(MultipleOptionsType.ALTELE);
		}

		int totalHeightInDp;
		int totalHeightInPixels;

		// The height in dp is TITLE_WIDTH + 20 plus half the longest group times VALUE_WIDTH. The
		// +0.5 here is added before multiplying, not rounded: maxItems 4 gives 2.5 × VALUE_WIDTH
		// and maxItems 5 gives 3.0 × VALUE_WIDTH.
		totalHeightInDp = (int) ((AutoZoneSingleton.INSTANCE.TITLE_WIDTH + 20) + (maxItems/2.0f + 0.5f) * AutoZoneSingleton.INSTANCE.VALUE_WIDTH);

		// Converts dp to pixels, rounding to nearest; for example, 200 dp at density 2.0 gives 400
		// px.
		totalHeightInPixels = (int) (totalHeightInDp * AutoZoneSingleton.density + 0.5f);

		RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				totalHeightInPixels);

		RelativeLayout rlMultipleOptions = (RelativeLayout) findViewById(R.id.rl_multiple_choice);
		ViewPager pagerMultipleOptions = (ViewPager) findViewById(R.id.pager_multiple_choice);
		UnderlinePageIndicator indicatorMultipleOptions = (UnderlinePageIndicator) findViewById(R.id.indicator_multiple_choice);

		// With no option groups, the whole options section is hidden and no adapter is created.
		if (pages == 0)
			rlMultipleOptions.setVisibility(View.GONE);
		else {
			pagerMultipleOptions.setLayoutParams(par);

			// The last argument is rows per page, rounded up by truncating after adding 0.5: 5
			// items give (int)3.0 = 3 and 4 items give (int)2.5 = 2.
			MultipleOptionsAdapter multipleOptionsAdapter = new MultipleOptionsAdapter(
					getSupportFragmentManager(),
					pages,
					list,
					index,
					(int)((maxItems/2.0f) + 0.5f));

			pagerMultipleOptions.setAdapter(multipleOptionsAdapter);
			indicatorMultipleOptions.setViewPager(pagerMultipleOptions);
		}

		// Second rendering of the same groups: each group becomes columns of at most five values
		// inside llOtherParameters, placed in the same fixed order.
		LinearLayout ll;
		LinearLayout llOtherParameters = (LinearLayout) findViewById(R.id.ll_other_parameters);

		if (ad.confort != null && ad.confort.size() != 0) {

			ArrayList<String> confortList = ad.confort;

			RelativeLayout rlTitle;
			ll = null;

			for (int i=0; i<confortList.size(); i++) {

				// A new column starts at items 0, 5, 10 and so on, so 12 items give columns
				// holding 5, 5 and 2. Only the first column gets the group title; later columns
				// get an empty title row so their values line up.
				if (i == 0 || ((i%5) == 0)) {
					ll = new LinearLayout(getApplicationContext());
					ll.setOrientation(LinearLayout.VERTICAL);
					// LayoutParams sizes are raw pixels, so these columns are not scaled by screen
					// density.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(280, 230);
					ll.setLayoutParams(params);

					if (i == 0) {
						rlTitle = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_title, null);
						TextView txtTitle2 = (TextView) rlTitle.findViewById(R.id.title2);
						txtTitle2.setText("Confort");
						ll.addView(rlTitle);
					} else {
						rlTitle = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_title, null);
						TextView txtTitle2 = (TextView) rlTitle.findViewById(R.id.title2);
						txtTitle2.setText("");
						ll.addView(rlTitle);
					}

					llOtherParameters.addView(ll);
				}

				RelativeLayout rlValue = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_value, null);
				TextView txtValue = (TextView) rlValue.findViewById(R.id.value);
				txtValue.setText(confortList.get(i));

				// ll is never null here, because item 0 always creates the first column before any
				// value is added.
				ll.addView(rlValue);

			}
		}

		// Same column layout as confort, titled Siguranta.
		if (ad.siguranta != null && ad.siguranta.size() != 0) {

			ArrayList<String> sigurantaList = ad.siguranta;

			RelativeLayout rlTitle;
			ll = null;

			for (int i=0; i<sigurantaList.size(); i++) {

				if (i == 0 || ((i%5) == 0)) {
					ll = new LinearLayout(getApplicationContext());
					ll.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(280, 230);
					ll.setLayoutParams(params);

					if (i == 0) {
						rlTitle = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_title, null);
						TextView txtTitle2 = (TextView) rlTitle.findViewById(R.id.title2);
						txtTitle2.setText("Siguranta");
						ll.addView(rlTitle);
					} else {
						rlTitle = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_title, null);
						TextView txtTitle2 = (TextView) rlTitle.findViewById(R.id.title2);
						txtTitle2.setText("");
						ll.addView(rlTitle);
					}

					llOtherParameters.addView(ll);
				}

				RelativeLayout rlValue = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_value, null);
				TextView txtValue = (TextView) rlValue.findViewById(R.id.value);
				txtValue.setText(sigurantaList.get(i));

				ll.addView(rlValue);

			}
		}


		// Same column layout, titled Dotari.
		if (ad.dotari != null && ad.dotari.size() != 0) {

			ArrayList<String> dotariList = ad.dotari;

			RelativeLayout rlTitle;
			ll = null;

			for (int i=0; i<dotariList.size(); i++) {

				if (i == 0 || ((i%5) == 0)) {
					ll = new LinearLayout(getApplicationContext());
					ll.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(280, 230);
					ll.setLayoutParams(params);

					if (i == 0) {
						rlTitle = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_title, null);
						TextView txtTitle2 = (TextView) rlTitle.findViewById(R.id.title2);
						txtTitle2.setText("Dotari");
						ll.addView(rlTitle);
					} else {
						rlTitle = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_title, null);
						TextView txtTitle2 = (TextView) rlTitle.findViewById(R.id.title2);
						txtTitle2.setText("");
						ll.addView(rlTitle);
					}

					llOtherParameters.addView(ll);
				}

				RelativeLayout rlValue = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_value, null);
				TextView txtValue = (TextView) rlValue.findViewById(R.id.value);
				txtValue.setText(dotariList.get(i));

				ll.addView(rlValue);

			}
		}

		// Same column layout, titled Istoric.
		if (ad.istoric != null && ad.istoric.size() != 0) {

			ArrayList<String> istoricList = ad.istoric;

			RelativeLayout rlTitle;
			ll = null;

			for (int i=0; i<istoricList.size(); i++) {

				if (i == 0 || ((i%5) == 0)) {
					ll = new LinearLayout(getApplicationContext());
					ll.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(280, 230);
					ll.setLayoutParams(params);

					if (i == 0) {
						rlTitle = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_title, null);
						TextView txtTitle2 = (TextView) rlTitle.findViewById(R.id.title2);
						txtTitle2.setText("Istoric");
						ll.addView(rlTitle);
					} else {
						rlTitle = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_title, null);
						TextView txtTitle2 = (TextView) rlTitle.findViewById(R.id.title2);
						txtTitle2.setText("");
						ll.addView(rlTitle);
					}

					llOtherParameters.addView(ll);
				}

				RelativeLayout rlValue = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_value, null);
				TextView txtValue = (TextView) rlValue.findViewById(R.id.value);
				txtValue.setText(istoricList.get(i));

				ll.addView(rlValue);

			}
		}


		// Same column layout, titled Altele.
		if (ad.altele != null && ad.altele.size() != 0) {

			ArrayList<String> alteleList = ad.altele;

			RelativeLayout rlTitle;
			ll = null;

			for (int i=0; i<alteleList.size(); i++) {

				if (i == 0 || ((i%5) == 0)) {
					ll = new LinearLayout(getApplicationContext());
					ll.setOrientation(LinearLayout.VERTICAL);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(280, 230);
					ll.setLayoutParams(params);

					if (i == 0) {
						rlTitle = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_title, null);
						TextView txtTitle2 = (TextView) rlTitle.findViewById(R.id.title2);
						txtTitle2.setText("Altele");
						ll.addView(rlTitle);
					} else {
						rlTitle = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_title, null);
						TextView txtTitle2 = (TextView) rlTitle.findViewById(R.id.title2);
						txtTitle2.setText("");
						ll.addView(rlTitle);
					}

					llOtherParameters.addView(ll);
				}

				RelativeLayout rlValue = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_value, null);
				TextView txtValue = (TextView) rlValue.findViewById(R.id.value);
				txtValue.setText(alteleList.get(i));

				ll.addView(rlValue);

			}
		}

	}

	@Override
	public void onBackPressed() {
		// After the activity finishes, overridePendingTransition replaces the default exit
		// animation with a slide out to the right, matching the back arrow.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
	}

	// ***************************************** Alert Dialogs **********************************************
	private void displayInternetRequiredAlert () {
		// Shown when ImageDownloadTask fails; the OK button only dismisses the dialog and the
		// photo pager stays unbound.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Error");
		dialog.setMessage(getResources().getString(R.string.message_network_alert));
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.create().show();
	}
	// ******************************************* Alert Dialogs - END *****************************************



	// *********************************************** Tasks ************************************************
	private class ImageDownloadTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Runs on the UI thread before doInBackground, so the overlay is visible for the whole
		 * download.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			rlPb.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			LogEvent.Log(TAG, "Ready to download Images...");

			// Walks every image URL in order; files are stored in a folder named by the ad id,
			// under the last path segment of each URL.
			for (int i=0; i< ad.images.size(); i++) {
				String url = ad.images.get(i);
				// The file name is the text after the last slash, so a URL ending in /123/a.jpg is
				// stored as a.jpg.
				String arr[] = ad.images.get(i).split("/");
				String fileName = arr[arr.length - 1];
				LogEvent.Log(TAG, url);

				// Already stored images are skipped, so a later attempt only fetches the ones
				// still missing.
				if (StorageOperations.isImageAvailable(getApplicationContext(), String.valueOf(ad.ad_id), fileName) == false) {
					Bitmap bitmap = getBitmapFromURL(url);
					// The first failed image stops the loop and returns null, which onPostExecute
					// treats as failure; images saved earlier in the loop stay on disk.
					if (bitmap == null)
						return null;
					StorageOperations.saveImage(AutoZoneSingleton.INSTANCE, String.valueOf(ad.ad_id), fileName, bitmap);
				}


			}
			// Reached only when every image was either already present or was just saved.
			return true;
		}

		/**
		 * Returns null when the connection throws an IOException or when BitmapFactory cannot
		 * decode the stream; the caller treats both cases the same way.
		 */
		private Bitmap getBitmapFromURL(String link) {
			URL url;
			HttpURLConnection connection;
			Bitmap bitmap = null;
			try {
				url = new URL(link);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();

				bitmap = BitmapFactory.decodeStream(input);
				input.close();
				connection.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
				LogEvent.Log("getBmpFromUrl error: ", String.valueOf(e.getMessage()));
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// The overlay is hidden on both success and failure, before the finishing check.
			rlPb.setVisibility(View.GONE);
			// Nothing is shown when the activity is gone or finishing, since neither its fragments
			// nor a dialog can be shown on it then.
			if (weakRef.get() == null || weakRef.get().isFinishing())
				return;
			// Binds the same PhotoAdapter setup that onCreate uses when no download was needed.
			if (result != null) {
				adapter = new PhotoAdapter(getSupportFragmentManager(), ad.images.size(), ImageType.HALF_SCREEN, index);
				pager.setAdapter(adapter);
				indicator.setViewPager(pager);
			} else {
				displayInternetRequiredAlert();
			}
		}

	}
	// ***************************************** Tasks - END ******************************************

	class MultipleOptionsAdapter extends FragmentPagerAdapter {

		/**
		 * count is the pages value from onCreate, which equals the number of entries added to the
		 * options list.
		 */
		private int count;
		private List<MultipleOptionsType> optionsList;
		private int adIndex;
		/**
		 * Rows per page (half the longest group, rounded up), not the number of items.
		 */
		private int maxItems;

		public MultipleOptionsAdapter(
				FragmentManager fm, 
				int count, 
				List<MultipleOptionsType> optionsList,
				int adIndex,
				int maxItems) {
			super(fm);
			this.count = count;
			this.optionsList = optionsList;
			this.adIndex = adIndex;
			this.maxItems = maxItems;
		}

		/**
		 * FragmentPagerAdapter keeps each created page fragment, so each option group's fragment
		 * is built once per adapter.
		 */
		@Override
		public Fragment getItem(int position) {
			// position indexes optionsList, so count must not exceed optionsList.size().
			return MultipleOptionsFragment.newInstance(adIndex, optionsList.get(position), maxItems);
		}

		@Override
		public int getCount() {
			return this.count;
		}

	}
	
	/**
	 * FragmentStatePagerAdapter keeps only saved state for pages that leave the screen, with one
	 * page per photo.
	 */
	class PhotoAdapter extends FragmentStatePagerAdapter {

		private int count;
		private ImageType imageType;
		private int adIndex;

		public PhotoAdapter(FragmentManager fm, int count, ImageType imageType, int adIndex) {
			super(fm);
			this.count = count;
			this.imageType = imageType;
			this.adIndex = adIndex;
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets its own position, the total count and the ad index, so the fragment
			// can find its image within the ad.
			return PhotosFragment.newInstance(position, imageType, adIndex, count);
		}

		@Override
		public int getCount() {
			return this.count;
		}

	}
}
