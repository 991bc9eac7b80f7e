package com.motorola.ccc.checkin;

import com.motorola.data.gcs.protobuf.CheckinProtocol;

import java.util.List;

/**
 * This is the network interface to Checkin. This interaction includes binary
 * data marshalling along with network account and transport management.
 */
interface IBcsNet {

    /**
     * This is the result handler interface for results from a network upload.
     */
    interface IResultHandler {
        public void status(CheckinUtils.Error error);
    }

    public boolean hasCreds();

    public boolean inProgress();

    /**
     * Returns an Error directly and also takes a handler whose status() receives an Error.
     */
    public CheckinUtils.Error upload(IResultHandler reponseHandler);

    public String getMetadataJSON();

    public String getDeviceProperties();

    /**
     * isFastTracked marks the request as a fast-tracked checkin.
     */
    public boolean marshalRequestData(List<CheckinProtocol.Event> events, List<CheckinProtocol.Stat> stats, boolean isFastTracked);

    public long getCheckinPayloadSize();

    public void shutdown();
}
