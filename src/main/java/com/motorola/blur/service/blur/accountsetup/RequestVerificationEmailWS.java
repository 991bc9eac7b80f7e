/*
 * Asks for a verification email with a request Intent that carries no extras. It reads only the
 * reply's status code, falling back to ErrorCodes.UnknownError's value when the status extra is
 * missing.
 */
package com.motorola.blur.service.blur.accountsetup;

import android.content.Intent;

import com.motorola.blur.service.blur.accountsetup.client.ErrorCodes;

public class RequestVerificationEmailWS {
  public static class Request
  {
    public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.requestverifyemail.req";

    /**
     * Each call returns a new Intent.
     */
    public Intent getIntent() {
      Intent myIntent = new Intent(ACTION);
      return myIntent;
    }
  }

  public static class Response
  {
    public static final String ACTION = "com.motorola.blur.service.blur.accountsetup.requestverifyemail.resp";

    private int mStatusCode = 0;

    public Response(Intent intent) {
      this.mStatusCode = intent.getIntExtra("com.motorola.blur.service.blur.accountsetup.statuscode", ErrorCodes.UnknownError.toValue());
    }

    public int getStatusCode() {
      return mStatusCode;
    }
  }
}
