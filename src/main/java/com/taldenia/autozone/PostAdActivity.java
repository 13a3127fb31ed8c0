/*
 * Keeps the form's state outside the activity, in the static fields of PostAdParameters and in
 * AutoZoneSingleton.INSTANCE.pathList, so the list screens and subclass hooks read and write the
 * same values. onCreate clears the text fields through initParameters, binds the views, and copies
 * the stored values into the EditTexts with fillForm. onResume repaints the list labels and toggle
 * groups with refreshUI. On send, readForm pulls the typed text back, send validates it and builds
 * both the form pairs and an AdDetail, and ApiCall posts them off the UI thread. On success
 * ApiCall stores the ad and its photos, starts the photo upload and finishes the activity.
 */
package com.taldenia.autozone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldenia.autozone.AdDetailActivity.ImageType;
import com.taldenia.autozone.models.AdDetail;
import com.taldenia.autozone.models.PostAdParameters;
import com.taldenia.autozone.utils.LogEvent;
import com.taldenia.autozone.utils.StorageOperations;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Form for a new ad over the static fields of PostAdParameters. Lists are picked in
 * ListActivity4PostAd, photos come from the camera into pathList, and send posts the ad, keeps it
 * in My Ads with its photos and uploads them. UpdateAdActivity reuses it through the protected
 * hooks.
 */
