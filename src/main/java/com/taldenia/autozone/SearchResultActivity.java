/*
 * Pages through the search results held in AutoZoneSingleton.list, one AdFragment per ad, with a
 * position counter, previous and next arrows, a favorite heart and a sort panel. When the server
 * reports more results, the pager gets one extra page past the last ad. Selecting a page near the
 * end starts ApiCall for the next 20 ads, and its onPostExecute appends them and grows the pager
 * count. Picking a sort option sets initialCall, which makes the next request start at offset 0,
 * shows a progress overlay and, on success, replaces the list and rebuilds the pager. The fields
 * currentIndex, size, more, initialCall and taskInProgress are shared between the click handlers
 * and ApiCall's main-thread callbacks; onStop cancels a running call and onRestart sends its url
 * again.
 */
package com.taldenia.autozone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldenia.autozone.models.AdDetail;
import com.taldenia.autozone.models.SearchParameters;
import com.taldenia.autozone.models.SortOptions;
import com.taldenia.autozone.utils.LogEvent;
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
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects AutoZoneSingleton.list to be filled before it starts; the intent extra "more" says
 * whether the server holds further results beyond it.
 */
public class SearchResultActivity extends FragmentActivity
{

    private ViewPager pager;
    private AdAdapter adapter;
    private TextView txtTitle;
    /**
     * Position of the page on screen. It equals list.size() when the extra loading page is shown,
     * which is why the favorite and next-arrow handlers compare it with the list size.
     */
    private int currentIndex = 0;
    /**
     * more starts from the intent extra and is replaced by each successful response. initialCall
     * is true while a sort request is pending; it selects offset 0, the overlay and the
     * replacement of the list.
     */
    private boolean more, initialCall;
    private String tag = SearchResultActivity.class.getSimpleName();
    /**
     * Checked in onPostExecute so that dialogs are built only while the activity is not finishing.
     */
    private WeakReference<SearchResultActivity> weakRef;
    /**
     * taskInProgress is set only by paging requests and blocks a second fetch while one runs.
     * favorited mirrors the heart icon. callStopped records whether onStop cancelled an unfinished
     * call.
     */
    private boolean taskInProgress, favorited, callStopped;
    private RelativeLayout rlSRProgress, rlSortOptions, rlAsc, rlDesc;
    private ImageView imgPrevious, imgNext, imgFavorite, imgSort, imgTickAsc, imgTickDesc;
    private ListView listView;
    private ArrayList<SortOptions> sortOptions;
    private ListAdapter listAdapter;
    /**
     * previousSort holds the direction the panel opened with, sort the direction now chosen, and
     * order the field key sent as the "order" parameter; "date" matches the option checked at
     * startup.
     */
    private String previousSort = "desc", sort = "desc", order = "date";
    /**
     * At most one request is tracked; makeApiCall cancels the previous one before starting
     * another.
     */
    private ApiCall apiCall;
    /**
     * The last request built, reused unchanged by the retry button and by onRestart.
     */
    private String url;
    /**
     * offset is the first result index requested. size is the pager's page count: the list size,
     * plus one when more is true.
     */
    private int offset, size;

