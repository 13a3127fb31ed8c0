/*
 * Asks for a name under which to save the current search. On send, an empty name raises an alert.
 * Otherwise the name is set on the singleton's shared searchParams, those parameters are stored,
 * and the screen closes with a top-down exit. Cancel and back close it the same way without
 * saving.
 */
package com.taldenia.autozone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldenia.autozone.utils.StorageOperations;

import java.lang.ref.WeakReference;

public class SaveSearchDialogActivity extends Activity
{
	private RelativeLayout txtBtnSend;
	private TextView viewCancel;
	private EditText etMessage;
	/**
	 * Lets the click handler check that this activity is still alive before showing a dialog.
	 */
	private WeakReference<SaveSearchDialogActivity> weakRef;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_search);

		weakRef = new WeakReference<SaveSearchDialogActivity>(this);

		txtBtnSend = (RelativeLayout) findViewById(R.id.send);
		viewCancel = (TextView) findViewById(R.id.cancel);
		etMessage = (EditText) findViewById(R.id.message);

		txtBtnSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String msg = etMessage.getText().toString();
				if (msg.isEmpty())
				{
					// Showing an AlertDialog on a finishing activity can fail, so the alert is
					// skipped in that case.
					if (weakRef.get() != null && !weakRef.get().isFinishing())
					{
						displayErrorAlert(getResources().getString(R.string.enter_search_name));
					}
				}
				else
				{
					// searchName is set on the shared object before storing, so the saved copy
					// carries the name.
					AutoZoneSingleton.INSTANCE.searchParams.searchName = msg;
					StorageOperations.storeSearchParams(AutoZoneSingleton.INSTANCE, AutoZoneSingleton.INSTANCE.searchParams);
					SaveSearchDialogActivity.this.finish();
					overridePendingTransition(R.anim.no_anim, R.anim.top_down);
				}
			}
		});

		viewCancel.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				SaveSearchDialogActivity.this.finish();
				overridePendingTransition(R.anim.no_anim, R.anim.top_down);
			}
		});
	}

	private void displayErrorAlert(String alert)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getString(R.string.title));
		dialog.setMessage(alert);
		// No action is needed here because a positive button dismisses the dialog by itself.
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		dialog.create().show();
	}

	@Override
	public void onBackPressed()
	{
		// Uses the same exit animation as Cancel and Send.
		super.onBackPressed();
		this.finish();
		overridePendingTransition(R.anim.no_anim, R.anim.top_down);
	}
}
