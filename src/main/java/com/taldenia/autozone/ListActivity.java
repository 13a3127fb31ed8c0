/*
 * Shows a full-screen pick list for one search criterion, chosen by the "ListType" intent extra,
 * and writes the user's picks straight into the static fields of SearchParameters. onCreate builds
 * ChoiceItem rows from AutoZoneSingleton's marcaList or from a string-array resource, checking
 * rows that match the current parameter, then sorts them by label and hands them to ListAdapter.
 * MARCA, MODEL, CAROSERIE, CULOARE and JUDET are single choice: tapping a new value stores it and
 * closes the screen, while tapping the stored value clears it. The other four types toggle labels
 * in a collection and keep the screen open for more taps.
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
import com.taldenia.autozone.models.SearchParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ListActivity extends Activity{

	/**
	 * Parsed once from the intent; it decides both how rows are built in onCreate and how a tap
	 * updates SearchParameters.
	 */
	private LISTTYPE listType;
	/**
	 * Holds the string-array resource for the current type; it stays null for MARCA and MODEL,
	 * whose rows come from marcaList instead.
	 */
	String[] list = null;
	/**
	 * The same list object is passed to ListAdapter, so the click handler changes selected flags
	 * here and the adapter draws them after notifyDataSetChanged.
	 */
	ArrayList<ChoiceItem> itemList;
	ListAdapter adapter; 
	private ListView listView;
	/**
	 * When true, every tap first clears the selected flag on all rows, so at most one row stays
	 * checked.
	 */
	private boolean singleChoiceList = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		/*
		 *	get data from intent
		 */
		String str = getIntent().getStringExtra("ListType");
		// The extra is upper-cased before the enum lookup, so "marca" maps to MARCA. A missing
		// extra throws NullPointerException, and a value naming no constant throws
		// IllegalArgumentException.
		listType = LISTTYPE.valueOf(str.toUpperCase());
		itemList= new ArrayList<ChoiceItem>(); 

		TextView txtTitle =(TextView)findViewById(R.id.txt_title);

		ImageView imgBack =(ImageView)findViewById(R.id.back);
		// The back image closes the screen with the same slide-out-right animation used after a
		// single-choice pick.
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

			for(int i = 0; i < AutoZoneSingleton.INSTANCE.marcaList.size() ; i++){
				// Matching ignores case; a null SearchParameters.marca leaves every row unchecked.
				if( SearchParameters.marca!=null && 
						SearchParameters.marca.equalsIgnoreCase(AutoZoneSingleton.INSTANCE.marcaList.get(i).getMarca())){

					itemList.add(new ChoiceItem(AutoZoneSingleton.INSTANCE.marcaList.get(i).getMarca(), true));
				}
				else{
					itemList.add(new ChoiceItem(AutoZoneSingleton.INSTANCE.marcaList.get(i).getMarca(), false));
				}
			}
			break;

		case MODEL:
			// The title is the currently stored marca. This case needs SearchParameters.marca to
			// be non-null, because the loop below calls equalsIgnoreCase on it.
			txtTitle.setText(SearchParameters.marca);
			singleChoiceList = true;

			// Stays -1 when no marcaList entry matches, which leaves itemList empty.
			int index = -1;
			for(int i = 0; i < AutoZoneSingleton.INSTANCE.marcaList.size() ; i++){

				if(SearchParameters.marca.equalsIgnoreCase(AutoZoneSingleton.INSTANCE.marcaList.get(i).getMarca())){
					index = i;
					break;
				}
			}

			//no models are listed when the marca is not found
			if(index != -1){
				ArrayList<String>models = AutoZoneSingleton.INSTANCE.marcaList.get(index).getModels();
				for(int j = 0; j < models.size(); j++){

					//check for selected parameter
					if( SearchParameters.model!=null && 
							SearchParameters.model.equalsIgnoreCase(models.get(j))){
						itemList.add(new ChoiceItem(models.get(j), true));
					}

					else
						itemList.add(new ChoiceItem(models.get(j), false));
				}
			}
			break;

		case CAROSERIE:
			txtTitle.setText("Caroserie");
			singleChoiceList = true;

			list = getResources().getStringArray(R.array.caroserie);
			for(int i = 0; i < list.length; i++){

				if( SearchParameters.caroserie!=null && 
						SearchParameters.caroserie.equalsIgnoreCase(list[i])){
					itemList.add(new ChoiceItem(list[i], true));
				}
				else
					itemList.add(new ChoiceItem(list[i], false));
			}
			break;

		case CULOARE:
			txtTitle.setText("Culoare");
			singleChoiceList = true;

			list = getResources().getStringArray(R.array.culoare);
			for(int i = 0; i < list.length; i++){

				if( SearchParameters.culoare!=null && 
						SearchParameters.culoare.equalsIgnoreCase(list[i])){
					itemList.add(new ChoiceItem(list[i], true));
				}
				else
					itemList.add(new ChoiceItem(list[i], false));
			}
			break;

		case JUDET:
			txtTitle.setText("Judet");
			singleChoiceList = true;

			list = getResources().getStringArray(R.array.judet);
			for(int i = 0; i < list.length; i++){

				if( SearchParameters.judet!=null && 
						SearchParameters.judet.equalsIgnoreCase(list[i])){
					itemList.add(new ChoiceItem(list[i], true));
				}
				else
					itemList.add(new ChoiceItem(list[i], false));
			}
			break;

		case CONFORT:
			txtTitle.setText("Confort");
			singleChoiceList = false;

			list = getResources().getStringArray(R.array.confort);
			for(int i = 0; i < list.length; i++){

				// Multi-choice types test membership with contains on the stored collection, so
				// several rows can start checked.
				if( SearchParameters.confort!=null && 
						SearchParameters.confort.contains(list[i])){
					itemList.add(new ChoiceItem(list[i], true));
				}
				else
					itemList.add(new ChoiceItem(list[i], false));
			}
			break;

		case SIGURANTA:
			txtTitle.setText("Siguranta");
			singleChoiceList = false;

			list = getResources().getStringArray(R.array.siguranta);
			for(int i = 0; i < list.length; i++){

				if( SearchParameters.siguranta!=null && 
						SearchParameters.siguranta.contains(list[i])){
					itemList.add(new ChoiceItem(list[i], true));
				}
				else
					itemList.add(new ChoiceItem(list[i], false));
			}
			break;

		case DOTARI:
			txtTitle.setText("Dotari");
			singleChoiceList = false;

			list = getResources().getStringArray(R.array.dotari);
			for(int i = 0; i < list.length; i++){

				if( SearchParameters.dotari!=null && 
						SearchParameters.dotari.contains(list[i])){
					itemList.add(new ChoiceItem(list[i], true));
				}
				else
					itemList.add(new ChoiceItem(list[i], false));
			}
			break;

		case ISTORIC:
			txtTitle.setText("Istoric");
			singleChoiceList = false;

			list = getResources().getStringArray(R.array.istoric);
			for(int i = 0; i < list.length; i++){

				if( SearchParameters.istoric!=null && 
						SearchParameters.istoric.contains(list[i])){
					itemList.add(new ChoiceItem(list[i], true));
				}
				else
					itemList.add(new ChoiceItem(list[i], false));
			}
			break;

		default:
			break;
		}


		// Sorting runs after all rows are built, so the positions the click listener receives
		// refer to this sorted order. For example, labels "b" and "A" end up as "A" then "b"
		// because compareToIgnoreCase ignores case.
		Collections.sort(itemList, new Comparator<ChoiceItem>() {
			@Override
			public int compare(ChoiceItem s1, ChoiceItem s2) {
				return s1.getLabel().compareToIgnoreCase(s2.getLabel());
			}
		}); 

		listView= (ListView)findViewById(R.id.list);
		listView.setDividerHeight(0);
		adapter= new ListAdapter(this, R.layout.cell_list, itemList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				//unselect all items for single select list
				if(singleChoiceList){
					// Because all flags are cleared first, tapping the row that is already stored
					// leaves it unchecked while its field is set to null below, and the screen
					// stays open.
					for(int i = 0; i < itemList.size(); i++)
						itemList.get(i).setSelected(false);					
				}

				switch (listType) {

				case MARCA:
					//check for selected parameter
					if( SearchParameters.marca!=null && 
							SearchParameters.marca.equalsIgnoreCase(itemList.get(position).getLabel())){
						// A second tap on the stored marca clears it together with the model,
						// since a model only makes sense under its marca.
						SearchParameters.marca = null;	//unselect the marca from search parameter
						SearchParameters.model = null;	//unselect also the model from search parameter	
					}
					else{
						// A new marca also clears an earlier model, which belongs to another
						// marca.
						SearchParameters.marca = itemList.get(position).getLabel(); 
						SearchParameters.model = null;
						// The new row is checked and redrawn before finish, so it shows as
						// selected during the slide-out animation.
						itemList.get(position).setSelected(true);
						adapter.notifyDataSetChanged();
						finish();
						overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
					}
					break;

				case MODEL:
					// Only the model field changes here; the stored marca is kept.
					if( SearchParameters.model!=null && 
							SearchParameters.model.equalsIgnoreCase(itemList.get(position).getLabel())){
						SearchParameters.model = null;	//unselect the model from search parameter
					}else{
						SearchParameters.model = itemList.get(position).getLabel();
						itemList.get(position).setSelected(true);
						adapter.notifyDataSetChanged();
						finish();
						overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
					}
					break;

				case CAROSERIE:
					if( SearchParameters.caroserie!=null &&
							SearchParameters.caroserie.equalsIgnoreCase(itemList.get(position).getLabel())){
						SearchParameters.caroserie = null;	
					}
					else{
						SearchParameters.caroserie = itemList.get(position).getLabel();
						itemList.get(position).setSelected(true);
						adapter.notifyDataSetChanged();
						finish();
						overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
					}
					break;

				case CULOARE:
					if( SearchParameters.culoare!=null &&
							SearchParameters.culoare.equalsIgnoreCase(itemList.get(position).getLabel())){
						SearchParameters.culoare = null;	
					}
					else{
						SearchParameters.culoare = itemList.get(position).getLabel();
						itemList.get(position).setSelected(true);
						adapter.notifyDataSetChanged();
						finish();
						overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
					}
					break;
					
				case JUDET:
					if( SearchParameters.judet!=null &&
							SearchParameters.judet.equalsIgnoreCase(itemList.get(position).getLabel())){
						SearchParameters.judet = null;	
					}
					else{
						SearchParameters.judet = itemList.get(position).getLabel();
						itemList.get(position).setSelected(true);
						adapter.notifyDataSetChanged();
						finish();
						overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
					}
					break;

				case CONFORT:
					// SearchParameters.confort must be non-null at this point, because it is used
					// without the null check done in onCreate.
					if(SearchParameters.confort.size()!=0 && 
					SearchParameters.confort.contains(itemList.get(position).getLabel())){
						// Removing the label and unchecking the row reverses an earlier tap. No
						// finish is called, so the user can toggle several entries in one visit.
						SearchParameters.confort.remove(itemList.get(position).getLabel());
						itemList.get(position).setSelected(false);
					}
					else{
						// A label not yet in the collection is added and its row checked.
						SearchParameters.confort.add(itemList.get(position).getLabel());
						itemList.get(position).setSelected(true);
					}
					break;

				case SIGURANTA:
					if(SearchParameters.siguranta.size()!=0 && 
					SearchParameters.siguranta.contains(itemList.get(position).getLabel())){
						SearchParameters.siguranta.remove(itemList.get(position).getLabel());
						itemList.get(position).setSelected(false);
					}
					else{
						SearchParameters.siguranta.add(itemList.get(position).getLabel());
						itemList.get(position).setSelected(true);
					}
					break;

				case DOTARI:
					if(SearchParameters.dotari.size()!=0 && 
					SearchParameters.dotari.contains(itemList.get(position).getLabel())){
						SearchParameters.dotari.remove(itemList.get(position).getLabel());
						itemList.get(position).setSelected(false);
					}
					else{
						SearchParameters.dotari.add(itemList.get(position).getLabel());
						itemList.get(position).setSelected(true);
					}
					break;

				case ISTORIC:
					if(SearchParameters.istoric.size()!=0 && 
					SearchParameters.istoric.contains(itemList.get(position).getLabel())){
						SearchParameters.istoric.remove(itemList.get(position).getLabel());
						itemList.get(position).setSelected(false);
					}
					else{
						SearchParameters.istoric.add(itemList.get(position).getLabel());
						itemList.get(position).setSelected(true);
					}
					break;

				default:
					break;
				}

				// Redraws after every tap, including multi-choice toggles and single-choice
				// clears, so check marks always follow the selected flags.
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Binds each ChoiceItem to a row of cell_list, showing its label and a check image only when
	 * the item is selected.
	 */
	private class ListAdapter extends ArrayAdapter<ChoiceItem>{

		/**
		 * Refers to the same ArrayList that the activity mutates, so getView always reads the
		 * current selected flags.
		 */
		public ArrayList<ChoiceItem> list;	 
		private int resourceId;
		private LayoutInflater inflator;

		public ListAdapter(Context context, int resourceId, ArrayList<ChoiceItem> list){
			super(context, resourceId, list);

			this.list = list; 
			this.resourceId = resourceId;

			// Uses the enclosing activity's inflater, which is why this is an inner class rather
			// than a static one.
			inflator = getLayoutInflater();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemViewHolder holder = null;
			try {

				// Rows are inflated only when no recycled view is given. The holder stored in the
				// view's tag lets later calls skip the findViewById lookups.
				if (convertView == null) {
					holder = new ItemViewHolder();
					// Inflating without a parent means the root layout params from cell_list are
					// not applied to the row.
					convertView = inflator.inflate(resourceId, null);

					holder.imgCheck = (ImageView) convertView
							.findViewById(R.id.img_check);

					holder.txt = (TextView) convertView
							.findViewById(R.id.textView);
					convertView.setTag(holder);
				} 

				// Read from the tag on both paths, so a fresh view and a recycled view are filled
				// by the same code below.
				holder = (ItemViewHolder) convertView.getTag();
				holder.txt.setText(list.get(position).getLabel()); 

				// INVISIBLE rather than GONE keeps the check image's space, so labels do not shift
				// when a row is toggled.
				if(list.get(position).isSelected())
					holder.imgCheck.setVisibility(View.VISIBLE);
				else
					holder.imgCheck.setVisibility(View.INVISIBLE);

			} catch (Exception e) {
				// Any exception is only printed, and whatever convertView holds at that point is
				// still returned.
				e.printStackTrace(); 
			}

			return convertView;
		}

	}

	/**
	 * Caches a row's two child views so that recycled rows can be refilled without searching the
	 * layout again.
	 */
	private static class ItemViewHolder {

		ImageView imgCheck;
		TextView txt;
	}

	/**
	 * Constant names must match the upper-cased "ListType" extra exactly, or the lookup in
	 * onCreate fails.
	 */
	private enum LISTTYPE {

		MARCA,
		MODEL,
		CAROSERIE,
		CULOARE,
		JUDET,
		CONFORT,
		SIGURANTA,
		DOTARI,
		ISTORIC
	}

	@Override
	public void onBackPressed() {
		// After the default back handling, the screen closes with the same no_anim and
		// slide-out-right pair used elsewhere in this activity.
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.no_anim, R.anim.slide_out_right);
	}
}
