/*
 * Provides the two shared protocol enums and a protobuf file descriptor that describes them, built
 * when the class loads. buildDescriptor turns each Java enum into an enum type, taking names from
 * the constants and numbers from getNumber(), and validates the file with no dependencies. Each
 * enum maps a wire number to a constant through valueOf(int), which also backs its value map. It
 * maps to and from descriptors by position, which relies on the descriptor's values being listed
 * in ordinal order.
 */
package com.motorola.data.gcs.protobuf;

import com.google.protobuf.DescriptorProtos;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

/**
 * The enums shared by the checkin protocol files, written by hand in place of protoc output.
 * getDescriptor() is the file "CommonProtocol.proto" (no package) that GlobalCheckinService
 * imports. Its enum types are built from the Java enums below, so each number is set once:
 *   enum DeviceType  { DEVELOPMENT = 0; PRODUCTION = 1; }
 *   enum CheckinType { NORMAL = 0; FAST_TRACKED = 1; }
 */
public final class CommonProtocol {
    private CommonProtocol() {
    }

    /**
     * Built once while the class initialises; if validation fails, the IllegalStateException
     * surfaces as an ExceptionInInitializerError on first use of CommonProtocol.
     */
    private static final Descriptors.FileDescriptor descriptor = buildDescriptor();

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    private static Descriptors.FileDescriptor buildDescriptor() {
        DescriptorProtos.FileDescriptorProto file = DescriptorProtos.FileDescriptorProto.newBuilder()
                .setName("CommonProtocol.proto")
                .addEnumType(enumType("DeviceType", DeviceType.values()))
                .addEnumType(enumType("CheckinType", CheckinType.values()))
                .build();
        try {
            // The empty dependency array fits because the file declares only these two enums and
            // imports nothing.
            return Descriptors.FileDescriptor.buildFrom(file, new Descriptors.FileDescriptor[0]);
        } catch (Descriptors.DescriptorValidationException e) {
            throw new IllegalStateException("CommonProtocol.proto is invalid", e);
        }
    }

    /** The values are listed in declaration order, so a value's index is its enum's ordinal. */
    private static DescriptorProtos.EnumDescriptorProto enumType(String name, Enum<?>[] constants) {
        DescriptorProtos.EnumDescriptorProto.Builder type = DescriptorProtos.EnumDescriptorProto.newBuilder().setName(name);
        for (Enum<?> constant : constants) {
            // The cast holds for both enums passed in, which implement ProtocolMessageEnum; any
            // other enum would throw a ClassCastException.
            type.addValue(DescriptorProtos.EnumValueDescriptorProto.newBuilder()
                    .setName(constant.name())
                    .setNumber(((ProtocolMessageEnum) constant).getNumber()));
        }
        return type.build();
    }

    public enum DeviceType implements ProtocolMessageEnum {
        /**
         * Numbers equal ordinals here, but lookups by number go through valueOf(int), never
         * through the ordinal.
         */
        DEVELOPMENT(0), PRODUCTION(1);

        private final int number;

        private DeviceType(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }

        public static DeviceType valueOf(int number) {
            // A linear scan over the constants; an unknown number, e.g. 2, gives null instead of
            // an exception.
            for (DeviceType value : values()) {
                if (value.number == number) {
                    return value;
                }
            }
            return null;
        }

        /**
         * The map protobuf code uses to turn a wire number into a constant; it only delegates to
         * valueOf(int), so it also answers null for unknown numbers.
         */
        private static final Internal.EnumLiteMap<DeviceType> valueMap = new Internal.EnumLiteMap<DeviceType>() {
            public DeviceType findValueByNumber(int number) {
                return DeviceType.valueOf(number);
            }
        };

        public static Internal.EnumLiteMap<DeviceType> internalGetValueMap() {
            return valueMap;
        }

        public Descriptors.EnumValueDescriptor getValueDescriptor() {
            // Example: PRODUCTION has ordinal 1, so it gets the second value of the type, named
            // PRODUCTION with number 1.
            return getDescriptor().getValues().get(ordinal());
        }

        public Descriptors.EnumDescriptor getDescriptorForType() {
            return getDescriptor();
        }

        public static Descriptors.EnumDescriptor getDescriptor() {
            // Looked up by name on each call in the one static file, so the same descriptor comes
            // back every time.
            return CommonProtocol.getDescriptor().findEnumTypeByName("DeviceType");
        }

        public static DeviceType valueOf(Descriptors.EnumValueDescriptor desc) {
            // Compared by reference, which works because every getDescriptor() call returns the
            // descriptor from that single file.
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
            }
            // The value's index is its position in the enum type, which equals the constant's
            // ordinal.
            return values()[desc.getIndex()];
        }
    }

    public enum CheckinType implements ProtocolMessageEnum {
        /**
         * Numbers match ordinals, as for DeviceType; a constant added here must keep its number
         * unique, or valueOf(int) returns the first match.
         */
        NORMAL(0), FAST_TRACKED(1);

        private final int number;

        private CheckinType(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }

        public static CheckinType valueOf(int number) {
            // Unknown numbers give null, the same as DeviceType.valueOf(int).
            for (CheckinType value : values()) {
                if (value.number == number) {
                    return value;
                }
            }
            return null;
        }

        private static final Internal.EnumLiteMap<CheckinType> valueMap = new Internal.EnumLiteMap<CheckinType>() {
            public CheckinType findValueByNumber(int number) {
                return CheckinType.valueOf(number);
            }
        };

        public static Internal.EnumLiteMap<CheckinType> internalGetValueMap() {
            return valueMap;
        }

        public Descriptors.EnumValueDescriptor getValueDescriptor() {
            // Position in the descriptor equals the ordinal, so FAST_TRACKED maps to the second
            // value, number 1.
            return getDescriptor().getValues().get(ordinal());
        }

        public Descriptors.EnumDescriptor getDescriptorForType() {
            return getDescriptor();
        }

        public static Descriptors.EnumDescriptor getDescriptor() {
            return CommonProtocol.getDescriptor().findEnumTypeByName("CheckinType");
        }

        public static CheckinType valueOf(Descriptors.EnumValueDescriptor desc) {
            // The reference check rejects a descriptor from DeviceType or any other type before
            // the index is used.
            if (desc.getType() != getDescriptor()) {
                throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
            }
            return values()[desc.getIndex()];
        }
    }
}
