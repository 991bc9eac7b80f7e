/*
 * Checks the legal-text request flow. A CCE_GET_LEGAL_TEXT intent naming a type makes the phone
 * post a protobuf TextRequest to /v1/dp/legaltext.pb. The text is then broadcast on the response
 * action and gathered into texts by the receiver registered at setup. A type the content service
 * holds yields its text. A type it does not hold, or a failed request, yields "". A missing or
 * unknown type gets no answer at all.
 */
package com.motorola.blur.service.blur.legaltext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.motorola.blur.service.legal.protocol.LegalProtocol;
import com.motorola.standin.Phone;
import com.motorola.standin.PhoneRunner;
import com.motorola.standin.UserContentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(PhoneRunner.class)
public class LegalTextTest {

    private Phone phone;
    /**
     * Written by the receiver and read by runUntil, hence the copy-on-write list.
     */
    private final List<String> texts = new CopyOnWriteArrayList<>();

    @Before
    public void bootedPhone() throws Exception {
        phone = new Phone();
        phone.boot();
        // Registered right after boot, before any request is sent.
        phone.app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                texts.add(intent.getStringExtra("com.motorola.blur.service.blur.legaltext.text"));
            }
        }, new IntentFilter("com.motorola.blur.service.blur.Actions.CCE_GET_LEGAL_TEXT_RESPONSE"));
    }

    @Test
    public void theTextKeptForTheTypeComesBackAndATypeNotHeldGivesEmpty() throws Exception {
        // Only PRIVACY_POLICY is held, so TERMS_OF_SERVICE later comes back as "".
        UserContentService.get().putLegalText(LegalProtocol.TextRequest.Type.PRIVACY_POLICY, "We keep nothing.");

        phone.send(new Intent("com.motorola.blur.service.blur.Actions.CCE_GET_LEGAL_TEXT")
                .putExtra("com.motorola.blur.service.blur.legaltext.type", "PRIVACY_POLICY"));
        assertTrue(phone.runUntil(() -> texts.size() == 1, 10000));
        assertEquals("We keep nothing.", texts.get(0));
        // Parsing the recorded body as a TextRequest proves that the type was sent in protobuf
        // form.
        assertEquals(LegalProtocol.TextRequest.Type.PRIVACY_POLICY,
                LegalProtocol.TextRequest.parseFrom(phone.cloud.last("/v1/dp/legaltext.pb").body).getType());

        phone.send(new Intent("com.motorola.blur.service.blur.Actions.CCE_GET_LEGAL_TEXT")
                .putExtra("com.motorola.blur.service.blur.legaltext.type", "TERMS_OF_SERVICE"));
        assertTrue(phone.runUntil(() -> texts.size() == 2, 10000));
        assertEquals("", texts.get(1));
    }

    @Test
    public void aTypeMissingOrUnknownIsIgnored() throws Exception {
        // COOKIES names no Type, and the second intent carries a null type. After a run of 500
        // neither has been answered.
        phone.send(new Intent("com.motorola.blur.service.blur.Actions.CCE_GET_LEGAL_TEXT")
                .putExtra("com.motorola.blur.service.blur.legaltext.type", "COOKIES"));
        phone.send(new Intent("com.motorola.blur.service.blur.Actions.CCE_GET_LEGAL_TEXT")
                .putExtra("com.motorola.blur.service.blur.legaltext.type", (String) null));
        phone.run(500);
        assertTrue(texts.isEmpty());
    }

    @Test
    public void aFailedRequestStillGetsAnAnswer() throws Exception {
        UserContentService.get().putLegalText(LegalProtocol.TextRequest.Type.PRIVACY_POLICY, "We keep nothing.");
        // The next legal-text POST fails with 500. The answer must still arrive, carrying "" in
        // place of the held text.
        phone.cloud.failNext("POST", "/v1/dp/legaltext\\.pb", 500, "{\"error\":\"INTERNAL_ERROR\"}");

        phone.send(new Intent("com.motorola.blur.service.blur.Actions.CCE_GET_LEGAL_TEXT")
                .putExtra("com.motorola.blur.service.blur.legaltext.type", "PRIVACY_POLICY"));

        assertTrue(phone.runUntil(() -> !texts.isEmpty(), 10000));
        assertEquals("", texts.get(0));
    }
}
