package com.taldenia.autozone;

import android.os.Bundle;
import android.widget.TextView;

import com.taldenia.autozone.models.AdDetail;
import com.taldenia.autozone.models.PostAdParameters;
import com.taldenia.autozone.utils.StorageOperations;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * PostAdActivity's form filled from one of My Ads (extra "index" into AutoZoneSingleton.list);
 * send posts it to update under the same ad_id and saves and uploads only the photos added here.
 */
public class UpdateAdActivity extends PostAdActivity {
	private AdDetail ad;
	/**
	 * Photos already saved with the ad; the ones added here follow them in pathList.
	 */
	private int storedPhotos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate because the overrides below read ad, so it must be in place
		// before any of them can run.
		ad = AutoZoneSingleton.list.get(getIntent().getIntExtra("index", 0));
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.txt_title)).setText(R.string.title_update_ad);
	}

	/**
	 * The ad in My Ads was stored by PostAdActivity, so its option sets and motor are never null.
	 */
	@Override
	protected void initParameters() {
		PostAdParameters.marca = ad.marca;
		PostAdParameters.model = ad.model;
		PostAdParameters.caroserie = ad.caroserie;
		PostAdParameters.culoare = ad.culoare;
		PostAdParameters.judet = ad.judet;
		PostAdParameters.norma = ad.norma;
		PostAdParameters.combustibil = ad.combustibil;
		PostAdParameters.usi = ad.usi;
		PostAdParameters.volan = ad.volan;
		PostAdParameters.transmissie = ad.transmisie;

		PostAdParameters.pret = String.valueOf(ad.pret);
		PostAdParameters.fabricatie = ad.fabricatie;
		// motor is kept as text, and parseInt throws NumberFormatException on anything that is not
		// a whole number.
		PostAdParameters.capacitate = Integer.parseInt(ad.motor);
		PostAdParameters.rulaj = ad.rulaj;
		PostAdParameters.putere = ad.cp;
		PostAdParameters.vin = ad.vin;
		PostAdParameters.co2 = ad.co2;
		PostAdParameters.origine = ad.origine;
		PostAdParameters.data_inmatriculare = ad.data_inmatriculare;
		PostAdParameters.tara_inmatriculare = ad.tara_inmatriculare;
		PostAdParameters.localitate = ad.localitate;
		PostAdParameters.adresa = ad.adresa;
		PostAdParameters.nume = ad.nume;
		PostAdParameters.prenume = ad.prenume;
		PostAdParameters.email = ad.email;
		PostAdParameters.telefon = ad.telefon;
		PostAdParameters.descriere = ad.descriere;

		// The option sets are shared static state, so each is cleared first to keep picks from an
		// earlier form from carrying over.
		PostAdParameters.confort.clear();
		PostAdParameters.confort.addAll(ad.confort2);
		PostAdParameters.siguranta.clear();
		PostAdParameters.siguranta.addAll(ad.siguranta2);
		PostAdParameters.dotari.clear();
		PostAdParameters.dotari.addAll(ad.dotari2);
		PostAdParameters.istoric.clear();
		PostAdParameters.istoric.addAll(ad.istoric2);
		PostAdParameters.altele.clear();
		PostAdParameters.altele.addAll(ad.altele2);

		// Counted before any photo can be added here, so storedPhotos marks where the new ones
		// begin in pathList.
		AutoZoneSingleton.INSTANCE.pathList = StorageOperations.getPathList(this, ad.ad_id);
		storedPhotos = AutoZoneSingleton.INSTANCE.pathList.size();
	}

	@Override
	protected String getMethodUrl() {
		return AutoZoneSingleton.BASE_URL + AutoZoneSingleton.METHOD_UPDATE;
	}

	@Override
	protected void addExtraFields(List<NameValuePair> fields) {
		// Tells the update call which ad to replace.
		fields.add(new BasicNameValuePair("ad_id", String.valueOf(ad.ad_id)));
	}

	/**
	 * The update answer carries only the status; the ad keeps its id.
	 */
	@Override
	protected int getAdId(JSONObject answer) {
		return ad.ad_id;
	}

	/**
	 * Index of the first photo added here. With 3 stored photos, pathList entries from 3 on are
	 * the new ones.
	 */
	@Override
	protected int getFirstNewPhoto() {
		return storedPhotos;
	}
}
