/*
 * Full-screen image viewer for one ad: a ViewPager pages through size PhotosFragment instances,
 * each built with the FULL_SCREEN type and the ad index from the intent. The start page comes from
 * the ImageIndex extra and is applied in onResume. Page changes update the static screenIndex, the
 * title text, and which arrow is greyed at either end. The arrows step one page within bounds,
 * back closes with a slide-out, and a single tap reported by a PhotosFragment toggles the action
 * bar.
 */
package com.taldenia.autozone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ImageScreenActivity extends FragmentActivity implements View.OnClickListener, PhotosFragment.OnSingleTapListener{
	private ImageView imgPreviousImage, imgNextImage, imgBack;
	private ViewPager pager;
	/**
	 * Static, so every instance shares it; onResume moves the pager back to this page.
	 */
	public static int  screenIndex;
	private int size;
	private TextView txtImageIndex;
	/**
	 * Static and shared across instances; onSingleTap toggles its visibility.
	 */
	public static RelativeLayout rlActionBar;
    private PhotoAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_screen);
		
		screenIndex = getIntent().getIntExtra("ImageIndex", 0);
		size = getIntent().getIntExtra("size", 0);
        int adIndex = getIntent().getIntExtra("adIndex", 0);
		rlActionBar = (RelativeLayout)findViewById(R.id.action_bar);
		imgBack = (ImageView)findViewById(R.id.back);
		imgBack.setOnClickListener(this);

		txtImageIndex = (TextView)findViewById(R.id.txt_title);
		txtImageIndex.setVisibility(View.GONE);
		
		imgPreviousImage = (ImageView)findViewById(R.id.img_previous_image);
		imgPreviousImage.setOnClickListener(this);
		
		imgNextImage = (ImageView)findViewById(R.id.img_next_image);
		imgNextImage.setOnClickListener(this);
		
		pager = (ViewPager)findViewById(R.id.custom_pager_photos);
        adapter = new PhotoAdapter(getSupportFragmentManager(), size, AdDetailActivity.ImageType.FULL_SCREEN, adIndex);
        // ViewPager raises limits below 1 to 1, so one page on each side is still kept.
        pager.setOffscreenPageLimit(0);
		pager.setAdapter(adapter);
		
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				screenIndex = position;
				// Positions are zero-based, so position 2 of 5 shows "3 of 5"; the arrows are
				// greyed on the first and last page.
				txtImageIndex.setText((screenIndex + 1) + " of " + size);
				if(screenIndex == 0){
					imgPreviousImage.setImageResource(R.drawable.previous_arrow_grey);
				}else
					imgPreviousImage.setImageResource(R.drawable.previous_arrow);
				if(screenIndex == (size -1))
					imgNextImage.setImageResource(R.drawable.next_arrow_grey);
				else
					imgNextImage.setImageResource(R.drawable.next_arrow);		
				
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Jumps without animation. For index 0 the title is set here directly, because selecting
		// the page already shown does not raise onPageSelected.
		pager.setCurrentItem(screenIndex, false);
		if(screenIndex == 0){
			txtImageIndex.setText("1" + " of " + size);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_previous_image:
			if(screenIndex > 0){
				pager.setCurrentItem(screenIndex-1);
			}
			break;
		case R.id.img_next_image:
			// The bounds keep the arrows from stepping below 0 or past size - 1.
			if(screenIndex < size -1){
				pager.setCurrentItem(screenIndex+1);
			}
			break;
		case R.id.back:
			finish();
			overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
			break;
		}
	}
	/** Common pager adapter */
	private static class PhotoAdapter extends FragmentStatePagerAdapter {

		private int count;
		private AdDetailActivity.ImageType imageType;
        private int adIndex;
		public PhotoAdapter(FragmentManager fm, int count, AdDetailActivity.ImageType imageType, int adIndex) {
			super(fm);
			this.count = count;
			this.imageType = imageType;
            this.adIndex = adIndex;
		}
		
		@Override
		public Fragment getItem(int position) {
			// Creates a new fragment for each position; FragmentStatePagerAdapter saves and
			// restores its state.
			return PhotosFragment.newInstance(position, imageType, adIndex);
		}

		@Override
		public int getCount() {
			return count;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			if(position <= getCount()){
				((PhotosFragment)object).recycleBitmap();
				FragmentManager manager = ((Fragment) object).getFragmentManager();
				FragmentTransaction trans = manager.beginTransaction();
				trans.remove((Fragment) object);
				trans.commit();
			}
		}
	}

	@Override
	public void onSingleTap() {
		if(rlActionBar.getVisibility() == View.VISIBLE){
			rlActionBar.setVisibility(View.GONE);
		}else
			rlActionBar.setVisibility(View.VISIBLE);		
	}
	
}