    /**
     * Builds the sort panel and the pager from the list already in AutoZoneSingleton; no request
     * is made until a sort is chosen or the user nears the end of the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        weakRef = new WeakReference<>(this);
        initialCall = false;
        taskInProgress = false;

        // Without the extra, no loading page is added and paging never starts.
        more = getIntent().getBooleanExtra("more", false);

        pager = (ViewPager) findViewById(R.id.pager);
        txtTitle = (TextView) findViewById(R.id.txt_title);

        ImageView imgBack = (ImageView) findViewById(R.id.back);
        imgBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
                overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
            }
        });

        listView = (ListView) findViewById(R.id.list_sort_options);
        listView.setDividerHeight(0);
        sortOptions = new ArrayList<>();
        // Each SortOptions carries the label shown, the value sent as "order", and whether it is
        // ticked. Only the first starts ticked, matching the initial order.
        sortOptions.add(new SortOptions(getString(R.string.data_adaugarii), "date", true));
        sortOptions.add(new SortOptions(getString(R.string.pret), "pret", false));
        sortOptions.add(new SortOptions(getString(R.string.caroserie), "caroserie", false));
        sortOptions.add(new SortOptions(getString(R.string.fabricatie), "fabricatie", false));
        sortOptions.add(new SortOptions(getString(R.string.rulaj), "rulaj", false));
        sortOptions.add(new SortOptions(getString(R.string.combustibil), "combustibil", false));
        sortOptions.add(new SortOptions(getString(R.string.capacitate_cilindrica), "motor", false));
        sortOptions.add(new SortOptions(getString(R.string.putere_motor), "cp", false));
        sortOptions.add(new SortOptions(getString(R.string.transmisie), "transmisie", false));
        sortOptions.add(new SortOptions(getString(R.string.norma_poluare), "norma", false));
        sortOptions.add(new SortOptions(getString(R.string.judet), "judet", false));

        // The adapter gets the application-wide context, while its inflater comes from this
        // activity.
        listAdapter = new ListAdapter(AutoZoneSingleton.INSTANCE, R.layout.cell_sort_option, sortOptions);
        listView.setAdapter(listAdapter);

        rlSortOptions = (RelativeLayout) findViewById(R.id.rl_sort_options);
        rlSortOptions.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the dimmed panel background closes it without changing the sort: a
                // direction toggled meanwhile goes back to the one the panel opened with.
                rlSortOptions.setVisibility(View.GONE);
                (previousSort.equals("asc") ? rlAsc : rlDesc).performClick();
            }
        });

        imgSort = (ImageView) findViewById(R.id.btn_sort);
        imgSort.setVisibility(View.VISIBLE);
        imgSort.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Remembers the direction in force when the panel opens, so closing the panel
                // without choosing can restore it.
                previousSort = sort;
                rlSortOptions.setVisibility(View.VISIBLE);
            }
        });

        // Overlay shown only while a sort request runs.
        rlSRProgress = (RelativeLayout) findViewById(R.id.rl_sr_progress);
        // Swallows touches while the progress overlay is shown
        rlSRProgress.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Sends a request only when the field or the direction differs from what the list
                // was loaded with. Example: with order "date" and previousSort "desc", tapping the
                // ascending row and then "date" gives sort "asc", which differs, so the list
                // reloads; tapping "date" with no direction change leaves the panel open and sends
                // nothing.
                if(!sort.equals(previousSort) || !order.equals(sortOptions.get(position).value))
                {
                    for(int i = 0; i < sortOptions.size(); i++)
                        sortOptions.get(i).checked = false;
                    sortOptions.get(position).checked = true;
                    listAdapter.notifyDataSetChanged();
                    rlSortOptions.setVisibility(View.GONE);
                    order = sortOptions.get(position).value;
                    // Marks the request as a sort, so makeApiCall uses offset 0 and onPostExecute
                    // replaces the list instead of appending.
                    initialCall = true;
                    makeApiCall();
                }
            }
        });

        rlAsc = (RelativeLayout) findViewById(R.id.rl_asc);
        imgTickAsc = (ImageView) findViewById(R.id.img_asc_tick);
        rlDesc = (RelativeLayout) findViewById(R.id.rl_desc);
        imgTickDesc = (ImageView) findViewById(R.id.img_desc_tick);

        rlAsc.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Acts only when the direction changes, so repeated taps are no-ops. It moves the
                // tick and the highlight; the "#00" alpha prefix makes the other row's background
                // transparent.
                if(sort.equals("desc"))
                {
                    sort = "asc";
                    imgTickAsc.setVisibility(View.VISIBLE);
                    imgTickDesc.setVisibility(View.GONE);
                    rlAsc.setBackgroundColor(Color.parseColor("#F1592A"));
                    rlDesc.setBackgroundColor(Color.parseColor("#00F1592A"));
                }
            }
        });

        rlDesc.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Mirror of the ascending handler: it switches back only from "asc".
                if(sort.equals("asc"))
                {
                    sort = "desc";
                    imgTickAsc.setVisibility(View.GONE);
                    imgTickDesc.setVisibility(View.VISIBLE);
                    rlAsc.setBackgroundColor(Color.parseColor("#00F1592A"));
                    rlDesc.setBackgroundColor(Color.parseColor("#F1592A"));
                }
            }
        });

        imgFavorite = (ImageView) findViewById(R.id.btn_favorite);
        imgFavorite.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Does nothing on the loading page, where currentIndex equals the list size and
                // there is no ad to store.
                if(currentIndex != AutoZoneSingleton.list.size())
                {
                    if(favorited)
                    {
                        favorited = false;
                        imgFavorite.setImageResource(R.drawable.heart_unselected);
                        // The heart icon is updated before storage, and the stored state is reread
                        // by showFavorite on each page change and resume.
                        StorageOperations.removeAd(AutoZoneSingleton.INSTANCE, AutoZoneSingleton.DIR_FAVORITE_ADS, AutoZoneSingleton.list.get(currentIndex).ad_id);
                    }
                    else
                    {
                        favorited = true;
                        imgFavorite.setImageResource(R.drawable.heart_selected);
                        StorageOperations.storeAd(AutoZoneSingleton.INSTANCE, AutoZoneSingleton.DIR_FAVORITE_ADS, AutoZoneSingleton.list.get(currentIndex));
                    }
                }
            }
        });

        // One extra page is reserved for loading more results
        size = AutoZoneSingleton.list.size();
        // Example: 20 ads with more set gives 21 pages, and the title reads "1 / 21".
        if(more)
            size += 1;
        txtTitle.setText("1 / " + size);

        adapter = new AdAdapter(getSupportFragmentManager(), size);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {

            }

            @Override
            public void onPageSelected(int position)
            {
                currentIndex = position;
                txtTitle.setText((currentIndex + 1) + " / " + size);
                showFavorite();
                // Prefetches once the user is within five pages of the list's end. Example: with
                // 20 ads, selecting index 15 starts a fetch for offset 20. With fewer than five
                // ads, any page qualifies. The taskInProgress guard stops repeated swipes from
                // starting overlapping paging calls.
                if(currentIndex >= AutoZoneSingleton.list.size() - 5 && !taskInProgress && more)
                {
                    offset = AutoZoneSingleton.list.size();
                    makeApiCall();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        imgPrevious = (ImageView) findViewById(R.id.arrow_previous);
        imgNext = (ImageView) findViewById(R.id.arrow_next);
        imgPrevious.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stops at the first page.
                if(currentIndex > 0)
                    pager.setCurrentItem(currentIndex - 1, true);
            }
        });
        imgNext.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Allows moving up to index list.size(), which is the loading page when more is
                // set.
                if(currentIndex < AutoZoneSingleton.list.size())
                    pager.setCurrentItem(currentIndex + 1, true);
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The first card, or one favorited on its detail page, shows what is stored for it.
        showFavorite();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // A call that onStop cancelled before it was applied is made again.
        if(callStopped)
        {
            apiCall = new ApiCall();
            apiCall.execute(url);
        }
    }

    /**
     * The heart follows what is stored for the shown ad; the loading page has none.
     */
    private void showFavorite()
    {
        // The size check comes first, so list.get is never called with the loading page's index.
        favorited = currentIndex < AutoZoneSingleton.list.size() && StorageOperations.isAdAvailable(getApplicationContext(), AutoZoneSingleton.DIR_FAVORITE_ADS, AutoZoneSingleton.list.get(currentIndex).ad_id);
        imgFavorite.setImageResource(favorited ? R.drawable.heart_selected : R.drawable.heart_unselected);
    }

