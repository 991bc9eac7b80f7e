/*
 * Builds, writes and parses the three checkin messages by hand on protobuf's coded streams.
 * MessageBase holds the shared steps: writeTo and toByteArray call each message's writeFields.
 * parse feeds every tag to readField, skips the fields it refuses, then asks missingField for a
 * required field that never came. Each message keeps a has-flag beside each field, so only fields
 * that were set are written and an unset field reads back as its default. Messages are made
 * through a one-shot Builder, and a Request nests each Event and Stat as its own length-delimited
 * bytes.
 */
package com.motorola.data.gcs.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The checkin request that is gzipped into a MotoLogRecord's data, written by hand in place of
 * protoc output (protobuf wire format). Field numbers:
 *   message Event   { required string tag = 1; optional string value = 2; required int64 time = 3;
 *                     optional int64 privacy = 4; }
 *   message Stat    { required string tag = 1; optional int32 count = 2; optional double sum = 3; }
 *   message Request { required int32 version = 1; repeated Event events = 2; repeated Stat stats = 3; }
 * parseFrom throws InvalidProtocolBufferException when a required field is missing.
 */
public final class CheckinProtocol {
    private CheckinProtocol() {
    }

    /** What the messages share: writing and reading the wire format field by field. */
    private abstract static class MessageBase {
        /** Writes the fields that are set, in field number order. */
        abstract void writeFields(CodedOutputStream out) throws IOException;

        /** Reads the field with this tag, or returns false if the field is unknown. */
        abstract boolean readField(CodedInputStream in, int wireTag) throws IOException;

        /** The name of a required field that is not set, or null. */
        abstract String missingField();

        /**
         * CodedOutputStream buffers its writes, so without the flush the last bytes never reach
         * output.
         */
        public final void writeTo(OutputStream output) throws IOException {
            CodedOutputStream out = CodedOutputStream.newInstance(output);
            writeFields(out);
            out.flush();
        }

