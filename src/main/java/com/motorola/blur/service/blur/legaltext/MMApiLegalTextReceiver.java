/*
 * Handles a broadcast asking for legal text, sends the request through the shared web service and
 * answers with a response broadcast. onReceive checks the action and parses the type extra.
 * getLegalText builds the request and starts it with this object as the callback. handleResponse
 * turns the result into a broadcast carrying the text. The Context saved in onReceive is reused
 * when the callback sends that broadcast, so onReceive must have run first.
 */
package com.motorola.blur.service.blur.legaltext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.motorola.blur.service.blur.BSUtils;
import com.motorola.blur.service.blur.BlurServiceMother;
import com.motorola.blur.accounts.exception.ErrorTranslator;
import com.motorola.blur.service.blur.ws.MMApiWSResponse;
import com.motorola.blur.service.blur.ws.MMApiWebService;
import com.motorola.blur.service.legal.protocol.LegalProtocol;

public final class MMApiLegalTextReceiver extends BroadcastReceiver implements MMApiWebService.WSRequestCallback {

    private static final String LOG_TAG = "MMApiLegalTextReceiver";
    /**
     * Set on each onReceive and read later by notifyLegalText; a later broadcast replaces it.
     */
    private Context mContext;
    private static final String KEY_TYPE = 
        "com.motorola.blur.service.blur.legaltext.type";
    private static final String KEY_TEXT = 
        "com.motorola.blur.service.blur.legaltext.text";
    private MMApiWebService mMMApiWS;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        // Other actions are ignored. An intent without the type extra, or whose type names no Type
        // constant, sends no request and no response broadcast.
        if ("com.motorola.blur.service.blur.Actions.CCE_GET_LEGAL_TEXT".equals(intent.getAction())) {
            Log.i(LOG_TAG, "Got request for getting legal text ..");
            if (intent.hasExtra(KEY_TYPE)) {
                String type = intent.getStringExtra(KEY_TYPE);
                // The extra must name a Type constant exactly.
                LegalProtocol.TextRequest.Type textType;
                try {
                    textType = LegalProtocol.TextRequest.Type.valueOf(type);
                } catch (IllegalArgumentException | NullPointerException e) {
                    Log.e(LOG_TAG, "unknown legal text type: " + type);
                    return;
                }
                getLegalText(textType);
            }
        }
    }

    private void getLegalText(LegalProtocol.TextRequest.Type type) {
        GetLegalTextMMApiWS.Request req;
        req = new GetLegalTextMMApiWS.Request(mContext, type);
        mMMApiWS = BlurServiceMother.getInstance().getMMApiWebService();
        // This receiver is passed as the callback, so the reply arrives in handleResponse.
        mMMApiWS.initiateWebRequest(req, this);
    }

    @Override
    public boolean handleResponse(MMApiWSResponse resp) {
        // The cast relies on the response having been built by
        // GetLegalTextMMApiWS.Request.createResponse.
        GetLegalTextMMApiWS.Response response = (GetLegalTextMMApiWS.Response)resp;
        // Null text, as after any error or a reply without text, becomes an empty string.
        String text = response.getText() != null ? response.getText() : "";

        if (response.getError() != ErrorTranslator.ErrorCodes.None) {
            Log.e(LOG_TAG, "getting legal text failed: " + response.getErrorMsg());
        } else {
            // Only the first 200 characters are logged. Math.min keeps substring in range for
            // shorter text; for example, 50 characters logs all 50.
            Log.i(LOG_TAG, "got legal text: " +
                    text.substring(0, Math.min(200, text.length())));
        }

        // The response broadcast is sent on failure too, and then carries empty text.
        notifyLegalText(text);
        return true;
    }
    
    private void notifyLegalText(String text) {
        Intent intent = new Intent("com.motorola.blur.service.blur.Actions.CCE_GET_LEGAL_TEXT_RESPONSE");
        intent.putExtra(KEY_TEXT, text);
        BSUtils.sendBroadcast(mContext, intent);
    }
}
