/*
 * Lets the user set used-car search filters, save and reuse filter sets, and run the search
 * against the remote API. Every filter lives in static fields of SearchParameters. readPrefs fills
 * them in onCreate, and the seek bars, edit fields, toggle buttons and chosen saved searches
 * change them. refreshUI copies them back onto the views in onResume, and savePrefs writes them to
 * the activity's preferences in onPause. The search button turns them into a query URL for the
 * ApiCall task, which parses the JSON reply into AdDetail objects on AutoZoneSingleton.list and
 * then opens the result screen or an alert.
 */
package com.taldenia.autozone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.taldenia.autozone.models.AdDetail;
import com.taldenia.autozone.models.SearchParameters;
import com.taldenia.autozone.models.SearchParams;
import com.taldenia.autozone.utils.LogEvent;
import com.taldenia.autozone.utils.RangeSeekBar;
import com.taldenia.autozone.utils.StorageOperations;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity implements View.OnClickListener {

    /**
     * Log tag passed to LogEvent.Log for seek bar changes and for the request URL.
     */
    private String tag = "SearchActivity";
    /**
     * Weak handle on this activity; ApiCall's onPostExecute checks it so that no alert is built
     * once the activity is gone or finishing.
     */
    private WeakReference<SearchActivity> weakRef;
    private RelativeLayout rlSearch, rlSavedSearches;
    private TextView txtMarca, txtModel, txtCaroserie, txtCuloare, txtLocatie, txtBenzina, txtDiesel, txtElectrica,
            txtHibrid, txtBenzinaAndGPL, txtUsi2by3, txtUsi4by5, txtPeStanga, txtPeDrepta, txtManuala, txtAutomata, txtSemiAutomata,
            txtConfort, txtSiguranta, txtDotari, txtIsteric, txtMarcaVal, txtModelVal, txtCaroserieVal, txtCuloareVal,
            txtLocatieVal, txtConfortVal, txtSigurantaVal, txtDotariVal, txtIstericVal, txtNoSearches;
    private TextView txtPretRange, txtFabricatieRange, txtCapacitateRange, txtRulajRange, txtPutereRange;
    private RangeSeekBar<Integer> seekBarPret, seekBarFabricatie, seekBarCapacitate, seekBarRulaj, seekBarPutere;
    private EditText etCapacitateFrom, etCapacitateTo, etPretFrom, etPretTo, etRulajFrom, etRulajTo;
    /**
     * Last search URL built by the search button; the network alert's Try Again button reruns
     * ApiCall with it unchanged.
     */
    private String url;
    private ListAdapter listAdapter;
    private ListView listView;
    /**
     * Saved searches reloaded from storage on each tap of the saved-searches button. List row
     * positions index straight into it, because the adapter is built over this same list.
     */
    private ArrayList<SearchParams> listSearchParams;
    /**
     * Seek bar margins of 10 and 20 units scaled by AutoZoneSingleton.density and rounded by
     * adding 0.5 before the int cast. With a density of 2.625, 26.25 + 0.5 truncates to 26 and
     * 52.5 + 0.5 to 53. Both are computed when the activity object is created, so density has to
     * be set by then.
     */
    private int MARGIN = (int) (10 * AutoZoneSingleton.density + 0.5f), MARGIN_TOP = (int) (20 * AutoZoneSingleton.density + 0.5f);
    /**
     * Full-screen overlay shown with the progress bar while a search runs; its empty click
     * listener swallows taps meant for the form below.
     */
    private View viewProgress;
    private ProgressBar pb;
    /**
     * Copy of the reply's "more" flag, written by ApiCall in the background and read in
     * onPostExecute to pass on to SearchResultActivity.
     */
    private boolean more = false;

    /**
     * Walks the view tree depth-first from the given root and gives every view that is not an
     * EditText a touch listener that hides the keyboard, so tapping outside a text field dismisses
     * it. The listener returns false, so the touch still reaches the view's normal handling such
     * as scrolling or clicks. A view that later gets its own OnTouchListener loses this one. Views
     * added after the walk, such as the seek bars, never get it.
     */
    public void setupUI(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard();
                    return false;
                }
            });
        }
        // Recursing into children covers the whole subtree below the root, so fields nested at any
        // depth are reached.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    /**
     * Hides the keyboard using the focused view's window token. With nothing focused there is no
     * token to use, so it does nothing.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Read preferences
        readPrefs();

        // setup UI for hiding virtual keyboard
        setupUI(findViewById(R.id.content));

        // Touching the options scroll view ends inline editing of a range. The open pair of edit
        // fields is read back and checked, then written to SearchParameters and to its seek bar.
        // The pair is then replaced by the range label and seek bar again. The branch is chosen by
        // which "from" field is visible, checked in the order capacity, price, mileage, and only
        // one pair is handled per touch. Returning false lets the scroll view still scroll.
        ScrollView svSearchOptions = (ScrollView) findViewById(R.id.search_options);
        svSearchOptions.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focus is on capacitate edittexts
                if (etCapacitateFrom.getVisibility() == View.VISIBLE) {
                    etCapacitateFrom.clearFocus();
                    String cF = etCapacitateFrom.getText().toString();
                    String cT = etCapacitateTo.getText().toString();
                    int cFr = SearchParameters.capacitateFrom;
                    int cTo = SearchParameters.capacitateTo;
                    // An empty field, or a number outside the capacity bar's 500 to 6500 range, is
                    // ignored and the previous bound stays. Typing 400 leaves capacitateFrom as it
                    // was, while 1600 sets it to 1600 and moves the lower thumb. The two bounds
                    // are checked independently of each other.
                    if (!cF.isEmpty() && Integer.parseInt(cF) <= 6500 && Integer.parseInt(cF) >= 500) {
                        cFr = Integer.parseInt(cF);
                        SearchParameters.capacitateFrom = cFr;
                        seekBarCapacitate.setSelectedMinValue(Integer.parseInt(cF));
                    }

                    if (!cT.isEmpty() && Integer.parseInt(cT) <= 6500 && Integer.parseInt(cT) >= 500) {
                        cTo = Integer.parseInt(cT);
                        SearchParameters.capacitateTo = cTo;
                        seekBarCapacitate.setSelectedMaxValue(Integer.parseInt(cT));
                    }

                    // The label is built from the kept or updated values. Html.fromHtml renders
                    // the second unit with a superscript 3, and any commas in formatText's output
                    // become dots.
                    txtCapacitateRange.setText(Html.fromHtml(AutoZoneSingleton.formatText(cFr).replace(",", ".") + " cm3 - " + AutoZoneSingleton.formatText(cTo).replace(",", ".")
                            + " cm<sup>3</sup>"));
                    // Hiding the edit fields again means the next touch skips this branch, because
                    // the branch is chosen by etCapacitateFrom's visibility.
                    etCapacitateFrom.setVisibility(View.GONE);
                    etCapacitateTo.setVisibility(View.GONE);
                    txtCapacitateRange.setVisibility(View.VISIBLE);
                    seekBarCapacitate.setVisibility(View.VISIBLE);

                    Log.i("Focus Cleared", "Focus Cleared: etCapacitateFrom");
                } else if (etPretFrom.getVisibility() == View.VISIBLE) { // Focus is on pret edittype
                    etPretFrom.clearFocus();
                    String pF = etPretFrom.getText().toString();
                    String pT = etPretTo.getText().toString();
                    int pFr = SearchParameters.pretFrom;
                    int pTo = SearchParameters.pretTo;
                    // Typed prices are checked against the price bar's range of 0 to 200000. For
                    // example, a from value of 250000 is ignored and pretFrom keeps its old value.
                    if (!pF.isEmpty() && Integer.parseInt(pF) <= 200000 && Integer.parseInt(pF) >= 0) {
                        pFr = Integer.parseInt(pF);
                        SearchParameters.pretFrom = pFr;
                        seekBarPret.setSelectedMinValue(Integer.parseInt(pF));
                    }

                    if (!pT.isEmpty() && Integer.parseInt(pT) <= 200000 && Integer.parseInt(pT) >= 0) {
                        pTo = Integer.parseInt(pT);
                        SearchParameters.pretTo = pTo;
                        seekBarPret.setSelectedMaxValue(Integer.parseInt(pT));
                    }

                    txtPretRange.setText(getResources().getString(R.string.euro) + " " + AutoZoneSingleton.formatText(pFr).replace(",", ".") + " - "
                            + getResources().getString(R.string.euro)
                            + " " + AutoZoneSingleton.formatText(pTo).replace(",", "."));
                    etPretFrom.setVisibility(View.GONE);
                    etPretTo.setVisibility(View.GONE);
                    txtPretRange.setVisibility(View.VISIBLE);
                    seekBarPret.setVisibility(View.VISIBLE);

                    Log.i("Focus Cleared", "Focus Cleared: etPretFrom");
                } else if (etRulajFrom.getVisibility() == View.VISIBLE) { // Focus is on rulaj edittext
                    etRulajFrom.clearFocus();
                    String rF = etRulajFrom.getText().toString();
                    String rT = etRulajTo.getText().toString();
                    int rFr = SearchParameters.rulajFrom;
                    int rTo = SearchParameters.rulajTo;
                    // Typed mileage is accepted only from 0 to 300000, the mileage bar's range; an
                    // empty field keeps the current bound.
                    if (!rF.isEmpty() && Integer.parseInt(rF) <= 300000 && Integer.parseInt(rF) >= 0) {
                        rFr = Integer.parseInt(rF);
                        SearchParameters.rulajFrom = rFr;
                        seekBarRulaj.setSelectedMinValue(Integer.parseInt(rF));
                    }

                    if (!rT.isEmpty() && Integer.parseInt(rT) <= 300000 && Integer.parseInt(rT) >= 0) {
                        rTo = Integer.parseInt(rT);
                        SearchParameters.rulajTo = rTo;
                        seekBarRulaj.setSelectedMaxValue(Integer.parseInt(rT));
                    }

                    txtRulajRange.setText(AutoZoneSingleton.formatText(rFr).replace(",", ".") + " km - " + AutoZoneSingleton.formatText(rTo).replace(",", ".") + " km");
                    etRulajFrom.setVisibility(View.GONE);
                    etRulajTo.setVisibility(View.GONE);
                    txtRulajRange.setVisibility(View.VISIBLE);
                    seekBarRulaj.setVisibility(View.VISIBLE);

                    Log.i("Focus Cleared", "Focus Cleared: etRulajFrom");
                }

                return false;
            }
        });

        // Reset button
        TextView txtReset = (TextView) findViewById(R.id.txt_btn_reset);
        // The reset button is hidden on this screen.
        txtReset.setVisibility(View.GONE);

        // Back button
        ImageView imgBack = (ImageView) findViewById(R.id.back);
        // The back arrow closes the screen with the same slide-out-right animation that
        // onBackPressed uses.
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                SearchActivity.this.overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
            }
        });

        rlSavedSearches = (RelativeLayout) findViewById(R.id.rl_saved_searches);
        listView = (ListView) findViewById(R.id.list_saved_searches);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        txtNoSearches = (TextView) findViewById(R.id.txt_no_searches);

        // Tapping the saved-searches overlay itself dismisses it without choosing a search.
        rlSavedSearches.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rlSavedSearches.setVisibility(View.GONE);
            }
        });

        // Choosing a saved search copies each of its filter fields into the static
        // SearchParameters and redraws the form through refreshUI. It then fires the search
        // button's click handler, so the search runs at once with those values. The position
        // indexes listSearchParams, the same list the adapter shows.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                rlSavedSearches.setVisibility(View.GONE);
                SearchParameters.marca = listSearchParams.get(position).marca;
                SearchParameters.model = listSearchParams.get(position).model;
                SearchParameters.fabricatieFrom = listSearchParams.get(position).fabricatieFrom;
                SearchParameters.fabricatieTo = listSearchParams.get(position).fabricatieTo;
                SearchParameters.pretFrom = listSearchParams.get(position).pretFrom;
                SearchParameters.pretTo = listSearchParams.get(position).pretTo;
                SearchParameters.capacitateFrom = listSearchParams.get(position).capacitateFrom;
                SearchParameters.capacitateTo = listSearchParams.get(position).capacitateTo;
                SearchParameters.rulajFrom = listSearchParams.get(position).rulajFrom;
                SearchParameters.rulajTo = listSearchParams.get(position).rulajTo;
                SearchParameters.putereFrom = listSearchParams.get(position).putereFrom;
                SearchParameters.putereTo = listSearchParams.get(position).putereTo;
                SearchParameters.caroserie = listSearchParams.get(position).caroserie;
                SearchParameters.combustibil = listSearchParams.get(position).combustibil;
                SearchParameters.usi = listSearchParams.get(position).usi;
                SearchParameters.volan = listSearchParams.get(position).volan;
                SearchParameters.culoare = listSearchParams.get(position).culoare;
                SearchParameters.judet = listSearchParams.get(position).judet;
                SearchParameters.norma_poluare = listSearchParams.get(position).norma_poluare;
                SearchParameters.transmissie = listSearchParams.get(position).transmissie;
                SearchParameters.confort = listSearchParams.get(position).confort;
                SearchParameters.siguranta = listSearchParams.get(position).siguranta;
                SearchParameters.dotari = listSearchParams.get(position).dotari;
                SearchParameters.istoric = listSearchParams.get(position).istoric;
                refreshUI();
                // performClick runs the search handler directly, so the URL is built from the
                // values just copied above.
                rlSearch.performClick();
            }
        });

        ImageView imgSavedSearches = (ImageView) findViewById(R.id.btn_saved_searches);

        imgSavedSearches.setVisibility(View.VISIBLE);
        // Each tap reloads the saved searches from storage and builds a fresh adapter, so searches
        // saved since the last tap appear. A null or empty result shows the empty-state text
        // instead of the list. The overlay is made visible in both cases.
        imgSavedSearches.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fill up list of saved searches
                listSearchParams = StorageOperations.retrieveSearchParams(AutoZoneSingleton.INSTANCE);

                // If list is empty, display message
                if (listSearchParams == null || listSearchParams.size() == 0) {
                    listView.setVisibility(View.GONE);
                    txtNoSearches.setVisibility(View.VISIBLE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                    txtNoSearches.setVisibility(View.GONE);

                    // Refresh list of saved searches
                    listAdapter = new ListAdapter(AutoZoneSingleton.INSTANCE, R.layout.cell_sort_option, listSearchParams);
                    listView.setAdapter(listAdapter);
                }

                rlSavedSearches.setVisibility(View.VISIBLE);
            }
        });

        TextView txtTitle = (TextView) findViewById(R.id.txt_title);
        txtTitle.setText(this.getResources().getString(R.string.title_search_ad));

        // Set up seek bars for price and year of fabrication
        addSeekBars();

        // Add events for pret and rulaj rangeselectors
        addEvents();

        // Listening to UI events
        setEventListeners();

        // Set before any ApiCall can be started, because onPostExecute reads it.
        weakRef = new WeakReference<SearchActivity>(this);

        pb = (ProgressBar) findViewById(R.id.search_progress);
        viewProgress = findViewById(R.id.view_progress);

        // Consume clicks on the progress overlay while loading data.
        viewProgress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing.
            }
        });

        // Save button
        RelativeLayout rlSave = (RelativeLayout) findViewById(R.id.rl_save);
        // Save takes a SearchParams snapshot of all current filters and places it on
        // AutoZoneSingleton.INSTANCE.searchParams before SaveSearchDialogActivity is started. That
        // screen then slides up from the bottom.
        rlSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AutoZoneSingleton.INSTANCE.searchParams = new SearchParams(SearchParameters.marca, SearchParameters.model,
                        SearchParameters.fabricatieFrom, SearchParameters.fabricatieTo, SearchParameters.pretFrom,
                        SearchParameters.pretTo, SearchParameters.capacitateFrom, SearchParameters.capacitateTo,
                        SearchParameters.rulajFrom, SearchParameters.rulajTo, SearchParameters.putereFrom, SearchParameters.putereTo,
                        SearchParameters.caroserie, SearchParameters.combustibil, SearchParameters.usi, SearchParameters.volan,
                        SearchParameters.culoare, SearchParameters.judet, SearchParameters.norma_poluare, SearchParameters.transmissie,
                        SearchParameters.confort, SearchParameters.siguranta, SearchParameters.dotari, SearchParameters.istoric);

                Intent intent = new Intent(SearchActivity.this, SaveSearchDialogActivity.class);
                startActivity(intent);
                SearchActivity.this.overridePendingTransition(R.anim.bottom_up, R.anim.no_anim);
            }
        });

        // Search button
        rlSearch = (RelativeLayout) findViewById(R.id.rl_btn_search);
        rlSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Query for the first page: newest first, offset 0, 20 results. All five numeric
                // ranges are always sent, so prices 0 to 200000 add pret1=0&pret2=200000. The
                // parameter names differ from the field names: putere goes out as cp1/cp2 and
                // capacitate as motor1/motor2.
                url = AutoZoneSingleton.BASE_URL + AutoZoneSingleton.METHOD_SEARCH + "&order=date&sort=desc&offset=0&limit=20&pret1="
                        + SearchParameters.pretFrom + "&pret2=" + SearchParameters.pretTo + "&fabricatie1=" + SearchParameters.fabricatieFrom
                        + "&fabricatie2=" + SearchParameters.fabricatieTo + "&rulaj1=" + SearchParameters.rulajFrom + "&rulaj2="
                        + SearchParameters.rulajTo + "&cp1=" + SearchParameters.putereFrom + "&cp2=" + SearchParameters.putereTo
                        + "&motor1=" + SearchParameters.capacitateFrom + "&motor2=" + SearchParameters.capacitateTo;

                // Text filters are appended only when set, each passed through Uri.encode so that
                // spaces and reserved characters such as & or / cannot break the query.
                if (SearchParameters.marca != null)
                    url += "&marca=" + Uri.encode(SearchParameters.marca);

                if (SearchParameters.model != null)
                    url += "&model=" + Uri.encode(SearchParameters.model);

                if (SearchParameters.caroserie != null)
                    url += "&caroserie=" + Uri.encode(SearchParameters.caroserie);

                // A fuel value of "benzina + GPL" is encoded as benzina%20%2B%20GPL.
                if (SearchParameters.combustibil != null)
                    url += "&combustibil=" + Uri.encode(SearchParameters.combustibil);

                // The query parameter is spelled transmisie, unlike the field name transmissie.
                if (SearchParameters.transmissie != null)
                    url += "&transmisie=" + Uri.encode(SearchParameters.transmissie);

                if (SearchParameters.culoare != null)
                    url += "&culoare=" + Uri.encode(SearchParameters.culoare);

                if (SearchParameters.usi != null)
                    url += "&usi=" + Uri.encode(SearchParameters.usi);

                if (SearchParameters.volan != null)
                    url += "&volan=" + Uri.encode(SearchParameters.volan);

                if (SearchParameters.judet != null)
                    url += "&judet=" + Uri.encode(SearchParameters.judet);

                // Confort list
                if (SearchParameters.confort.size() != 0) {
                    // Each multi-choice filter becomes one parameter. Its items are encoded one by
                    // one and joined by literal commas. Uri.encode turns a comma inside an item
                    // into %2C, so only the separators remain plain commas. Items "a b" and "c"
                    // give &confort=a%20b,c. An empty collection adds no parameter at all.
                    Iterator<String> iterator = SearchParameters.confort.iterator();
                    url += "&confort=" + Uri.encode(iterator.next());

                    while (iterator.hasNext()) {
                        url += "," + Uri.encode(iterator.next());
                    }
                }

                // Siguranta list
                if (SearchParameters.siguranta.size() != 0) {
                    Iterator<String> iterator = SearchParameters.siguranta.iterator();
                    url += "&siguranta=" + Uri.encode(iterator.next());

                    while (iterator.hasNext()) {
                        url += "," + Uri.encode(iterator.next());
                    }
                }

                // Dotari list
                if (SearchParameters.dotari.size() != 0) {
                    Iterator<String> iterator = SearchParameters.dotari.iterator();
                    url += "&dotari=" + Uri.encode(iterator.next());

                    while (iterator.hasNext()) {
                        url += "," + Uri.encode(iterator.next());
                    }
                }

                // Istoric list
                if (SearchParameters.istoric.size() != 0) {
                    Iterator<String> iterator = SearchParameters.istoric.iterator();
                    url += "&istoric=" + Uri.encode(iterator.next());

                    while (iterator.hasNext()) {
                        url += "," + Uri.encode(iterator.next());
                    }
                }

                // The request runs off the main thread. ApiCall first shows the progress overlay,
                // which blocks further taps until the task finishes.
                new ApiCall().execute(url);
            }
        });
    }

    /**
     * Redraws the whole form from SearchParameters each time the screen comes to the front, so
     * values changed while another screen was in front are shown.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshUI();
    }

    /**
     * Refresh UI after search parameters are reset or a saved search parameter is selected
     */
    private void refreshUI() {
        // Unset text filters show an empty value rather than the text "null".
        if (SearchParameters.marca != null)
            txtMarcaVal.setText(SearchParameters.marca);
        else
            txtMarcaVal.setText("");

        if (SearchParameters.model != null)
            txtModelVal.setText(SearchParameters.model);
        else
            txtModelVal.setText("");

        if (SearchParameters.caroserie != null)
            txtCaroserieVal.setText(SearchParameters.caroserie);
        else
            txtCaroserieVal.setText("");

        if (SearchParameters.culoare != null)
            txtCuloareVal.setText(SearchParameters.culoare);
        else
            txtCuloareVal.setText("");

        if (SearchParameters.judet != null)
            txtLocatieVal.setText(SearchParameters.judet);
        else
            txtLocatieVal.setText("");

        // The multi-choice rows show only a count, such as "3 selected" for three confort items.
        txtConfortVal.setText(SearchParameters.confort.size() + " selected");
        txtSigurantaVal.setText(SearchParameters.siguranta.size() + " selected");
        txtDotariVal.setText(SearchParameters.dotari.size() + " selected");
        txtIstericVal.setText(SearchParameters.istoric.size() + " selected");

        // Each toggle group is first set back to gray so that no highlight from earlier values
        // stays; the matching button is then painted orange. A value that matches none of the
        // strings leaves the whole group gray. For example, usi "4/5" highlights txtUsi4by5, and
        // any value other than "2/3" or "4/5" highlights neither door button.
        setCombustibil();
        setUsi();
        setVolan();
        setTransmissie();

        // These strings must match exactly the ones onClick stores and readPrefs uses as defaults,
        // because plain equals comparisons pick the button.
        if (SearchParameters.combustibil.equals("benzina"))
            txtBenzina.setBackgroundResource(R.drawable.background_rounded_orange);
        else if (SearchParameters.combustibil.equals("diesel"))
            txtDiesel.setBackgroundResource(R.drawable.background_rounded_orange);
        else if (SearchParameters.combustibil.equals("electrica"))
            txtElectrica.setBackgroundResource(R.drawable.background_rounded_orange);
        else if (SearchParameters.combustibil.equals("hibrid"))
            txtHibrid.setBackgroundResource(R.drawable.background_rounded_orange);
        else if (SearchParameters.combustibil.equals("benzina + GPL"))
            txtBenzinaAndGPL.setBackgroundResource(R.drawable.background_rounded_orange);

        if (SearchParameters.usi.equals("2/3"))
            txtUsi2by3.setBackgroundResource(R.drawable.background_rounded_orange);
        else if (SearchParameters.usi.equals("4/5"))
            txtUsi4by5.setBackgroundResource(R.drawable.background_rounded_orange);

        if (SearchParameters.volan.equals("pe stanga"))
            txtPeStanga.setBackgroundResource(R.drawable.background_rounded_orange);
        else if (SearchParameters.volan.equals("pe dreapta"))
            txtPeDrepta.setBackgroundResource(R.drawable.background_rounded_orange);

        if (SearchParameters.transmissie.equals("manuala"))
            txtManuala.setBackgroundResource(R.drawable.background_rounded_orange);
        else if (SearchParameters.transmissie.equals("automata"))
            txtAutomata.setBackgroundResource(R.drawable.background_rounded_orange);
        else if (SearchParameters.transmissie.equals("semi-automata"))
            txtSemiAutomata.setBackgroundResource(R.drawable.background_rounded_orange);


        // Thumbs move to the stored bounds, and each label is rebuilt in the same format its seek
        // bar listener uses.
        seekBarFabricatie.setSelectedMinValue(SearchParameters.fabricatieFrom);
        seekBarFabricatie.setSelectedMaxValue(SearchParameters.fabricatieTo);
        seekBarPret.setSelectedMinValue(SearchParameters.pretFrom);
        seekBarPret.setSelectedMaxValue(SearchParameters.pretTo);
        seekBarCapacitate.setSelectedMinValue(SearchParameters.capacitateFrom);
        seekBarCapacitate.setSelectedMaxValue(SearchParameters.capacitateTo);
        seekBarRulaj.setSelectedMinValue(SearchParameters.rulajFrom);
        seekBarRulaj.setSelectedMaxValue(SearchParameters.rulajTo);
        seekBarPutere.setSelectedMinValue(SearchParameters.putereFrom);
        seekBarPutere.setSelectedMaxValue(SearchParameters.putereTo);

        // Year and power labels are plain numbers. Price, capacity and mileage go through
        // formatText, with commas turned into dots.
        txtFabricatieRange.setText(SearchParameters.fabricatieFrom + " - " + SearchParameters.fabricatieTo);

        txtPretRange.setText(getResources().getString(R.string.euro) + " " + AutoZoneSingleton.formatText(SearchParameters.pretFrom)
                .replace(",", ".") + " - " + getResources().getString(R.string.euro)
                + " " + AutoZoneSingleton.formatText(SearchParameters.pretTo).replace(",", "."));

        txtCapacitateRange
                .setText(Html.fromHtml(AutoZoneSingleton.formatText(SearchParameters.capacitateFrom).replace(",", ".") + " cm3 - " + AutoZoneSingleton.formatText(SearchParameters.capacitateTo)
                        .replace(",", ".") + " cm<sup>3</sup>"));
        txtRulajRange.setText(AutoZoneSingleton.formatText(SearchParameters.rulajFrom).replace(",", ".") + " km - " + AutoZoneSingleton.formatText(SearchParameters.rulajTo).replace(",", ".")
                + " km");

        txtPutereRange.setText(SearchParameters.putereFrom + " CP - " + SearchParameters.putereTo + " CP");
    }

    /**
     * Saving on every pause keeps the stored filters current whenever the user leaves the screen,
     * including when another screen of the app opens over it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save search preferences
        savePrefs();
    }

    /**
     * Set event listeners
     */
    private void setEventListeners() {
        // Looks up the filter rows and toggle buttons and sends all their clicks to this
        // activity's onClick, which tells them apart by view id. These fields must be set before
        // onResume calls refreshUI, which writes to them.
        txtMarca = (TextView) findViewById(R.id.txt_lbl_marca);
        txtModel = (TextView) findViewById(R.id.txt_lbl_model);
        txtCaroserie = (TextView) findViewById(R.id.txt_lbl_caroserie);
        txtCuloare = (TextView) findViewById(R.id.txt_lbl_culoare);
        txtLocatie = (TextView) findViewById(R.id.txt_lbl_locatie);
        txtConfort = (TextView) findViewById(R.id.txt_lbl_confort);
        txtSiguranta = (TextView) findViewById(R.id.txt_lbl_siguranta);
        txtDotari = (TextView) findViewById(R.id.txt_lbl_dotari);
        txtIsteric = (TextView) findViewById(R.id.txt_lbl_istoric);

        txtMarcaVal = (TextView) findViewById(R.id.txt_value_marca);
        txtModelVal = (TextView) findViewById(R.id.txt_value_model);
        txtCaroserieVal = (TextView) findViewById(R.id.txt_value_caroserie);
        txtCuloareVal = (TextView) findViewById(R.id.txt_value_culoare);
        txtLocatieVal = (TextView) findViewById(R.id.txt_value_locatie);
        txtConfortVal = (TextView) findViewById(R.id.txt_value_confort);
        txtSigurantaVal = (TextView) findViewById(R.id.txt_value_siguranta);
        txtDotariVal = (TextView) findViewById(R.id.txt_value_dotari);
        txtIstericVal = (TextView) findViewById(R.id.txt_value_istoric);

        txtMarca.setOnClickListener(this);
        txtModel.setOnClickListener(this);
        txtCaroserie.setOnClickListener(this);
        txtCuloare.setOnClickListener(this);
        txtLocatie.setOnClickListener(this);
        txtConfort.setOnClickListener(this);
        txtSiguranta.setOnClickListener(this);
        txtDotari.setOnClickListener(this);
        txtIsteric.setOnClickListener(this);

        // The fuel, door, steering and gearbox buttons form single-choice groups, handled in
        // onClick.
        txtBenzina = (TextView) findViewById(R.id.txt_btn_benzina);
        txtDiesel = (TextView) findViewById(R.id.txt_btn_diesel);
        txtElectrica = (TextView) findViewById(R.id.txt_btn_electrica);
        txtHibrid = (TextView) findViewById(R.id.txt_btn_hibrid);
        txtBenzinaAndGPL = (TextView) findViewById(R.id.txt_btn_benzina_gpl);

        txtBenzina.setOnClickListener(this);
        txtDiesel.setOnClickListener(this);
        txtElectrica.setOnClickListener(this);
        txtHibrid.setOnClickListener(this);
        txtBenzinaAndGPL.setOnClickListener(this);

        txtUsi2by3 = (TextView) findViewById(R.id.txt_btn_usi2by3);
        txtUsi4by5 = (TextView) findViewById(R.id.txt_btn_usi4by5);
        txtUsi2by3.setOnClickListener(this);
        txtUsi4by5.setOnClickListener(this);

        txtPeStanga = (TextView) findViewById(R.id.txt_btn_pe_stanga);
        txtPeDrepta = (TextView) findViewById(R.id.txt_btn_pe_drepta);
        txtPeStanga.setOnClickListener(this);
        txtPeDrepta.setOnClickListener(this);

        txtManuala = (TextView) findViewById(R.id.txt_btn_manuala);
        txtAutomata = (TextView) findViewById(R.id.txt_btn_automata);
        txtSemiAutomata = (TextView) findViewById(R.id.txt_btn_semi_automata);
        txtManuala.setOnClickListener(this);
        txtAutomata.setOnClickListener(this);
        txtSemiAutomata.setOnClickListener(this);
    }

    /**
     * Add events after clicking pret, capacitate and rulaj
     */
    private void addEvents() {
        // Events for pret
        etPretFrom = (EditText) findViewById(R.id.et_pret_from);
        // Tapping a range label hides it and its seek bar. Two edit fields appear in their place,
        // filled with the current bounds, with focus on the lower one and the keyboard shown. The
        // scroll view's touch listener in onCreate reverses this swap. txtPretRange and the other
        // labels are assigned in addSeekBars, which must run first.
        etPretTo = (EditText) findViewById(R.id.et_pret_to);
        txtPretRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtPretRange.setVisibility(View.GONE);
                seekBarPret.setVisibility(View.GONE);

                etPretFrom.setVisibility(View.VISIBLE);
                etPretTo.setVisibility(View.VISIBLE);
                // Bounds are shown as plain integers such as 200000, not in the label's formatted
                // style, so the touch handler can parse them back with Integer.parseInt.
                etPretFrom.setText(SearchParameters.pretFrom + "");
                etPretFrom.requestFocus();
                showSoftKeyboard();
                etPretTo.setText(SearchParameters.pretTo + "");

            }
        });

        // Events for capacitate
        etCapacitateFrom = (EditText) findViewById(R.id.et_capacitate_from);
        // The same swap for engine capacity; values are checked against 500 to 6500 when read
        // back.
        etCapacitateTo = (EditText) findViewById(R.id.et_capacitate_to);
        txtCapacitateRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtCapacitateRange.setVisibility(View.GONE);
                seekBarCapacitate.setVisibility(View.GONE);
                etCapacitateFrom.setVisibility(View.VISIBLE);
                etCapacitateTo.setVisibility(View.VISIBLE);
                etCapacitateFrom.setText(SearchParameters.capacitateFrom + "");
                etCapacitateFrom.requestFocus();
                showSoftKeyboard();
                etCapacitateTo.setText(SearchParameters.capacitateTo + "");
            }
        });

        // Events for rulaj
        etRulajFrom = (EditText) findViewById(R.id.et_rulaj_from);
        // The same swap for mileage; values are checked against 0 to 300000 when read back.
        etRulajTo = (EditText) findViewById(R.id.et_rulaj_to);
        txtRulajRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtRulajRange.setVisibility(View.GONE);
                seekBarRulaj.setVisibility(View.GONE);
                etRulajFrom.setVisibility(View.VISIBLE);
                etRulajTo.setVisibility(View.VISIBLE);
                etRulajFrom.setText(SearchParameters.rulajFrom + "");
                etRulajFrom.requestFocus();
                showSoftKeyboard();
                etRulajTo.setText(SearchParameters.rulajTo + "");
            }
        });
    }

    /**
     * Forces the keyboard up for the focused view's window. Callers request focus on an edit field
     * just before calling it, so that field's window is used.
     */
    private void showSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Add seek bar views
     */
    private void addSeekBars() {
        // Fabricatie range selector
        RelativeLayout rlFabricatie = (RelativeLayout) findViewById(R.id.rl_fabricatie);
        // Builds five RangeSeekBar views in code and adds each to its container just below its
        // label. Each bar notifies while dragging, so its listener updates the label and the
        // matching SearchParameters bounds continuously. The selected values set here are the full
        // ranges; the stored filters are applied later by refreshUI in onResume.
        txtFabricatieRange = (TextView) findViewById(R.id.txt_fabricatie_range);
        // The year bar spans the last 50 years up to the current one. With current year Y the
        // range is Y−50 to Y, the same as readPrefs' defaults.
        int year = (new GregorianCalendar()).get(Calendar.YEAR);

        // Setting the number values
        seekBarFabricatie = new RangeSeekBar<Integer>(year - 50, year, SearchActivity.this);

        // Set the listener
        seekBarFabricatie.setNotifyWhileDragging(true);
        seekBarFabricatie.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                LogEvent.Log(tag, "User selected new range values: MIN=" + minValue + ", MAX=" + maxValue);
                // Dragging writes the new bounds straight to SearchParameters, so the next search
                // and savePrefs see them without any extra step.
                txtFabricatieRange.setText(minValue + " - " + maxValue);
                SearchParameters.fabricatieFrom = minValue;
                SearchParameters.fabricatieTo = maxValue;
            }
        });

        // Set the selected values of the tuner
        seekBarFabricatie.setSelectedMinValue(year - 50);
        seekBarFabricatie.setSelectedMaxValue(year);

        // Set text
        txtFabricatieRange.setText((year - 50) + " - " + year);

        // Adding it to the layout
        RelativeLayout.LayoutParams paramsFabricatie = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsFabricatie.setMargins(MARGIN, MARGIN_TOP, MARGIN, 0);
        // The bar is placed below its range label, with the side and top margins computed from
        // density.
        paramsFabricatie.addRule(RelativeLayout.BELOW, R.id.txt_fabricatie_range);
        rlFabricatie.addView(seekBarFabricatie, paramsFabricatie);

        // Pret range selector
        RelativeLayout rlPret = (RelativeLayout) findViewById(R.id.rl_pret);
        txtPretRange = (TextView) findViewById(R.id.txt_pret_range);

        // Setting the number values
        seekBarPret = new RangeSeekBar<Integer>(0, 200000, SearchActivity.this);

        // Set the listener
        seekBarPret.setNotifyWhileDragging(true);
        seekBarPret.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                LogEvent.Log(tag, "User selected new range values: MIN=" + minValue + ", MAX=" + maxValue);
                txtPretRange.setText(getResources().getString(R.string.euro) + " " + AutoZoneSingleton.formatText(minValue).replace(",", ".") + " - "
                        + getResources().getString(R.string.euro)
                        + " " + AutoZoneSingleton.formatText(maxValue).replace(",", "."));
                SearchParameters.pretFrom = minValue;
                SearchParameters.pretTo = maxValue;
            }
        });

        // Set the text and selected values of the tuner
        seekBarPret.setSelectedMinValue(0);
        seekBarPret.setSelectedMaxValue(200000);
        txtPretRange.setText(getResources().getString(R.string.euro) + " 0 - " + getResources().getString(R.string.euro) + " "
                + AutoZoneSingleton.formatText(200000).replace(",", "."));

        // Adding it to the layout
        RelativeLayout.LayoutParams paramsPret = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsPret.setMargins(MARGIN, MARGIN_TOP, MARGIN, 0);
        paramsPret.addRule(RelativeLayout.BELOW, R.id.txt_pret_range);
        rlPret.addView(seekBarPret, paramsPret);

        // Capacitate range selector
        RelativeLayout rlCapacitate = (RelativeLayout) findViewById(R.id.rl_capacitate);
        txtCapacitateRange = (TextView) findViewById(R.id.txt_capacitate_range);

        // Setting the number values
        seekBarCapacitate = new RangeSeekBar<Integer>(500, 6500, SearchActivity.this);

        // Set the listener
        seekBarCapacitate.setNotifyWhileDragging(true);
        seekBarCapacitate.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                LogEvent.Log(tag, "User selected new range values: MIN=" + minValue + ", MAX=" + maxValue);
                txtCapacitateRange.setText(Html.fromHtml(AutoZoneSingleton.formatText(minValue).replace(",", ".") + " cm3 - " + AutoZoneSingleton.formatText(maxValue).replace(",", ".")
                        + " cm<sup>3</sup>"));
                SearchParameters.capacitateFrom = minValue;
                SearchParameters.capacitateTo = maxValue;
            }
        });

        // Set the text and selected values of the tuner
        seekBarCapacitate.setSelectedMinValue(500);
        seekBarCapacitate.setSelectedMaxValue(6500);
        // Fixed starting label for the full 500 to 6500 range.
        txtCapacitateRange.setText(Html.fromHtml("500 cm3 - 6.500 cm<sup>3</sup>"));

        // Adding it to the layout
        RelativeLayout.LayoutParams paramsCapacitate = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsCapacitate.setMargins(MARGIN, MARGIN_TOP, MARGIN, 0);
        paramsCapacitate.addRule(RelativeLayout.BELOW, R.id.txt_capacitate_range);
        rlCapacitate.addView(seekBarCapacitate, paramsCapacitate);

        // Range selector for rulaj
        RelativeLayout rlRulaj = (RelativeLayout) findViewById(R.id.rl_rulaj);
        txtRulajRange = (TextView) findViewById(R.id.txt_rulaj_range);

        // Setting the number values
        seekBarRulaj = new RangeSeekBar<Integer>(0, 300000, SearchActivity.this);

        // Set the listener
        seekBarRulaj.setNotifyWhileDragging(true);
        seekBarRulaj.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                LogEvent.Log(tag, "User selected new range values: MIN=" + minValue + ", MAX=" + maxValue);
                txtRulajRange.setText(AutoZoneSingleton.formatText(minValue).replace(",", ".") + " km - " + AutoZoneSingleton.formatText(maxValue).replace(",", ".")
                        + " km");
                SearchParameters.rulajFrom = minValue;
                SearchParameters.rulajTo = maxValue;
            }
        });

        // Set the text and selected values of the tuner
        seekBarRulaj.setSelectedMinValue(0);
        seekBarRulaj.setSelectedMaxValue(300000);
        txtRulajRange.setText("0 km - 3.00.000 km");

        // Adding it to the layout
        RelativeLayout.LayoutParams paramsRulaj = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsRulaj.setMargins(MARGIN, MARGIN_TOP, MARGIN, 0);
        paramsRulaj.addRule(RelativeLayout.BELOW, R.id.txt_rulaj_range);
        rlRulaj.addView(seekBarRulaj, paramsRulaj);

        // Range selector for putere motor in CP
        RelativeLayout rlPutereMotor = (RelativeLayout) findViewById(R.id.rl_putere);
        txtPutereRange = (TextView) findViewById(R.id.txt_putere_range);

        // Setting the number values
        seekBarPutere = new RangeSeekBar<Integer>(50, 500, SearchActivity.this);

        // Set the listener
        seekBarPutere.setNotifyWhileDragging(true);
        seekBarPutere.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                LogEvent.Log(tag, "User selected new range values: MIN=" + minValue + ", MAX=" + maxValue);
                txtPutereRange.setText(minValue + " CP - " + maxValue + " CP");
                SearchParameters.putereFrom = minValue;
                SearchParameters.putereTo = maxValue;
            }
        });

        // Set the text and selected values of the tuner
        seekBarPutere.setSelectedMinValue(50);
        seekBarPutere.setSelectedMaxValue(500);
        txtPutereRange.setText("50 CP - 500 CP");

        // Adding it to the layout
        RelativeLayout.LayoutParams paramsPutere = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        paramsPutere.setMargins(MARGIN, MARGIN_TOP, MARGIN, 0);
        paramsPutere.addRule(RelativeLayout.BELOW, R.id.txt_putere_range);
        rlPutereMotor.addView(seekBarPutere, paramsPutere);
    }

    /**
     * Handles every filter row and toggle button registered in setEventListeners. Rows open
     * ListActivity with a "ListType" extra naming which list to show; the Intent created up front
     * is used only in those cases. Toggle buttons set their whole group gray, paint the tapped
     * button orange and store its value string in SearchParameters. refreshUI, the search URL and
     * savePrefs then use that value.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(SearchActivity.this, ListActivity.class);

        switch (v.getId()) {
            // Start ListActivity
            case R.id.txt_lbl_marca:
                intent.putExtra("ListType", "marca");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
                break;
            case R.id.txt_lbl_model:
                // A model can be picked only after a make is set; with marca null the tap does
                // nothing.
                if (SearchParameters.marca != null) {
                    intent.putExtra("ListType", "model");
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
                }
                break;
            case R.id.txt_lbl_caroserie:
                intent.putExtra("ListType", "caroserie");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
                break;
            case R.id.txt_lbl_culoare:
                intent.putExtra("ListType", "culoare");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
                break;
            case R.id.txt_lbl_locatie:
                // The location row passes the list type "judet", the name of the SearchParameters
                // field, rather than its label's name.
                intent.putExtra("ListType", "judet");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
                break;
            // Resetting the group before highlighting keeps exactly one fuel button orange.
            case R.id.txt_btn_benzina:
                setCombustibil();
                txtBenzina.setBackgroundResource(R.drawable.background_rounded_orange);
                SearchParameters.combustibil = "benzina";
                break;
            case R.id.txt_btn_diesel:
                setCombustibil();
                txtDiesel.setBackgroundResource(R.drawable.background_rounded_orange);
                SearchParameters.combustibil = "diesel";
                break;
            case R.id.txt_btn_electrica:
                setCombustibil();
                txtElectrica.setBackgroundResource(R.drawable.background_rounded_orange);
                SearchParameters.combustibil = "electrica";
                break;
            case R.id.txt_btn_hibrid:
                setCombustibil();
                txtHibrid.setBackgroundResource(R.drawable.background_rounded_orange);
                SearchParameters.combustibil = "hibrid";
                break;
            case R.id.txt_btn_benzina_gpl:
                setCombustibil();
                txtBenzinaAndGPL.setBackgroundResource(R.drawable.background_rounded_orange);
                SearchParameters.combustibil = "benzina + GPL";
                break;

            case R.id.txt_btn_usi2by3:
                setUsi();
                txtUsi2by3.setBackgroundResource(R.drawable.background_rounded_orange);
                SearchParameters.usi = "2/3";
                break;
            case R.id.txt_btn_usi4by5:
                setUsi();
                txtUsi4by5.setBackgroundResource(R.drawable.background_rounded_orange);
                SearchParameters.usi = "4/5";
                break;

            case R.id.txt_btn_pe_stanga:
                setVolan();
                txtPeStanga.setBackgroundResource(R.drawable.background_rounded_orange);
                SearchParameters.volan = "pe stanga";
                break;
            case R.id.txt_btn_pe_drepta:
                setVolan();
                txtPeDrepta.setBackgroundResource(R.drawable.background_rounded_orange);
                SearchParameters.volan = "pe dreapta";
                break;

            case R.id.txt_btn_manuala:
                setTransmissie();
                txtManuala.setBackgroundResource(R.drawable.background_rounded_orange);
                SearchParameters.transmissie = "manuala";
                break;
            case R.id.txt_btn_automata:
                setTransmissie();
                txtAutomata.setBackgroundResource(R.drawable.background_rounded_orange);
                SearchParameters.transmissie = "automata";
                break;
            case R.id.txt_btn_semi_automata:
                setTransmissie();
                txtSemiAutomata.setBackgroundResource(R.drawable.background_rounded_orange);
                SearchParameters.transmissie = "semi-automata";
                break;
            // Confort, siguranta, dotari and istoric each open ListActivity with their own list
            // type; refreshUI later shows how many items each holds.
            case R.id.txt_lbl_confort:
                // Start activity with all the options in a list with multiple selection
                intent.putExtra("ListType", "confort");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
                break;
            case R.id.txt_lbl_siguranta:
                intent.putExtra("ListType", "siguranta");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
                break;
            case R.id.txt_lbl_dotari:
                intent.putExtra("ListType", "dotari");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
                break;
            case R.id.txt_lbl_istoric:
                intent.putExtra("ListType", "istoric");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
                break;
        }
    }

    /**
     * Reset combustibil buttons
     */
    private void setCombustibil() {
        // Paints all five fuel buttons gray and changes no filter value; callers then highlight
        // one. The usi, volan and transmissie helpers below do the same for their groups.
        txtBenzina.setBackgroundResource(R.drawable.background_rounded_gray);
        txtDiesel.setBackgroundResource(R.drawable.background_rounded_gray);
        txtElectrica.setBackgroundResource(R.drawable.background_rounded_gray);
        txtHibrid.setBackgroundResource(R.drawable.background_rounded_gray);
        txtBenzinaAndGPL.setBackgroundResource(R.drawable.background_rounded_gray);
    }

    /**
     * Reset usi buttons
     */
    private void setUsi() {
        txtUsi2by3.setBackgroundResource(R.drawable.background_rounded_gray);
        txtUsi4by5.setBackgroundResource(R.drawable.background_rounded_gray);
    }

    /**
     * Reset volan buttons
     */
    private void setVolan() {
        txtPeStanga.setBackgroundResource(R.drawable.background_rounded_gray);
        txtPeDrepta.setBackgroundResource(R.drawable.background_rounded_gray);
    }

    /**
     * Reset transmissie buttons
     */
    private void setTransmissie() {
        txtManuala.setBackgroundResource(R.drawable.background_rounded_gray);
        txtAutomata.setBackgroundResource(R.drawable.background_rounded_gray);
        txtSemiAutomata.setBackgroundResource(R.drawable.background_rounded_gray);
    }

    /**
     * Cached child views of one saved-search row, stored as the row view's tag so that recycled
     * rows skip findViewById.
     */
    private static class ItemViewHolder {
        TextView txtOptions;
        ImageView imgTick;
    }

    /**
     * Shows each saved search by its searchName in the cell_sort_option layout. Its list is the
     * same object held in listSearchParams.
     */
    private class ListAdapter extends ArrayAdapter<SearchParams> {
        public ArrayList<SearchParams> list;
        private LayoutInflater inflator;
        private int resourceId;

        public ListAdapter(Context context, int resource, ArrayList<SearchParams> objects) {
            super(context, resource, objects);
            this.list = objects;
            this.resourceId = resource;
            inflator = SearchActivity.this.getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                // Rows are inflated only when there is no recycled view; the holder is attached
                // once and reused afterwards.
                if (convertView == null) {
                    ItemViewHolder holder = new ItemViewHolder();
                    convertView = inflator.inflate(resourceId, null);
                    holder.imgTick = (ImageView) convertView.findViewById(R.id.img_tick);
                    holder.txtOptions = (TextView) convertView.findViewById(R.id.txt_option);

                    convertView.setTag(holder);
                }

                ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
                holder.txtOptions.setText(list.get(position).searchName);

                // Every row gets a hidden tick and the same light grey #e0e0e0 text, so no row is
                // marked as selected.
                holder.imgTick.setVisibility(View.INVISIBLE);
                holder.txtOptions.setTextColor(Color.parseColor("#e0e0e0"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Error dialog for when we have a network error
     */
    private void displayNetworkAlert() {
        // Shown when ApiCall ends with null, which covers an empty body, an I/O failure and
        // unparseable JSON. Try Again starts a new ApiCall with the saved url. The other button
        // and cancelling only close the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(SearchActivity.this);
        dialog.setTitle(getResources().getString(R.string.title));
        dialog.setMessage(getResources().getString(R.string.message_network_alert));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        dialog.setNegativeButton("Try Again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new ApiCall().execute(url);
            }
        });

        dialog.setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        dialog.create().show();
    }

    /**
     * Dialog for when the search returns no records
     */
    private void displayErrorAlert() {
        // Shown when the reply reports a total of 0; OK only closes it.
        AlertDialog.Builder dialog = new AlertDialog.Builder(SearchActivity.this);
        dialog.setMessage(getResources().getString(R.string.message_no_records));
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.create().show();
    }

    @Override
    public void onBackPressed() {
        // Plays the same slide-out-right exit as the back arrow.
        super.onBackPressed();
        finish();
        SearchActivity.this.overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
    }

    /**
     * Runs one search request off the main thread. The Boolean result has three meanings, each
     * handled in onPostExecute. It is true when ads were parsed into AutoZoneSingleton.list and
     * false when the reply's total is 0. It is null when the body was empty or reading or parsing
     * failed.
     */
    private class ApiCall extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The overlay blocks the form until onPostExecute hides it.
            pb.setVisibility(View.VISIBLE);
            viewProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            InputStream in = null;

            LogEvent.Log(tag, "URL: " + params[0]);

            try {
                URLConnection urlConnection = new URL(params[0]).openConnection();
                // Connecting and reading each time out after 30 seconds. A timeout is an
                // IOException, which leads to a null result and the network alert.
                urlConnection.setConnectTimeout(30 * 1000);

                urlConnection.setReadTimeout(30 * 1000);
                urlConnection.setDoInput(true);
                in = new BufferedInputStream(urlConnection.getInputStream());

                BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8);
                StringBuilder sb = new StringBuilder();

                String line = null;
                // Lines are appended without separators, since the JSON parser does not need the
                // newlines.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                String json = sb.toString();

                if (json != null && !json.isEmpty()) {
                    // Get top level JSON Object
                    JSONObject jObj = new JSONObject(json);

                    // A total of 0 means no matches, and the result array is not parsed.
                    if (jObj.getInt("total") == 0) {
                        return false;
                    } else {
                        // getBoolean and getJSONArray throw JSONException if "more" or "result" is
                        // missing or of the wrong type, which ends in the null result.
                        more = jObj.getBoolean("more");
                        ArrayList<AdDetail> adDetailList = new ArrayList<AdDetail>();

                        // Results array
                        JSONArray arr = jObj.getJSONArray("result");

                        // Populating the ad details
                        for (int i = 0; i < arr.length(); i++) {
                            AdDetail adDetail = null;
                            // Each field starts at 0 or null and is filled only when its key is
                            // present and not JSON null. isNull is also true for a missing key, so
                            // absent fields keep their defaults.
                            JSONObject obj = arr.getJSONObject(i);
                            int ad_id = 0;
                            String user_id = null, source = null;
                            int pret = 0;
                            String marca = null;
                            String model = null;
                            String caroserie = null;
                            String vin = null;
                            int fabricatie = 0;
                            int rulaj = 0;
                            String combustibil = null;
                            String motor = null;
                            int cp = 0;
                            String kw = null;
                            String transmisie = null;
                            String co2 = null;
                            String norma = null;
                            String culoare = null;
                            String usi = null;
                            String volan = null;
                            String origine = null;
                            String data_inmatriculare = null;
                            String tara_inmatriculare = null;
                            String telefon = null;
                            String tara = null;
                            String judet = null;
                            String localitate = null;
                            String adresa = null;
                            String cod = null;
                            String descriere = null;

                            ArrayList<String> confort = null;
                            ArrayList<String> siguranta = null;
                            ArrayList<String> dotari = null;
                            ArrayList<String> istoric = null;
                            ArrayList<String> altele = null;
                            ArrayList<String> images = null;

                            // Populate ad details
                            if (!obj.isNull("ad_id")) {
                                // getInt also accepts a numeric string such as "42". Any other
                                // value throws, and the whole search then ends in the network
                                // alert.
                                ad_id = obj.getInt("ad_id");
                            }

                            if (!obj.isNull("user_id")) {
                                user_id = obj.getString("user_id");
                            }

                            if (!obj.isNull("source")) {
                                source = obj.getString("source");
                            }

                            if (!obj.isNull("pret")) {
                                pret = obj.getInt("pret");
                            }

                            if (!obj.isNull("marca")) {
                                marca = obj.getString("marca");
                            }

                            if (!obj.isNull("model")) {
                                model = obj.getString("model");
                            }

                            if (!obj.isNull("caroserie")) {
                                caroserie = obj.getString("caroserie");
                            }

                            if (!obj.isNull("vin")) {
                                vin = obj.getString("vin");
                            }

                            if (!obj.isNull("fabricatie")) {
                                fabricatie = obj.getInt("fabricatie");
                            }

                            if (!obj.isNull("rulaj")) {
                                rulaj = obj.getInt("rulaj");
                            }

                            if (!obj.isNull("combustibil")) {
                                combustibil = obj.getString("combustibil");
                            }

                            if (!obj.isNull("motor")) {
                                motor = obj.getString("motor");
                            }

                            if (!obj.isNull("cp")) {
                                cp = obj.getInt("cp");
                            }

                            if (!obj.isNull("kw")) {
                                kw = obj.getString("kw");
                            }

                            if (!obj.isNull("transmisie")) {
                                transmisie = obj.getString("transmisie");
                            }

                            if (!obj.isNull("co2")) {
                                co2 = obj.getString("co2");
                            }

                            if (!obj.isNull("norma")) {
                                norma = obj.getString("norma");
                            }

                            if (!obj.isNull("culoare")) {
                                culoare = obj.getString("culoare");
                            }

                            if (!obj.isNull("usi")) {
                                usi = obj.getString("usi");
                            }

                            if (!obj.isNull("volan")) {
                                volan = obj.getString("volan");
                            }

                            if (!obj.isNull("origine")) {
                                origine = obj.getString("origine");
                            }

                            if (!obj.isNull("data_inmatriculare")) {
                                data_inmatriculare = obj.getString("data_inmatriculare");
                            }

                            if (!obj.isNull("tara_inmatriculare")) {
                                tara_inmatriculare = obj.getString("tara_inmatriculare");
                            }

                            if (!obj.isNull("telefon")) {
                                telefon = obj.getString("telefon");
                            }

                            if (!obj.isNull("tara")) {
                                tara = obj.getString("tara");
                            }

                            if (!obj.isNull("judet")) {
                                judet = obj.getString("judet");
                            }

                            if (!obj.isNull("localitate")) {
                                localitate = obj.getString("localitate");
                            }

                            if (!obj.isNull("adresa")) {
                                adresa = obj.getString("adresa");
                            }

                            if (!obj.isNull("cod")) {
                                cod = obj.getString("cod");
                            }

                            if (!obj.isNull("descriere")) {
                                descriere = obj.getString("descriere");
                            }

                            // Confort
                            if (!obj.isNull("confort")) {
                                // Multi-valued fields are copied item by item into new lists. A
                                // missing or null key leaves the list null rather than empty.
                                confort = new ArrayList<String>();
                                JSONArray arrConfort = obj.getJSONArray("confort");

                                for (int j = 0; j < arrConfort.length(); j++) {
                                    confort.add(arrConfort.getString(j));
                                }
                            }

                            // Siguranta
                            if (!obj.isNull("siguranta")) {
                                siguranta = new ArrayList<String>();
                                JSONArray arrSiguranta = obj.getJSONArray("siguranta");

                                for (int j = 0; j < arrSiguranta.length(); j++) {
                                    siguranta.add(arrSiguranta.getString(j));
                                }
                            }

                            // Dotari
                            if (!obj.isNull("dotari")) {
                                dotari = new ArrayList<String>();
                                JSONArray arrDotari = obj.getJSONArray("dotari");

                                for (int j = 0; j < arrDotari.length(); j++) {
                                    dotari.add(arrDotari.getString(j));
                                }
                            }

                            // Istoric
                            if (!obj.isNull("istoric")) {
                                istoric = new ArrayList<String>();
                                JSONArray arrIstoric = obj.getJSONArray("istoric");

                                for (int j = 0; j < arrIstoric.length(); j++) {
                                    istoric.add(arrIstoric.getString(j));
                                }
                            }

                            // Altele
                            if (!obj.isNull("altele")) {
                                altele = new ArrayList<String>();
                                JSONArray arrAltele = obj.getJSONArray("altele");

                                for (int j = 0; j < arrAltele.length(); j++) {
                                    altele.add(arrAltele.getString(j));
                                }
                            }

                            // Images
                            if (!obj.isNull("images")) {
                                images = new ArrayList<String>();
                                JSONArray arrImages = obj.getJSONArray("images");

                                for (int j = 0; j < arrImages.length(); j++) {
                                    images.add(arrImages.getString(j));
                                }
                            }

                            // Creating ad detail object
                            adDetail = new AdDetail(ad_id, user_id, source, pret, marca, model, caroserie, vin, fabricatie, rulaj,
                                    combustibil, motor, cp, kw, transmisie, co2, norma, culoare, usi, volan, origine,
                                    data_inmatriculare,
                                    tara_inmatriculare, telefon, tara, judet, localitate, adresa, cod, descriere, confort, siguranta,
                                    dotari, istoric, altele, images);

                            // Adding ad detail to list
                            adDetailList.add(adDetail);
                        }

                        // Adding list to Singleton
                        AutoZoneSingleton.list = adDetailList;
                        // The parsed ads replace whatever AutoZoneSingleton.list held before; only
                        // the ads from this one reply are stored.
                        return true;
                    }
                } else {
                    // An empty body is treated like a failed request and gives null.
                    return null;
                }

            } catch (JSONException e) {
                // Parse errors are only logged. Execution falls through to the final return null,
                // so the user sees the network alert.
                Log.e("JSON Parser", "Error parsing data " + e.toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream is closed on every path, including the early returns inside the try.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Progress is hidden before any outcome is shown.
            super.onPostExecute(result);
            pb.setVisibility(View.GONE);
            viewProgress.setVisibility(View.GONE);

            if (result == null) {
                // No dialog is built when the activity is gone or finishing, since a dialog needs
                // a live window.
                if (weakRef.get() == null || weakRef.get().isFinishing())
                    return;

                // Display error
                SearchActivity.this.displayNetworkAlert();
            } else if (!result) {
                if (weakRef.get() == null || weakRef.get().isFinishing())
                    return;

                // Display error
                SearchActivity.this.displayErrorAlert();
            } else {
                // On success the result screen opens with the "more" flag, while the ads
                // themselves are passed through AutoZoneSingleton.list.
                Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
                intent.putExtra("more", more);
                startActivity(intent);
                SearchActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
            }
        }
    }

    /**
     * Saving user's filter preferences for next search
     */
    private void savePrefs() {
        // Writes every filter to this activity's private preferences under fixed keys that
        // readPrefs reads back. Capacity uses ccFrom/ccTo, years fabFrom/fabTo and power
        // motorFrom/motorTo.
        SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("marca", SearchParameters.marca);
        editor.putString("model", SearchParameters.model);
        editor.putString("caroserie", SearchParameters.caroserie);
        editor.putString("culoare", SearchParameters.culoare);
        editor.putString("judet", SearchParameters.judet);
        editor.putInt("pretFrom", SearchParameters.pretFrom);
        editor.putInt("pretTo", SearchParameters.pretTo);
        editor.putInt("fabFrom", SearchParameters.fabricatieFrom);
        editor.putInt("fabTo", SearchParameters.fabricatieTo);
        editor.putInt("ccFrom", SearchParameters.capacitateFrom);
        editor.putInt("ccTo", SearchParameters.capacitateTo);
        editor.putInt("rulajFrom", SearchParameters.rulajFrom);
        editor.putInt("rulajTo", SearchParameters.rulajTo);
        editor.putInt("motorFrom", SearchParameters.putereFrom);
        editor.putInt("motorTo", SearchParameters.putereTo);
        // Toggle values are stored as the exact strings that refreshUI compares against.
        editor.putString("combustibil", SearchParameters.combustibil);
        editor.putString("usi", SearchParameters.usi);
        editor.putString("volan", SearchParameters.volan);
        editor.putString("transmissie", SearchParameters.transmissie);

        // Each multi-choice collection is stored as one comma-joined string, so items a, b, c
        // become "a,b,c". An empty collection stays null. putString with null removes the key, so
        // readPrefs then finds nothing.
        String confort = null;

        if (SearchParameters.confort.size() > 0) {
            Iterator<String> iterator = SearchParameters.confort.iterator();

            confort = iterator.next();

            while (iterator.hasNext()) {
                confort += "," + iterator.next();
            }
        }

        String siguranta = null;

        if (SearchParameters.siguranta.size() > 0) {
            Iterator<String> iterator = SearchParameters.siguranta.iterator();

            siguranta = iterator.next();

            while (iterator.hasNext()) {
                siguranta += "," + iterator.next();
            }
        }

        String dotari = null;

        if (SearchParameters.dotari.size() > 0) {
            Iterator<String> iterator = SearchParameters.dotari.iterator();

            dotari = iterator.next();

            while (iterator.hasNext()) {
                dotari += "," + iterator.next();
            }
        }

        String istoric = null;

        if (SearchParameters.istoric.size() > 0) {
            Iterator<String> iterator = SearchParameters.istoric.iterator();

            istoric = iterator.next();

            while (iterator.hasNext()) {
                istoric += "," + iterator.next();
            }
        }

        editor.putString("confort", confort);
        editor.putString("siguranta", siguranta);
        editor.putString("dotari", dotari);
        editor.putString("istoric", istoric);

        // commit writes synchronously before onPause returns.
        editor.commit();
    }

    /**
     * Read the prefs saved earlier
     */
    private void readPrefs() {
        // Loads the filters saved by savePrefs into SearchParameters, using defaults when nothing
        // is stored. The defaults are prices 0 to 200000, years current minus 50 to current,
        // capacity 500 to 3500, mileage 0 to 200000 and power 50 to 500. Fuel defaults to benzina,
        // doors to 4/5, steering to pe stanga and gearbox to manuala. It runs in onCreate before
        // any view is set up; refreshUI applies the values later.
        SharedPreferences pref = this.getPreferences(Context.MODE_PRIVATE);

        SearchParameters.marca = pref.getString("marca", null);
        SearchParameters.model = pref.getString("model", null);
        SearchParameters.caroserie = pref.getString("caroserie", null);
        SearchParameters.culoare = pref.getString("culoare", null);
        SearchParameters.judet = pref.getString("judet", null);
        SearchParameters.pretFrom = pref.getInt("pretFrom", 0);
        SearchParameters.pretTo = pref.getInt("pretTo", 200000);
        // The year defaults are taken from the clock on each read, so the default range moves with
        // the current year.
        SearchParameters.fabricatieFrom = pref.getInt("fabFrom", (new GregorianCalendar()).get(Calendar.YEAR) - 50);
        SearchParameters.fabricatieTo = pref.getInt("fabTo", (new GregorianCalendar()).get(Calendar.YEAR));
        SearchParameters.capacitateFrom = pref.getInt("ccFrom", 500);
        SearchParameters.capacitateTo = pref.getInt("ccTo", 3500);
        SearchParameters.rulajFrom = pref.getInt("rulajFrom", 0);
        SearchParameters.rulajTo = pref.getInt("rulajTo", 200000);
        SearchParameters.putereFrom = pref.getInt("motorFrom", 50);
        SearchParameters.putereTo = pref.getInt("motorTo", 500);
        SearchParameters.combustibil = pref.getString("combustibil", "benzina");
        SearchParameters.usi = pref.getString("usi", "4/5");
        SearchParameters.volan = pref.getString("volan", "pe stanga");
        SearchParameters.transmissie = pref.getString("transmissie", "manuala");

        String confort = pref.getString("confort", null);
        String siguranta = pref.getString("siguranta", null);
        String dotari = pref.getString("dotari", null);
        String istoric = pref.getString("istoric", null);

        // Stored lists are split on the same comma that savePrefs joined them with, and each piece
        // is added to the matching SearchParameters collection; "a,b,c" adds a, b and c.
        if (confort != null) {
            String[] con = confort.split(",");

            for (int i = 0; i < con.length; i++) {
                SearchParameters.confort.add(con[i]);
            }
        }

        if (siguranta != null) {
            String[] sig = siguranta.split(",");

            for (int i = 0; i < sig.length; i++) {
                SearchParameters.siguranta.add(sig[i]);
            }
        }

        if (dotari != null) {
            String[] dot = dotari.split(",");

            for (int i = 0; i < dot.length; i++) {
                SearchParameters.dotari.add(dot[i]);
            }
        }

        if (istoric != null) {
            String[] ist = istoric.split(",");

            for (int i = 0; i < ist.length; i++) {
                SearchParameters.istoric.add(ist[i]);
            }
        }
    }
}
