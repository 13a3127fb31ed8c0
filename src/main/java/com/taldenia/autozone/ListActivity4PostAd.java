/*
 * Lets the user pick values for one field of an ad being posted, and keeps them in the static
 * fields of PostAdParameters so the choice lasts beyond this screen. The "ListType" extra selects
 * the field. onCreate builds ChoiceItem rows from AutoZoneSingleton.INSTANCE.marcaList or from a
 * string-array resource, checks the rows that match the stored value, sorts them by label and
 * binds them through ListAdapter. Single-choice fields hold one string: tapping a new row stores
 * it and closes the screen, and tapping the stored row clears it. Multi-choice fields hold
 * collections, and each tap toggles a row's membership while the screen stays open.
 */
package com.taldenia.autozone;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taldenia.autozone.models.ChoiceItem;
import com.taldenia.autozone.models.PostAdParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ListActivity4PostAd extends Activity {

	/**
	 * MARCA through NORMA_POLUARE are single-choice lists backed by a String field, and CONFORT
	 * through ALTELE are multi-choice lists backed by a collection, as the switch in onCreate sets
	 * singleChoiceList.
	 */
	private enum LISTTYPE {
		MARCA, MODEL, CAROSERIE, CULOARE, JUDET, NORMA_POLUARE, CONFORT, SIGURANTA, DOTARI, ISTORIC, ALTELE
	};

	private ListView listView;
	/**
	 * Rows shown by the list, in the order they have after sorting, which is the order that click
	 * positions index. The adapter holds this same ArrayList, so selection flags changed in the
	 * click handler appear after notifyDataSetChanged.
	 */
	ArrayList<ChoiceItem> itemList;
	private LISTTYPE listType;
	/**
	 * Holds the string-array resource for the current type. It stays null for MARCA and MODEL,
	 * which read from the singleton instead.
	 */
	String[] list = null;
	ListAdapter adapter;

	/**
	 * Set in onCreate for each list type. When true, a tap first clears every row's flag, so at
	 * most one check mark shows.
	 */
	private boolean singleChoiceList = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		String str = getIntent().getStringExtra("ListType");
		// The extra is upper-cased before the enum lookup, so "marca" and "Marca" both map to
		// MARCA. A missing extra throws NullPointerException, and an unknown name throws
		// IllegalArgumentException.
		listType = LISTTYPE.valueOf(str.toUpperCase());
		itemList = new ArrayList<ChoiceItem>();

		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		ImageView imgBack = (ImageView) findViewById(R.id.back);
		// The back arrow closes without changing PostAdParameters, using the same slide-out
		// animation as onBackPressed and the click handler.
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
			}
		});

		switch (listType) {
		case MARCA:
			txtTitle.setText("Marca");
			singleChoiceList = true;
			// Pre-checks the brand that equals the stored one, ignoring case; with no stored marca
			// every row starts unchecked.
			for (int i = 0; i < AutoZoneSingleton.INSTANCE.marcaList.size(); i++) {
				if (PostAdParameters.marca != null && PostAdParameters.marca.equalsIgnoreCase(AutoZoneSingleton.INSTANCE.marcaList.get(i).getMarca())) {
					itemList.add(new ChoiceItem(AutoZoneSingleton.INSTANCE.marcaList.get(i).getMarca(), true));
				} else {
					itemList.add(new ChoiceItem(AutoZoneSingleton.INSTANCE.marcaList.get(i).getMarca(), false));
				}
			}
			break;

		case MODEL:
			// Requires PostAdParameters.marca to be set, because it is the title and is
			// dereferenced in the loop below.
			txtTitle.setText(PostAdParameters.marca);
			singleChoiceList = true;
			for (int i = 0; i < AutoZoneSingleton.INSTANCE.marcaList.size(); i++) {
				if (PostAdParameters.marca.equalsIgnoreCase(AutoZoneSingleton.INSTANCE.marcaList.get(i).getMarca())) {
					ArrayList<String> models = AutoZoneSingleton.INSTANCE.marcaList.get(i).getModels();

					for (int j = 0; j < models.size(); j++) {
						if (PostAdParameters.model != null && PostAdParameters.model.equalsIgnoreCase(models.get(j))) {
							itemList.add(new ChoiceItem(models.get(j), true));
						} else {
							itemList.add(new ChoiceItem(models.get(j), false));
						}
					}
					// Only the first brand whose name matches adds its models; if none matches,
					// itemList stays empty.
					break;
				}
			}
			break;

		case CAROSERIE:
			txtTitle.setText("Caroserie");
			singleChoiceList = true;
			list = getResources().getStringArray(R.array.caroserie);
			for (int i = 0; i < list.length; i++) {
				if (PostAdParameters.caroserie != null && PostAdParameters.caroserie.equalsIgnoreCase(list[i])) {
					itemList.add(new ChoiceItem(list[i], true));
				} else {
					itemList.add(new ChoiceItem(list[i], false));
				}
			}
			break;

		case CULOARE:
			txtTitle.setText("Culoare");
			singleChoiceList = true;
			list = getResources().getStringArray(R.array.culoare);
			for (int i = 0; i < list.length; i++) {
				if (PostAdParameters.culoare != null && PostAdParameters.culoare.equalsIgnoreCase(list[i])) {
					itemList.add(new ChoiceItem(list[i], true));
				} else {
					itemList.add(new ChoiceItem(list[i], false));
				}
			}
			break;

		case JUDET:
			txtTitle.setText("Judet");
			singleChoiceList = true;
			list = getResources().getStringArray(R.array.judet);
			for (int i = 0; i < list.length; i++) {
				if (PostAdParameters.judet != null && PostAdParameters.judet.equalsIgnoreCase(list[i])) {
					itemList.add(new ChoiceItem(list[i], true));
				} else {
					itemList.add(new ChoiceItem(list[i], false));
				}
			}
			break;

		case NORMA_POLUARE:
			txtTitle.setText("Norma Poluare");
			singleChoiceList = true;
			list = getResources().getStringArray(R.array.norma_poluare);
			for (int i = 0; i < list.length; i++) {
				if (PostAdParameters.norma != null && PostAdParameters.norma.equalsIgnoreCase(list[i])) {
					itemList.add(new ChoiceItem(list[i], true));
				} else {
					itemList.add(new ChoiceItem(list[i], false));
				}
			}

			break;

		case CONFORT:
			txtTitle.setText("Confort");
			singleChoiceList = false;
			list = getResources().getStringArray(R.array.confort);
			for (int i = 0; i < list.length; i++) {
				// Multi-choice rows are checked by membership through the stored collection's
				// contains, not by the case-insensitive comparison the single-choice lists use.
				if (PostAdParameters.confort != null && PostAdParameters.confort.contains(list[i])) {
					itemList.add(new ChoiceItem(list[i], true));
				} else {
					itemList.add(new ChoiceItem(list[i], false));
				}
			}
			break;

		case SIGURANTA:
			txtTitle.setText("Siguranta");
			singleChoiceList = false;
			list = getResources().getStringArray(R.array.siguranta);
			for (int i = 0; i < list.length; i++) {
				if (PostAdParameters.siguranta != null && PostAdParameters.siguranta.contains(list[i])) {
					itemList.add(new ChoiceItem(list[i], true));
				} else {
					itemList.add(new ChoiceItem(list[i], false));
				}
			}
			break;

		case DOTARI:
			txtTitle.setText("Dotari");
			singleChoiceList = false;
			list = getResources().getStringArray(R.array.dotari);
			for (int i = 0; i < list.length; i++) {
				if (PostAdParameters.dotari != null && PostAdParameters.dotari.contains(list[i])) {
					itemList.add(new ChoiceItem(list[i], true));
				} else {
					itemList.add(new ChoiceItem(list[i], false));
				}
			}
			break;

		case ISTORIC:
			txtTitle.setText("Istoric");
			singleChoiceList = false;
			list = getResources().getStringArray(R.array.istoric);
			for (int i = 0; i < list.length; i++) {
				if (PostAdParameters.istoric != null && PostAdParameters.istoric.contains(list[i])) {
					itemList.add(new ChoiceItem(list[i], true));
				} else {
					itemList.add(new ChoiceItem(list[i], false));
				}
			}
			break;

		case ALTELE:
			txtTitle.setText("Altele");
			singleChoiceList = false;
			list = getResources().getStringArray(R.array.altele);
			for (int i = 0; i < list.length; i++) {
				if (PostAdParameters.altele != null && PostAdParameters.altele.contains(list[i])) {
					itemList.add(new ChoiceItem(list[i], true));
				} else {
					itemList.add(new ChoiceItem(list[i], false));
				}
			}
			break;

		default:
			break;
		}

		// Sorting runs after the selection flags are set, so each flag moves with its row; for
		// example, labels "b", "A", "c" become "A", "b", "c".
		Collections.sort(itemList, new Comparator<ChoiceItem>() {
			@Override
			public int compare(ChoiceItem s1, ChoiceItem s2) {
				return s1.getLabel().compareToIgnoreCase(s2.getLabel());
			}
		});

		listView = (ListView) findViewById(R.id.list);
		listView.setDividerHeight(0);
		// R.layout.cell_list must contain the img_check and textView views that getView looks up.
		adapter = new ListAdapter(ListActivity4PostAd.this, R.layout.cell_list, itemList);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Clearing every flag first means the tapped row ends as the only checked one when
				// it is chosen, and no row stays checked when the stored value is tapped again and
				// cleared.
				if (singleChoiceList) {
					for (int i = 0; i < itemList.size(); i++) {
						itemList.get(i).setSelected(false);
					}
				}

				switch (listType) {
				case MARCA:
					// Tapping the stored brand clears both brand and model and keeps the screen
					// open; its check mark disappears at the notifyDataSetChanged after the
					// switch.
					if (PostAdParameters.marca != null && PostAdParameters.marca.equalsIgnoreCase(itemList.get(position).getLabel())) {
						PostAdParameters.marca = null;
						PostAdParameters.model = null;
					} else {
						// A new marca clears an earlier model too.
						PostAdParameters.marca = itemList.get(position).getLabel();
						PostAdParameters.model = null;
						itemList.get(position).setSelected(true);
						adapter.notifyDataSetChanged();
						finish();
						overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
					}
					break;
				case MODEL:
					if (PostAdParameters.model != null && PostAdParameters.model.equalsIgnoreCase(itemList.get(position).getLabel())) {
						PostAdParameters.model = null;
					} else {
						PostAdParameters.model = itemList.get(position).getLabel();
						itemList.get(position).setSelected(true);
						adapter.notifyDataSetChanged();
						finish();
						overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
					}
					break;
				case CAROSERIE:
					if (PostAdParameters.caroserie != null && PostAdParameters.caroserie.equalsIgnoreCase(itemList.get(position).getLabel())) {
						PostAdParameters.caroserie = null;
					} else {
						PostAdParameters.caroserie = itemList.get(position).getLabel();
						itemList.get(position).setSelected(true);
						adapter.notifyDataSetChanged();
						finish();
						overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
					}
					break;
				case CULOARE:
					if (PostAdParameters.culoare != null && PostAdParameters.culoare.equalsIgnoreCase(itemList.get(position).getLabel())) {
						PostAdParameters.culoare = null;
					} else {
						PostAdParameters.culoare = itemList.get(position).getLabel();
						itemList.get(position).setSelected(true);
						adapter.notifyDataSetChanged();
						finish();
						overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
					}
					break;
				case JUDET:
					if (PostAdParameters.judet != null && PostAdParameters.judet.equalsIgnoreCase(itemList.get(position).getLabel())) {
						PostAdParameters.judet = null;
					} else {
						PostAdParameters.judet = itemList.get(position).getLabel();
						itemList.get(position).setSelected(true);
						adapter.notifyDataSetChanged();
						finish();
						overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
					}
					break;
				case NORMA_POLUARE:
					if (PostAdParameters.norma != null && PostAdParameters.norma.equalsIgnoreCase(itemList.get(position).getLabel())) {
						PostAdParameters.norma = null;
					} else {
						PostAdParameters.norma = itemList.get(position).getLabel();
						itemList.get(position).setSelected(true);
						adapter.notifyDataSetChanged();
						finish();
						overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
					}
					break;
				case CONFORT:
					// These branches toggle membership and the row flag in place and never finish,
					// so several options can be picked in one visit. The collection must exist,
					// because it is dereferenced directly here. Example: with confort holding only
					// "X", tapping "X" removes it and unchecks the row, while tapping "Y" adds it
					// and checks that row.
					if (PostAdParameters.confort.size() != 0 && PostAdParameters.confort.contains(itemList.get(position).getLabel())) {
						PostAdParameters.confort.remove(itemList.get(position).getLabel());
						itemList.get(position).setSelected(false);
					} else {
						PostAdParameters.confort.add(itemList.get(position).getLabel());
						itemList.get(position).setSelected(true);
					}
					break;
				case SIGURANTA:
					if (PostAdParameters.siguranta.size() != 0 && PostAdParameters.siguranta.contains(itemList.get(position).getLabel())) {
						PostAdParameters.siguranta.remove(itemList.get(position).getLabel());
						itemList.get(position).setSelected(false);
					} else {
						PostAdParameters.siguranta.add(itemList.get(position).getLabel());
						itemList.get(position).setSelected(true);
					}
					break;
				case DOTARI:
					if (PostAdParameters.dotari.size() != 0 && PostAdParameters.dotari.contains(itemList.get(position).getLabel())) {
						PostAdParameters.dotari.remove(itemList.get(position).getLabel());
						itemList.get(position).setSelected(false);
					} else {
						PostAdParameters.dotari.add(itemList.get(position).getLabel());
						itemList.get(position).setSelected(true);
					}
					break;
				case ISTORIC:
					if (PostAdParameters.istoric.size() != 0 && PostAdParameters.istoric.contains(itemList.get(position).getLabel())) {
						PostAdParameters.istoric.remove(itemList.get(position).getLabel());
						itemList.get(position).setSelected(false);
					} else {
						PostAdParameters.istoric.add(itemList.get(position).getLabel());
						itemList.get(position).setSelected(true);
					}
					break;

				case ALTELE:
					if (PostAdParameters.altele.size() != 0 && PostAdParameters.altele.contains(itemList.get(position).getLabel())) {
						PostAdParameters.altele.remove(itemList.get(position).getLabel());
						itemList.get(position).setSelected(false);
					} else {
						PostAdParameters.altele.add(itemList.get(position).getLabel());
						itemList.get(position).setSelected(true);
					}
					break;

				default:
					break;
				}
				// Redraws the rows after any change, including a tap that cleared a single-choice
				// value and left the screen open.
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Applies the same slide-out animation as the back arrow; leaving this way stores nothing new.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
	}

	/**
	 * Caches a row's check icon and label, so recycled rows skip findViewById.
	 */
	private static class ItemViewHolder {
		ImageView imgCheck;
		TextView txt;
	}

	/**
	 * Renders each ChoiceItem as a label plus a check icon that shows only while the item is
	 * selected.
	 */
	private class ListAdapter extends ArrayAdapter<ChoiceItem> {

		/**
		 * The same list instance the constructor receives, here itemList, which the assignment
		 * below stores without copying.
		 */
		public ArrayList<ChoiceItem> list;
		private int resourceId = 0;
		private LayoutInflater inflator;

		public ListAdapter(Context context, int resource, ArrayList<ChoiceItem> objects) {
			super(context, resource, objects);
			list = objects;
			resourceId = resource;
			// Uses the enclosing activity's inflater, which is reachable because this is an inner
			// class.
			inflator = getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			try {
				// A view is inflated and given a holder only when there is none to recycle;
				// recycled views keep the holder from their first inflation.
				if (convertView == null) {
					ItemViewHolder holder = new ItemViewHolder();
					convertView = inflator.inflate(resourceId, null);
					holder.imgCheck = (ImageView) convertView.findViewById(R.id.img_check);
					holder.txt = (TextView) convertView.findViewById(R.id.textView);
					convertView.setTag(holder);
				}
				ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
				holder.txt.setText(list.get(position).getLabel());

				if (list.get(position).isSelected()) {
					holder.imgCheck.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE rather than GONE keeps the icon's space, so the row layout does
					// not shift when a row is checked.
					holder.imgCheck.setVisibility(View.INVISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
}