public class PostAdActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * Log tag for every LogEvent call here, including those made from ApiCall.
	 */
	private String tag = "PostAdActivity";
	/**
	 * Request code onActivityResult checks; results for any other code are ignored after super.
	 */
	private static final int REQUEST_TAKE_PHOTO = 1;
	/**
	 * Subfolder of the app's external pictures folder where each camera file is created.
	 */
	private static final String ALBUM_NAME = "Fotografii";

	/**
	 * Set at the end of onCreate; ApiCall.onPostExecute reads it to skip dialogs and finish() once
	 * the activity is gone or finishing.
	 */
	private WeakReference<PostAdActivity> weakRef;
	/**
	 * Value labels of the list rows, written only by refreshUI from PostAdParameters.
	 */
	private TextView txtMarcaVal, txtModelVal, txtCaroserieVal, txtCuloareVal, txtJudetVal, txtNormaVal, txtConfortVal,
			txtSigurantaVal, txtDotariVal, txtIstoricVal, txtAlteleVal;
	/**
	 * Toggle buttons in four groups: fuel, doors, steering side and transmission. At most one
	 * button per group is orange, the one matching the string stored in PostAdParameters.
	 */
	private TextView txtBenzina, txtDiesel, txtElectrica, txtHibrid, txtBenzinaAndGPL, txtUsi2by3, txtUsi4by5, txtPeStanga,
			txtPeDrepta, txtManuala, txtAutomata, txtSemiAutomata;
	/**
	 * Typed fields, copied from PostAdParameters by fillForm and back by readForm.
	 */
	private EditText etPret, etFabricatie, etCapacitate, etRulaj, etPutere, etVin, etCo2, etOrigine, etDataInmatriculare,
			etTaraInmatriculare, etLocalitate, etAdresa, etNume, etPrenume, etEmail, etTelefon, etDescriere;
	private ViewPager pager;
	private PhotoAdapter photoAdapter;
	/**
	 * pb and viewProgress are shown in ApiCall.onPreExecute and hidden in onPostExecute.
	 */
	private ProgressBar pb;
	private View viewProgress;
	/**
	 * The file the camera writes the photo being taken into.
	 */
	private String currentPhotoPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post_ad);

		// initParameters runs before fillForm, so whatever it leaves in PostAdParameters, cleared
		// or preloaded by a subclass, is what the form shows.
		initParameters();

		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		txtTitle.setText(R.string.adauga_anunt);

		ImageView imgBack = (ImageView) findViewById(R.id.back);
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
			}
		});

		// Binds every view field; fillForm just below and refreshUI in onResume would hit null
		// fields if this ran later.
		setEventListeners();
		fillForm();

		pager = (ViewPager) findViewById(R.id.pager_photos);
		photoAdapter = new PhotoAdapter(getSupportFragmentManager());
		pager.setAdapter(photoAdapter);
		// Hides the pager when pathList starts empty.
		refreshPhotos();

		weakRef = new WeakReference<PostAdActivity>(this);

		pb = (ProgressBar) findViewById(R.id.post_progress);
		viewProgress = findViewById(R.id.view_progress);
		// Consume clicks on the progress overlay while sending.
		viewProgress.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The lists write straight into PostAdParameters, so their values are shown on return.
		refreshUI();
	}

	// ----- hooks for UpdateAdActivity -----

	/**
	 * Runs in onCreate before the form is filled. OptionActivity resets the lists and numbers; the
	 * text fields of the previous ad are cleared here.
	 */
	protected void initParameters() {
		PostAdParameters.pret = null;
		PostAdParameters.vin = null;
		PostAdParameters.co2 = null;
		PostAdParameters.origine = null;
		PostAdParameters.data_inmatriculare = null;
		PostAdParameters.tara_inmatriculare = null;
		PostAdParameters.localitate = null;
		PostAdParameters.adresa = null;
		PostAdParameters.nume = null;
		PostAdParameters.prenume = null;
		PostAdParameters.email = null;
		PostAdParameters.telefon = null;
		PostAdParameters.descriere = null;
	}

	/**
	 * Endpoint the form is posted to; UpdateAdActivity can override it.
	 */
	protected String getMethodUrl() {
		return AutoZoneSingleton.BASE_URL + AutoZoneSingleton.METHOD_POST;
	}

	/**
	 * Form fields sent besides the ad's own.
	 */
	protected void addExtraFields(List<NameValuePair> fields) {
	}

	/**
	 * The id the ad is kept under, read from a successful answer.
	 */
	protected int getAdId(JSONObject answer) throws JSONException {
		// getInt throws JSONException when ad_id is missing or not an int. doInBackground catches
		// it and returns null before anything is stored, so the user sees the network alert.
		return answer.getInt("ad_id");
	}

	/**
	 * Index in pathList of the first photo not yet saved with the ad; photo i is saved as
	 * "<ad_id>_<i + 1>.jpg".
	 */
	protected int getFirstNewPhoto() {
		// Zero means every photo is new. For example, with three paths they are saved as
		// <ad_id>_1.jpg to <ad_id>_3.jpg and all three are uploaded.
		return 0;
	}

	// ----- form -----

	private void setEventListeners() {
		// Rows that open a list, plus the add-photo and send buttons; all of them are handled by
		// onClick below.
		int[] rows = { R.id.txt_lbl_marca, R.id.txt_lbl_model, R.id.txt_lbl_caroserie, R.id.txt_lbl_culoare, R.id.txt_lbl_judet,
				R.id.txt_lbl_norma_poluare, R.id.txt_lbl_confort, R.id.txt_lbl_siguranta, R.id.txt_lbl_dotari, R.id.txt_lbl_istoric,
				R.id.txt_lbl_altele, R.id.rl_add_photo, R.id.rl_btn_send };
		for (int i = 0; i < rows.length; i++) {
			findViewById(rows[i]).setOnClickListener(this);
		}

		txtMarcaVal = (TextView) findViewById(R.id.txt_value_marca);
		txtModelVal = (TextView) findViewById(R.id.txt_value_model);
		txtCaroserieVal = (TextView) findViewById(R.id.txt_value_caroserie);
		txtCuloareVal = (TextView) findViewById(R.id.txt_value_culoare);
		txtJudetVal = (TextView) findViewById(R.id.txt_value_judet);
		txtNormaVal = (TextView) findViewById(R.id.txt_value_norma_poluare);
		txtConfortVal = (TextView) findViewById(R.id.txt_value_confort);
		txtSigurantaVal = (TextView) findViewById(R.id.txt_value_siguranta);
		txtDotariVal = (TextView) findViewById(R.id.txt_value_dotari);
		txtIstoricVal = (TextView) findViewById(R.id.txt_value_istoric);
		txtAlteleVal = (TextView) findViewById(R.id.txt_value_altele);

		txtBenzina = (TextView) findViewById(R.id.txt_btn_benzina);
		txtDiesel = (TextView) findViewById(R.id.txt_btn_diesel);
		txtElectrica = (TextView) findViewById(R.id.txt_btn_electrica);
		txtHibrid = (TextView) findViewById(R.id.txt_btn_hibrid);
		txtBenzinaAndGPL = (TextView) findViewById(R.id.txt_btn_benzina_gpl);
		txtUsi2by3 = (TextView) findViewById(R.id.txt_btn_usi2by3);
		txtUsi4by5 = (TextView) findViewById(R.id.txt_btn_usi4by5);
		txtPeStanga = (TextView) findViewById(R.id.txt_btn_pe_stanga);
		txtPeDrepta = (TextView) findViewById(R.id.txt_btn_pe_drepta);
		txtManuala = (TextView) findViewById(R.id.txt_btn_manuala);
		txtAutomata = (TextView) findViewById(R.id.txt_btn_automata);
		txtSemiAutomata = (TextView) findViewById(R.id.txt_btn_semi_automata);
		TextView[] buttons = { txtBenzina, txtDiesel, txtElectrica, txtHibrid, txtBenzinaAndGPL, txtUsi2by3, txtUsi4by5, txtPeStanga,
				txtPeDrepta, txtManuala, txtAutomata, txtSemiAutomata };
		// The toggles share the same onClick, which greys their group before marking the tapped
		// one.
		for (int i = 0; i < buttons.length; i++) {
			buttons[i].setOnClickListener(this);
		}

		etPret = (EditText) findViewById(R.id.et_pret);
		etFabricatie = (EditText) findViewById(R.id.et_fabricatie);
		etCapacitate = (EditText) findViewById(R.id.et_capacitate);
		etRulaj = (EditText) findViewById(R.id.et_rulaj);
		etPutere = (EditText) findViewById(R.id.et_putere);
		etVin = (EditText) findViewById(R.id.et_vin);
		etCo2 = (EditText) findViewById(R.id.et_co2);
		etOrigine = (EditText) findViewById(R.id.et_origine);
		etDataInmatriculare = (EditText) findViewById(R.id.et_data_inmatriculare);
		etTaraInmatriculare = (EditText) findViewById(R.id.et_tara_inmatriculare);
		etLocalitate = (EditText) findViewById(R.id.et_localitate);
		etAdresa = (EditText) findViewById(R.id.et_adresa);
		etNume = (EditText) findViewById(R.id.et_nume);
		etPrenume = (EditText) findViewById(R.id.et_prenume);
		etEmail = (EditText) findViewById(R.id.et_email);
		etTelefon = (EditText) findViewById(R.id.et_telefon);
		etDescriere = (EditText) findViewById(R.id.et_descriere);
	}

	/**
	 * Typed fields from PostAdParameters; a null text shows as empty.
	 */
	private void fillForm() {
		etPret.setText(PostAdParameters.pret);
		// Number fields are shown through String.valueOf, so a zero value appears as "0" rather
		// than as empty text.
		etFabricatie.setText(String.valueOf(PostAdParameters.fabricatie));
		etCapacitate.setText(String.valueOf(PostAdParameters.capacitate));
		etRulaj.setText(String.valueOf(PostAdParameters.rulaj));
		etPutere.setText(String.valueOf(PostAdParameters.putere));
		etVin.setText(PostAdParameters.vin);
		etCo2.setText(PostAdParameters.co2);
		etOrigine.setText(PostAdParameters.origine);
		etDataInmatriculare.setText(PostAdParameters.data_inmatriculare);
		etTaraInmatriculare.setText(PostAdParameters.tara_inmatriculare);
		etLocalitate.setText(PostAdParameters.localitate);
		etAdresa.setText(PostAdParameters.adresa);
		etNume.setText(PostAdParameters.nume);
		etPrenume.setText(PostAdParameters.prenume);
		etEmail.setText(PostAdParameters.email);
		etTelefon.setText(PostAdParameters.telefon);
		etDescriere.setText(PostAdParameters.descriere);
	}

	/**
	 * Typed fields into PostAdParameters; empty text becomes null, and a number field that does
	 * not parse keeps its previous value.
	 */
	private void readForm() {
		// pret stays text here; send parses it and rejects it when it is not a number.
		PostAdParameters.pret = text(etPret);
		// Empty text also keeps the old value, since parseInt("") throws. For example, with
		// fabricatie 2010 and the field cleared, 2010 is kept.
		PostAdParameters.fabricatie = number(etFabricatie, PostAdParameters.fabricatie);
		PostAdParameters.capacitate = number(etCapacitate, PostAdParameters.capacitate);
		PostAdParameters.rulaj = number(etRulaj, PostAdParameters.rulaj);
		PostAdParameters.putere = number(etPutere, PostAdParameters.putere);
		PostAdParameters.vin = text(etVin);
		PostAdParameters.co2 = text(etCo2);
		PostAdParameters.origine = text(etOrigine);
		PostAdParameters.data_inmatriculare = text(etDataInmatriculare);
		PostAdParameters.tara_inmatriculare = text(etTaraInmatriculare);
		PostAdParameters.localitate = text(etLocalitate);
		PostAdParameters.adresa = text(etAdresa);
		PostAdParameters.nume = text(etNume);
		PostAdParameters.prenume = text(etPrenume);
		PostAdParameters.email = text(etEmail);
		PostAdParameters.telefon = text(etTelefon);
		PostAdParameters.descriere = text(etDescriere);
	}

	/**
	 * Trims first, so a field holding only spaces gives null.
	 */
	private static String text(EditText et) {
		String s = et.getText().toString().trim();
		return s.isEmpty() ? null : s;
	}

	/**
	 * Text that overflows int, such as "99999999999", throws NumberFormatException and gives
	 * fallback; a negative number such as "-5" is accepted.
	 */
	private static int number(EditText et, int fallback) {
		try {
			return Integer.parseInt(et.getText().toString().trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private void refreshUI() {
		// A null marca or model shows as empty text.
		txtMarcaVal.setText(PostAdParameters.marca);
		txtModelVal.setText(PostAdParameters.model);
		txtCaroserieVal.setText(PostAdParameters.caroserie);
		txtCuloareVal.setText(PostAdParameters.culoare);
		txtJudetVal.setText(PostAdParameters.judet);
		txtNormaVal.setText(PostAdParameters.norma);

		// The five sets must be non-null; a set of 3 items shows "3 selected".
		txtConfortVal.setText(PostAdParameters.confort.size() + " selected");
		txtSigurantaVal.setText(PostAdParameters.siguranta.size() + " selected");
		txtDotariVal.setText(PostAdParameters.dotari.size() + " selected");
		txtIstoricVal.setText(PostAdParameters.istoric.size() + " selected");
		txtAlteleVal.setText(PostAdParameters.altele.size() + " selected");

		// Each group is greyed, then the stored value is marked.
		setCombustibil();
		setUsi();
		setVolan();
		setTransmissie();

		// A value that matches none of these strings leaves the whole group grey.
		if ("benzina".equals(PostAdParameters.combustibil))
			txtBenzina.setBackgroundResource(R.drawable.background_rounded_orange);
		else if ("diesel".equals(PostAdParameters.combustibil))
			txtDiesel.setBackgroundResource(R.drawable.background_rounded_orange);
		else if ("electrica".equals(PostAdParameters.combustibil))
			txtElectrica.setBackgroundResource(R.drawable.background_rounded_orange);
		else if ("hibrid".equals(PostAdParameters.combustibil))
			txtHibrid.setBackgroundResource(R.drawable.background_rounded_orange);
		else if ("benzina + GPL".equals(PostAdParameters.combustibil))
			txtBenzinaAndGPL.setBackgroundResource(R.drawable.background_rounded_orange);

		if ("2/3".equals(PostAdParameters.usi))
			txtUsi2by3.setBackgroundResource(R.drawable.background_rounded_orange);
		else if ("4/5".equals(PostAdParameters.usi))
			txtUsi4by5.setBackgroundResource(R.drawable.background_rounded_orange);

		if ("pe stanga".equals(PostAdParameters.volan))
			txtPeStanga.setBackgroundResource(R.drawable.background_rounded_orange);
		else if ("pe dreapta".equals(PostAdParameters.volan))
			txtPeDrepta.setBackgroundResource(R.drawable.background_rounded_orange);

		if ("manuala".equals(PostAdParameters.transmissie))
			txtManuala.setBackgroundResource(R.drawable.background_rounded_orange);
		else if ("automata".equals(PostAdParameters.transmissie))
			txtAutomata.setBackgroundResource(R.drawable.background_rounded_orange);
		else if ("semi-automata".equals(PostAdParameters.transmissie))
			txtSemiAutomata.setBackgroundResource(R.drawable.background_rounded_orange);
	}

	@Override
	public void onClick(View v) {
		// Routes each click by view id; ids not listed are ignored.
		switch (v.getId()) {
		case R.id.txt_lbl_marca:
			openList("marca");
			break;
		case R.id.txt_lbl_model:
			// ListActivity4PostAd needs a marca for its model list.
			if (PostAdParameters.marca != null)
				openList("model");
			break;
		case R.id.txt_lbl_caroserie:
			openList("caroserie");
			break;
		case R.id.txt_lbl_culoare:
			openList("culoare");
			break;
		case R.id.txt_lbl_judet:
			openList("judet");
			break;
		case R.id.txt_lbl_norma_poluare:
			openList("norma_poluare");
			break;
		case R.id.txt_lbl_confort:
			openList("confort");
			break;
		case R.id.txt_lbl_siguranta:
			openList("siguranta");
			break;
		case R.id.txt_lbl_dotari:
			openList("dotari");
			break;
		case R.id.txt_lbl_istoric:
			openList("istoric");
			break;
		case R.id.txt_lbl_altele:
			openList("altele");
			break;

		// Each toggle greys its group, marks itself and stores its string. The string must match
		// exactly what refreshUI compares against, e.g. "benzina + GPL", or the choice is not
		// shown on resume.
		case R.id.txt_btn_benzina:
			setCombustibil();
			txtBenzina.setBackgroundResource(R.drawable.background_rounded_orange);
			PostAdParameters.combustibil = "benzina";
			break;
		case R.id.txt_btn_diesel:
			setCombustibil();
			txtDiesel.setBackgroundResource(R.drawable.background_rounded_orange);
			PostAdParameters.combustibil = "diesel";
			break;
		case R.id.txt_btn_electrica:
			setCombustibil();
			txtElectrica.setBackgroundResource(R.drawable.background_rounded_orange);
			PostAdParameters.combustibil = "electrica";
			break;
		case R.id.txt_btn_hibrid:
			setCombustibil();
			txtHibrid.setBackgroundResource(R.drawable.background_rounded_orange);
			PostAdParameters.combustibil = "hibrid";
			break;
		case R.id.txt_btn_benzina_gpl:
			setCombustibil();
			txtBenzinaAndGPL.setBackgroundResource(R.drawable.background_rounded_orange);
			PostAdParameters.combustibil = "benzina + GPL";
			break;

		case R.id.txt_btn_usi2by3:
			setUsi();
			txtUsi2by3.setBackgroundResource(R.drawable.background_rounded_orange);
			PostAdParameters.usi = "2/3";
			break;
		case R.id.txt_btn_usi4by5:
			setUsi();
			txtUsi4by5.setBackgroundResource(R.drawable.background_rounded_orange);
			PostAdParameters.usi = "4/5";
			break;

		case R.id.txt_btn_pe_stanga:
			setVolan();
			txtPeStanga.setBackgroundResource(R.drawable.background_rounded_orange);
			PostAdParameters.volan = "pe stanga";
			break;
		case R.id.txt_btn_pe_drepta:
			setVolan();
			txtPeDrepta.setBackgroundResource(R.drawable.background_rounded_orange);
			PostAdParameters.volan = "pe dreapta";
			break;

		case R.id.txt_btn_manuala:
			setTransmissie();
			txtManuala.setBackgroundResource(R.drawable.background_rounded_orange);
			PostAdParameters.transmissie = "manuala";
			break;
		case R.id.txt_btn_automata:
			setTransmissie();
			txtAutomata.setBackgroundResource(R.drawable.background_rounded_orange);
			PostAdParameters.transmissie = "automata";
			break;
		case R.id.txt_btn_semi_automata:
			setTransmissie();
			txtSemiAutomata.setBackgroundResource(R.drawable.background_rounded_orange);
			PostAdParameters.transmissie = "semi-automata";
			break;

		// Photos can be added any number of times; each result is appended to pathList.
		case R.id.rl_add_photo:
			takePhoto();
			break;
		case R.id.rl_btn_send:
			send();
			break;
		}
	}

	/**
	 * ListType tells ListActivity4PostAd which list to show. No result is returned here; the
	 * chosen values come back through PostAdParameters and are shown by refreshUI in onResume.
	 */
	private void openList(String listType) {
		Intent intent = new Intent(PostAdActivity.this, ListActivity4PostAd.class);
		intent.putExtra("ListType", listType);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
	}

	/**
	 * Greys all five fuel buttons; callers then mark one.
	 */
	private void setCombustibil() {
		txtBenzina.setBackgroundResource(R.drawable.background_rounded_gray);
		txtDiesel.setBackgroundResource(R.drawable.background_rounded_gray);
		txtElectrica.setBackgroundResource(R.drawable.background_rounded_gray);
		txtHibrid.setBackgroundResource(R.drawable.background_rounded_gray);
		txtBenzinaAndGPL.setBackgroundResource(R.drawable.background_rounded_gray);
	}

	/**
	 * Greys both door buttons before one is marked.
	 */
	private void setUsi() {
		txtUsi2by3.setBackgroundResource(R.drawable.background_rounded_gray);
		txtUsi4by5.setBackgroundResource(R.drawable.background_rounded_gray);
	}

	/**
	 * Greys both steering buttons before one is marked.
	 */
	private void setVolan() {
		txtPeStanga.setBackgroundResource(R.drawable.background_rounded_gray);
		txtPeDrepta.setBackgroundResource(R.drawable.background_rounded_gray);
	}

	/**
	 * Greys all three transmission buttons before one is marked.
	 */
	private void setTransmissie() {
		txtManuala.setBackgroundResource(R.drawable.background_rounded_gray);
		txtAutomata.setBackgroundResource(R.drawable.background_rounded_gray);
		txtSemiAutomata.setBackgroundResource(R.drawable.background_rounded_gray);
	}

	// ----- photos -----

	/**
	 * The camera writes into a new file of the album folder (a file URI, allowed for target SDK
	 * 23).
	 */
	private void takePhoto() {
		try {
			File dir = new BaseAlbumDirFactory(this).getAlbumStorageDir(ALBUM_NAME);
			// createTempFile picks a unique name of the form IMG_<digits>.jpg in the album folder.
			// The path is kept in a field because onActivityResult uses it rather than the
			// returned intent.
			File photo = File.createTempFile("IMG_", ".jpg", dir);
			currentPhotoPath = photo.getAbsolutePath();
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
			startActivityForResult(intent, REQUEST_TAKE_PHOTO);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null path means no capture was started by this instance, so the result is dropped.
		if (requestCode != REQUEST_TAKE_PHOTO || currentPhotoPath == null)
			return;
		if (resultCode == RESULT_OK) {
			LogEvent.Log(tag, "Photo: " + currentPhotoPath);
			AutoZoneSingleton.INSTANCE.pathList.add(currentPhotoPath);
			refreshPhotos();
			// Jumps to the newest photo; with 3 paths the pager moves to item 2.
			pager.setCurrentItem(AutoZoneSingleton.INSTANCE.pathList.size() - 1);
		} else {
			// the empty file made for a cancelled photo
			new File(currentPhotoPath).delete();
		}
		// Cleared so a later result cannot add or delete the same file again.
		currentPhotoPath = null;
	}

	private void refreshPhotos() {
		// With getItemPosition returning POSITION_NONE, this rebuilds every page from the current
		// list.
		photoAdapter.notifyDataSetChanged();
		pager.setVisibility(AutoZoneSingleton.INSTANCE.pathList.size() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Pages are the photos of pathList, read each time since OptionActivity replaces the list.
	 */
	private class PhotoAdapter extends FragmentStatePagerAdapter {
		public PhotoAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Each page is built from its index into pathList, so the index must stay within
			// getCount.
			return PhotosFragment.newInstance(position, ImageType.HALF_SCREEN, -1);
		}

		@Override
		public int getCount() {
			return AutoZoneSingleton.INSTANCE.pathList.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returning POSITION_NONE forces every page to be recreated on notifyDataSetChanged,
			// so a grown or replaced list never shows stale photos.
			return POSITION_NONE;
		}
	}

	// ----- send -----

	/**
	 * marca, model and a numeric pret are required; the rest is sent when set.
	 */
	private void send() {
		// readForm comes first so the validation and fields below see the typed text.
		readForm();
		int pret;
		try {
			// "12000" gives 12000. A null pret makes parseInt throw NumberFormatException and
			// gives -1; "-5" parses but is rejected below, while "0" passes.
			pret = Integer.parseInt(PostAdParameters.pret);
		} catch (NumberFormatException e) {
			pret = -1;
		}
		if (PostAdParameters.marca == null || PostAdParameters.model == null || pret < 0) {
			displayAlert(getResources().getString(R.string.message_post_required));
			return;
		}

		// add drops null values, so unset fields and empty sets are left out of the post.
		// capacitate, putere and transmissie go out under the names motor, cp and transmisie.
		List<NameValuePair> fields = new ArrayList<NameValuePair>();
		add(fields, "marca", PostAdParameters.marca);
		add(fields, "model", PostAdParameters.model);
		add(fields, "caroserie", PostAdParameters.caroserie);
		add(fields, "vin", PostAdParameters.vin);
		// Sent as the parsed value, so a typed "012" goes out as "12".
		add(fields, "pret", String.valueOf(pret));
		add(fields, "fabricatie", String.valueOf(PostAdParameters.fabricatie));
		add(fields, "rulaj", String.valueOf(PostAdParameters.rulaj));
		add(fields, "combustibil", PostAdParameters.combustibil);
		add(fields, "motor", String.valueOf(PostAdParameters.capacitate));
		add(fields, "cp", String.valueOf(PostAdParameters.putere));
		add(fields, "transmisie", PostAdParameters.transmissie);
		add(fields, "co2", PostAdParameters.co2);
		add(fields, "norma", PostAdParameters.norma);
		add(fields, "culoare", PostAdParameters.culoare);
		add(fields, "usi", PostAdParameters.usi);
		add(fields, "volan", PostAdParameters.volan);
		add(fields, "origine", PostAdParameters.origine);
		add(fields, "data_inmatriculare", PostAdParameters.data_inmatriculare);
		add(fields, "tara_inmatriculare", PostAdParameters.tara_inmatriculare);
		add(fields, "nume", PostAdParameters.nume);
		add(fields, "prenume", PostAdParameters.prenume);
		add(fields, "email", PostAdParameters.email);
		add(fields, "telefon", PostAdParameters.telefon);
		add(fields, "judet", PostAdParameters.judet);
		add(fields, "localitate", PostAdParameters.localitate);
		add(fields, "adresa", PostAdParameters.adresa);
		add(fields, "descriere", PostAdParameters.descriere);
		add(fields, "confort", join(PostAdParameters.confort));
		add(fields, "siguranta", join(PostAdParameters.siguranta));
		add(fields, "dotari", join(PostAdParameters.dotari));
		add(fields, "istoric", join(PostAdParameters.istoric));
		add(fields, "altele", join(PostAdParameters.altele));
		// Runs after all standard fields, so a subclass's fields come last in the body.
		addExtraFields(fields);

		// The sets are copied, so the stored ad does not share PostAdParameters' sets; ad_id is set
		// from the answer.
		AdDetail ad = new AdDetail(0, pret, PostAdParameters.marca, PostAdParameters.model, PostAdParameters.caroserie,
				PostAdParameters.vin, PostAdParameters.fabricatie, PostAdParameters.rulaj, PostAdParameters.combustibil,
				String.valueOf(PostAdParameters.capacitate), PostAdParameters.putere, PostAdParameters.transmissie,
				PostAdParameters.co2, PostAdParameters.norma, PostAdParameters.culoare, PostAdParameters.usi, PostAdParameters.volan,
				PostAdParameters.origine, PostAdParameters.data_inmatriculare, PostAdParameters.tara_inmatriculare,
				PostAdParameters.nume, PostAdParameters.prenume, PostAdParameters.email, PostAdParameters.telefon,
				PostAdParameters.judet, PostAdParameters.localitate, PostAdParameters.adresa, PostAdParameters.descriere,
				new HashSet<String>(PostAdParameters.confort), new HashSet<String>(PostAdParameters.siguranta),
				new HashSet<String>(PostAdParameters.dotari), new HashSet<String>(PostAdParameters.istoric),
				new HashSet<String>(PostAdParameters.altele));

		// pathList is copied, so photos taken while the task runs do not change what it saves or
		// uploads.
		new ApiCall(getMethodUrl(), fields, ad, new ArrayList<String>(AutoZoneSingleton.INSTANCE.pathList), getFirstNewPhoto())
				.execute();
	}

	private static void add(List<NameValuePair> fields, String name, String value) {
		if (value != null)
			fields.add(new BasicNameValuePair(name, value));
	}

	/**
	 * {"a","b"} becomes "a,b" in the set's iteration order; an empty set gives null, and add then
	 * omits the field.
	 */
	private static String join(HashSet<String> set) {
		return set.isEmpty() ? null : TextUtils.join(",", set);
	}

	/**
	 * Posts the form; on success keeps the ad in My Ads with the new photos saved as
	 * "<ad_id>_<n>.jpg", then uploads those photos and closes. The result is the answer, or null
	 * when the call failed.
	 */
	private class ApiCall extends AsyncTask<Void, Void, JSONObject> {
		/**
		 * Target URL, form pairs, ad to store, photo paths and index of the first new photo, all
		 * fixed at construction.
		 */
		private String url;
		private List<NameValuePair> fields;
		private AdDetail ad;
		private ArrayList<String> paths;
		private int firstNew;

		ApiCall(String url, List<NameValuePair> fields, AdDetail ad, ArrayList<String> paths, int firstNew) {
			this.url = url;
			this.fields = fields;
			this.ad = ad;
			this.paths = paths;
			this.firstNew = firstNew;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pb.setVisibility(View.VISIBLE);
			viewProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Any exception, including a body that is not JSON, makes the result null.
			LogEvent.Log(tag, "URL: " + url);
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url);
				httppost.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
				HttpResponse httpResponse = httpclient.execute(httppost);
				String json = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				LogEvent.Log(tag, "json: " + json);
				JSONObject answer = new JSONObject(json);

				// optString returns "" when status is missing, so only an exact "success" stores
				// anything.
				if ("success".equals(answer.optString("status"))) {
					// The id is set before storeAd, so the stored ad carries the server's id; it
					// also names the photo folder.
					ad.ad_id = getAdId(answer);
					String dir = String.valueOf(ad.ad_id);
					StorageOperations.storeAd(AutoZoneSingleton.INSTANCE, AutoZoneSingleton.DIR_MY_ADS, ad);
					// Starts at firstNew. With firstNew 2 and 4 paths, i is 2 and 3 and the files
					// are <id>_3.jpg and <id>_4.jpg; a bitmap that fails to decode is skipped but
					// its number is not reused.
					for (int i = firstNew; i < paths.size(); i++) {
						Bitmap bmp = StorageOperations.decodeSampledBitmapFromResource(paths.get(i), AutoZoneSingleton.screenWidth,
								AutoZoneSingleton.screenHeight);
						if (bmp != null) {
							StorageOperations.saveImage(AutoZoneSingleton.INSTANCE, dir, dir + "_" + (i + 1) + ".jpg", bmp);
							// Frees the pixel memory before the next photo is decoded.
							bmp.recycle();
						}
					}
				}
				// Returned even when status is not success, so onPostExecute can show that status.
				return answer;
			} catch (Exception e) {
				LogEvent.Log(tag, "Exception: " + e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject answer) {
			super.onPostExecute(answer);
			// The progress views are hidden before the weakRef check, so they are cleared even
			// when the rest is skipped.
			pb.setVisibility(View.GONE);
			viewProgress.setVisibility(View.GONE);
			if (weakRef.get() == null || weakRef.get().isFinishing())
				return;

			if (answer == null) {
				displayNetworkAlert();
			} else if (!"success".equals(answer.optString("status"))) {
				// The server's status string is put into the message.
				displayAlert(getResources().getString(R.string.message_post_failed, answer.optString("status")));
			} else {
				// Uploads the same sublist that was saved. For example, with firstNew 2 only paths
				// 2 onward go to IMAGE_URL followed by the ad id; the upload runs on its own after
				// this activity finishes.
				new AutoZoneSingleton.UploadImageApiCall(new ArrayList<String>(paths.subList(firstNew, paths.size())))
						.execute(AutoZoneSingleton.IMAGE_URL + ad.ad_id);
				finish();
				overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
			}
		}
	}

	/**
	 * "Try Again" sends the form again.
	 */
	private void displayNetworkAlert() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(PostAdActivity.this);
		dialog.setTitle(getResources().getString(R.string.title));
		dialog.setMessage(getResources().getString(R.string.message_network_alert));
		// "Try Again" calls send, which reads the form again and repeats the validation.
		dialog.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				send();
			}
		});
		dialog.setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.create().show();
	}

	private void displayAlert(String message) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(PostAdActivity.this);
		dialog.setTitle(getResources().getString(R.string.title));
		dialog.setMessage(message);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.create().show();
	}

	/**
	 * Finishes with the same slide-out animation used by the back arrow.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
	}
}
