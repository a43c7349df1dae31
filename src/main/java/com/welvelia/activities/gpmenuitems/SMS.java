/*
 * Lets the user type a phone number and a message and sends it as a text through the platform
 * SmsManager. onCreate sets up a portrait screen with no title, prefills the number from the
 * PhoneNumber extra and wires two buttons. Send checks both fields, calls sendSms, shows a toast
 * and closes after two seconds; cancel closes at once. sendSms chooses single or multipart sending
 * by how many SMS messages the text needs.
 */
package com.welvelia.activities.gpmenuitems;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.gsm.SmsManager;
import android.telephony.gsm.SmsMessage;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import com.welvelia.edgellhtf.R;

public class SMS extends Activity {
	Button btnSendSMS;
	Button btnCancel;
	EditText txtPhoneNo;
	EditText txtMessage;


	// Finish in 2 secs
	private void finishAfterDelay() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				finish();
				overridePendingTransition(R.anim.push_up_out1, R.anim.push_up_in1);
			}
		};
		// The 2000 ms delay leaves the sent toast on screen before the activity closes with the
		// push-up animation.
		new Handler().postDelayed(r, 2000);
	}

	private void sendSms(String phoneNumber, String message) {
		String SENT = "SMS_SENT";
		String DELIVERED = "SMS_DELIVERED";

		// Both intents broadcast fixed actions, SMS_SENT and SMS_DELIVERED, with request code 0;
		// the same two intents are reused for every part of a long message.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(
				SENT), PendingIntent.FLAG_IMMUTABLE);
		PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0,
				new Intent(DELIVERED), PendingIntent.FLAG_IMMUTABLE);

		SmsManager sms = SmsManager.getDefault();
		// Only a text longer than one SMS is divided and sent in parts.
		if (SmsMessage.calculateLength(message, false)[0] > 1) {
			// Element 0 of calculateLength is the number of SMS messages the text needs.
			// divideMessage splits the text, and one sent intent and one delivery intent are
			// listed per part so that the lists match the part count.
			ArrayList<String> parts = sms.divideMessage(message);
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
			for (int i = 0; i < parts.size(); i++) {
				sentIntents.add(sentPI);
				deliveryIntents.add(deliveredPI);
			}
			sms.sendMultipartTextMessage(phoneNumber, null, parts, sentIntents, deliveryIntents);
		} else
			sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature has to run before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.sms);

		btnSendSMS = (Button) findViewById(R.id.btnSendSMS);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		txtPhoneNo = (EditText) findViewById(R.id.txtPhoneNo);
		txtPhoneNo.setSingleLine(true);
		txtMessage = (EditText) findViewById(R.id.txtMessage);

		// Retrieve the parameters from the previous Activity
		String phone_number = getIntent().getExtras().getString("PhoneNumber");
		// The literal string null, compared without regard to case, counts as no number and leaves
		// the field empty.
		if (phone_number != null && !phone_number.equalsIgnoreCase("null"))
			txtPhoneNo.setText(phone_number);

		btnSendSMS.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneNo = txtPhoneNo.getText().toString();
				String message = txtMessage.getText().toString();
				// Both fields must be non-empty; otherwise an error toast shows and the page stays
				// open.
				if (phoneNo.length() > 0 && message.length() > 0) {

					SMS.this.sendSms(phoneNo, message);
					Toast.makeText(getBaseContext(),
							getResources().getString(R.string.strSentSms),
							Toast.LENGTH_SHORT).show();
					finishAfterDelay();

				} else
					Toast.makeText(
							getBaseContext(),
							getResources().getString(R.string.strSentErr),
							Toast.LENGTH_SHORT).show();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.push_up_out1, R.anim.push_up_in1);
			}
		});

	}
}
