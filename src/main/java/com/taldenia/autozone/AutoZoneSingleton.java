/*
 * Application subclass that holds app-wide state in static fields: the ad list that AdFragment
 * reads by index, screen size and density, API URL parts and method names, and the make and model
 * list loaded from a raw JSON resource. onCreate must run before any screen reads these values,
 * because it sets INSTANCE, the display metrics and the density-based pixel sizes used by layouts.
 * It also provides a number-grouping helper, a bitmap corner-rounding helper, and an AsyncTask
 * that uploads a list of image files one by one.
 */
package com.taldenia.autozone;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;

import com.taldenia.autozone.models.AdDetail;
import com.taldenia.autozone.models.Marca;
import com.taldenia.autozone.models.SearchParams;
import com.taldenia.autozone.utils.LogEvent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoZoneSingleton extends Application{
	/**
	 * AdFragment reads ads by their position here, and passes that same position on as the
	 * intent's index.
	 */
	public static ArrayList<AdDetail> list;
	public static int screenWidth, screenHeight;
	public static float density;
	/**
	 * Assigned in onCreate, so it is null until the application object has been created.
	 */
	public static AutoZoneSingleton INSTANCE;
	public ArrayList<Bitmap> bitmapList = new ArrayList<Bitmap>();
	public ArrayList<String> pathList = new ArrayList<String>();
	/**
	 * These initializers run at construction, before onCreate sets density, so they use whatever
	 * density holds at that moment. onCreate assigns all six sizes again in both of its branches.
	 */
	public int LL_WIDTH = (int)(280 * density + 0.5f);
	public int AD_IMAGE_HEIGHT = (int)(300 * density + 0.5f);		
	public int IMAGE_HEIGHT = (int)(420 * density + 0.5f);
	public int TITLE_WIDTH = 60;
	public int VALUE_WIDTH = 40;
	public int RADIUS = (int)(30 * density + 0.5f);
	/**
	 * Ends with method= so that a method name such as METHOD_SEARCH can be appended.
	 */
	public static String BASE_URL = "https://www.service.example/autozoneapi/?print=0&method=";
	public static String IMAGE_URL = "https://service.example/autozoneapi/index.php?method=upload&ad_id=";
	public static String METHOD_SEARCH = "search";
	public static String METHOD_POST = "create";
	public static String METHOD_UPDATE = "update";
	public static String METHOD_EMAIL = "email";
	public static String METHOD_FEEDBACK = "feedback";
	public static String METHOD_UPLOAD_IMAGE = "upload";
	public static String DIR_FAVORITE_ADS = "FavouriteAds";
	public static String DIR_MY_ADS = "MyAds";
    public SearchParams searchParams;
    public ArrayList<Marca> marcaList;
	
	@Override
	public void onCreate() {
		super.onCreate();
		INSTANCE = this;
		density = getResources().getDisplayMetrics().density;
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
        // A malformed make_model resource only logs the JSONException and leaves marcaList null.
        try {
            marcaList = read();
        } catch (JSONException e) {
            e.printStackTrace();
        }
		// Large screens keep the initializer sizes, and other screen sizes use smaller ones.
		// Screens up to 320dp wide get a lower ad image. For example, 720px at density 2.0 is
		// 360dp, which gives 180dp, that is 360px.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ) {
			LL_WIDTH = (int)(280 * density + 0.5f);
			AD_IMAGE_HEIGHT = (int)(300 * density + 0.5f);	
			IMAGE_HEIGHT = (int)(420 * density + 0.5f);
			TITLE_WIDTH = 60;
			VALUE_WIDTH = 40;	
			RADIUS = (int)(30 * density + 0.5f);
		}else{	
			int dpWidth = (int)(getResources().getDisplayMetrics().widthPixels / density);
			if(dpWidth <= 320)
				AD_IMAGE_HEIGHT = (int)(140 * density + 0.5f);
			else
				AD_IMAGE_HEIGHT = (int)(180 * density + 0.5f);
			LL_WIDTH = (int)(150 * density + 0.5f);
			IMAGE_HEIGHT = (int)(280 * density + 0.5f);		
			TITLE_WIDTH = 40;
			VALUE_WIDTH = 30;	
			RADIUS = (int)(20 * density + 0.5f);
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	/**
	 * Groups digits in threes using the default locale's separator. Where that separator is a
	 * comma, 1250000 becomes 1,250,000, and callers then swap the commas for dots.
	 */
	public static String 
	formatText(long price){
	   DecimalFormat formatter = new DecimalFormat("######,###");		    
	   return formatter.format(price);
	}
	
	/**
	 * \A matches only at the start of input, so as a delimiter it makes next() return the whole
	 * stream as one token.
	 */
	private static final String REGEX_INPUT_BOUNDARY_BEGINNING = "\\A";
    /**
     * Builds one Marca per top-level key of the make_model resource. Each key's value must be a
     * JSON array of model-name strings, or JSONException is thrown. An empty resource makes next()
     * throw NoSuchElementException.
     */
    public ArrayList<Marca> read() throws JSONException {
        InputStream inputStream = getResources().openRawResource(R.raw.make_model);
        Scanner scanner = new Scanner(inputStream);
        String json= scanner.useDelimiter(REGEX_INPUT_BOUNDARY_BEGINNING).next();
        scanner.close();
        JSONObject obj = new JSONObject(json);
        Iterator<String> iterator = obj.keys();
        ArrayList<Marca> items = new ArrayList<Marca>();
        while(iterator.hasNext()){
             String key = iterator.next();
             JSONArray arr = obj.getJSONArray(key);
             ArrayList<String> models = new ArrayList<String>();
             for (int i = 0; i < arr.length(); i++) {
                 models.add(arr.getString(i));
             }
             items.add(new Marca(key, models));
        }
        return items;
    }
	
	/**
	 * Returns a copy with only the bottom two corners rounded by the given radius. The round rect
	 * acts as a mask that SRC_IN fills with the image. The area from the top down to h - pixels is
	 * then overwritten with the paint's default opaque black and filled with the image again,
	 * which squares the top corners. With h 300 and pixels 30, rows 0 to 270 are overwritten. The
	 * input bitmap is recycled, so callers must not use it afterwards.
	 */
	public static Bitmap getRoundCornerBitmap(Bitmap bitmap, int pixels) {
	    int w = bitmap.getWidth();
	    int h = bitmap.getHeight();
	    Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);
	    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    RectF rectF = new RectF(0, 0 , w, h);
	    canvas.drawRoundRect(rectF, pixels, pixels, paint);
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, null, rectF, paint);
	    Rect r = new Rect(0, 0, w, h - pixels);
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	    canvas.drawRect(r, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, rectF, paint);
        bitmap.recycle();
	    return output;
	}
	
	/**
	 * POSTs each path in order to the URL in params[0] as a raw JPEG body, using a new HttpClient
	 * for each file. Failures of single files are only logged and still yield true. Any exception
	 * stops the loop and yields null; for example, an undecodable path gives a null bitmap, and
	 * compress then throws.
	 */
	public static class UploadImageApiCall extends AsyncTask<String, Void, Boolean>{
		ArrayList<String> pathList;
		public UploadImageApiCall(ArrayList<String> pathList) {
			this.pathList = pathList;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(String... params) {
			String TAG = "UploadImageApiCall";
			LogEvent.Log(TAG, "URL: " + params[0]);
			Boolean result;
			byte[] body = null;
			try{
				for(int i = 0; i < pathList.size(); i++) {
					final Bitmap bmp = BitmapFactory.decodeFile(pathList.get(i));
		            ByteArrayOutputStream baos = new ByteArrayOutputStream();
		            // The body is the bitmap re-encoded at quality 100, not the original file
		            // bytes.
		            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		            body = baos.toByteArray();
		            
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(params [0]);
					httppost.setEntity(new ByteArrayEntity(body));
					HttpResponse httpResponse = httpclient.execute(httppost);
					org.apache.http.HttpEntity httpEntity = httpResponse.getEntity();
					
					InputStream is = httpEntity.getContent();
					
					BufferedInputStream bis = new BufferedInputStream(is);
					BufferedReader reader = new BufferedReader(new InputStreamReader(bis), 8);
					StringBuilder sb = new StringBuilder();
	 
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
					reader.close();
					// Frees this iteration's client before the next file creates its own.
					httpclient.getConnectionManager().shutdown();
					
					String json = sb.toString();
					LogEvent.Log("json: ", json);
					if (json != null && !json.isEmpty()) {
		 
						// try parse the string to a JSON object
						JSONObject jObj = new JSONObject(json);
						
						String status = null;
						// A missing or null status counts as unexpected, and only the exact string
						// success counts as uploaded.
						if (!jObj.isNull("status")) {
							status = jObj.getString("status");
						}
						
						if (status != null && status.equals("success")) {
							LogEvent.Log(TAG, "image[" + i + "]: Uploaded Successfully");
						} else if(status != null) {
							LogEvent.Log(TAG, "image[" + i + "]: Uploaded Failed, status: " + status);
						}else {
							LogEvent.Log(TAG, "image[" + i + "]: Uploading Failed, Something unexpected occurred..");
						}
		 
					} else {
						LogEvent.Log(TAG, "image[" + i + "]: Uploading Failed" );
					}
				}
				result = true;
			}catch(Exception e){
				LogEvent.Log(TAG, "Exception: " +e.toString());
				result = null;
			}
			
			return result;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
		}
	}
}
