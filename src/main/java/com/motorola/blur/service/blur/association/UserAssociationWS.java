/*
 * Encodes requests to, and decodes responses from, the user association web service as broadcast
 * intents. Request packs an action name, app id and optional data into extras under the request
 * action. Response reads the status code and, only when it is exactly 0, the app id, action and
 * data extras. Getters return null for any field that was not read.
 */
package com.motorola.blur.service.blur.association;

import android.content.Intent;

import com.motorola.blur.service.blur.accountsetup.client.ErrorCodes;

public class UserAssociationWS {

	public static class Response{
		public static final String ACTION = "com.motorola.blur.service.blur.association.resp";

		private int mStatusCode = 0;
		private String mData = null;
		private String mAppId = null;
		private String mAction = null;

		public Response(Intent intent){
			mStatusCode = intent.getIntExtra("com.motorola.blur.service.blur.association.statuscode", ErrorCodes.UnknownError.toValue());
			expand(intent);
		}

		private void expand(Intent intent) {
			// Extras are read only when the status is exactly 0. If the status extra is absent,
			// the default is UnknownError's value 20, so all three fields stay null. Each extra is
			// also read only if it is present.
			if (mStatusCode == 0){
				if(intent.hasExtra("com.motorola.blur.service.blur.association.appid")){
					mAppId = intent.getStringExtra("com.motorola.blur.service.blur.association.appid");
				}
				if(intent.hasExtra("com.motorola.blur.service.blur.association.action")){
					mAction = intent.getStringExtra("com.motorola.blur.service.blur.association.action");
				}
				if(intent.hasExtra("com.motorola.blur.service.blur.association.data")){
					mData = intent.getStringExtra("com.motorola.blur.service.blur.association.data");
				}
			}
		}

		public int getStatusCode(){ return mStatusCode;}
		public String getAppId() { return mAppId; }
		public String getData(){ return mData;}
		public String getAction(){ return mAction;}
	}

	public static class Request{
		public static final String ACTION = "com.motorola.blur.service.blur.association.req";

		private AssociationConstants.Action mAction;
		private String mData;
		private String mAppId;
		
		public Request( AssociationConstants.Action action, String appId, String data ){
			mAction = action;
			mAppId = appId;
			mData = data;
		}

		public Intent getIntent(){
			Intent myIntent = new Intent(ACTION);
			// The action is sent as its enum constant name string.
			myIntent.putExtra("com.motorola.blur.service.blur.association.action", mAction.name());
      	    myIntent.putExtra("com.motorola.blur.service.blur.association.appid", mAppId);
			// GET requests carry no data extra, so mData is ignored for them. Every other action
			// sends the data extra, even when it is null.
			if ( AssociationConstants.Action.GET != mAction){
				myIntent.putExtra("com.motorola.blur.service.blur.association.data", mData);
			}
			return myIntent;
		}
	}
}
