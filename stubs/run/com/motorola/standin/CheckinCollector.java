/*
 * Part of the stand-in MMApi cloud: the global checkin service, POST /v1/cs/checkin.pb/{deviceId}.
 * It takes a MotoStoreDataRequest from a device it issued (the OAuth token must be the device's
 * session token), un-gzips the record's checkin request and keeps the records per device; it
 * answers a MotoStoreDataResponse: ERROR_OK, INVALID_ARGUMENTS for a device or token it does not
 * know, REQUEST_PARSE_ERROR for a body or record that does not parse.
 */
package com.motorola.standin;

import com.motorola.data.gcs.protobuf.CheckinProtocol;
import com.motorola.data.gcs.protobuf.GlobalCheckinService.MotoLogRecord;
import com.motorola.data.gcs.protobuf.GlobalCheckinService.MotoStoreDataRequest;
import com.motorola.data.gcs.protobuf.GlobalCheckinService.MotoStoreDataResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

public final class CheckinCollector {
    private static CheckinCollector sInstance;

    /** One upload as the cloud kept it. */
    public static final class Record {
        public final String fileId;
        public final MotoLogRecord log;
        public final CheckinProtocol.Request checkin;

        Record(String fileId, MotoLogRecord log, CheckinProtocol.Request checkin) {
            this.fileId = fileId;
            this.log = log;
            this.checkin = checkin;
        }

        /** The values of the record's events with this tag, in order. */
        public List<String> values(String tag) {
            List<String> values = new ArrayList<String>();
            for (CheckinProtocol.Event e : checkin.getEventsList()) {
                if (e.getTag().equals(tag)) {
                    values.add(e.getValue());
                }
            }
            return values;
        }
    }

    private final DeviceRegistry mDevices;
    private final Map<String, List<Record>> mRecords = new ConcurrentHashMap<String, List<Record>>();
    private final AtomicInteger mFiles = new AtomicInteger();

    private CheckinCollector(DeviceRegistry devices) {
        mDevices = devices;
    }

    static void install(StandInCloud cloud) {
        final CheckinCollector collector = new CheckinCollector(cloud.devices);
        sInstance = collector;
        cloud.route("POST", "/v1/cs/checkin\\.pb/([^/]+)", new StandInCloud.Handler() {
            public StandInCloud.Response handle(StandInCloud.Request req) throws IOException {
                return collector.collect(req);
            }
        });
    }

    /** The checkin service of the stand-in cloud. */
    public static CheckinCollector get() throws Exception {
        StandInCloud.get();
        return sInstance;
    }

    /** The records the device uploaded, oldest first. */
    public List<Record> records(String deviceId) {
        List<Record> records = mRecords.get(deviceId);
        return records == null ? new ArrayList<Record>() : new ArrayList<Record>(records);
    }

    private StandInCloud.Response collect(StandInCloud.Request req) throws IOException {
        String deviceId = req.param(0);
        String token = req.oauthToken();
        if (token == null || !mDevices.checkToken(deviceId, token)) {
            return answer(MotoStoreDataResponse.Error.INVALID_ARGUMENTS, null);
        }
        Record record;
        try {
            MotoStoreDataRequest request = MotoStoreDataRequest.parseFrom(req.body);
            if (!deviceId.equals(request.getGlobalDeviceId())) {
                return answer(MotoStoreDataResponse.Error.INVALID_ARGUMENTS, null);
            }
            MotoLogRecord log = request.getRecord();
            record = new Record("ci-" + mFiles.incrementAndGet(), log,
                    CheckinProtocol.Request.parseFrom(gunzip(log.getData().toByteArray())));
        } catch (IOException e) {
            return answer(MotoStoreDataResponse.Error.REQUEST_PARSE_ERROR, null);
        }
        List<Record> records = mRecords.get(deviceId);
        if (records == null) {
            mRecords.putIfAbsent(deviceId, new CopyOnWriteArrayList<Record>());
            records = mRecords.get(deviceId);
        }
        records.add(record);
        return answer(MotoStoreDataResponse.Error.ERROR_OK, record.fileId);
    }

    private static StandInCloud.Response answer(MotoStoreDataResponse.Error error, String fileId) {
        MotoStoreDataResponse.Builder b = MotoStoreDataResponse.newBuilder().setError(error);
        if (fileId != null) {
            b.setCheckinFileId(fileId);
        }
        return StandInCloud.Response.bytes(200, b.build().toByteArray());
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
