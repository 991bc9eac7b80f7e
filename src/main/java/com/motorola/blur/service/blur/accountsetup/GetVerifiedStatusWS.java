/*
 * Builds a request Intent with no extras for the verified-status query and parses the reply. The
 * reply gives a status code and, only when that code is 0, a verification status string.
 */
package com.motorola.blur.service.blur.accountsetup;

import android.content.Intent;

import com.motorola.blur.service.blur.accountsetup.client.ErrorCodes;

public class GetVerifiedStatusWS {
  public static class Request
  {
    public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.getverifiedstatus.req";

    public Intent getIntent() {
      Intent myIntent = new Intent(ACTION);
      return myIntent;
    }
  }

  public static class Response
  {
    public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.getverifiedstatus.resp";

    private int mStatusCode = 0;
    private String mVerifiedStatus;

    public Response(Intent intent) {
      // This must run before expand, because expand tests mStatusCode. A missing status extra
      // gives ErrorCodes.UnknownError's value.
      this.mStatusCode = intent.getIntExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.UnknownError.toValue());

      expand(intent);
    }

    protected void expand(Intent intent) {
      // If the status is not 0 or the extra is absent, getVerifiedStatus keeps returning null.
      if ((mStatusCode == 0) && intent.hasExtra("com.motorola.blur.service.blur.accountsetup.verificationstatus")) {
        mVerifiedStatus = intent.getStringExtra("com.motorola.blur.service.blur.accountsetup.verificationstatus");
      }
    }

    public int getStatusCode() {
      return mStatusCode;
    }

    public String getVerifiedStatus() {
      return mVerifiedStatus;
    }
  }
}
