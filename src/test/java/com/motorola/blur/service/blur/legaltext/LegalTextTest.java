package com.motorola.blur.service.blur.legaltext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.motorola.blur.service.legal.protocol.LegalProtocol;
import com.motorola.standin.Phone;
import com.motorola.standin.UserContentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class LegalTextTest {

    @Test
    public void theTextKeptForTheTypeComesBackAndATypeNotHeldGivesEmpty() throws Exception {
        Phone phone = new Phone();
        phone.boot();
        UserContentService.get().putLegalText(LegalProtocol.TextRequest.Type.PRIVACY_POLICY, "We keep nothing.");
        final List<String> texts = new CopyOnWriteArrayList<>();
        phone.app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                texts.add(intent.getStringExtra("com.motorola.blur.service.blur.legaltext.text"));
            }
        }, new IntentFilter("com.motorola.blur.service.blur.Actions.CCE_GET_LEGAL_TEXT_RESPONSE"));

        phone.send(new Intent("com.motorola.blur.service.blur.Actions.CCE_GET_LEGAL_TEXT")
                .putExtra("com.motorola.blur.service.blur.legaltext.type", "PRIVACY_POLICY"));
        assertTrue(phone.runUntil(() -> texts.size() == 1, 10000));
        assertEquals("We keep nothing.", texts.get(0));
        assertEquals(LegalProtocol.TextRequest.Type.PRIVACY_POLICY,
                LegalProtocol.TextRequest.parseFrom(phone.cloud.last("/v1/dp/legaltext.pb").body).getType());

        phone.send(new Intent("com.motorola.blur.service.blur.Actions.CCE_GET_LEGAL_TEXT")
                .putExtra("com.motorola.blur.service.blur.legaltext.type", "TERMS_OF_SERVICE"));
        assertTrue(phone.runUntil(() -> texts.size() == 2, 10000));
        assertEquals("", texts.get(1));
    }
}
