/*
 * Round-trips checkin protobuf messages through their wire bytes: a store-data request with a
 * nested record and enum fields must parse back equal, and a response missing its required error
 * must be rejected when parsed.
 */
package com.motorola.data.gcs.protobuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import org.junit.Test;

public class CheckinRecordProtocolTest {

    @Test
    public void storeDataRequestSurvivesTheWire() throws Exception {
        GlobalCheckinService.MotoStoreDataRequest request = GlobalCheckinService.MotoStoreDataRequest.newBuilder()
                .setGlobalDeviceId("dev-1")
                .setRecord(GlobalCheckinService.MotoLogRecord.newBuilder()
                        .setData(ByteString.copyFromUtf8("events"))
                        .setLogType("checkin")
                        .setDeviceType(CommonProtocol.DeviceType.PRODUCTION)
                        .setCheckinType(CommonProtocol.CheckinType.FAST_TRACKED))
                .build();

        GlobalCheckinService.MotoStoreDataRequest read =
                GlobalCheckinService.MotoStoreDataRequest.parseFrom(request.toByteArray());

        assertEquals("dev-1", read.getGlobalDeviceId());
        assertEquals("events", read.getRecord().getData().toStringUtf8());
        assertEquals(CommonProtocol.DeviceType.PRODUCTION, read.getRecord().getDeviceType());
        assertEquals(CommonProtocol.CheckinType.FAST_TRACKED, read.getRecord().getCheckinType());
        // Whole-message equality compares every field, which covers any field the asserts above do
        // not check one by one.
        assertEquals(request, read);
    }

    @Test
    public void storeDataResponseWithoutItsErrorDoesNotParse() {
        byte[] noError = GlobalCheckinService.MotoStoreDataResponse.newBuilder()
                .setCheckinFileId("file-1").buildPartial().toByteArray();
        try {
            // Parsing checks the required fields and throws InvalidProtocolBufferException when
            // error is absent.
            GlobalCheckinService.MotoStoreDataResponse.parseFrom(noError);
            fail("response without its required error parsed");
        } catch (InvalidProtocolBufferException expected) {
            // required field missing
        }
    }
}
