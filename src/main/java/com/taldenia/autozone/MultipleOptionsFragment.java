/*
 * Shows one option list of an ad, taken from AutoZoneSingleton.list by index, as a titled set of
 * value rows split across fixed-width columns. newInstance packs the index, the option type and
 * the column height into the arguments Bundle, and onCreate reads them back. onCreateView then
 * builds the layout from them, so the fragment relies on being created through newInstance.
 */
package com.taldenia.autozone;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldenia.autozone.models.AdDetail;

import java.util.List;

public class MultipleOptionsFragment extends Fragment {

	private int adIndex;
	private AdDetailActivity.MultipleOptionsType option;
	private int maxItems;
	
	/**
	 * The option is stored as its toString and restored with valueOf, so that string must be the
	 * constant's name.
	 */
	public static MultipleOptionsFragment newInstance(int adIndex, AdDetailActivity.MultipleOptionsType option, int maxItems) {
		MultipleOptionsFragment fragment = new MultipleOptionsFragment();
        Bundle args = new Bundle();
        args.putInt("adIndex", adIndex);
        args.putString("option", option.toString());
        args.putInt("maxItems", maxItems);
        fragment.setArguments(args);
        return fragment;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adIndex = getArguments().getInt("adIndex");
        option = AdDetailActivity.MultipleOptionsType.valueOf(getArguments().getString("option"));
        maxItems = getArguments().getInt("maxItems");
    }

    @SuppressLint("InflateParams") 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.fragment_multiple_options, container, false);
        // adIndex must be a valid index into AutoZoneSingleton.list when the view is created.
        AdDetail ad = AutoZoneSingleton.list.get(adIndex);
        
        List<String> optionList = null;
        String title = null;
        // Each case picks the ad's list and its title; an option with no case here leaves
        // optionList null.
        switch(option) {
        case CONFORT:
        	optionList = ad.confort;
        	title = "Confort";
        	break;
        case SIGURANTA:
        	optionList = ad.siguranta;
        	title = getActivity().getString(R.string.siguranta);
        	break;
        case DOTARI:
        	optionList = ad.dotari;
        	title = getActivity().getString(R.string.dotari);
        	break;
        case ISTORIC:
        	optionList = ad.istoric;
        	title = "Istoric";
        	break;
        case ALTELE:
        	optionList = ad.altele;
        	title = "Altele";
        	break;
        }
		
        // Options are split into columns of at most maxItems entries; only the first column shows the title
        LinearLayout ll = null;
		for(int i = 0; i < optionList.size(); i++) {
	        // maxItems must be positive: i % maxItems runs from i == 1 onward, and zero throws
	        // ArithmeticException. With maxItems 3 and 7 options, columns start at i 0, 3 and 6
	        // and hold 3, 3 and 1 values; an empty list adds no column.
	        if(i == 0 || i % maxItems == 0) {
	        	ll = new LinearLayout(AutoZoneSingleton.INSTANCE);
				ll.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AutoZoneSingleton.INSTANCE.LL_WIDTH, LinearLayout.LayoutParams.WRAP_CONTENT);
				ll.setLayoutParams(params);
				
				if(i==0) {
			        RelativeLayout rlTitle2 = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_title, null);
					TextView txtTitle2 = (TextView) rlTitle2.findViewById(R.id.title2);
					txtTitle2.setText(title);
					ll.addView(rlTitle2);
				} else {
					// Later columns get an empty title row, so their first value lines up with the
					// first value under the real title.
					RelativeLayout rlTitle2 = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_title, null);
					TextView txtTitle2 = (TextView) rlTitle2.findViewById(R.id.title2);
					txtTitle2.setText("");
					ll.addView(rlTitle2);
				}
				
				view.addView(ll);
			}
				
	        // Each value goes into the most recently created column; ll is never null here,
	        // because i == 0 always creates a column first.
	        RelativeLayout rlValue = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_value, null);
	        TextView txtValue = (TextView) rlValue.findViewById(R.id.value);
	        txtValue.setText(optionList.get(i));
	        ll.addView(rlValue);
		}
        
        return view;
    }

}
