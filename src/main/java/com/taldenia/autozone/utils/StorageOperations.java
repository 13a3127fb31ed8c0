/*
 * Persists ad images, AdDetail objects and SearchParams as files under the directory from
 * Context.getExternalFilesDir(null). Images go to AdImages/<dir>/<filename> as JPEG, ads to
 * <dir>/<ad_id>, and searches to SearchParams/<searchName>; the last two use Java serialization.
 * Reads go through openObjectInput, which limits the classes a stream may name. Every file method
 * first resets the shared static cacheDir. IOExceptions are printed and swallowed, so callers see
 * null, false or a missing file instead of an exception.
 */
package com.taldenia.autozone.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.taldenia.autozone.models.AdDetail;
import com.taldenia.autozone.models.SearchParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;

public class StorageOperations {
	private static String TAG = "StorageOperations.java";
	/**
	 * Scratch field rewritten at the start of each file method; nothing relies on its earlier
	 * value.
	 */
	private static File cacheDir;

	/**
	 * Returns a stream whose resolveClass checks every class descriptor met while reading against
	 * four names: the expected root type, ArrayList, HashSet and String. Any other name throws
	 * InvalidClassException before the class is loaded, which makes readObject fail and the
	 * retrieve methods return null.
	 */
	private static ObjectInputStream openObjectInput(File file,
			final Class<?> rootType) throws IOException {
		return new ObjectInputStream(new FileInputStream(file)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc)
					throws IOException, ClassNotFoundException {
				String name = desc.getName();
				if (!name.equals(rootType.getName())
						&& !name.equals(ArrayList.class.getName())
						&& !name.equals(HashSet.class.getName())
						&& !name.equals(String.class.getName())) {
					throw new InvalidClassException(name,
							"Unexpected serialized class");
				}
				return super.resolveClass(desc);
			}
		};
	}

	public static void saveImage(Context context, String dir, String filename,
			Bitmap bitmap) {
		cacheDir = context.getExternalFilesDir(null);

		File adImagesDir = new File(cacheDir.getAbsolutePath() + "/AdImages");
		// mkdir makes one level only, so AdImages is created before the per-ad subdirectory; its
		// result is unchecked, and a failed mkdir surfaces later as an IOException from
		// FileOutputStream.
		if (!adImagesDir.isDirectory()) {
			adImagesDir.mkdir();
			LogEvent.Log(TAG, "AdImages Directory Created");
		}

		File subDir = new File(adImagesDir.getAbsolutePath() + "/" + dir);
		if (!subDir.isDirectory()) {
			subDir.mkdir();
			LogEvent.Log(TAG, subDir + " Directory Created");
		}
		try {
			File file = new File(subDir.getAbsolutePath() + "/" + filename);
			LogEvent.Log(TAG, "saved to " + file.toString());
			OutputStream out = new FileOutputStream(file);

			// Always writes JPEG at quality 80, whatever extension the filename has; an existing
			// file of that name is replaced.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.flush();
			LogEvent.Log(TAG, "File Written");
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when the subdirectory holds exactly size entries: with size 5, three files give
	 * false and so do six; an absent directory also gives false.
	 */
	public static boolean isImageAvailableForDir(Context context, String dir,
			int size) {
		cacheDir = context.getExternalFilesDir(null);

		File adImagesDir = new File(cacheDir.getAbsolutePath() + "/AdImages");
		if (adImagesDir.exists()) {
			File subDir = new File(adImagesDir.getAbsolutePath() + "/" + dir);
			if (subDir.isDirectory()) {
				LogEvent.Log(TAG, "reading from " + subDir.toString());
				String[] files = subDir.list();
				LogEvent.Log(TAG, "files.length: " + files.length);
				LogEvent.Log(TAG, "size: " + size);
				
				if (files.length == size)
					return true;
			}
		}
		return false;
	}

	/**
	 * dir is an int here, concatenated as its decimal text, so 12 reads AdImages/12. Returns an
	 * empty list, never null, when the directory is missing or empty; File.list gives no
	 * guaranteed order.
	 */
	public static ArrayList<String> getPathList(Context context, int dir) {
		cacheDir = context.getExternalFilesDir(null);

		ArrayList<String> pathList = new ArrayList<String>();

		File adImagesDir = new File(cacheDir.getAbsolutePath() + "/AdImages");
		if (adImagesDir.exists()) {
			File subDir = new File(adImagesDir.getAbsolutePath() + "/" + dir);
			if (subDir.isDirectory()) {
				LogEvent.Log(TAG, "reading from " + subDir.toString());
				String[] files = subDir.list();
				if (files.length != 0) {
					for (int i = 0; i < files.length; i++) {
						File file = new File(subDir.getAbsolutePath() + "/"
								+ files[i]);
						pathList.add(file.toString());
					}
				}
			}
		}
		return pathList;
	}

	/**
	 * Compares fileName to each entry with exact, case-sensitive equals, so only the bare name
	 * matches, not a path.
	 */
	public static boolean isImageAvailable(Context context, String dir,
			String fileName) {
		cacheDir = context.getExternalFilesDir(null);

		File adImagesDir = new File(cacheDir.getAbsolutePath() + "/AdImages");
		if (adImagesDir.exists()) {
			File subDir = new File(adImagesDir.getAbsolutePath() + "/" + dir);

			if (subDir.isDirectory()) {
				LogEvent.Log(TAG, "reading from " + subDir.toString());
				String[] files = subDir.list();
				for (int i = 0; i < files.length; i++) {
					if (fileName.equals(files[i]))
						return true;
				}
				LogEvent.Log(TAG, "files.length: " + files.length);
			}
		}
		return false;
	}

	/**
	 * index counts positions in the array from File.list, whose order is not guaranteed, so it
	 * need not match the order the images were saved. An index outside 0..length-1 yields null, as
	 * does a missing directory.
	 */
	public static Bitmap getBitmap(Context context, String dir, int index,
			int reqWidth, int reqHeight) {
		cacheDir = context.getExternalFilesDir(null);

		File adImagesDir = new File(cacheDir.getAbsolutePath() + "/AdImages");
		Bitmap bitmap = null;
		if (adImagesDir.exists()) {
			File subDir = new File(adImagesDir.getAbsolutePath() + "/" + dir);
			if (subDir.isDirectory()) {
				LogEvent.Log(TAG, "reading from " + subDir.toString());
				String[] files = subDir.list();
				LogEvent.Log(TAG, "files.length: " + files.length);
				for (int i = 0; i < files.length; i++) {
					if (i == index) {
						File file = new File(subDir.getAbsoluteFile() + "/"
								+ files[i]);
						LogEvent.Log(TAG, "reading file " + file.toString());
						bitmap = decodeSampledBitmapFromResource(
								file.toString(), reqWidth, reqHeight);
						break;
					}
				}
				LogEvent.Log(TAG, "Read all files");
				return bitmap;
			}
		}
		return bitmap;
	}

	/**
	 * Decodes twice. The first pass with inJustDecodeBounds only fills outWidth and outHeight
	 * without allocating pixels. calculateInSampleSize then picks a divisor, and the second pass
	 * decodes the reduced bitmap. Returns null if the file cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String imageFile,
			int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		LogEvent.Log(TAG, "Decoding Bitmap to " + reqWidth + " * " + reqHeight);
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFile, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inPreferQualityOverSpeed = true;
		LogEvent.Log(TAG, "Decoding Bitmap to smaple size = "
				+ options.inSampleSize);
		return BitmapFactory.decodeFile(imageFile, options);
	}

	/**
	 * Doubles the divisor while both halves, divided by it, still exceed the request. Example:
	 * 4000x3000 with a request of 800x600 gives halves 2000x1500. The check passes at 1 and at 2
	 * (1000>800, 750>600) and fails at 4 (375), so the result is 4 and the decode is 1000x750.
	 * Images no larger than the request on both sides get 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps
			// both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * Serializes ad to <dir>/<ad_id>, replacing any earlier ad with that id; the directory is
	 * created one level below cacheDir if missing.
	 */
	public static void storeAd(Context context, String dir, AdDetail ad) {
		cacheDir = context.getExternalFilesDir(null);

		File adsDirectory = new File(cacheDir.getAbsolutePath() + "/" + dir);
		if (!adsDirectory.isDirectory()) {
			adsDirectory.mkdir();
			LogEvent.Log(TAG, dir + " Directory Created");
		}
		try {
			File file = new File(adsDirectory.getAbsolutePath() + "/"
					+ ad.ad_id);
			LogEvent.Log(TAG, "saved to " + file.toString());
			ObjectOutputStream out = new ObjectOutputStream(
					new FileOutputStream(file));
			// The inner finally closes the stream even when writeObject fails; the outer catch
			// then logs the failure.
			try {
				out.writeObject(ad);
				LogEvent.Log(TAG, ad.ad_id + " Object Written");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for a missing directory, an empty one, or when any file fails to open or
	 * deserialize, so one unreadable file discards every ad already read; otherwise returns one
	 * AdDetail per file in File.list order.
	 */
	public static ArrayList<AdDetail> retrieveAds(Context context, String dir) {
		cacheDir = context.getExternalFilesDir(null);

		File adsDirectory = new File(cacheDir.getAbsolutePath() + "/" + dir);
		LogEvent.Log(TAG, "Reading " + dir + "Directory");
		if (!adsDirectory.exists()) {
			LogEvent.Log(TAG, dir + " Directory does not exists...");
			return null;
		} else {
			String[] filesList = adsDirectory.list();
			if (filesList.length == 0) {
				LogEvent.Log(TAG, "No ads yet...");
				return null;
			} else {
				ArrayList<AdDetail> adsList = new ArrayList<AdDetail>();
				try {
					for (int i = 0; i < filesList.length; i++) {
						AdDetail ad;
						File adFile = new File(adsDirectory.getAbsolutePath()
								+ "/" + filesList[i]);
						// AdDetail.class is the allowed root type, so a file holding some other
						// serialized object is rejected.
						ObjectInputStream inputStream = openObjectInput(adFile,
								AdDetail.class);
						try {
							ad = (AdDetail) inputStream.readObject();
						} finally {
							inputStream.close();
						}
						adsList.add(ad);
						LogEvent.Log(TAG, "Object Read: " + filesList[i]);
					}
					return adsList;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				return null;
			}
		}
	}

	/**
	 * Checks only that a file named ad_id exists in <dir>; it does not open or validate it.
	 */
	public static boolean isAdAvailable(Context context, String dir, int ad_id) {
		cacheDir = context.getExternalFilesDir(null);

		File adsDirectory = new File(cacheDir.getAbsolutePath() + "/" + dir);
		LogEvent.Log(TAG, "Reading " + dir + "Directory");
		if (!adsDirectory.exists()) {
			LogEvent.Log(TAG, dir + " Directory does not exists...");
		} else {
			File adFile = new File(adsDirectory.getAbsolutePath() + "/" + ad_id);
			if (!adFile.exists()) {
				LogEvent.Log(TAG, dir + " file does not exists...");
			} else
				return true;
		}
		return false;
	}

	/**
	 * Creates the directory if missing, then deletes <dir>/<ad_id>; the boolean from delete is
	 * ignored, so removing an absent ad does nothing and reports nothing.
	 */
	public static void removeAd(Context context, String dir, int ad_id) {
		cacheDir = context.getExternalFilesDir(null);

		File adsDirectory = new File(cacheDir.getAbsolutePath() + "/" + dir);
		if (!adsDirectory.isDirectory()) {
			adsDirectory.mkdir();
			LogEvent.Log(TAG, dir + " Directory Created");
		}
		File file = new File(adsDirectory.getAbsolutePath() + "/" + ad_id);
		file.delete();
	}

	/**
	 * Uses param.searchName as the file name, so it has to be assigned first, and a second save
	 * under the same name overwrites the first.
	 */
	public static void storeSearchParams(Context context, SearchParams param) {
		cacheDir = context.getExternalFilesDir(null);

		File adsDirectory = new File(cacheDir.getAbsolutePath() + "/"
				+ "SearchParams");
		if (!adsDirectory.isDirectory()) {
			adsDirectory.mkdir();
			LogEvent.Log(TAG, "SearchParams Directory Created");
		}
		try {
			File file = new File(adsDirectory.getAbsolutePath() + "/"
					+ param.searchName);
			LogEvent.Log(TAG, "saved to " + file.toString());
			ObjectOutputStream out = new ObjectOutputStream(
					new FileOutputStream(file));
			try {
				out.writeObject(param);
				LogEvent.Log(TAG, param.searchName + " Object Written");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same null rules as retrieveAds: a missing or empty SearchParams directory, or any unreadable
	 * file, gives null.
	 */
	public static ArrayList<SearchParams> retrieveSearchParams(Context context) {
		cacheDir = context.getExternalFilesDir(null);

		File adsDirectory = new File(cacheDir.getAbsolutePath() + "/"
				+ "SearchParams");
		LogEvent.Log(TAG, "Reading " + "SearchParams" + " Directory");
		if (!adsDirectory.exists()) {
			LogEvent.Log(TAG, "SearchParams" + " Directory does not exists...");
			return null;
		} else {
			String[] filesList = adsDirectory.list();
			if (filesList.length == 0) {
				LogEvent.Log(TAG, "No saved SearchParams yet...");
				return null;
			} else {
				ArrayList<SearchParams> paramList = new ArrayList<SearchParams>();
				try {
					for (int i = 0; i < filesList.length; i++) {
						SearchParams param;
						File adFile = new File(adsDirectory.getAbsolutePath()
								+ "/" + filesList[i]);
						ObjectInputStream inputStream = openObjectInput(adFile,
								SearchParams.class);
						try {
							param = (SearchParams) inputStream.readObject();
						} finally {
							inputStream.close();
						}
						paramList.add(param);
						LogEvent.Log(TAG, "Object Read: " + filesList[i]);
					}
					return paramList;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				return null;
			}
		}
	}
}
