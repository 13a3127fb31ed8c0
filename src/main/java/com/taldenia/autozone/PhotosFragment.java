/*
 * Shows one photo as a pager page, either at half height inside an ad view or full screen. The
 * arguments bundle built by newInstance carries the page index, the ad index and the mode;
 * onCreate reads them back before onCreateView picks the layout branch. Half-screen pages load
 * from the stored ad's folder when the ad index is zero or more, and otherwise from the
 * singleton's pathList. Half-screen pages of a stored ad open ImageScreenActivity on tap.
 * Full-screen pages toggle that activity's action bar and keep their bitmap so recycleBitmap can
 * free it.
 */
package com.taldenia.autozone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taldenia.autozone.AdDetailActivity.ImageType;
import com.taldenia.autozone.utils.LogEvent;
import com.taldenia.autozone.utils.StorageOperations;

public class PhotosFragment extends Fragment
{
	/**
	 * Position of this photo among the ad's images, or within pathList when the ad index is
	 * negative.
	 */
	private int						screenIndex;
	/**
	 * Number of photos, passed on to the full-screen viewer; it stays 0 when the three-argument
	 * factory is used, since that factory stores no size.
	 */
	private int						size;
	/**
	 * Both factories put adIndex, so onCreate replaces this -1 with the caller's value; a negative
	 * value selects the pathList branch.
	 */
	private int						adIndex						= -1;
	ImageView						imgHalfScreen;
	ImageView						imgFullScreen;
	/**
	 * Holds only the full-screen image, since only that branch assigns it; half-screen bitmaps are
	 * not tracked here.
	 */
	private Bitmap					bmp;
	private ImageType				imageType;
	/**
	 * Set only when the fragment is full-screen; it stays null for half-screen pages.
	 */
	OnSingleTapListener				mCallback;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception. onCreate has not read the
		// arguments yet, so the type is taken from them here.
		if (ImageType.FULL_SCREEN.toString().equals(getArguments().getString("imageType")))
		{
			try
			{
				mCallback = (ImageScreenActivity) activity;
			}
			catch (ClassCastException e)
			{
				throw new ClassCastException(activity.toString() + " must implement OnSingleTapListener");
			}
		}
	}

	/**
	 * Stores size as well, so the full-screen viewer opened on tap knows how many photos there
	 * are.
	 */
	public static PhotosFragment newInstance(int screenIndex, ImageType imageType, int adIndex, int size)
	{
		PhotosFragment fragment = new PhotosFragment();
		Bundle args = new Bundle();
		args.putInt("ScreenIndex", screenIndex);
		args.putInt("adIndex", adIndex);
		args.putInt("size", size);
		args.putString("imageType", imageType.toString());
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Omits size, so the fragment reads 0 for it.
	 */
	public static PhotosFragment newInstance(int screenIndex, ImageType imageType, int adIndex)
	{
		PhotosFragment fragment = new PhotosFragment();
		Bundle args = new Bundle();
		args.putInt("ScreenIndex", screenIndex);
		args.putInt("adIndex", adIndex);
		args.putString("imageType", imageType.toString());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		screenIndex = getArguments().getInt("ScreenIndex");
		adIndex = getArguments().getInt("adIndex");
		size = getArguments().getInt("size");
		// Parses the name stored by newInstance back into the enum.
		imageType = ImageType.valueOf(getArguments().getString("imageType"));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_photoes, container, false);
		imgHalfScreen = (ImageView) view.findViewById(R.id.imageView);
		imgFullScreen = (ImageView) view.findViewById(R.id.image);
		if (imageType == ImageType.HALF_SCREEN)
		{
			imgHalfScreen.setVisibility(View.VISIBLE);
			imgFullScreen.setVisibility(View.GONE);
			// An index of zero or more means the photo belongs to an ad in AutoZoneSingleton.list,
			// stored under a directory named by its ad_id. For example, ad_id 42 with screenIndex
			// 2 reads image 2 from directory "42", sized to screen width by IMAGE_HEIGHT.
			if (adIndex >= 0)
			{
				String dir = String.valueOf(AutoZoneSingleton.list.get(adIndex).ad_id);
				imgHalfScreen.setImageBitmap(StorageOperations.getBitmap(AutoZoneSingleton.INSTANCE, dir, screenIndex, AutoZoneSingleton.screenWidth,
						AutoZoneSingleton.INSTANCE.IMAGE_HEIGHT));
				imgHalfScreen.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Passes this page's index, the photo count and the ad index so the viewer
						// opens on the same photo.
						Intent intent = new Intent(getActivity(), ImageScreenActivity.class);
						intent.putExtra("ImageIndex", screenIndex);
						intent.putExtra("size", size);
						intent.putExtra("adIndex", adIndex);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.no_anim);
					}
				});
			}
			else
			{
				// A negative ad index means the photo is a picked file whose path sits in pathList
				// at screenIndex, so pathList must hold at least screenIndex + 1 entries.
				LogEvent.Log(
						"PhotosFragment",
						"Path : "
								+ AutoZoneSingleton.INSTANCE.pathList.get(screenIndex));
				LogEvent.Log("PhotosFragment", "screenIndex : " + screenIndex);
				imgHalfScreen.setImageBitmap(StorageOperations.decodeSampledBitmapFromResource(AutoZoneSingleton.INSTANCE.pathList.get(screenIndex), AutoZoneSingleton.screenWidth,
						AutoZoneSingleton.INSTANCE.IMAGE_HEIGHT));
			}

		}
		else
		{
			imgHalfScreen.setVisibility(View.GONE);
			imgFullScreen.setVisibility(View.VISIBLE);
			// Tapping a full-screen photo shows or hides ImageScreenActivity's action bar, a
			// static view shared by all its pages.
			imgFullScreen.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (ImageScreenActivity.rlActionBar.getVisibility() == View.VISIBLE)
					{
						ImageScreenActivity.rlActionBar.setVisibility(View.GONE);
					}
					else
					{
						ImageScreenActivity.rlActionBar.setVisibility(View.VISIBLE);
					}
				}
			});

			if (imgFullScreen != null)
			{
				// Full-screen pages always look up AutoZoneSingleton.list, so they need a
				// non-negative adIndex; the bitmap is scaled to the whole screen.
				String dir = String.valueOf(AutoZoneSingleton.list.get(adIndex).ad_id);
				bmp = StorageOperations.getBitmap(AutoZoneSingleton.INSTANCE, dir, screenIndex, AutoZoneSingleton.screenWidth, AutoZoneSingleton.screenHeight);
				imgFullScreen.setImageBitmap(bmp);
			}
		}

		return view;
	}

	/**
	 * Frees the full-screen bitmap and clears the field, so a second call does nothing; the
	 * ImageView must not draw it afterwards.
	 */
	public void recycleBitmap()
	{
		LogEvent.Log("PhotosFragment", "recycleBitmap() called");
		if (bmp != null)
		{
			LogEvent.Log("PhotosFragment", "Recycling Bitmap");
			bmp.recycle();
			bmp = null;
		}
	}

	/**
	 * Callback type for the full-screen host; onAttach stores that host in mCallback.
	 */
	public static interface OnSingleTapListener {
		public void onSingleTap();

	}
}
