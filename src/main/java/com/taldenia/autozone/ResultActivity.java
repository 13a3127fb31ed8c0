/*
 * Pages through either the user's own ads or their favorites, chosen by the myAd extra, with one
 * AdFragment per ad. The ads are loaded from storage into the shared static
 * AutoZoneSingleton.list, which this activity indexes by page position. In favorites mode, a heart
 * button adds or removes the current ad. onResume drops the current ad if it is no longer stored
 * as a favorite. Each removal updates the adapter count and rebuilds all pages. The title shows
 * the one-based position over the total.
 */
package com.taldenia.autozone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldenia.autozone.utils.StorageOperations;

public class ResultActivity extends FragmentActivity
{
	/**
	 * True for the user's own ads, false for favorites; the heart button is wired only in
	 * favorites mode.
	 */
	private boolean myAd;
	private String emptyText;

	private ViewPager pager;
	/**
	 * Zero-based index of the shown page, updated in onPageSelected and used by the heart and by
	 * onResume.
	 */
	private int currentIndex = 0;
	private TextView txtTitle;
	private AdAdapter adapter;
	private ImageView imgFavorite;
	/**
	 * Whether the ad at currentIndex is stored as a favorite; it starts false and is refreshed in
	 * onPageSelected and onResume.
	 */
	private boolean favorited;
	private RelativeLayout rlEmpty;
	private TextView txtEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);

		myAd = getIntent().getBooleanExtra("myAd", false);

		pager = (ViewPager) findViewById(R.id.pager);
		txtTitle = (TextView) findViewById(R.id.txt_title);
		rlEmpty = (RelativeLayout) findViewById(R.id.rl_empty);
		txtEmpty = (TextView) findViewById(R.id.txt_empty);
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

		String dir;
		if (myAd)
		{
			dir = AutoZoneSingleton.DIR_MY_ADS;
			emptyText = getString(R.string.myads_empty);
		}
		else
		{
			dir = AutoZoneSingleton.DIR_FAVORITE_ADS;
			emptyText = getString(R.string.favorite_empty);
		}
		// A null result shows the empty view and leaves the pager without an adapter.
		AutoZoneSingleton.list = StorageOperations.retrieveAds(AutoZoneSingleton.INSTANCE, dir);
		if (AutoZoneSingleton.list == null)
		{
			rlEmpty.setVisibility(View.VISIBLE);
			txtEmpty.setText(emptyText);
		}
		else
		{
			if (!myAd)
			{
				imgFavorite = (ImageView) findViewById(R.id.btn_favorite);
				imgFavorite.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Removal deletes the ad from storage, then from the list, then pushes the
						// new count to the adapter. For example, removing index 1 of 3 leaves 2
						// ads, and the title reads "2 / 2" while showing the ad that was third.
						if (favorited)
						{
							StorageOperations.removeAd(AutoZoneSingleton.INSTANCE, AutoZoneSingleton.DIR_FAVORITE_ADS, AutoZoneSingleton.list.get(currentIndex).ad_id);
							AutoZoneSingleton.list.remove(currentIndex);
							adapter.count = AutoZoneSingleton.list.size();
							adapter.notifyDataSetChanged();
							txtTitle.setText((currentIndex + 1) + " / " + AutoZoneSingleton.list.size());
							if (AutoZoneSingleton.list.size() == 0)
							{
								// As when nothing is stored: no position, and the heart has no ad.
								txtTitle.setText("");
								imgFavorite.setOnClickListener(null);
								rlEmpty.setVisibility(View.VISIBLE);
								txtEmpty.setText(emptyText);
							}
						}
						else
						{
							// Adding keeps the ad in the list, so only the flag, the icon and the
							// stored copy change.
							favorited = true;
							imgFavorite.setImageResource(R.drawable.heart_selected);
							StorageOperations
									.storeAd(AutoZoneSingleton.INSTANCE, AutoZoneSingleton.DIR_FAVORITE_ADS, AutoZoneSingleton.list.get(currentIndex));
						}
					}
				});
			}
			// Starts at "1 / N" because the pager opens on index 0.
			txtTitle.setText("1 / " + AutoZoneSingleton.list.size());
			adapter = new AdAdapter(getSupportFragmentManager(), AutoZoneSingleton.list.size(), myAd);
			pager.setAdapter(adapter);
			pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
			{
				@Override
				public void onPageScrollStateChanged(int state)
				{
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
				{
				}

				@Override
				public void onPageSelected(int position)
				{
					currentIndex = position;
					txtTitle.setText((currentIndex + 1) + " / " + AutoZoneSingleton.list.size());
					if (!myAd)
					{
						// Reads storage again for each page, so the heart matches what is saved
						// rather than a cached flag.
						favorited = StorageOperations.isAdAvailable(getApplicationContext(), AutoZoneSingleton.DIR_FAVORITE_ADS, AutoZoneSingleton.list.get(position).ad_id);
						if (favorited)
						{
							imgFavorite.setImageResource(R.drawable.heart_selected);
						}
						else
						{
							imgFavorite.setImageResource(R.drawable.heart_unselected);
						}
					}
				}
			});
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Guards list.get: the list is null when nothing was loaded and empty after the last
		// removal.
		if (!myAd && AutoZoneSingleton.list != null && AutoZoneSingleton.list.size() != 0)
		{
			// Storage is checked again on each resume; if the shown ad is no longer a favorite, it
			// is dropped from the list and the pages are rebuilt.
			favorited = StorageOperations.isAdAvailable(getApplicationContext(), AutoZoneSingleton.DIR_FAVORITE_ADS, AutoZoneSingleton.list.get(currentIndex).ad_id);
			if (!favorited)
			{
				AutoZoneSingleton.list.remove(currentIndex);
				adapter.count = AutoZoneSingleton.list.size();
				adapter.notifyDataSetChanged();
				if (AutoZoneSingleton.list.size() > 0)
				{
					txtTitle.setText((currentIndex + 1) + " / " + AutoZoneSingleton.list.size());
				}
				else
				{
					txtTitle.setText("");
					rlEmpty.setVisibility(View.VISIBLE);
					txtEmpty.setText(emptyText);
				}
			}
			else
			{
				// Still a favorite, so show the filled heart.
				imgFavorite.setImageResource(R.drawable.heart_selected);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// The default back handling already finishes; the slide-out transition that follows
		// matches the back arrow.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
	}

	/**
	 * Pages come from a plain count rather than a data list; the activity writes count directly
	 * after each removal.
	 */
	class AdAdapter extends FragmentStatePagerAdapter
	{
		private int count;
		private boolean myAd;

		public AdAdapter(FragmentManager fm, int count, boolean myAd)
		{
			super(fm);
			this.count = count;
			this.myAd = myAd;
		}

		@Override
		public Fragment getItem(int position)
		{
			// Each page gets only its position and the mode.
			return AdFragment.newInstance(position, myAd);
		}

		@Override
		public int getCount()
		{
			return count;
		}

		@Override
		public int getItemPosition(Object object)
		{
			// POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, so after a
			// removal each page is rebuilt for the ad now at its index.
			return POSITION_NONE;
		}
	}
}