    /**
     * Builds the search URL from the current order and direction, a fixed limit of 20, and the
     * filters in SearchParameters. It then replaces any running request with a new ApiCall.
     */
    private void makeApiCall()
    {
        // A paging call continues after the ads already held; a sort call starts over. Example:
        // with 40 ads loaded, a paging request asks for offset 40, limit 20.
        if(!initialCall)
            offset = AutoZoneSingleton.list.size();
        else
            offset = 0;

        // The numeric range values are concatenated as they are; only the text filters below go
        // through Uri.encode.
        url = AutoZoneSingleton.BASE_URL + AutoZoneSingleton.METHOD_SEARCH + "&order=" + order + "&sort=" + sort + "&offset=" + offset + "&limit=20&pret1=" + SearchParameters.pretFrom + "&pret2=" + SearchParameters.pretTo + "&fabricatie1=" + SearchParameters.fabricatieFrom + "&fabricatie2=" + SearchParameters.fabricatieTo + "&rulaj1=" + SearchParameters.rulajFrom + "&rulaj2=" + SearchParameters.rulajTo + "&cp1=" + SearchParameters.putereFrom + "&cp2=" + SearchParameters.putereTo + "&motor1=" + SearchParameters.capacitateFrom + "&motor2=" + SearchParameters.capacitateTo;
        // Each text filter is added only when set, so a null filter leaves its parameter out of
        // the query.
        if(SearchParameters.marca != null)
            url += "&marca=" + Uri.encode(SearchParameters.marca);
        if(SearchParameters.model != null)
            url += "&model=" + Uri.encode(SearchParameters.model);
        if(SearchParameters.caroserie != null)
            url += "&caroserie=" + Uri.encode(SearchParameters.caroserie);
        if(SearchParameters.combustibil != null)
            url += "&combustibil=" + Uri.encode(SearchParameters.combustibil);
        if(SearchParameters.transmissie != null)
            url += "&transmisie=" + Uri.encode(SearchParameters.transmissie);
        if(SearchParameters.culoare != null)
            url += "&culoare=" + Uri.encode(SearchParameters.culoare);
        if(SearchParameters.usi != null)
            url += "&usi=" + Uri.encode(SearchParameters.usi);
        if(SearchParameters.volan != null)
            url += "&volan=" + Uri.encode(SearchParameters.volan);
        if(SearchParameters.judet != null)
            url += "&judet=" + Uri.encode(SearchParameters.judet);
        // Multi-valued filters are sent as one comma-joined parameter. The size check guards the
        // first next() on an empty set. Each item is encoded on its own, so a comma inside an item
        // is escaped and does not split it. Example: items a and b give "&confort=a,b".
        if(SearchParameters.confort.size() != 0)
        {
            Iterator<String> iterator = SearchParameters.confort.iterator();
            url += "&confort=" + Uri.encode(iterator.next());
            while(iterator.hasNext())
                url += "," + Uri.encode(iterator.next());
        }
        if(SearchParameters.siguranta.size() != 0)
        {
            Iterator<String> iterator = SearchParameters.siguranta.iterator();
            url += "&siguranta=" + Uri.encode(iterator.next());
            while(iterator.hasNext())
                url += "," + Uri.encode(iterator.next());
        }
        if(SearchParameters.dotari.size() != 0)
        {
            Iterator<String> iterator = SearchParameters.dotari.iterator();
            url += "&dotari=" + Uri.encode(iterator.next());
            while(iterator.hasNext())
                url += "," + Uri.encode(iterator.next());
        }
        if(SearchParameters.istoric.size() != 0)
        {
            Iterator<String> iterator = SearchParameters.istoric.iterator();
            url += "&istoric=" + Uri.encode(iterator.next());
            while (iterator.hasNext())
                url += "," + Uri.encode(iterator.next());
        }

        // A sort request supersedes a running paging request. Since only onPostExecute touches the
        // list, the cancelled task leaves it unchanged.
        if(apiCall != null)
            apiCall.cancel(true);
        apiCall = new ApiCall();
        apiCall.execute(url);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Stops the running request when the activity leaves the screen, so no result arrives for
        // a hidden activity; onRestart makes it again.
        callStopped = apiCall != null && apiCall.getStatus() != AsyncTask.Status.FINISHED;
        // cancel(true) also interrupts the worker thread, and a cancelled task never reaches
        // onPostExecute.
        if(apiCall != null)
            apiCall.cancel(true);
    }

