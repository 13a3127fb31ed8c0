/*
 * Reads two intent extras on create to choose between feedback and a message to a seller, which
 * sets the title, endpoint and fields. Send checks that email and message are non-empty, then
 * posts them through ApiCall off the UI thread. On a "success" status the screen closes; any other
 * outcome shows the same network alert and leaves the typed text in place.
 */
package com.taldenia.autozone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taldenia.autozone.utils.LogEvent;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Dialog-styled screen that sends feedback (extra "feedback" true) or a message to the seller
 * of an ad (extra "ad_id").
 */
public class SendEmailActivity extends Activity
{
	private RelativeLayout txtBtnSend;
	private TextView viewCancel;
	private TextView txtTitle;
	private EditText etEmail;
	private EditText etMessage;
	private boolean feedback;
	/**
	 * 0 when the "ad_id" extra is missing; sent only for seller messages.
	 */
	private int adId;
	/**
	 * Lets the click handler and ApiCall.onPostExecute skip dialogs once the activity is gone or
	 * finishing.
	 */
	private WeakReference<SendEmailActivity> weakRef;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_email);

		weakRef = new WeakReference<SendEmailActivity>(this);

		feedback = getIntent().getBooleanExtra("feedback", false);
		adId = getIntent().getIntExtra("ad_id", 0);

		txtTitle = (TextView) findViewById(R.id.txt_title);
		txtBtnSend = (RelativeLayout) findViewById(R.id.send);
		viewCancel = (TextView) findViewById(R.id.cancel);
		etEmail = (EditText) findViewById(R.id.email);
		etMessage = (EditText) findViewById(R.id.message);

		txtTitle.setText(feedback ? R.string.title_feedback : R.string.title_email_seller);

		txtBtnSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String email = etEmail.getText().toString().trim();
				String msg = etMessage.getText().toString().trim();
				// Both values are trimmed, so spaces alone count as empty; when both are empty the
				// alert asks for the email first.
				if (email.isEmpty() || msg.isEmpty())
				{
					if (weakRef.get() != null && !weakRef.get().isFinishing())
					{
						displayErrorAlert(getResources().getString(email.isEmpty() ? R.string.enter_email : R.string.enter_message));
					}
				}
				else
				{
					ArrayList<NameValuePair> fields = new ArrayList<NameValuePair>();
					String url;
					// Feedback posts only email and message; a seller message adds ad_id before
					// them.
					if (feedback)
					{
						url = AutoZoneSingleton.BASE_URL + AutoZoneSingleton.METHOD_FEEDBACK;
					}
					else
					{
						url = AutoZoneSingleton.BASE_URL + AutoZoneSingleton.METHOD_EMAIL;
						fields.add(new BasicNameValuePair("ad_id", String.valueOf(adId)));
					}
					fields.add(new BasicNameValuePair("email", email));
					fields.add(new BasicNameValuePair("message", msg));
					// The URL travels as params[0] of doInBackground.
					new ApiCall(fields).execute(url);
				}
			}
		});

		viewCancel.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				SendEmailActivity.this.finish();
				overridePendingTransition(R.anim.no_anim, R.anim.top_down);
			}
		});
	}

	private void displayErrorAlert(String alert)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getString(R.string.title));
		dialog.setMessage(alert);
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
		super.onBackPressed();
		this.finish();
		overridePendingTransition(R.anim.no_anim, R.anim.top_down);
	}

	/**
	 * Posts the form fields to the URL in params[0]; true only when the answer's status is
	 * "success".
	 */
	private class ApiCall extends AsyncTask<String, Void, Boolean>
	{
		ArrayList<NameValuePair> fields;

		public ApiCall(ArrayList<NameValuePair> fields)
		{
			this.fields = fields;
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			String TAG = "SendEmailActivity";
			LogEvent.Log(TAG, "URL: " + params[0]);
			try
			{
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(params[0]);
				httppost.setEntity(new UrlEncodedFormEntity(fields, "UTF-8"));
				HttpResponse httpResponse = httpclient.execute(httppost);
				InputStream is = httpResponse.getEntity().getContent();

				// Lines are joined without separators, which leaves a JSON body's meaning
				// unchanged.
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					sb.append(line);
				}

				String json = sb.toString();
				LogEvent.Log("json: ", json);
				JSONObject jObj = new JSONObject(json);
				// isNull is true for a missing or null status, so only an exact "success" string
				// returns true.
				return !jObj.isNull("status") && jObj.getString("status").equals("success");
			}
			catch (Exception e)
			{
				LogEvent.Log(TAG, "Exception: " + e.toString());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			// Nothing is shown or finished once the activity is gone or finishing.
			if (weakRef.get() == null || weakRef.get().isFinishing())
				return;
			if (result)
			{
				SendEmailActivity.this.finish();
				overridePendingTransition(R.anim.no_anim, R.anim.top_down);
			}
			else
			{
				// A reply with any other status and a call that threw both end here with the same
				// network message.
				displayErrorAlert(getResources().getString(R.string.message_network_alert));
			}
		}
	}
}
