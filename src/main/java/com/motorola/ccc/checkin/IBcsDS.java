package com.motorola.ccc.checkin;

import com.motorola.data.gcs.protobuf.CheckinProtocol;

import java.util.List;

/**
 * This is the container/storage interface for a type of data. DS == data source.
 * Data sources are returned from the platform's
 * {@link IBcsPlatform#getDataSources() getDataSources()} method.
 *
 */
interface IBcsDS {
    /**
     * This is the source event interface.
     */
    interface IEventList {
        public List<CheckinProtocol.Event> events();

        public long oldest();

        public long newest();

        public void clearData();
    }

    interface IStatList {
        public List<CheckinProtocol.Stat> stats();
    }

    /**
     * Both configure and update take the same config object.
     */
    public void configure(IBcsConfig config);

    public IEventList events(long maxEvents, long maxBytes, long minDate, long maxDate);

    /**
     * This selects events by special checkin type instead of by count, size and date range.
     */
    public IEventList events(BcsCore.SpecialCheckinType type);

    public IStatList stats();

    public void clearEvents(long newestToDelete);

    /**
     * Takes a list in the form returned by stats().
     */
    public void clearStats(IStatList fromList);

    public String metaData();

    public void update(IBcsConfig config);
}
