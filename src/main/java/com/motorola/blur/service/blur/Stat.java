/*
 * Three stat collectors, Timing, Counter and Single, that implement IStat and are built only
 * through their newInstance factories. Each factory registers the new object with
 * BlurServiceMother under a name and level, and throws a RuntimeException if registration is
 * refused. Code records values through add, modify or set, and report(order) turns the current
 * state into one text line; only Single's report uses the order flag.
 */
package com.motorola.blur.service.blur;

import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A simple class for abstracting out Stat collection.   New stat collectors can be added
 * accordingly.   Please note that these instances will need to registered with 
 * BlurServiceMother for collection at the required interval.
 */
public class Stat {
    /**
     * A Timing collector
     */
    public static class Timing implements IStat {
        /**
         * These fields are read and written only inside the synchronized add and report.
         */
        private long mMax;
        private long mMin;
        private long mMaxTime;
        private long mMinTime;
        /**
         * mTotal and mNum feed the average, which report computes by integer division.
         */
        private long mTotal;
        private long mNum;
        private final String mDesc;

        private Timing(String desc) {
            mDesc = desc;
        }
        
        /**
         * Create a new instance of this object and register with 
         * BlurServiceMother for collection.
         * 
         * @param name  The class name
         * @param desc  The description of the stats.
         * @param level The level for collection.
         * @return A handle to this object.
         */
        public static Timing newInstance(String name, String desc, BlurServiceMother.StatLevels level) {
            Timing v = new Timing(desc);
            if (!BlurServiceMother.registerStat(name, v, level)) {
                throw new RuntimeException("Unable to register stat: " + name);
            }
            return v;
        }
        
        /**
         * Add a value that has been collected.
         * 
         * @param value The value to be added.
         */
        public synchronized void add(long value) {
            // mMin starts at zero, so the mNum check makes the first sample the minimum whatever
            // its value.
            if (value < mMin || mNum == 0) {
                mMin = value;
                mMinTime = System.currentTimeMillis();
            }

            // mMax has no such check and starts at zero, so only positive samples can become the
            // maximum. After add(120), add(80), add(200): min 80, max 200, total 400, num 3,
            // reported average 133 ms.
            if (value > mMax) {
                mMax = value;
                mMaxTime = System.currentTimeMillis();
            }

            mTotal += value;
            mNum++;
        }
        
        public synchronized String report(boolean order) {
            StringBuilder r = new StringBuilder();
            // With no samples the average shows 0 rather than dividing by zero, and min, max and
            // both times show 0, the times as the epoch date.
            r.append(mDesc)
             .append(":Average:")
             .append(mNum != 0 ? mTotal/mNum : 0L)
             .append(" ms")
             .append(":Min:")
             .append(mMin)
             .append(" ms (")
             .append(new Date(mMinTime))
             .append(")")
             .append(":Max:")
             .append(mMax)
             .append(" ms (")
             .append(new Date(mMaxTime))
             .append(")");
            return r.toString();
        }
    }
    
    /**
     * A counter type
     */
    public static class Counter implements IStat {
        /**
         * AtomicLong keeps modify lock-free while staying consistent across threads.
         */
        private AtomicLong mValue;
        private final String mDesc;

        private Counter(String desc) {
            mDesc = desc;
            mValue = new AtomicLong();
        }

        /**
         * Create a new instance of this object and register with 
         * BlurServiceMother for collection.
         * 
         * @param name  The class name
         * @param desc  The description of the stats.
         * @param level The level for collection.
         * @return A handle to this object.
         */
        public static Counter newInstance(String name, String desc, BlurServiceMother.StatLevels level) {
            Counter v = new Counter(desc);
            if (!BlurServiceMother.registerStat(name, v, level)) {
                throw new RuntimeException("Unable to register stat: " + name);
            }
            return v;
        }

        /**
         * Change the counter by the given amount.
         * 
         * @param delta The difference in value.
         */
        public void modify(long delta) {
            // Negative deltas count down, and the value has no bounds; modify(5) then modify(-2)
            // reports desc:3.
            mValue.addAndGet(delta);
        }

        public String report(boolean order) {
            StringBuilder r = new StringBuilder();
            r.append(mDesc).append(":").append(mValue);
            return r.toString();
        }
    }

    /**
     * A non repetitive stat.
     */
    public static class Single implements IStat {
        private String mValue;
        /**
         * Zero means set has never been called.
         */
        private long mValueTime;
        private Single() {
        }

        /**
         * Create a new instance of this object and register with 
         * BlurServiceMother for collection.
         * 
         * @param name  The class name
         * @param level The level for collection.
         * @return A handle to this object.
         */
        public static Single newInstance(String name, BlurServiceMother.StatLevels level) {
            Single v = new Single();
            if (!BlurServiceMother.registerStat(name, v, level)) {
                throw new RuntimeException("Unable to register stat: " + name);
            }
            return v;
        }

        /**
         * Set the value for this item.
         * 
         * @param value The new value.
         */
        public synchronized void set(String value) {
            // A null value is stored and later appended as the text "null".
            mValue = value;
            mValueTime = System.currentTimeMillis();
        }

        public synchronized String report(boolean order) {
            // Returns null until set is first called. order true gives "time : value", false gives
            // "value : time".
            if (mValueTime != 0) {
                StringBuilder r = new StringBuilder();
                if (order) {
                    r.append(new Date(mValueTime))
                    .append(" : ")
                    .append(mValue);
                } else {
                    r.append(mValue)
                    .append(" : ")
                    .append(new Date(mValueTime));
                }
                    return r.toString();
            }
            else {
                return null;
            }
        }
    }
}