        public final byte[] toByteArray() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                writeTo(bytes);
            } catch (IOException e) {
                // Writing into memory has no real I/O to fail, so an IOException here is turned
                // into an unchecked error instead of a checked one.
                throw new IllegalStateException("writing to a byte array failed", e);
            }
            return bytes.toByteArray();
        }

        static <M extends MessageBase> M parse(M message, byte[] data) throws InvalidProtocolBufferException {
            CodedInputStream in = CodedInputStream.newInstance(data);
            try {
                // readTag returns 0 at the end of input, which ends the loop; a tag refused by
                // readField is skipped by its wire type, so unknown fields are dropped, not kept
                // for rewriting.
                for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                    if (!message.readField(in, tag)) {
                        in.skipField(tag);
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Caught first so a protobuf error keeps its own message instead of being wrapped
                // again below.
                throw e;
            } catch (IOException e) {
                // Any other read failure becomes the same checked exception, so callers handle a
                // single type.
                throw new InvalidProtocolBufferException(e.getMessage());
            }
            // Required fields are checked only after all input is read, so their order on the wire
            // does not matter.
            String missing = message.missingField();
            if (missing != null) {
                throw new InvalidProtocolBufferException(
                        message.getClass().getSimpleName() + " is missing required field " + missing);
            }
            return message;
        }

        /**
         * Throws before a null can be stored as a field value.
         */
        static <T> T checkNotNull(T value) {
            if (value == null) {
                throw new NullPointerException();
            }
            return value;
        }
    }

    public static final class Event extends MessageBase {
        private boolean hasTag;
        /**
         * Unset fields keep these defaults, which the getters return; the has-flags, not the
         * values, decide what is written.
         */
        private String tag = "";
        private boolean hasValue;
        private String value = "";
        private boolean hasTime;
        private long time;
        private boolean hasPrivacy;
        private long privacy;

        private Event() {
        }

        public String getTag() {
            return tag;
        }

        public String getValue() {
            return value;
        }

        public long getTime() {
            return time;
        }

        void writeFields(CodedOutputStream out) throws IOException {
            // A value set explicitly is written even when it equals the default; an unset one is
            // left out.
            if (hasTag) {
                out.writeString(1, tag);
            }
            if (hasValue) {
                out.writeString(2, value);
            }
            if (hasTime) {
                out.writeInt64(3, time);
            }
            if (hasPrivacy) {
                out.writeInt64(4, privacy);
            }
        }

        boolean readField(CodedInputStream in, int wireTag) throws IOException {
            switch (wireTag) {
                // A wire tag is the field number shifted left three bits, or-ed with the wire
                // type; strings are type 2, so field 1 is (1 << 3) | 2 = 10.
                case (1 << 3) | 2:
                    hasTag = true;
                    tag = in.readString();
                    return true;
                case (2 << 3) | 2:
                    hasValue = true;
                    value = in.readString();
                    return true;
                // Varints are wire type 0, so the time, field 3, has tag 24.
                case (3 << 3) | 0:
                    hasTime = true;
                    time = in.readInt64();
                    return true;
                case (4 << 3) | 0:
                    hasPrivacy = true;
                    privacy = in.readInt64();
                    return true;
                default:
                    return false;
            }
        }

        String missingField() {
            // Checked only by parse; build() does not call it, so an Event built without tag or
            // time is still written, but parsing those bytes throws.
            return !hasTag ? "tag" : !hasTime ? "time" : null;
        }

        public static Event parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new Event(), data);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private Event result = new Event();

            private Builder() {
            }

            public Builder setTag(String value) {
                result.hasTag = true;
                result.tag = checkNotNull(value);
                return this;
            }

            public Builder setValue(String value) {
                result.hasValue = true;
                result.value = checkNotNull(value);
                return this;
            }

            public Builder setTime(long value) {
                result.hasTime = true;
                result.time = value;
                return this;
            }

            public Builder setPrivacy(long value) {
                result.hasPrivacy = true;
                result.privacy = value;
                return this;
            }

            /** A Builder builds once, as protoc's do. */
            public Event build() {
                if (result == null) {
                    throw new IllegalStateException("build() has already been called on this Builder.");
                }
                Event built = result;
                // Nulling result makes a second build() throw, and any setter called after build()
                // fails with a NullPointerException on result, so a built Event is never changed
                // through its Builder.
                result = null;
                return built;
            }
        }
    }

    public static final class Stat extends MessageBase {
        private boolean hasTag;
        private String tag = "";
        private boolean hasCount;
        private int count;
        private boolean hasSum;
        private double sum;

        private Stat() {
        }

        public String getTag() {
            return tag;
        }

        public int getCount() {
            return count;
        }

        public double getSum() {
            return sum;
        }

        void writeFields(CodedOutputStream out) throws IOException {
            if (hasTag) {
                out.writeString(1, tag);
            }
            if (hasCount) {
                // The count is written as an int32 varint under field 2, tag 16.
                out.writeInt32(2, count);
            }
            if (hasSum) {
                out.writeDouble(3, sum);
            }
        }

        boolean readField(CodedInputStream in, int wireTag) throws IOException {
            switch (wireTag) {
                case (1 << 3) | 2:
                    hasTag = true;
                    tag = in.readString();
                    return true;
                case (2 << 3) | 0:
                    hasCount = true;
                    count = in.readInt32();
                    return true;
                // A double is a fixed 64-bit value, wire type 1: tag (3 << 3) | 1 = 25.
                case (3 << 3) | 1:
                    hasSum = true;
                    sum = in.readDouble();
                    return true;
                default:
                    return false;
            }
        }

        String missingField() {
            // Count and sum are optional, so only the tag is checked.
            return !hasTag ? "tag" : null;
        }

        public static Stat parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new Stat(), data);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private Stat result = new Stat();

            private Builder() {
            }

            public Builder setTag(String value) {
                result.hasTag = true;
                result.tag = checkNotNull(value);
                return this;
            }

            public Builder setCount(int value) {
                result.hasCount = true;
                result.count = value;
                return this;
            }

            public Builder setSum(double value) {
                result.hasSum = true;
                result.sum = value;
                return this;
            }

            /** A Builder builds once, as protoc's do. */
            public Stat build() {
                // Same one-shot rule as Event.Builder: a second build() throws.
                if (result == null) {
                    throw new IllegalStateException("build() has already been called on this Builder.");
                }
                Stat built = result;
                result = null;
                return built;
            }
        }
    }

    public static final class Request extends MessageBase {
        private boolean hasVersion;
        private int version;
        private final List<Event> events = new ArrayList<Event>();
        private final List<Stat> stats = new ArrayList<Stat>();

        private Request() {
        }

        public List<Event> getEventsList() {
            // An unmodifiable view of the live list, not a copy.
            return Collections.unmodifiableList(events);
        }

        public int getStatsCount() {
            return stats.size();
        }

        void writeFields(CodedOutputStream out) throws IOException {
            if (hasVersion) {
                out.writeInt32(1, version);
            }
            for (Event event : events) {
                // Each nested message is serialized whole first, so its length is known, then
                // written as bytes under field 2 (tag 18); stats follow under field 3 (tag 26).
                out.writeBytes(2, ByteString.copyFrom(event.toByteArray()));
            }
            for (Stat stat : stats) {
                out.writeBytes(3, ByteString.copyFrom(stat.toByteArray()));
            }
        }

        boolean readField(CodedInputStream in, int wireTag) throws IOException {
            switch (wireTag) {
                case (1 << 3) | 0:
                    hasVersion = true;
                    version = in.readInt32();
                    return true;
                case (2 << 3) | 2:
                    // The nested bytes are parsed as a full Event, so one event missing its tag or
                    // time fails the whole Request; repeated entries are appended in wire order.
                    events.add(Event.parseFrom(in.readBytes().toByteArray()));
                    return true;
                case (3 << 3) | 2:
                    stats.add(Stat.parseFrom(in.readBytes().toByteArray()));
                    return true;
                default:
                    return false;
            }
        }

        String missingField() {
            // The event and stat lists may be empty; only the version is required.
            return !hasVersion ? "version" : null;
        }

        public static Request parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return parse(new Request(), data);
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private Request result = new Request();

            private Builder() {
            }

            public Builder setVersion(int value) {
                result.hasVersion = true;
                result.version = value;
                return this;
            }

            public Builder addAllEvents(Iterable<? extends Event> values) {
                for (Event value : values) {
                    // A null element throws, and the elements before it stay added.
                    result.events.add(checkNotNull(value));
                }
                return this;
            }

            public Builder addAllStats(Iterable<? extends Stat> values) {
                for (Stat value : values) {
                    result.stats.add(checkNotNull(value));
                }
                return this;
            }

            /** A Builder builds once, as protoc's do. */
            public Request build() {
                // Same one-shot rule as the other Builders.
                if (result == null) {
                    throw new IllegalStateException("build() has already been called on this Builder.");
                }
                Request built = result;
                result = null;
                return built;
            }
        }
    }
}
