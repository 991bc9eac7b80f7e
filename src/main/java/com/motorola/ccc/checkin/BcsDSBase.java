/*
 * Supplies the list containers that data sources fill with protobuf stats and events for a checkin
 * upload. StatList accepts every stat, while EventList accepts only events whose timestamp falls
 * within its limits and tracks the oldest and newest accepted times, reporting the limits instead
 * while it is empty.
 */
package com.motorola.ccc.checkin;

import com.motorola.data.gcs.protobuf.CheckinProtocol;

import java.util.LinkedList;
import java.util.List;

abstract class BcsDSBase implements IBcsDS {

    public static final class StatList implements IBcsDS.IStatList {
        
        private final List<CheckinProtocol.Stat> _stats = new LinkedList<CheckinProtocol.Stat>();
        
        @Override
        public List<CheckinProtocol.Stat> stats() {
            return _stats;
        }
        
        public boolean addStat(final CheckinProtocol.Stat s) {
            _stats.add(s);
            return true;
        }
    }
    
    public static final class EventList implements IBcsDS.IEventList {
    
        private final List<CheckinProtocol.Event> _events = new LinkedList<CheckinProtocol.Event>();
        private final long _lowerLimit;
        private final long _upperLimit;
        /**
         * These start values make the first accepted event set both the oldest and the newest
         * time.
         */
        private long _oldest = Long.MAX_VALUE;
        private long _newest = 0;
        
        public EventList(long lowerLimit, long upperLimit) {
            this._lowerLimit = lowerLimit;
            this._upperLimit = upperLimit;
            }
        @Override
        public List<CheckinProtocol.Event> events() {
            return _events;
        }

        @Override
        public long oldest() {
             return (_events.isEmpty() ?  _lowerLimit : _oldest);
        }
        
        @Override
        public long newest() {
             // With no events, the upper limit is returned; for example, an empty list built with
             // limits 0 and 5000 reports newest 5000.
             return (_events.isEmpty() ? _upperLimit : _newest);
        }

        @Override
        public void clearData() {
            _events.clear();
        }
        
        /**
         * A limit of zero turns off that side of the check; with limits 0 and 5000, time 5000 is
         * accepted and 5001 rejected.
         */
        public boolean inRange(long time) {
            // note range is inclusive			
            return (_lowerLimit == 0 || time >= _lowerLimit) && (_upperLimit == 0 || time <= _upperLimit);
        }
        
        public boolean add(final CheckinProtocol.Event e) {
            boolean added;
            final long time = e.getTime();

            if(!inRange(time)) {
                added = false;
            } else {
                _events.add(e);
                if (time < _oldest) {
                    _oldest = time;
                }
                if (time > _newest) {
                    _newest = time;
                }
                added = true;
            }

            return added;
        }        
    }
}
