/*
 * Boots a Phone, starts TestActivity with Robolectric and runs the phone, then reads the
 * activity's result text. The test checks that the text reports the configured blur version and
 * gives StandInCloud.HOST as the master cloud.
 */
package com.motorola.blur.service.blur;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.motorola.ccc.cce.R;
import com.motorola.standin.Phone;
import com.motorola.standin.PhoneRunner;
import com.motorola.standin.StandInCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(PhoneRunner.class)
public class TestActivityTest {

    @Test
    public void screenShowsTheServicesVitalStats() throws Exception {
        Phone phone = new Phone();
        phone.boot();

        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        // The phone is run after setup so that queued work can fill the result view before the
        // test reads it.
        phone.run(200);

        String text = ((TextView) activity.findViewById(R.id.result)).getText().toString();
        assertTrue(text, text.contains("Blur Version: Blur_Version.1.0.8.MB200.T-Mobile.en.US"));
        assertTrue(text, text.contains("Master Cloud: " + StandInCloud.HOST));
    }
}
