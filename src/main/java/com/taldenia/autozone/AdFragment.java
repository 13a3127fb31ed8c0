/*
 * Shows one car ad as a card page. The ad at the given index of the shared AutoZoneSingleton.list
 * is bound to text fields and an image, while an index equal to the list size gives a placeholder
 * page with a progress overlay. The first image comes from local storage when StorageOperations
 * already has it; otherwise ImageDownloadTask fetches it off the UI thread, saves it and then
 * shows the stored, scaled copy. Tapping a filled card opens AdDetailActivity, or UpdateAdActivity
 * when the fragment was made for updating, and passes the same index. The index and the update
 * flag travel in the fragment arguments, so they survive re-creation.
 */
package com.taldenia.autozone;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldenia.autozone.models.AdDetail;
import com.taldenia.autozone.utils.LogEvent;
import com.taldenia.autozone.utils.StorageOperations;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AdFragment extends Fragment{
	private String TAG = "AdFragment.java";
	/**
	 * Position in AutoZoneSingleton.list; the value list.size() marks the placeholder page.
	 */
	private int screenIndex;
	private AdDetail ad;
	/**
	 * When true, taps open UpdateAdActivity, and an ad without image URLs may still show a locally
	 * stored file named from its id.
	 */
	private boolean updateAd;
	/**
	 * Stores the index and the update flag as arguments, which onCreate reads back. Because they
	 * are arguments, the values persist when the system re-creates the fragment.
	 */
	public static AdFragment newInstance(int index, boolean updateAd){
		AdFragment f = new AdFragment();
		
		//supply index in input as argument
		Bundle args = new Bundle();
		args.putInt("ScreenIndex", index);
		args.putBoolean("updateAd", updateAd);
		f.setArguments(args);
		
		//return the fragment
		return f;
	}
	
	/**
	 * Variant without the update flag; onCreate's getBoolean then yields false, so a tap opens
	 * AdDetailActivity.
	 */
	public static AdFragment newInstance(int index){
		AdFragment f = new AdFragment();
		
		//supply index in input as argument
		Bundle args = new Bundle();
		args.putInt("ScreenIndex", index);
		f.setArguments(args);
		
		//return the fragment
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires the fragment to come from newInstance; without arguments getArguments() returns
		// null.
		screenIndex = getArguments().getInt("ScreenIndex");
		updateAd = getArguments().getBoolean("updateAd");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate( R.layout.fragment_ad, container, false);
		ImageView img = (ImageView) view.findViewById(R.id.img);
		TextView carName = (TextView)view.findViewById(R.id.car_name);
		TextView carPrice = (TextView)view.findViewById(R.id.car_price);
		TextView fuelUsed = (TextView)view.findViewById(R.id.diesel_val);
		TextView mileage = (TextView)view.findViewById(R.id.km_val);
		TextView engineCapacity = (TextView)view.findViewById(R.id.cm3_val);
		TextView horsePower = (TextView)view.findViewById(R.id.cp_val);
		TextView bodyType = (TextView)view.findViewById(R.id.hatchback_val);
		TextView state = (TextView)view.findViewById(R.id.alba_val);
		ImageView imgState = (ImageView)view.findViewById(R.id.img_alba);
		ProgressBar pb = (ProgressBar)view.findViewById(R.id.progress);
		View viewProgress = view.findViewById(R.id.view_progress);
		
		// Giving the overlay a listener makes it clickable, so touches stop there instead of
		// passing through to the card's views below.
		viewProgress.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// consume clicks while the progress overlay is shown
			}
		});
      // An index one past the last ad marks the loading page; with 10 ads that is index 10. This
      // page gets no click listener and shows N/A in every field.
      if(screenIndex == AutoZoneSingleton.list.size()) {
          pb.setVisibility(View.VISIBLE);
          viewProgress.setVisibility(View.VISIBLE);
          carName.setText("N/A");
          carPrice.setText("N/A");
          fuelUsed.setText("N/A");
          mileage.setText("N/A");
          engineCapacity.setText("N/A");
          horsePower.setText("N/A");
          bodyType.setText("N/A");
          state.setText("N/A");
      }else {
          ad = AutoZoneSingleton.list.get(screenIndex);
          // Only the first image URL is used. Its last path segment names the stored file, so
          // ".../ads/42/photo.jpg" gives "photo.jpg", which is looked up under the ad's id.
          if(ad.images != null && ad.images.size() != 0) {
              String [] arr = ad.images.get(0).split("/");
              String fileName = arr[arr.length - 1];
              LogEvent.Log(TAG,fileName);
              boolean isImageAvailable = StorageOperations.isImageAvailable(AutoZoneSingleton.INSTANCE, String.valueOf(ad.ad_id), fileName);
              if(isImageAvailable) {
                  // Loads the stored image with index 0, bounded by the screen width and
                  // AD_IMAGE_HEIGHT.
                  img.setImageBitmap(StorageOperations.getBitmap(AutoZoneSingleton.INSTANCE, String.valueOf(ad.ad_id), 0, AutoZoneSingleton.screenWidth, AutoZoneSingleton.INSTANCE.AD_IMAGE_HEIGHT));
              }else {
                  // The download runs on a background thread, and the image view keeps its
                  // inflated drawable until onPostExecute sets the result.
                  ImageDownloadTask task = new ImageDownloadTask(img);
                  task.execute();
              }
          }else{
              // An ad without image URLs shows a picture only in update mode, and only if a file
              // named from the ad id exists; ad_id 42 looks for 42_1.jpg. Otherwise the image view
              // stays as inflated.
              if(updateAd){
                  boolean isImageAvailable = StorageOperations.isImageAvailable(AutoZoneSingleton.INSTANCE, String.valueOf(ad.ad_id), String.valueOf(ad.ad_id)+"_1.jpg");
                  if(isImageAvailable) {
                      img.setImageBitmap(StorageOperations.getBitmap(AutoZoneSingleton.INSTANCE, String.valueOf(ad.ad_id), 0, AutoZoneSingleton.screenWidth, AutoZoneSingleton.INSTANCE.AD_IMAGE_HEIGHT));
                  }
              }
          }

          view.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                  Intent i;
                  // The flag picks the target screen, and both targets receive the list index
                  // rather than the ad id.
                  if(!updateAd)
                      i = new Intent(getActivity(), AdDetailActivity.class);
                  else
                      i = new Intent(getActivity(), UpdateAdActivity.class);
                  i.putExtra("index", screenIndex);
                  startActivity(i);
                  // Must follow startActivity, so that the default transition is replaced by a
                  // slide in from the right.
                  getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
              }
          });

          // With data present the overlay is hidden and taps reach the card. Below, formatText
          // groups digits and commas become dots, so a price of 12500 shows the euro string plus
          // 12.500. Zero mileage or horsepower and empty strings show N/A. motor must parse as a
          // long, or Long.parseLong throws NumberFormatException.
          pb.setVisibility(View.GONE);
          viewProgress.setVisibility(View.GONE);
          //set Model
          if (ad.model != null && !ad.model.equals(""))
              carName.setText(ad.marca + " " + ad.model + "\n" + ad.fabricatie);
          else
              carName.setText("N/A");

          //set Price
          carPrice.setText(getResources().getString(R.string.euro) + " " + AutoZoneSingleton.formatText(ad.pret).replace(",", "."));

          //set Fuel used
          if (ad.combustibil != null && !ad.combustibil.equals(""))
              fuelUsed.setText(ad.combustibil);
          else
              fuelUsed.setText("N/A");

          //set Mileage
          if (ad.rulaj != 0)
              mileage.setText(AutoZoneSingleton.formatText(ad.rulaj).replace(",", ".") + " km");
          else
              mileage.setText("N/A");

          //set Engine Capacity
          if (ad.motor != null && !ad.motor.equals(""))
              engineCapacity.setText(Html.fromHtml(AutoZoneSingleton.formatText(Long.parseLong(ad.motor)).replace(",", ".") + " cm<sup>3</sup>"));
          else
              engineCapacity.setText("N/A");

          //set Engine horse power
          if (ad.cp != 0)
              horsePower.setText(ad.cp + " CP");
          else
              horsePower.setText("N/A");

          //set body style
          if (ad.caroserie != null && !ad.caroserie.equals(""))
              bodyType.setText(ad.caroserie.toLowerCase());
          else
              bodyType.setText("N/A");

          //set State
          if (ad.judet != null && !ad.judet.equals(""))
              state.setText(ad.judet);
          else {
              // With no county, the label and its icon are both hidden instead of showing N/A.
              state.setVisibility(View.GONE);
              imgState.setVisibility(View.GONE);
          }
      }
		return view;
	}
	
	/**
	 * Fetches the ad's first image in the background and hands it to the ImageView given at
	 * construction. It reads the enclosing fragment's ad field, so it must start only after
	 * onCreateView has assigned ad.
	 */
	private class ImageDownloadTask extends AsyncTask<Void, Void, Bitmap>{
		private ImageView img;
		public ImageDownloadTask(ImageView img) {
			super();
			this.img = img; 
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			LogEvent.Log(TAG , "Ready to download Images...");
			String url = null;
            Bitmap bmp = null;

			// The storage check is repeated off the UI thread, because the file may have been
			// saved after onCreateView checked.
			url = ad.images.get(0);
            String [] arr = ad.images.get(0).split("/");
            String fileName = arr[arr.length - 1];
            LogEvent.Log(TAG,url);
            boolean isImageAvailable = StorageOperations.isImageAvailable(AutoZoneSingleton.INSTANCE, String.valueOf(ad.ad_id), fileName);
            if(!isImageAvailable) {
                // Only a successful download is written to storage; a null bitmap saves nothing,
                // so a later view tries again.
                bmp = getBitmapFromURL(url);
                if(bmp != null)
                    StorageOperations.saveImage(AutoZoneSingleton.INSTANCE, String.valueOf(ad.ad_id), fileName, bmp);
            }
            // Reloading from storage gives the scaled bitmap, not the full-size download; an image
            // stored meanwhile is shown too.
            if(isImageAvailable || bmp != null)
                bmp = StorageOperations.getBitmap(AutoZoneSingleton.INSTANCE, String.valueOf(ad.ad_id), 0, AutoZoneSingleton.screenWidth, AutoZoneSingleton.INSTANCE.AD_IMAGE_HEIGHT);
			// Stays null when the download fails, so onPostExecute leaves the view as it was.
			return bmp;
		}

		/**
		 * Opens a connection and decodes the response body directly. Returns null on any
		 * IOException, and also when BitmapFactory cannot decode the stream.
		 */
		private Bitmap getBitmapFromURL( String src){
			try {
				URL url = new URL(src);
				
				HttpURLConnection connection = (HttpURLConnection) url
						.openConnection();
				connection.setDoInput(true);
				connection.connect();
				InputStream input = connection.getInputStream();
				Bitmap bitmap = BitmapFactory.decodeStream(input);
				input.close();
				connection.disconnect();
				
				return bitmap;
			} catch (IOException e) {
				e.printStackTrace();
                LogEvent.Log("getBmpFromUrl error: ", String.valueOf(e.getMessage()));
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bmp) {
			super.onPostExecute(bmp);
			// Runs on the UI thread; a null result keeps whatever the view already shows.
			if(bmp != null && img != null){
				img.setImageBitmap(bmp);
			}
		}		
	}
}
