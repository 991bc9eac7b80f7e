package com.motorola.blur.service.blur.accountsetup;

import android.content.Intent;

import com.motorola.blur.service.blur.accountsetup.client.ErrorCodes;

/** Definition of the verifyAccount web service.*/
public class VerifyAccountWS {
	
	/** Inbound communication definition.*/
	public static class Response {
		
		/** The response broadcast intent action.*/
		public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.verifyaccount.resp";
		
		private int mStatusCode = 0;
		
		/** Constructor. 
		 * @param intent the inbound broadcast response intent.*/
		public Response(final Intent intent) {
			// When the status extra is absent the code reads as UnknownError (20), so a bare
			// intent counts as a failure, never as None.
			mStatusCode = intent.getIntExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.UnknownError.toValue());
		}
		
		/** @return the response status code. It uses the values of {@link ErrorCodes}.*/
		public int getStatusCode() { return mStatusCode; }
	}
	
	/** Outbound communication definition.*/
	public static class Request {
		
		/** The request broadcast intent action.*/
		public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.verifyaccount.req";
		
		private String mPin;
		
		/** Constructor. 
		 * @param pin a pin code used to verify this account.*/
		public Request(final String pin) {
			// The pin is stored as given; nothing here checks it for null or format.
			mPin = pin;
		}
		
		/** @return the intent that encodes the Request.*/
		public Intent getIntent() {
			// Only the pin travels as an extra; the action alone names the request.
			Intent myIntent = new Intent(ACTION);
			myIntent.putExtra("com.motorola.blur.service.blur.accountsetup.verificationpin", mPin);
			return myIntent;
		}
	}
}