    /**
     * Shown when ApiCall returns null. Dismissing it ends a pending sort: initialCall is cleared
     * and the overlay is hidden, so the current list stays. "Try Again" resends url with
     * initialCall untouched, so a sort retry still replaces the list.
     */
    private void displayNetworkAlert()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.title));
        dialog.setMessage(getResources().getString(R.string.message_network_alert));
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // For a failed paging call nothing needs undoing; onPostExecute already cleared
                // taskInProgress, so the next swipe near the end tries again.
                if(initialCall)
                {
                    initialCall = false;
                    rlSRProgress.setVisibility(View.GONE);
                }
            }
        });
        dialog.setNegativeButton("Try Again", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                apiCall = new ApiCall();
                apiCall.execute(url);
            }
        });
        dialog.setPositiveButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Cancel ends a pending sort request as dismissing the dialog does.
                dialog.cancel();
            }
        });
        dialog.create().show();
    }

    /**
     * Shown when the server reports zero matches. By then onPostExecute has left the list and
     * pager unchanged, so OK only dismisses the dialog.
     */
    private void displayErrorAlert()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.title));
        dialog.setMessage(getResources().getString(R.string.message_no_records));
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });
        dialog.create().show();
    }

    /**
     * Same exit animation as the back arrow in the title bar.
     */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
    }

    /**
     * Holds one row's views, stored with setTag, so recycled rows skip findViewById.
     */
    private static class ItemViewHolder
    {
        ImageView imgTick;
        TextView txtOptions;
    }

    /**
     * Renders sortOptions for the sort panel. The ticked row shows its tick and the accent color.
     * Other rows hide the tick with INVISIBLE, which keeps its space, so labels stay aligned.
     */
    private class ListAdapter extends ArrayAdapter<SortOptions>
    {
        private LayoutInflater inflator;
        private int resourceId;
        public ArrayList<SortOptions> list;

        public ListAdapter(Context context, int resource, ArrayList<SortOptions> list)
        {
            super(context, resource, list);
            this.list = list;
            resourceId = resource;
            inflator = getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            try
            {
                // Inflates and fills a holder only when the list has no recycled row to reuse.
                if(convertView == null)
                {
                    ItemViewHolder holder = new ItemViewHolder();
                    convertView = inflator.inflate(resourceId, null);
                    holder.imgTick = (ImageView) convertView.findViewById(R.id.img_tick);
                    holder.txtOptions = (TextView) convertView.findViewById(R.id.txt_option);
                    convertView.setTag(holder);
                }
                ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
                // Every bound field is set on each call, because a recycled row still shows the
                // previous item's state.
                holder.txtOptions.setText(list.get(position).name);
                if(list.get(position).checked)
                {
                    holder.imgTick.setVisibility(View.VISIBLE);
                    holder.txtOptions.setTextColor(Color.parseColor("#F1592A"));
                }
                else
                {
                    holder.imgTick.setVisibility(View.INVISIBLE);
                    holder.txtOptions.setTextColor(Color.parseColor("#e0e0e0"));
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    /**
     * Runs one search request. onPreExecute and onPostExecute run on the main thread and
     * doInBackground on a worker. The page read is handed over through fields rather than the
     * shared list.
     */
    private class ApiCall extends AsyncTask<String, Void, Boolean>
    {
        /**
         * The page read and the server's "more" flag; only onPostExecute, on the main thread,
         * puts them into the shared list and the activity, so a cancelled call changes nothing.
         */
        private ArrayList<AdDetail> page;
        private boolean pageMore;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // A paging call raises the guard, while a sort call shows the blocking overlay
            // instead.
            if(!initialCall)
                taskInProgress = true;
            else
                rlSRProgress.setVisibility(View.VISIBLE);
        }

        // Returns true on results, false when nothing matched, null on network or parse errors
        @Override
        protected Boolean doInBackground(String... params)
        {
            // Stays false only when the server reports zero results.
            Boolean returnValue = false;
            JSONObject jObj;
            InputStream in = null;
            URLConnection urlConnection = null;
            // Logs the full request URL, filters included.
            LogEvent.Log(tag, "URL: " + params[0]);
            try
            {
                URL url = new URL(params[0]);
                urlConnection = url.openConnection();
                // Both limits are 30 seconds. A timeout surfaces as an IOException, which returns
                // null and leads to the network alert.
                urlConnection.setConnectTimeout(30000);
                urlConnection.setReadTimeout(30000);
                urlConnection.setDoInput(true);
                in = new BufferedInputStream(urlConnection.getInputStream());
                // Lines are joined without separators; the dropped line breaks are whitespace to
                // the JSON parser.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                    sb.append(line);

                String json = sb.toString();
                // An empty body is treated like a network failure rather than as zero results.
                if(json != null && !json.isEmpty())
                {
                    jObj = new JSONObject(json);
                    // On zero results the "result" array is not read and page stays unset;
                    // onPostExecute's false branch never reads it.
                    if(jObj.getInt("total") == 0)
                        returnValue = false;
                    else
                    {
                        // It decides whether later pages get the extra loading slot and whether
                        // scrolling keeps fetching.
                        pageMore = jObj.getBoolean("more");
                        ArrayList<AdDetail> adDetailList = new ArrayList<>();
                        JSONArray arr = jObj.getJSONArray("result");
                        // Missing fields fall back to defaults: isNull is true both for absent
                        // keys and for JSON null, giving 0 for numbers and null for strings. A
                        // value of the wrong type, such as non-numeric text for "pret", throws
                        // JSONException and fails the whole page.
                        for(int i = 0; i < arr.length(); i++)
                        {
                            JSONObject obj = arr.getJSONObject(i);
                            int ad_id = 0;
                            if(!obj.isNull("ad_id"))
                                ad_id = obj.getInt("ad_id");
                            String user_id = null;
                            if(!obj.isNull("user_id"))
                                user_id = obj.getString("user_id");
                            String source = null;
                            if(!obj.isNull("source"))
                                source = obj.getString("source");
                            int pret = 0;
                            if(!obj.isNull("pret"))
                                pret = obj.getInt("pret");
                            String marca = null;
                            if(!obj.isNull("marca"))
                                marca = obj.getString("marca");
                            String model = null;
                            if(!obj.isNull("model"))
                                model = obj.getString("model");
                            String caroserie = null;
                            if(!obj.isNull("caroserie"))
                                caroserie = obj.getString("caroserie");
                            String vin = null;
                            if(!obj.isNull("vin"))
                                vin = obj.getString("vin");
                            int fabricatie = 0;
                            if(!obj.isNull("fabricatie"))
                                fabricatie = obj.getInt("fabricatie");
                            int rulaj = 0;
                            if(!obj.isNull("rulaj"))
                                rulaj = obj.getInt("rulaj");
                            String combustibil = null;
                            if(!obj.isNull("combustibil"))
                                combustibil = obj.getString("combustibil");
                            String motor = null;
                            if(!obj.isNull("motor"))
                                motor = obj.getString("motor");
                            int cp = 0;
                            if(!obj.isNull("cp"))
                                cp = obj.getInt("cp");
                            String kw = null;
                            if(!obj.isNull("kw"))
                                kw = obj.getString("kw");
                            String transmisie = null;
                            if(!obj.isNull("transmisie"))
                                transmisie = obj.getString("transmisie");
                            String co2 = null;
                            if(!obj.isNull("co2"))
                                co2 = obj.getString("co2");
                            String norma = null;
                            if(!obj.isNull("norma"))
                                norma = obj.getString("norma");
                            String culoare = null;
                            if(!obj.isNull("culoare"))
                                culoare = obj.getString("culoare");
                            String usi = null;
                            if(!obj.isNull("usi"))
                                usi = obj.getString("usi");
                            String volan = null;
                            if(!obj.isNull("volan"))
                                volan = obj.getString("volan");
                            String origine = null;
                            if(!obj.isNull("origine"))
                                origine = obj.getString("origine");
                            String data_inmatriculare = null;
                            if(!obj.isNull("data_inmatriculare"))
                                data_inmatriculare = obj.getString("data_inmatriculare");
                            String tara_inmatriculare = null;
                            if(!obj.isNull("tara_inmatriculare"))
                                tara_inmatriculare = obj.getString("tara_inmatriculare");
                            String telefon = null;
                            if(!obj.isNull("telefon"))
                                telefon = obj.getString("telefon");
                            String tara = null;
                            if(!obj.isNull("tara"))
                                tara = obj.getString("tara");
                            String judet = null;
                            if(!obj.isNull("judet"))
                                judet = obj.getString("judet");
                            String localitate = null;
                            if(!obj.isNull("localitate"))
                                localitate = obj.getString("localitate");
                            String adresa = null;
                            if(!obj.isNull("adresa"))
                                adresa = obj.getString("adresa");
                            String cod = null;
                            if(!obj.isNull("cod"))
                                cod = obj.getString("cod");
                            String descriere = null;
                            if(!obj.isNull("descriere"))
                                descriere = obj.getString("descriere");
                            // List fields are null, not empty, when the key is absent or null, so
                            // consumers of AdDetail must handle null lists.
                            ArrayList<String> confort = null;
                            if(!obj.isNull("confort"))
                            {
                                confort = new ArrayList<>();
                                JSONArray arrConfort = obj.getJSONArray("confort");
                                for(int j = 0; j < arrConfort.length(); j++)
                                    confort.add(arrConfort.getString(j));
                            }
                            ArrayList<String> siguranta = null;
                            if(!obj.isNull("siguranta"))
                            {
                                siguranta = new ArrayList<>();
                                JSONArray arrSiguranta = obj.getJSONArray("siguranta");
                                for(int j = 0; j < arrSiguranta.length(); j++)
                                    siguranta.add(arrSiguranta.getString(j));
                            }
                            ArrayList<String> dotari = null;
                            if(!obj.isNull("dotari"))
                            {
                                dotari = new ArrayList<>();
                                JSONArray arrDotari = obj.getJSONArray("dotari");
                                for(int j = 0; j < arrDotari.length(); j++)
                                    dotari.add(arrDotari.getString(j));
                            }
                            ArrayList<String> istoric = null;
                            if(!obj.isNull("istoric"))
                            {
                                istoric = new ArrayList<>();
                                JSONArray arrIstoric = obj.getJSONArray("istoric");
                                for(int j = 0; j < arrIstoric.length(); j++)
                                    istoric.add(arrIstoric.getString(j));
                            }
                            ArrayList<String> altele = null;
                            if(!obj.isNull("altele"))
                            {
                                altele = new ArrayList<>();
                                JSONArray arrAltele = obj.getJSONArray("altele");
                                for(int j = 0; j < arrAltele.length(); j++)
                                    altele.add(arrAltele.getString(j));
                            }
                            ArrayList<String> images = null;
                            if(!obj.isNull("images"))
                            {
                                images = new ArrayList<>();
                                JSONArray arrImages = obj.getJSONArray("images");
                                for(int j = 0; j < arrImages.length(); j++)
                                    images.add(arrImages.getString(j));
                            }

                            // Arguments are positional and most are Strings, so two swapped
                            // Strings would still compile; the order must match AdDetail's
                            // constructor.
                            AdDetail adObj = new AdDetail(ad_id, user_id, source, pret, marca, model, caroserie, vin,
                                    fabricatie, rulaj, combustibil, motor, cp, kw, transmisie, co2, norma, culoare, usi, volan, origine,
                                    data_inmatriculare, tara_inmatriculare, telefon, tara, judet, localitate, adresa, cod, descriere,
                                    confort, siguranta, dotari, istoric, altele, images);

                            adDetailList.add(adObj);
                        }
                        // Assigned only after every element parsed, so a failure midway publishes
                        // no partial page.
                        page = adDetailList;
                        returnValue = true;
                    }
                }
                else
                    return null;
            }
            catch (JSONException e)
            {
                // Malformed JSON is reported like a network error, through the null result.
                Log.e("JSON Parser", "Error parsing data " + e.toString());
                return null;
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
                return null;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return null;
            }
            finally
            {
                // Runs on success and on every failure path; the reader wraps this same stream.
                if(in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            return returnValue;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            // Clears the paging guard so the next swipe near the end can fetch again. A sort
            // request clears it too, since it cancelled any paging request.
            taskInProgress = false;
            // Network or parse failure. initialCall is left set, so the dialog's retry or
            // dismissal decides how a pending sort ends.
            if(result == null)
            {
                if(weakRef.get() != null && !weakRef.get().isFinishing())
                    displayNetworkAlert();
            }
            else
            {
                // No matches: a pending sort is abandoned and the overlay is hidden, so the old
                // list and pager stay as they were.
                if(!result)
                {
                    if (initialCall)
                    {
                        initialCall = false;
                        rlSRProgress.setVisibility(View.GONE);
                    }
                    if (weakRef.get() != null && !weakRef.get().isFinishing())
                        displayErrorAlert();
                }
                else
                {
                    // Updated before size is computed, so the loading page disappears once the
                    // server says no results remain.
                    more = pageMore;
                    // A sort replaces the list, while paging appends. Example: 20 ads plus a page
                    // of 20 gives 40; with more still true, size becomes 41.
                    if(initialCall)
                        AutoZoneSingleton.list.clear();
                    AutoZoneSingleton.list.addAll(page);

                    if(initialCall)
                    {
                        initialCall = false;
                        rlSRProgress.setVisibility(View.GONE);
                        size = AutoZoneSingleton.list.size();
                        if (more)
                            size += 1;
                        txtTitle.setText("1 / " + size);
                        // A fresh adapter rebuilds every page because the list changed from its
                        // first element. currentIndex and the heart are reset to match page 0.
                        adapter = new AdAdapter(getSupportFragmentManager(), size);
                        pager.setAdapter(adapter);
                        currentIndex = 0;
                        showFavorite();
                    }
                    else
                    {
                        size = AutoZoneSingleton.list.size();
                        if (more)
                            size += 1;
                        // Paging keeps the current position and only grows the count. With
                        // POSITION_NONE, the page that showed the loading slot is rebuilt as an
                        // ad. Example: 21 pages become 41.
                        adapter.count = size;
                        adapter.notifyDataSetChanged();
                        txtTitle.setText((currentIndex + 1) + " / " + size);
                    }
                }
            }
        }
    }

    /**
     * Supplies one AdFragment per pager position, handing it only the index; count includes the
     * loading page when more is set.
     */
    class AdAdapter extends FragmentStatePagerAdapter
    {

        /**
         * Changed in place by onPostExecute before notifyDataSetChanged.
         */
        private int count;

        public AdAdapter(FragmentManager fm, int count)
        {
            super(fm);
            this.count = count;
        }

        @Override
        public Fragment getItem(int position)
        {
            return AdFragment.newInstance(position);
        }

        @Override
        public int getCount()
        {
            return count;
        }

        // Forces pages to be recreated on notifyDataSetChanged
        @Override
        public int getItemPosition(Object object)
        {
            // Without this, pages already built, such as the former loading page, would keep their
            // old fragments after new ads arrive.
            return POSITION_NONE;
        }
    }
}
