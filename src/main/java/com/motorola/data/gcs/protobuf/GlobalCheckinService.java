package com.motorola.data.gcs.protobuf;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GlobalCheckinService {
    private GlobalCheckinService() {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
    }

    private static Descriptors.FileDescriptor descriptor;
    private static Descriptors.Descriptor internal_static_MotoStoreDataRequest_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_MotoStoreDataRequest_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_MotoStoreDataResponse_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_MotoStoreDataResponse_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_MotoLogRecord_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_MotoLogRecord_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_MotoHistoricalDataRequest_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_MotoHistoricalDataRequest_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_MotoHistoricalDataResponse_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_MotoHistoricalDataResponse_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_MotoCheckinMetaData_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_MotoCheckinMetaData_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_MotoDeviceDataRequest_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_MotoDeviceDataRequest_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_MotoDeviceDataResponse_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_MotoDeviceDataResponse_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_MotoDeleteOldDataRequest_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_MotoDeleteOldDataRequest_fieldAccessorTable;
    private static Descriptors.Descriptor internal_static_MotoDeleteOldDataResponse_descriptor;
    private static GeneratedMessage.FieldAccessorTable internal_static_MotoDeleteOldDataResponse_fieldAccessorTable;

    public static void internalForceInit() {
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    static {
        String[] descriptorData = new String[]{"\n\u001aGlobalCheckinService.proto\u001a\u0014CommonProtocol.proto\"N\n\u0014MotoStoreDataRequest\u0012\u0016\n\u000eglobalDeviceId\u0018\u0001 \u0002(\t\u0012\u001e\n\u0006record\u0018\u0002 \u0002(\u000b2\u000e.MotoLogRecord\"\u00b6\u0001\n\u0015MotoStoreDataResponse\u0012\u0015\n\rcheckinFileId\u0018\u0001 \u0001(\t\u0012+\n\u0005error\u0018\u0002 \u0002(\u000e2\u001c.MotoStoreDataResponse.Error\"Y\n\u0005Error\u0012\u0015\n\u0011INVALID_ARGUMENTS\u0010\0\u0012\u0017\n\u0013REQUEST_PARSE_ERROR\u0010\u0001\u0012\u0012\n\u000eINTERNAL_ERROR\u0010\u0002\u0012\f\n\bERROR_OK\u0010\u0003\"\u0084\u0001\n\rMotoLogRecord\u0012\f\n\u0004data\u0018\u0001 \u0002(\f\u0012\u000f\n\u0007logType\u0018\u0002 \u0002(\t\u0012\u001f\n\ndeviceType\u0018\u0003 \u0002(\u000e2\u000b.DeviceType\u0012!\n",
                "\u000bcheckinType\u0018\u0004 \u0002(\u000e2\f.CheckinType\u0012\u0010\n\bmetadata\u0018\u0005 \u0001(\t\"\u009a\u0001\n\u0019MotoHistoricalDataRequest\u0012\u0016\n\u000estartRangeTime\u0018\u0001 \u0002(\u0003\u0012\u0010\n\bduration\u0018\u0002 \u0002(\u0005\u0012\u000f\n\u0007logType\u0018\u0003 \u0002(\t\u0012\u001f\n\ndeviceType\u0018\u0004 \u0002(\u000e2\u000b.DeviceType\u0012!\n\u000bcheckinType\u0018\u0005 \u0001(\u000e2\f.CheckinType\"\u0096\u0002\n\u001aMotoHistoricalDataResponse\u0012-\n\u000fmetaDataRecords\u0018\u0001 \u0003(\u000b2\u0014.MotoCheckinMetaData\u0012\f\n\u0004more\u0018\u0002 \u0001(\b\u0012\u0019\n\u0011newStartRangeTime\u0018\u0003 \u0001(\u0003\u0012\u0013\n\u000bnewDuration\u0018\u0004 \u0001(\u0005\u00120\n\u0005error\u0018\u0005 \u0002(\u000e2!.MotoHistoricalDataResponse.Error\"Y\n",
                "\u0005Error\u0012\u0015\n\u0011INVALID_ARGUMENTS\u0010\0\u0012\u0017\n\u0013REQUEST_PARSE_ERROR\u0010\u0001\u0012\u0012\n\u000eINTERNAL_ERROR\u0010\u0002\u0012\f\n\bERROR_OK\u0010\u0003\">\n\u0013MotoCheckinMetaData\u0012\u0015\n\rcheckinFileId\u0018\u0001 \u0002(\t\u0012\u0010\n\bmetadata\u0018\u0002 \u0002(\t\".\n\u0015MotoDeviceDataRequest\u0012\u0015\n\rcheckinFileId\u0018\u0001 \u0002(\t\"\u00c3\u0001\n\u0016MotoDeviceDataResponse\u0012\f\n\u0004data\u0018\u0001 \u0001(\f\u0012,\n\u0005error\u0018\u0002 \u0002(\u000e2\u001d.MotoDeviceDataResponse.Error\"m\n\u0005Error\u0012\u0015\n\u0011INVALID_ARGUMENTS\u0010\0\u0012\u0017\n\u0013REQUEST_PARSE_ERROR\u0010\u0001\u0012\u0012\n\u000eINTERNAL_ERROR\u0010\u0002\u0012\u0012\n\u000eDATA_NOT_FOUND\u0010\u0003\u0012\f\n\bERROR_OK\u0010\u0004\"1",
                "\n\u0018MotoDeleteOldDataRequest\u0012\u0015\n\rcheckinFileId\u0018\u0002 \u0002(\t\"\u00a7\u0001\n\u0019MotoDeleteOldDataResponse\u0012/\n\u0005error\u0018\u0001 \u0001(\u000e2 .MotoDeleteOldDataResponse.Error\"Y\n\u0005Error\u0012\u0015\n\u0011INVALID_ARGUMENTS\u0010\0\u0012\u0017\n\u0013REQUEST_PARSE_ERROR\u0010\u0001\u0012\u0012\n\u000eINTERNAL_ERROR\u0010\u0002\u0012\f\n\bERROR_OK\u0010\u0003B\"\n\u001ecom.motorola.data.gcs.protobufH\u0001"};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                GlobalCheckinService.descriptor = root;
                GlobalCheckinService.internal_static_MotoStoreDataRequest_descriptor = GlobalCheckinService.getDescriptor().getMessageTypes().get(0);
                GlobalCheckinService.internal_static_MotoStoreDataRequest_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(GlobalCheckinService.internal_static_MotoStoreDataRequest_descriptor, new String[]{"GlobalDeviceId", "Record"}, MotoStoreDataRequest.class, MotoStoreDataRequest.Builder.class);
                GlobalCheckinService.internal_static_MotoStoreDataResponse_descriptor = GlobalCheckinService.getDescriptor().getMessageTypes().get(1);
                GlobalCheckinService.internal_static_MotoStoreDataResponse_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(GlobalCheckinService.internal_static_MotoStoreDataResponse_descriptor, new String[]{"CheckinFileId", "Error"}, MotoStoreDataResponse.class, MotoStoreDataResponse.Builder.class);
                GlobalCheckinService.internal_static_MotoLogRecord_descriptor = GlobalCheckinService.getDescriptor().getMessageTypes().get(2);
                GlobalCheckinService.internal_static_MotoLogRecord_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(GlobalCheckinService.internal_static_MotoLogRecord_descriptor, new String[]{"Data", "LogType", "DeviceType", "CheckinType", "Metadata"}, MotoLogRecord.class, MotoLogRecord.Builder.class);
                GlobalCheckinService.internal_static_MotoHistoricalDataRequest_descriptor = GlobalCheckinService.getDescriptor().getMessageTypes().get(3);
                GlobalCheckinService.internal_static_MotoHistoricalDataRequest_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(GlobalCheckinService.internal_static_MotoHistoricalDataRequest_descriptor, new String[]{"StartRangeTime", "Duration", "LogType", "DeviceType", "CheckinType"}, MotoHistoricalDataRequest.class, MotoHistoricalDataRequest.Builder.class);
                GlobalCheckinService.internal_static_MotoHistoricalDataResponse_descriptor = GlobalCheckinService.getDescriptor().getMessageTypes().get(4);
                GlobalCheckinService.internal_static_MotoHistoricalDataResponse_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(GlobalCheckinService.internal_static_MotoHistoricalDataResponse_descriptor, new String[]{"MetaDataRecords", "More", "NewStartRangeTime", "NewDuration", "Error"}, MotoHistoricalDataResponse.class, MotoHistoricalDataResponse.Builder.class);
                GlobalCheckinService.internal_static_MotoCheckinMetaData_descriptor = GlobalCheckinService.getDescriptor().getMessageTypes().get(5);
                GlobalCheckinService.internal_static_MotoCheckinMetaData_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(GlobalCheckinService.internal_static_MotoCheckinMetaData_descriptor, new String[]{"CheckinFileId", "Metadata"}, MotoCheckinMetaData.class, MotoCheckinMetaData.Builder.class);
                GlobalCheckinService.internal_static_MotoDeviceDataRequest_descriptor = GlobalCheckinService.getDescriptor().getMessageTypes().get(6);
                GlobalCheckinService.internal_static_MotoDeviceDataRequest_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(GlobalCheckinService.internal_static_MotoDeviceDataRequest_descriptor, new String[]{"CheckinFileId"}, MotoDeviceDataRequest.class, MotoDeviceDataRequest.Builder.class);
                GlobalCheckinService.internal_static_MotoDeviceDataResponse_descriptor = GlobalCheckinService.getDescriptor().getMessageTypes().get(7);
                GlobalCheckinService.internal_static_MotoDeviceDataResponse_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(GlobalCheckinService.internal_static_MotoDeviceDataResponse_descriptor, new String[]{"Data", "Error"}, MotoDeviceDataResponse.class, MotoDeviceDataResponse.Builder.class);
                GlobalCheckinService.internal_static_MotoDeleteOldDataRequest_descriptor = GlobalCheckinService.getDescriptor().getMessageTypes().get(8);
                GlobalCheckinService.internal_static_MotoDeleteOldDataRequest_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(GlobalCheckinService.internal_static_MotoDeleteOldDataRequest_descriptor, new String[]{"CheckinFileId"}, MotoDeleteOldDataRequest.class, MotoDeleteOldDataRequest.Builder.class);
                GlobalCheckinService.internal_static_MotoDeleteOldDataResponse_descriptor = GlobalCheckinService.getDescriptor().getMessageTypes().get(9);
                GlobalCheckinService.internal_static_MotoDeleteOldDataResponse_fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(GlobalCheckinService.internal_static_MotoDeleteOldDataResponse_descriptor, new String[]{"Error"}, MotoDeleteOldDataResponse.class, MotoDeleteOldDataResponse.Builder.class);
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[]{CommonProtocol.getDescriptor()}, assigner);
    }

    public static final class MotoDeleteOldDataResponse extends GeneratedMessage {
        private MotoDeleteOldDataResponse() {
            initFields();
        }

        private MotoDeleteOldDataResponse(boolean noInit) {
        }

        private static final MotoDeleteOldDataResponse defaultInstance = new MotoDeleteOldDataResponse(true);

        public static MotoDeleteOldDataResponse getDefaultInstance() {
            return defaultInstance;
        }

        public MotoDeleteOldDataResponse getDefaultInstanceForType() {
            return defaultInstance;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return GlobalCheckinService.internal_static_MotoDeleteOldDataResponse_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return GlobalCheckinService.internal_static_MotoDeleteOldDataResponse_fieldAccessorTable;
        }

        public static enum Error implements Internal.EnumLite, ProtocolMessageEnum {
            INVALID_ARGUMENTS(0, 0), REQUEST_PARSE_ERROR(1, 1), INTERNAL_ERROR(2, 2), ERROR_OK(3, 3);

            private final int index;
            private final int value;
            private static Internal.EnumLiteMap<Error> internalValueMap = new Internal.EnumLiteMap() {
                public GlobalCheckinService.MotoDeleteOldDataResponse.Error findValueByNumber(int number) {
                    return GlobalCheckinService.MotoDeleteOldDataResponse.Error.valueOf(number);
                }
            };
            private static final Error[] VALUES = {INVALID_ARGUMENTS, REQUEST_PARSE_ERROR, INTERNAL_ERROR, ERROR_OK};

            public final int getNumber() {
                return this.value;
            }

            public static Error valueOf(int value) {
                switch (value) {
                    case 0:
                        return INVALID_ARGUMENTS;
                    case 1:
                        return REQUEST_PARSE_ERROR;
                    case 2:
                        return INTERNAL_ERROR;
                    case 3:
                        return ERROR_OK;
                }
                return null;
            }

            public static Internal.EnumLiteMap<Error> internalGetValueMap() {
                return internalValueMap;
            }

            public final Descriptors.EnumValueDescriptor getValueDescriptor() {
                return getDescriptor().getValues().get(this.index);
            }

            public final Descriptors.EnumDescriptor getDescriptorForType() {
                return getDescriptor();
            }

            public static final Descriptors.EnumDescriptor getDescriptor() {
                return GlobalCheckinService.MotoDeleteOldDataResponse.getDescriptor().getEnumTypes().get(0);
            }

            public static Error valueOf(Descriptors.EnumValueDescriptor desc) {
                if (desc.getType() != getDescriptor()) {
                    throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
                }
                return VALUES[desc.getIndex()];
            }

            private Error(int index, int value) {
                this.index = index;
                this.value = value;
            }

            static {
                GlobalCheckinService.getDescriptor();
            }
        }

        public static final int ERROR_FIELD_NUMBER = 1;
        private boolean hasError;
        private GlobalCheckinService.MotoDeleteOldDataResponse.Error error_;

        public boolean hasError() {
            return this.hasError;
        }

        public GlobalCheckinService.MotoDeleteOldDataResponse.Error getError() {
            return this.error_;
        }

        private void initFields() {
            this.error_ = GlobalCheckinService.MotoDeleteOldDataResponse.Error.INVALID_ARGUMENTS;
        }

        public final boolean isInitialized() {
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if (hasError()) {
                output.writeEnum(1, getError().getNumber());
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) return size;
            int size2 = 0;
            if (hasError()) {
                size2 += CodedOutputStream.computeEnumSize(1, getError().getNumber());
            }
            size2 += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size2;
            return size2;
        }

        public static MotoDeleteOldDataResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        public static MotoDeleteOldDataResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        public static MotoDeleteOldDataResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        public static MotoDeleteOldDataResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        public static MotoDeleteOldDataResponse parseFrom(InputStream input) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        public static MotoDeleteOldDataResponse parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        public static MotoDeleteOldDataResponse parseDelimitedFrom(InputStream input) throws IOException {
            Builder builder = newBuilder();
            if (!builder.mergeDelimitedFrom(input)) return null;
            return builder.buildParsed();
        }

        public static MotoDeleteOldDataResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            Builder builder = newBuilder();
            if (!builder.mergeDelimitedFrom(input, extensionRegistry)) return null;
            return builder.buildParsed();
        }

        public static MotoDeleteOldDataResponse parseFrom(CodedInputStream input) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        public static MotoDeleteOldDataResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(MotoDeleteOldDataResponse prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> {
            private MotoDeleteOldDataResponse result;

            private Builder() {
            }

            private static Builder create() {
                Builder builder = new Builder();
                builder.result = new MotoDeleteOldDataResponse();
                return builder;
            }

            protected MotoDeleteOldDataResponse internalGetResult() {
                return this.result;
            }

            public Builder clear() {
                if (this.result == null) {
                    throw new IllegalStateException("Cannot call clear() after build().");
                }
                this.result = new MotoDeleteOldDataResponse();
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(this.result);
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return MotoDeleteOldDataResponse.getDescriptor();
            }

            public MotoDeleteOldDataResponse getDefaultInstanceForType() {
                return MotoDeleteOldDataResponse.getDefaultInstance();
            }

            public boolean isInitialized() {
                return this.result.isInitialized();
            }

            public MotoDeleteOldDataResponse build() {
                if ((this.result != null) && (!isInitialized())) {
                    throw newUninitializedMessageException(this.result);
                }
                return buildPartial();
            }

            private MotoDeleteOldDataResponse buildParsed() throws InvalidProtocolBufferException {
                if (!isInitialized()) {
                    throw newUninitializedMessageException(this.result).asInvalidProtocolBufferException();
                }
                return buildPartial();
            }

            public MotoDeleteOldDataResponse buildPartial() {
                if (this.result == null) {
                    throw new IllegalStateException("build() has already been called on this Builder.");
                }
                MotoDeleteOldDataResponse returnMe = this.result;
                this.result = null;
                return returnMe;
            }

            public Builder mergeFrom(Message other) {
                if ((other instanceof MotoDeleteOldDataResponse)) {
                    return mergeFrom((MotoDeleteOldDataResponse) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(MotoDeleteOldDataResponse other) {
                if (other == MotoDeleteOldDataResponse.getDefaultInstance()) return this;
                if (other.hasError()) {
                    setError(other.getError());
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder(getUnknownFields());
                do {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            setUnknownFields(unknownFields.build());
                            return this;
                        default:
                            if (parseUnknownField(input, unknownFields, extensionRegistry, tag))
                                continue;
                            setUnknownFields(unknownFields.build());
                            return this;
                        case 8:
                            int rawValue = input.readEnum();
                            GlobalCheckinService.MotoDeleteOldDataResponse.Error value = GlobalCheckinService.MotoDeleteOldDataResponse.Error.valueOf(rawValue);
                            if (value == null)
                                unknownFields.mergeVarintField(1, rawValue);
                            else
                                setError(value);
                    }
                }
                while (true);
            }

            public boolean hasError() {
                return this.result.hasError();
            }

            public GlobalCheckinService.MotoDeleteOldDataResponse.Error getError() {
                return this.result.getError();
            }

            public Builder setError(GlobalCheckinService.MotoDeleteOldDataResponse.Error value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasError = true;
                this.result.error_ = value;
                return this;
            }

            public Builder clearError() {
                this.result.hasError = false;
                this.result.error_ = GlobalCheckinService.MotoDeleteOldDataResponse.Error.INVALID_ARGUMENTS;
                return this;
            }
        }

        static {
            GlobalCheckinService.internalForceInit();
            defaultInstance.initFields();
        }
    }

    public static final class MotoDeleteOldDataRequest extends GeneratedMessage {
        private MotoDeleteOldDataRequest() {
            initFields();
        }

        private MotoDeleteOldDataRequest(boolean noInit) {
        }

        private static final MotoDeleteOldDataRequest defaultInstance = new MotoDeleteOldDataRequest(true);

        public static MotoDeleteOldDataRequest getDefaultInstance() {
            return defaultInstance;
        }

        public MotoDeleteOldDataRequest getDefaultInstanceForType() {
            return defaultInstance;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return GlobalCheckinService.internal_static_MotoDeleteOldDataRequest_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return GlobalCheckinService.internal_static_MotoDeleteOldDataRequest_fieldAccessorTable;
        }

        public static final int CHECKINFILEID_FIELD_NUMBER = 2;
        private boolean hasCheckinFileId;
        private String checkinFileId_ = "";

        public boolean hasCheckinFileId() {
            return this.hasCheckinFileId;
        }

        public String getCheckinFileId() {
            return this.checkinFileId_;
        }

        private void initFields() {
        }

        public final boolean isInitialized() {
            if (!this.hasCheckinFileId) {
                return false;
            }
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if (hasCheckinFileId()) {
                output.writeString(2, getCheckinFileId());
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) return size;
            int size2 = 0;
            if (hasCheckinFileId()) {
                size2 += CodedOutputStream.computeStringSize(2, getCheckinFileId());
            }
            size2 += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size2;
            return size2;
        }

        public static MotoDeleteOldDataRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        public static MotoDeleteOldDataRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        public static MotoDeleteOldDataRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        public static MotoDeleteOldDataRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        public static MotoDeleteOldDataRequest parseFrom(InputStream input) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        public static MotoDeleteOldDataRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        public static MotoDeleteOldDataRequest parseDelimitedFrom(InputStream input) throws IOException {
            Builder builder = newBuilder();
            if (!builder.mergeDelimitedFrom(input)) return null;
            return builder.buildParsed();
        }

        public static MotoDeleteOldDataRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            Builder builder = newBuilder();
            if (!builder.mergeDelimitedFrom(input, extensionRegistry)) return null;
            return builder.buildParsed();
        }

        public static MotoDeleteOldDataRequest parseFrom(CodedInputStream input) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        public static MotoDeleteOldDataRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(MotoDeleteOldDataRequest prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> {
            private MotoDeleteOldDataRequest result;

            private Builder() {
            }

            private static Builder create() {
                Builder builder = new Builder();
                builder.result = new MotoDeleteOldDataRequest();
                return builder;
            }

            protected MotoDeleteOldDataRequest internalGetResult() {
                return this.result;
            }

            public Builder clear() {
                if (this.result == null) {
                    throw new IllegalStateException("Cannot call clear() after build().");
                }
                this.result = new MotoDeleteOldDataRequest();
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(this.result);
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return MotoDeleteOldDataRequest.getDescriptor();
            }

            public MotoDeleteOldDataRequest getDefaultInstanceForType() {
                return MotoDeleteOldDataRequest.getDefaultInstance();
            }

            public boolean isInitialized() {
                return this.result.isInitialized();
            }

            public MotoDeleteOldDataRequest build() {
                if ((this.result != null) && (!isInitialized())) {
                    throw newUninitializedMessageException(this.result);
                }
                return buildPartial();
            }

            private MotoDeleteOldDataRequest buildParsed() throws InvalidProtocolBufferException {
                if (!isInitialized()) {
                    throw newUninitializedMessageException(this.result).asInvalidProtocolBufferException();
                }
                return buildPartial();
            }

            public MotoDeleteOldDataRequest buildPartial() {
                if (this.result == null) {
                    throw new IllegalStateException("build() has already been called on this Builder.");
                }
                MotoDeleteOldDataRequest returnMe = this.result;
                this.result = null;
                return returnMe;
            }

            public Builder mergeFrom(Message other) {
                if ((other instanceof MotoDeleteOldDataRequest)) {
                    return mergeFrom((MotoDeleteOldDataRequest) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(MotoDeleteOldDataRequest other) {
                if (other == MotoDeleteOldDataRequest.getDefaultInstance()) return this;
                if (other.hasCheckinFileId()) {
                    setCheckinFileId(other.getCheckinFileId());
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder(getUnknownFields());
                do {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            setUnknownFields(unknownFields.build());
                            return this;
                        default:
                            if (parseUnknownField(input, unknownFields, extensionRegistry, tag))
                                continue;
                            setUnknownFields(unknownFields.build());
                            return this;
                        case 18:
                    }
                    setCheckinFileId(input.readString());
                }
                while (true);
            }

            public boolean hasCheckinFileId() {
                return this.result.hasCheckinFileId();
            }

            public String getCheckinFileId() {
                return this.result.getCheckinFileId();
            }

            public Builder setCheckinFileId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasCheckinFileId = true;
                this.result.checkinFileId_ = value;
                return this;
            }

            public Builder clearCheckinFileId() {
                this.result.hasCheckinFileId = false;
                this.result.checkinFileId_ = MotoDeleteOldDataRequest.getDefaultInstance().getCheckinFileId();
                return this;
            }
        }

        static {
            GlobalCheckinService.internalForceInit();
            defaultInstance.initFields();
        }
    }

    public static final class MotoDeviceDataResponse extends GeneratedMessage {
        private MotoDeviceDataResponse() {
            initFields();
        }

        private MotoDeviceDataResponse(boolean noInit) {
        }

        private static final MotoDeviceDataResponse defaultInstance = new MotoDeviceDataResponse(true);

        public static MotoDeviceDataResponse getDefaultInstance() {
            return defaultInstance;
        }

        public MotoDeviceDataResponse getDefaultInstanceForType() {
            return defaultInstance;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return GlobalCheckinService.internal_static_MotoDeviceDataResponse_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return GlobalCheckinService.internal_static_MotoDeviceDataResponse_fieldAccessorTable;
        }

        public static enum Error implements Internal.EnumLite, ProtocolMessageEnum {
            INVALID_ARGUMENTS(0, 0), REQUEST_PARSE_ERROR(1, 1), INTERNAL_ERROR(2, 2), DATA_NOT_FOUND(3, 3), ERROR_OK(4, 4);

            private final int index;
            private final int value;
            private static Internal.EnumLiteMap<Error> internalValueMap = new Internal.EnumLiteMap() {
                public GlobalCheckinService.MotoDeviceDataResponse.Error findValueByNumber(int number) {
                    return GlobalCheckinService.MotoDeviceDataResponse.Error.valueOf(number);
                }
            };
            private static final Error[] VALUES = {INVALID_ARGUMENTS, REQUEST_PARSE_ERROR, INTERNAL_ERROR, DATA_NOT_FOUND, ERROR_OK};

            public final int getNumber() {
                return this.value;
            }

            public static Error valueOf(int value) {
                switch (value) {
                    case 0:
                        return INVALID_ARGUMENTS;
                    case 1:
                        return REQUEST_PARSE_ERROR;
                    case 2:
                        return INTERNAL_ERROR;
                    case 3:
                        return DATA_NOT_FOUND;
                    case 4:
                        return ERROR_OK;
                }
                return null;
            }

            public static Internal.EnumLiteMap<Error> internalGetValueMap() {
                return internalValueMap;
            }

            public final Descriptors.EnumValueDescriptor getValueDescriptor() {
                return getDescriptor().getValues().get(this.index);
            }

            public final Descriptors.EnumDescriptor getDescriptorForType() {
                return getDescriptor();
            }

            public static final Descriptors.EnumDescriptor getDescriptor() {
                return GlobalCheckinService.MotoDeviceDataResponse.getDescriptor().getEnumTypes().get(0);
            }

            public static Error valueOf(Descriptors.EnumValueDescriptor desc) {
                if (desc.getType() != getDescriptor()) {
                    throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
                }
                return VALUES[desc.getIndex()];
            }

            private Error(int index, int value) {
                this.index = index;
                this.value = value;
            }

            static {
                GlobalCheckinService.getDescriptor();
            }
        }

        public static final int DATA_FIELD_NUMBER = 1;
        private boolean hasData;
        private ByteString data_ = ByteString.EMPTY;
        public static final int ERROR_FIELD_NUMBER = 2;
        private boolean hasError;
        private GlobalCheckinService.MotoDeviceDataResponse.Error error_;

        public boolean hasData() {
            return this.hasData;
        }

        public ByteString getData() {
            return this.data_;
        }

        public boolean hasError() {
            return this.hasError;
        }

        public GlobalCheckinService.MotoDeviceDataResponse.Error getError() {
            return this.error_;
        }

        private void initFields() {
            this.error_ = GlobalCheckinService.MotoDeviceDataResponse.Error.INVALID_ARGUMENTS;
        }

        public final boolean isInitialized() {
            if (!this.hasError) {
                return false;
            }
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if (hasData()) {
                output.writeBytes(1, getData());
            }
            if (hasError()) {
                output.writeEnum(2, getError().getNumber());
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) return size;
            int size2 = 0;
            if (hasData()) {
                size2 += CodedOutputStream.computeBytesSize(1, getData());
            }
            if (hasError()) {
                size2 += CodedOutputStream.computeEnumSize(2, getError().getNumber());
            }
            size2 += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size2;
            return size2;
        }

        public static MotoDeviceDataResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        public static MotoDeviceDataResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        public static MotoDeviceDataResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        public static MotoDeviceDataResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        public static MotoDeviceDataResponse parseFrom(InputStream input) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        public static MotoDeviceDataResponse parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        public static MotoDeviceDataResponse parseDelimitedFrom(InputStream input) throws IOException {
            Builder builder = newBuilder();
            if (!builder.mergeDelimitedFrom(input)) return null;
            return builder.buildParsed();
        }

        public static MotoDeviceDataResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            Builder builder = newBuilder();
            if (!builder.mergeDelimitedFrom(input, extensionRegistry)) return null;
            return builder.buildParsed();
        }

        public static MotoDeviceDataResponse parseFrom(CodedInputStream input) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        public static MotoDeviceDataResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(MotoDeviceDataResponse prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> {
            private MotoDeviceDataResponse result;

            private Builder() {
            }

            private static Builder create() {
                Builder builder = new Builder();
                builder.result = new MotoDeviceDataResponse();
                return builder;
            }

            protected MotoDeviceDataResponse internalGetResult() {
                return this.result;
            }

            public Builder clear() {
                if (this.result == null) {
                    throw new IllegalStateException("Cannot call clear() after build().");
                }
                this.result = new MotoDeviceDataResponse();
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(this.result);
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return MotoDeviceDataResponse.getDescriptor();
            }

            public MotoDeviceDataResponse getDefaultInstanceForType() {
                return MotoDeviceDataResponse.getDefaultInstance();
            }

            public boolean isInitialized() {
                return this.result.isInitialized();
            }

            public MotoDeviceDataResponse build() {
                if ((this.result != null) && (!isInitialized())) {
                    throw newUninitializedMessageException(this.result);
                }
                return buildPartial();
            }

            private MotoDeviceDataResponse buildParsed() throws InvalidProtocolBufferException {
                if (!isInitialized()) {
                    throw newUninitializedMessageException(this.result).asInvalidProtocolBufferException();
                }
                return buildPartial();
            }

            public MotoDeviceDataResponse buildPartial() {
                if (this.result == null) {
                    throw new IllegalStateException("build() has already been called on this Builder.");
                }
                MotoDeviceDataResponse returnMe = this.result;
                this.result = null;
                return returnMe;
            }

            public Builder mergeFrom(Message other) {
                if ((other instanceof MotoDeviceDataResponse)) {
                    return mergeFrom((MotoDeviceDataResponse) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(MotoDeviceDataResponse other) {
                if (other == MotoDeviceDataResponse.getDefaultInstance()) return this;
                if (other.hasData()) {
                    setData(other.getData());
                }
                if (other.hasError()) {
                    setError(other.getError());
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder(getUnknownFields());
                do {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            setUnknownFields(unknownFields.build());
                            return this;
                        default:
                            if (parseUnknownField(input, unknownFields, extensionRegistry, tag))
                                continue;
                            setUnknownFields(unknownFields.build());
                            return this;
                        case 10:
                            setData(input.readBytes());
                            break;
                        case 16:
                            int rawValue = input.readEnum();
                            GlobalCheckinService.MotoDeviceDataResponse.Error value = GlobalCheckinService.MotoDeviceDataResponse.Error.valueOf(rawValue);
                            if (value == null)
                                unknownFields.mergeVarintField(2, rawValue);
                            else
                                setError(value);
                    }
                }
                while (true);
            }

            public boolean hasData() {
                return this.result.hasData();
            }

            public ByteString getData() {
                return this.result.getData();
            }

            public Builder setData(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasData = true;
                this.result.data_ = value;
                return this;
            }

            public Builder clearData() {
                this.result.hasData = false;
                this.result.data_ = MotoDeviceDataResponse.getDefaultInstance().getData();
                return this;
            }

            public boolean hasError() {
                return this.result.hasError();
            }

            public GlobalCheckinService.MotoDeviceDataResponse.Error getError() {
                return this.result.getError();
            }

            public Builder setError(GlobalCheckinService.MotoDeviceDataResponse.Error value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasError = true;
                this.result.error_ = value;
                return this;
            }

            public Builder clearError() {
                this.result.hasError = false;
                this.result.error_ = GlobalCheckinService.MotoDeviceDataResponse.Error.INVALID_ARGUMENTS;
                return this;
            }
        }

        static {
            GlobalCheckinService.internalForceInit();
            defaultInstance.initFields();
        }
    }

    public static final class MotoDeviceDataRequest extends GeneratedMessage {
        private MotoDeviceDataRequest() {
            initFields();
        }

        private MotoDeviceDataRequest(boolean noInit) {
        }

        private static final MotoDeviceDataRequest defaultInstance = new MotoDeviceDataRequest(true);

        public static MotoDeviceDataRequest getDefaultInstance() {
            return defaultInstance;
        }

        public MotoDeviceDataRequest getDefaultInstanceForType() {
            return defaultInstance;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return GlobalCheckinService.internal_static_MotoDeviceDataRequest_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return GlobalCheckinService.internal_static_MotoDeviceDataRequest_fieldAccessorTable;
        }

        public static final int CHECKINFILEID_FIELD_NUMBER = 1;
        private boolean hasCheckinFileId;
        private String checkinFileId_ = "";

        public boolean hasCheckinFileId() {
            return this.hasCheckinFileId;
        }

        public String getCheckinFileId() {
            return this.checkinFileId_;
        }

        private void initFields() {
        }

        public final boolean isInitialized() {
            if (!this.hasCheckinFileId) {
                return false;
            }
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if (hasCheckinFileId()) {
                output.writeString(1, getCheckinFileId());
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) return size;
            int size2 = 0;
            if (hasCheckinFileId()) {
                size2 += CodedOutputStream.computeStringSize(1, getCheckinFileId());
            }
            size2 += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size2;
            return size2;
        }

        public static MotoDeviceDataRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        public static MotoDeviceDataRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        public static MotoDeviceDataRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        public static MotoDeviceDataRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        public static MotoDeviceDataRequest parseFrom(InputStream input) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        public static MotoDeviceDataRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        public static MotoDeviceDataRequest parseDelimitedFrom(InputStream input) throws IOException {
            Builder builder = newBuilder();
            if (!builder.mergeDelimitedFrom(input)) return null;
            return builder.buildParsed();
        }

        public static MotoDeviceDataRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            Builder builder = newBuilder();
            if (!builder.mergeDelimitedFrom(input, extensionRegistry)) return null;
            return builder.buildParsed();
        }

        public static MotoDeviceDataRequest parseFrom(CodedInputStream input) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        public static MotoDeviceDataRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(MotoDeviceDataRequest prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> {
            private MotoDeviceDataRequest result;

            private Builder() {
            }

            private static Builder create() {
                Builder builder = new Builder();
                builder.result = new MotoDeviceDataRequest();
                return builder;
            }

            protected MotoDeviceDataRequest internalGetResult() {
                return this.result;
            }

            public Builder clear() {
                if (this.result == null) {
                    throw new IllegalStateException("Cannot call clear() after build().");
                }
                this.result = new MotoDeviceDataRequest();
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(this.result);
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return MotoDeviceDataRequest.getDescriptor();
            }

            public MotoDeviceDataRequest getDefaultInstanceForType() {
                return MotoDeviceDataRequest.getDefaultInstance();
            }

            public boolean isInitialized() {
                return this.result.isInitialized();
            }

            public MotoDeviceDataRequest build() {
                if ((this.result != null) && (!isInitialized())) {
                    throw newUninitializedMessageException(this.result);
                }
                return buildPartial();
            }

            private MotoDeviceDataRequest buildParsed() throws InvalidProtocolBufferException {
                if (!isInitialized()) {
                    throw newUninitializedMessageException(this.result).asInvalidProtocolBufferException();
                }
                return buildPartial();
            }

            public MotoDeviceDataRequest buildPartial() {
                if (this.result == null) {
                    throw new IllegalStateException("build() has already been called on this Builder.");
                }
                MotoDeviceDataRequest returnMe = this.result;
                this.result = null;
                return returnMe;
            }

            public Builder mergeFrom(Message other) {
                if ((other instanceof MotoDeviceDataRequest)) {
                    return mergeFrom((MotoDeviceDataRequest) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(MotoDeviceDataRequest other) {
                if (other == MotoDeviceDataRequest.getDefaultInstance()) return this;
                if (other.hasCheckinFileId()) {
                    setCheckinFileId(other.getCheckinFileId());
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder(getUnknownFields());
                do {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            setUnknownFields(unknownFields.build());
                            return this;
                        default:
                            if (parseUnknownField(input, unknownFields, extensionRegistry, tag))
                                continue;
                            setUnknownFields(unknownFields.build());
                            return this;
                        case 10:
                    }
                    setCheckinFileId(input.readString());
                }
                while (true);
            }

            public boolean hasCheckinFileId() {
                return this.result.hasCheckinFileId();
            }

            public String getCheckinFileId() {
                return this.result.getCheckinFileId();
            }

            public Builder setCheckinFileId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasCheckinFileId = true;
                this.result.checkinFileId_ = value;
                return this;
            }

            public Builder clearCheckinFileId() {
                this.result.hasCheckinFileId = false;
                this.result.checkinFileId_ = MotoDeviceDataRequest.getDefaultInstance().getCheckinFileId();
                return this;
            }
        }

        static {
            GlobalCheckinService.internalForceInit();
            defaultInstance.initFields();
        }
    }

    public static final class MotoCheckinMetaData extends GeneratedMessage {
        private MotoCheckinMetaData() {
            initFields();
        }

        private MotoCheckinMetaData(boolean noInit) {
        }

        private static final MotoCheckinMetaData defaultInstance = new MotoCheckinMetaData(true);

        public static MotoCheckinMetaData getDefaultInstance() {
            return defaultInstance;
        }

        public MotoCheckinMetaData getDefaultInstanceForType() {
            return defaultInstance;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return GlobalCheckinService.internal_static_MotoCheckinMetaData_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return GlobalCheckinService.internal_static_MotoCheckinMetaData_fieldAccessorTable;
        }

        public static final int CHECKINFILEID_FIELD_NUMBER = 1;
        private boolean hasCheckinFileId;
        private String checkinFileId_ = "";
        public static final int METADATA_FIELD_NUMBER = 2;
        private boolean hasMetadata;
        private String metadata_ = "";

        public boolean hasCheckinFileId() {
            return this.hasCheckinFileId;
        }

        public String getCheckinFileId() {
            return this.checkinFileId_;
        }

        public boolean hasMetadata() {
            return this.hasMetadata;
        }

        public String getMetadata() {
            return this.metadata_;
        }

        private void initFields() {
        }

        public final boolean isInitialized() {
            if (!this.hasCheckinFileId) {
                return false;
            }
            if (!this.hasMetadata) {
                return false;
            }
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if (hasCheckinFileId()) {
                output.writeString(1, getCheckinFileId());
            }
            if (hasMetadata()) {
                output.writeString(2, getMetadata());
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) return size;
            int size2 = 0;
            if (hasCheckinFileId()) {
                size2 += CodedOutputStream.computeStringSize(1, getCheckinFileId());
            }
            if (hasMetadata()) {
                size2 += CodedOutputStream.computeStringSize(2, getMetadata());
            }
            size2 += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size2;
            return size2;
        }

        public static MotoCheckinMetaData parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        public static MotoCheckinMetaData parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        public static MotoCheckinMetaData parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        public static MotoCheckinMetaData parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        public static MotoCheckinMetaData parseFrom(InputStream input) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        public static MotoCheckinMetaData parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        public static MotoCheckinMetaData parseDelimitedFrom(InputStream input) throws IOException {
            Builder builder = newBuilder();
            if (!builder.mergeDelimitedFrom(input)) return null;
            return builder.buildParsed();
        }

        public static MotoCheckinMetaData parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            Builder builder = newBuilder();
            if (!builder.mergeDelimitedFrom(input, extensionRegistry)) return null;
            return builder.buildParsed();
        }

        public static MotoCheckinMetaData parseFrom(CodedInputStream input) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        public static MotoCheckinMetaData parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(MotoCheckinMetaData prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> {
            private MotoCheckinMetaData result;

            private Builder() {
            }

            private static Builder create() {
                Builder builder = new Builder();
                builder.result = new MotoCheckinMetaData();
                return builder;
            }

            protected MotoCheckinMetaData internalGetResult() {
                return this.result;
            }

            public Builder clear() {
                if (this.result == null) {
                    throw new IllegalStateException("Cannot call clear() after build().");
                }
                this.result = new MotoCheckinMetaData();
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(this.result);
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return MotoCheckinMetaData.getDescriptor();
            }

            public MotoCheckinMetaData getDefaultInstanceForType() {
                return MotoCheckinMetaData.getDefaultInstance();
            }

            public boolean isInitialized() {
                return this.result.isInitialized();
            }

            public MotoCheckinMetaData build() {
                if ((this.result != null) && (!isInitialized())) {
                    throw newUninitializedMessageException(this.result);
                }
                return buildPartial();
            }

            private MotoCheckinMetaData buildParsed() throws InvalidProtocolBufferException {
                if (!isInitialized()) {
                    throw newUninitializedMessageException(this.result).asInvalidProtocolBufferException();
                }
                return buildPartial();
            }

            public MotoCheckinMetaData buildPartial() {
                if (this.result == null) {
                    throw new IllegalStateException("build() has already been called on this Builder.");
                }
                MotoCheckinMetaData returnMe = this.result;
                this.result = null;
                return returnMe;
            }

            public Builder mergeFrom(Message other) {
                if ((other instanceof MotoCheckinMetaData)) {
                    return mergeFrom((MotoCheckinMetaData) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(MotoCheckinMetaData other) {
                if (other == MotoCheckinMetaData.getDefaultInstance()) return this;
                if (other.hasCheckinFileId()) {
                    setCheckinFileId(other.getCheckinFileId());
                }
                if (other.hasMetadata()) {
                    setMetadata(other.getMetadata());
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder(getUnknownFields());
                do {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            setUnknownFields(unknownFields.build());
                            return this;
                        default:
                            if (parseUnknownField(input, unknownFields, extensionRegistry, tag))
                                continue;
                            setUnknownFields(unknownFields.build());
                            return this;
                        case 10:
                            setCheckinFileId(input.readString());
                            break;
                        case 18:
                            setMetadata(input.readString());
                    }
                }
                while (true);
            }

            public boolean hasCheckinFileId() {
                return this.result.hasCheckinFileId();
            }

            public String getCheckinFileId() {
                return this.result.getCheckinFileId();
            }

            public Builder setCheckinFileId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasCheckinFileId = true;
                this.result.checkinFileId_ = value;
                return this;
            }

            public Builder clearCheckinFileId() {
                this.result.hasCheckinFileId = false;
                this.result.checkinFileId_ = MotoCheckinMetaData.getDefaultInstance().getCheckinFileId();
                return this;
            }

            public boolean hasMetadata() {
                return this.result.hasMetadata();
            }

            public String getMetadata() {
                return this.result.getMetadata();
            }

            public Builder setMetadata(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasMetadata = true;
                this.result.metadata_ = value;
                return this;
            }

            public Builder clearMetadata() {
                this.result.hasMetadata = false;
                this.result.metadata_ = MotoCheckinMetaData.getDefaultInstance().getMetadata();
                return this;
            }
        }

        static {
            GlobalCheckinService.internalForceInit();
            defaultInstance.initFields();
        }
    }

    public static final class MotoHistoricalDataResponse extends GeneratedMessage {
        private MotoHistoricalDataResponse() {
            initFields();
        }

        private MotoHistoricalDataResponse(boolean noInit) {
        }

        private static final MotoHistoricalDataResponse defaultInstance = new MotoHistoricalDataResponse(true);

        public static MotoHistoricalDataResponse getDefaultInstance() {
            return defaultInstance;
        }

        public MotoHistoricalDataResponse getDefaultInstanceForType() {
            return defaultInstance;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return GlobalCheckinService.internal_static_MotoHistoricalDataResponse_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return GlobalCheckinService.internal_static_MotoHistoricalDataResponse_fieldAccessorTable;
        }

        public static enum Error implements Internal.EnumLite, ProtocolMessageEnum {
            INVALID_ARGUMENTS(0, 0), REQUEST_PARSE_ERROR(1, 1), INTERNAL_ERROR(2, 2), ERROR_OK(3, 3);

            private final int index;
            private final int value;
            private static Internal.EnumLiteMap<Error> internalValueMap = new Internal.EnumLiteMap() {
                public GlobalCheckinService.MotoHistoricalDataResponse.Error findValueByNumber(int number) {
                    return GlobalCheckinService.MotoHistoricalDataResponse.Error.valueOf(number);
                }
            };
            private static final Error[] VALUES = {INVALID_ARGUMENTS, REQUEST_PARSE_ERROR, INTERNAL_ERROR, ERROR_OK};

            public final int getNumber() {
                return this.value;
            }

            public static Error valueOf(int value) {
                switch (value) {
                    case 0:
                        return INVALID_ARGUMENTS;
                    case 1:
                        return REQUEST_PARSE_ERROR;
                    case 2:
                        return INTERNAL_ERROR;
                    case 3:
                        return ERROR_OK;
                }
                return null;
            }

            public static Internal.EnumLiteMap<Error> internalGetValueMap() {
                return internalValueMap;
            }

            public final Descriptors.EnumValueDescriptor getValueDescriptor() {
                return getDescriptor().getValues().get(this.index);
            }

            public final Descriptors.EnumDescriptor getDescriptorForType() {
                return getDescriptor();
            }

            public static final Descriptors.EnumDescriptor getDescriptor() {
                return GlobalCheckinService.MotoHistoricalDataResponse.getDescriptor().getEnumTypes().get(0);
            }

            public static Error valueOf(Descriptors.EnumValueDescriptor desc) {
                if (desc.getType() != getDescriptor()) {
                    throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
                }
                return VALUES[desc.getIndex()];
            }

            private Error(int index, int value) {
                this.index = index;
                this.value = value;
            }

            static {
                GlobalCheckinService.getDescriptor();
            }
        }

        public static final int METADATARECORDS_FIELD_NUMBER = 1;
        private List<GlobalCheckinService.MotoCheckinMetaData> metaDataRecords_ = Collections.emptyList();
        public static final int MORE_FIELD_NUMBER = 2;
        private boolean hasMore;
        private boolean more_ = false;
        public static final int NEWSTARTRANGETIME_FIELD_NUMBER = 3;
        private boolean hasNewStartRangeTime;
        private long newStartRangeTime_ = 0L;
        public static final int NEWDURATION_FIELD_NUMBER = 4;
        private boolean hasNewDuration;
        private int newDuration_ = 0;
        public static final int ERROR_FIELD_NUMBER = 5;
        private boolean hasError;
        private GlobalCheckinService.MotoHistoricalDataResponse.Error error_;

        public List<GlobalCheckinService.MotoCheckinMetaData> getMetaDataRecordsList() {
            return this.metaDataRecords_;
        }

        public int getMetaDataRecordsCount() {
            return this.metaDataRecords_.size();
        }

        public GlobalCheckinService.MotoCheckinMetaData getMetaDataRecords(int index) {
            return this.metaDataRecords_.get(index);
        }

        public boolean hasMore() {
            return this.hasMore;
        }

        public boolean getMore() {
            return this.more_;
        }

        public boolean hasNewStartRangeTime() {
            return this.hasNewStartRangeTime;
        }

        public long getNewStartRangeTime() {
            return this.newStartRangeTime_;
        }

        public boolean hasNewDuration() {
            return this.hasNewDuration;
        }

        public int getNewDuration() {
            return this.newDuration_;
        }

        public boolean hasError() {
            return this.hasError;
        }

        public GlobalCheckinService.MotoHistoricalDataResponse.Error getError() {
            return this.error_;
        }

        private void initFields() {
            this.error_ = GlobalCheckinService.MotoHistoricalDataResponse.Error.INVALID_ARGUMENTS;
        }

        public final boolean isInitialized() {
            if (!this.hasError) {
                return false;
            }
            for (GlobalCheckinService.MotoCheckinMetaData element : getMetaDataRecordsList()) {
                if (!element.isInitialized()) {
                    return false;
                }
            }
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            for (GlobalCheckinService.MotoCheckinMetaData element : getMetaDataRecordsList()) {
                output.writeMessage(1, element);
            }
            if (hasMore()) {
                output.writeBool(2, getMore());
            }
            if (hasNewStartRangeTime()) {
                output.writeInt64(3, getNewStartRangeTime());
            }
            if (hasNewDuration()) {
                output.writeInt32(4, getNewDuration());
            }
            if (hasError()) {
                output.writeEnum(5, getError().getNumber());
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) return size;
            int size2 = 0;
            for (GlobalCheckinService.MotoCheckinMetaData element : getMetaDataRecordsList()) {
                size2 += CodedOutputStream.computeMessageSize(1, element);
            }
            if (hasMore()) {
                size2 += CodedOutputStream.computeBoolSize(2, getMore());
            }
            if (hasNewStartRangeTime()) {
                size2 += CodedOutputStream.computeInt64Size(3, getNewStartRangeTime());
            }
            if (hasNewDuration()) {
                size2 += CodedOutputStream.computeInt32Size(4, getNewDuration());
            }
            if (hasError()) {
                size2 += CodedOutputStream.computeEnumSize(5, getError().getNumber());
            }
            size2 += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size2;
            return size2;
        }

        public static MotoHistoricalDataResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        public static MotoHistoricalDataResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        public static MotoHistoricalDataResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        public static MotoHistoricalDataResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        public static MotoHistoricalDataResponse parseFrom(InputStream input) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        public static MotoHistoricalDataResponse parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        public static MotoHistoricalDataResponse parseDelimitedFrom(InputStream input) throws IOException {
            Builder builder = newBuilder();
            if (!builder.mergeDelimitedFrom(input)) return null;
            return builder.buildParsed();
        }

        public static MotoHistoricalDataResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            Builder builder = newBuilder();
            if (!builder.mergeDelimitedFrom(input, extensionRegistry)) return null;
            return builder.buildParsed();
        }

        public static MotoHistoricalDataResponse parseFrom(CodedInputStream input) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        public static MotoHistoricalDataResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(MotoHistoricalDataResponse prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> {
            private MotoHistoricalDataResponse result;

            private Builder() {
            }

            private static Builder create() {
                Builder builder = new Builder();
                builder.result = new MotoHistoricalDataResponse();
                return builder;
            }

            protected MotoHistoricalDataResponse internalGetResult() {
                return this.result;
            }

            public Builder clear() {
                if (this.result == null) {
                    throw new IllegalStateException("Cannot call clear() after build().");
                }
                this.result = new MotoHistoricalDataResponse();
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(this.result);
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return MotoHistoricalDataResponse.getDescriptor();
            }

            public MotoHistoricalDataResponse getDefaultInstanceForType() {
                return MotoHistoricalDataResponse.getDefaultInstance();
            }

            public boolean isInitialized() {
                return this.result.isInitialized();
            }

            public MotoHistoricalDataResponse build() {
                if ((this.result != null) && (!isInitialized())) {
                    throw newUninitializedMessageException(this.result);
                }
                return buildPartial();
            }

            private MotoHistoricalDataResponse buildParsed() throws InvalidProtocolBufferException {
                if (!isInitialized()) {
                    throw newUninitializedMessageException(this.result).asInvalidProtocolBufferException();
                }
                return buildPartial();
            }

            public MotoHistoricalDataResponse buildPartial() {
                if (this.result == null) {
                    throw new IllegalStateException("build() has already been called on this Builder.");
                }
                if (this.result.metaDataRecords_ != Collections.EMPTY_LIST) {
                    this.result.metaDataRecords_ = Collections.unmodifiableList(this.result.metaDataRecords_);
                }
                MotoHistoricalDataResponse returnMe = this.result;
                this.result = null;
                return returnMe;
            }

            public Builder mergeFrom(Message other) {
                if ((other instanceof MotoHistoricalDataResponse)) {
                    return mergeFrom((MotoHistoricalDataResponse) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(MotoHistoricalDataResponse other) {
                if (other == MotoHistoricalDataResponse.getDefaultInstance()) return this;
                if (!other.metaDataRecords_.isEmpty()) {
                    if (this.result.metaDataRecords_.isEmpty()) {
                        this.result.metaDataRecords_ = new ArrayList();
                    }
                    this.result.metaDataRecords_.addAll(other.metaDataRecords_);
                }
                if (other.hasMore()) {
                    setMore(other.getMore());
                }
                if (other.hasNewStartRangeTime()) {
                    setNewStartRangeTime(other.getNewStartRangeTime());
                }
                if (other.hasNewDuration()) {
                    setNewDuration(other.getNewDuration());
                }
                if (other.hasError()) {
                    setError(other.getError());
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder(getUnknownFields());
                do {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            setUnknownFields(unknownFields.build());
                            return this;
                        default:
                            if (parseUnknownField(input, unknownFields, extensionRegistry, tag))
                                continue;
                            setUnknownFields(unknownFields.build());
                            return this;
                        case 10:
                            GlobalCheckinService.MotoCheckinMetaData.Builder subBuilder = GlobalCheckinService.MotoCheckinMetaData.newBuilder();
                            input.readMessage(subBuilder, extensionRegistry);
                            addMetaDataRecords(subBuilder.buildPartial());
                            break;
                        case 16:
                            setMore(input.readBool());
                            break;
                        case 24:
                            setNewStartRangeTime(input.readInt64());
                            break;
                        case 32:
                            setNewDuration(input.readInt32());
                            break;
                        case 40:
                            int rawValue = input.readEnum();
                            GlobalCheckinService.MotoHistoricalDataResponse.Error value = GlobalCheckinService.MotoHistoricalDataResponse.Error.valueOf(rawValue);
                            if (value == null)
                                unknownFields.mergeVarintField(5, rawValue);
                            else
                                setError(value);
                    }
                }
                while (true);
            }

            public List<GlobalCheckinService.MotoCheckinMetaData> getMetaDataRecordsList() {
                return Collections.unmodifiableList(this.result.metaDataRecords_);
            }

            public int getMetaDataRecordsCount() {
                return this.result.getMetaDataRecordsCount();
            }

            public GlobalCheckinService.MotoCheckinMetaData getMetaDataRecords(int index) {
                return this.result.getMetaDataRecords(index);
            }

            public Builder setMetaDataRecords(int index, GlobalCheckinService.MotoCheckinMetaData value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.metaDataRecords_.set(index, value);
                return this;
            }

            public Builder setMetaDataRecords(int index, GlobalCheckinService.MotoCheckinMetaData.Builder builderForValue) {
                this.result.metaDataRecords_.set(index, builderForValue.build());
                return this;
            }

            public Builder addMetaDataRecords(GlobalCheckinService.MotoCheckinMetaData value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                if (this.result.metaDataRecords_.isEmpty()) {
                    this.result.metaDataRecords_ = new ArrayList();
                }
                this.result.metaDataRecords_.add(value);
                return this;
            }

            public Builder addMetaDataRecords(GlobalCheckinService.MotoCheckinMetaData.Builder builderForValue) {
                if (this.result.metaDataRecords_.isEmpty()) {
                    this.result.metaDataRecords_ = new ArrayList();
                }
                this.result.metaDataRecords_.add(builderForValue.build());
                return this;
            }

            public Builder addAllMetaDataRecords(Iterable<? extends GlobalCheckinService.MotoCheckinMetaData> values) {
                if (this.result.metaDataRecords_.isEmpty()) {
                    this.result.metaDataRecords_ = new ArrayList();
                }
                addAll(values, this.result.metaDataRecords_);
                return this;
            }

            public Builder clearMetaDataRecords() {
                this.result.metaDataRecords_ = Collections.emptyList();
                return this;
            }

            public boolean hasMore() {
                return this.result.hasMore();
            }

            public boolean getMore() {
                return this.result.getMore();
            }

            public Builder setMore(boolean value) {
                this.result.hasMore = true;
                this.result.more_ = value;
                return this;
            }

            public Builder clearMore() {
                this.result.hasMore = false;
                this.result.more_ = false;
                return this;
            }

            public boolean hasNewStartRangeTime() {
                return this.result.hasNewStartRangeTime();
            }

            public long getNewStartRangeTime() {
                return this.result.getNewStartRangeTime();
            }

            public Builder setNewStartRangeTime(long value) {
                this.result.hasNewStartRangeTime = true;
                this.result.newStartRangeTime_ = value;
                return this;
            }

            public Builder clearNewStartRangeTime() {
                this.result.hasNewStartRangeTime = false;
                this.result.newStartRangeTime_ = 0L;
                return this;
            }

            public boolean hasNewDuration() {
                return this.result.hasNewDuration();
            }

            public int getNewDuration() {
                return this.result.getNewDuration();
            }

            public Builder setNewDuration(int value) {
                this.result.hasNewDuration = true;
                this.result.newDuration_ = value;
                return this;
            }

            public Builder clearNewDuration() {
                this.result.hasNewDuration = false;
                this.result.newDuration_ = 0;
                return this;
            }

            public boolean hasError() {
                return this.result.hasError();
            }

            public GlobalCheckinService.MotoHistoricalDataResponse.Error getError() {
                return this.result.getError();
            }

            public Builder setError(GlobalCheckinService.MotoHistoricalDataResponse.Error value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasError = true;
                this.result.error_ = value;
                return this;
            }

            public Builder clearError() {
                this.result.hasError = false;
                this.result.error_ = GlobalCheckinService.MotoHistoricalDataResponse.Error.INVALID_ARGUMENTS;
                return this;
            }
        }

        static {
            GlobalCheckinService.internalForceInit();
            defaultInstance.initFields();
        }
    }

    public static final class MotoHistoricalDataRequest extends GeneratedMessage {
        private MotoHistoricalDataRequest() {
            initFields();
        }

        private MotoHistoricalDataRequest(boolean noInit) {
        }

        private static final MotoHistoricalDataRequest defaultInstance = new MotoHistoricalDataRequest(true);

        public static MotoHistoricalDataRequest getDefaultInstance() {
            return defaultInstance;
        }

        public MotoHistoricalDataRequest getDefaultInstanceForType() {
            return defaultInstance;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return GlobalCheckinService.internal_static_MotoHistoricalDataRequest_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return GlobalCheckinService.internal_static_MotoHistoricalDataRequest_fieldAccessorTable;
        }

        public static final int STARTRANGETIME_FIELD_NUMBER = 1;
        private boolean hasStartRangeTime;
        private long startRangeTime_ = 0L;
        public static final int DURATION_FIELD_NUMBER = 2;
        private boolean hasDuration;
        private int duration_ = 0;
        public static final int LOGTYPE_FIELD_NUMBER = 3;
        private boolean hasLogType;
        private String logType_ = "";
        public static final int DEVICETYPE_FIELD_NUMBER = 4;
        private boolean hasDeviceType;
        private CommonProtocol.DeviceType deviceType_;
        public static final int CHECKINTYPE_FIELD_NUMBER = 5;
        private boolean hasCheckinType;
        private CommonProtocol.CheckinType checkinType_;

        public boolean hasStartRangeTime() {
            return this.hasStartRangeTime;
        }

        public long getStartRangeTime() {
            return this.startRangeTime_;
        }

        public boolean hasDuration() {
            return this.hasDuration;
        }

        public int getDuration() {
            return this.duration_;
        }

        public boolean hasLogType() {
            return this.hasLogType;
        }

        public String getLogType() {
            return this.logType_;
        }

        public boolean hasDeviceType() {
            return this.hasDeviceType;
        }

        public CommonProtocol.DeviceType getDeviceType() {
            return this.deviceType_;
        }

        public boolean hasCheckinType() {
            return this.hasCheckinType;
        }

        public CommonProtocol.CheckinType getCheckinType() {
            return this.checkinType_;
        }

        private void initFields() {
            this.deviceType_ = CommonProtocol.DeviceType.DEVELOPMENT;
            this.checkinType_ = CommonProtocol.CheckinType.NORMAL;
        }

        public final boolean isInitialized() {
            if (!this.hasStartRangeTime) {
                return false;
            }
            if (!this.hasDuration) {
                return false;
            }
            if (!this.hasLogType) {
                return false;
            }
            if (!this.hasDeviceType) {
                return false;
            }
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if (hasStartRangeTime()) {
                output.writeInt64(1, getStartRangeTime());
            }
            if (hasDuration()) {
                output.writeInt32(2, getDuration());
            }
            if (hasLogType()) {
                output.writeString(3, getLogType());
            }
            if (hasDeviceType()) {
                output.writeEnum(4, getDeviceType().getNumber());
            }
            if (hasCheckinType()) {
                output.writeEnum(5, getCheckinType().getNumber());
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) return size;
            int size2 = 0;
            if (hasStartRangeTime()) {
                size2 += CodedOutputStream.computeInt64Size(1, getStartRangeTime());
            }
            if (hasDuration()) {
                size2 += CodedOutputStream.computeInt32Size(2, getDuration());
            }
            if (hasLogType()) {
                size2 += CodedOutputStream.computeStringSize(3, getLogType());
            }
            if (hasDeviceType()) {
                size2 += CodedOutputStream.computeEnumSize(4, getDeviceType().getNumber());
            }
            if (hasCheckinType()) {
                size2 += CodedOutputStream.computeEnumSize(5, getCheckinType().getNumber());
            }
            size2 += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size2;
            return size2;
        }

        public static MotoHistoricalDataRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        public static MotoHistoricalDataRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        public static MotoHistoricalDataRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        public static MotoHistoricalDataRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        public static MotoHistoricalDataRequest parseFrom(InputStream input) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        public static MotoHistoricalDataRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        public static MotoHistoricalDataRequest parseDelimitedFrom(InputStream input) throws IOException {
            Builder builder = newBuilder();
            if (!builder.mergeDelimitedFrom(input)) return null;
            return builder.buildParsed();
        }

        public static MotoHistoricalDataRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            Builder builder = newBuilder();
            if (!builder.mergeDelimitedFrom(input, extensionRegistry)) return null;
            return builder.buildParsed();
        }

        public static MotoHistoricalDataRequest parseFrom(CodedInputStream input) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        public static MotoHistoricalDataRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(MotoHistoricalDataRequest prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> {
            private MotoHistoricalDataRequest result;

            private Builder() {
            }

            private static Builder create() {
                Builder builder = new Builder();
                builder.result = new MotoHistoricalDataRequest();
                return builder;
            }

            protected MotoHistoricalDataRequest internalGetResult() {
                return this.result;
            }

            public Builder clear() {
                if (this.result == null) {
                    throw new IllegalStateException("Cannot call clear() after build().");
                }
                this.result = new MotoHistoricalDataRequest();
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(this.result);
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return MotoHistoricalDataRequest.getDescriptor();
            }

            public MotoHistoricalDataRequest getDefaultInstanceForType() {
                return MotoHistoricalDataRequest.getDefaultInstance();
            }

            public boolean isInitialized() {
                return this.result.isInitialized();
            }

            public MotoHistoricalDataRequest build() {
                if ((this.result != null) && (!isInitialized())) {
                    throw newUninitializedMessageException(this.result);
                }
                return buildPartial();
            }

            private MotoHistoricalDataRequest buildParsed() throws InvalidProtocolBufferException {
                if (!isInitialized()) {
                    throw newUninitializedMessageException(this.result).asInvalidProtocolBufferException();
                }
                return buildPartial();
            }

            public MotoHistoricalDataRequest buildPartial() {
                if (this.result == null) {
                    throw new IllegalStateException("build() has already been called on this Builder.");
                }
                MotoHistoricalDataRequest returnMe = this.result;
                this.result = null;
                return returnMe;
            }

            public Builder mergeFrom(Message other) {
                if ((other instanceof MotoHistoricalDataRequest)) {
                    return mergeFrom((MotoHistoricalDataRequest) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(MotoHistoricalDataRequest other) {
                if (other == MotoHistoricalDataRequest.getDefaultInstance()) return this;
                if (other.hasStartRangeTime()) {
                    setStartRangeTime(other.getStartRangeTime());
                }
                if (other.hasDuration()) {
                    setDuration(other.getDuration());
                }
                if (other.hasLogType()) {
                    setLogType(other.getLogType());
                }
                if (other.hasDeviceType()) {
                    setDeviceType(other.getDeviceType());
                }
                if (other.hasCheckinType()) {
                    setCheckinType(other.getCheckinType());
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder(getUnknownFields());
                do {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            setUnknownFields(unknownFields.build());
                            return this;
                        default:
                            if (parseUnknownField(input, unknownFields, extensionRegistry, tag))
                                continue;
                            setUnknownFields(unknownFields.build());
                            return this;
                        case 8:
                            setStartRangeTime(input.readInt64());
                            break;
                        case 16:
                            setDuration(input.readInt32());
                            break;
                        case 26:
                            setLogType(input.readString());
                            break;
                        case 32:
                            int rawValue = input.readEnum();
                            CommonProtocol.DeviceType value = CommonProtocol.DeviceType.valueOf(rawValue);
                            if (value == null)
                                unknownFields.mergeVarintField(4, rawValue);
                            else
                                setDeviceType(value);
                            break;
                        case 40:
                            int rawValue2 = input.readEnum();
                            CommonProtocol.CheckinType value2 = CommonProtocol.CheckinType.valueOf(rawValue2);
                            if (value2 == null)
                                unknownFields.mergeVarintField(5, rawValue2);
                            else
                                setCheckinType(value2);
                    }
                }
                while (true);
            }

            public boolean hasStartRangeTime() {
                return this.result.hasStartRangeTime();
            }

            public long getStartRangeTime() {
                return this.result.getStartRangeTime();
            }

            public Builder setStartRangeTime(long value) {
                this.result.hasStartRangeTime = true;
                this.result.startRangeTime_ = value;
                return this;
            }

            public Builder clearStartRangeTime() {
                this.result.hasStartRangeTime = false;
                this.result.startRangeTime_ = 0L;
                return this;
            }

            public boolean hasDuration() {
                return this.result.hasDuration();
            }

            public int getDuration() {
                return this.result.getDuration();
            }

            public Builder setDuration(int value) {
                this.result.hasDuration = true;
                this.result.duration_ = value;
                return this;
            }

            public Builder clearDuration() {
                this.result.hasDuration = false;
                this.result.duration_ = 0;
                return this;
            }

            public boolean hasLogType() {
                return this.result.hasLogType();
            }

            public String getLogType() {
                return this.result.getLogType();
            }

            public Builder setLogType(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasLogType = true;
                this.result.logType_ = value;
                return this;
            }

            public Builder clearLogType() {
                this.result.hasLogType = false;
                this.result.logType_ = MotoHistoricalDataRequest.getDefaultInstance().getLogType();
                return this;
            }

            public boolean hasDeviceType() {
                return this.result.hasDeviceType();
            }

            public CommonProtocol.DeviceType getDeviceType() {
                return this.result.getDeviceType();
            }

            public Builder setDeviceType(CommonProtocol.DeviceType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasDeviceType = true;
                this.result.deviceType_ = value;
                return this;
            }

            public Builder clearDeviceType() {
                this.result.hasDeviceType = false;
                this.result.deviceType_ = CommonProtocol.DeviceType.DEVELOPMENT;
                return this;
            }

            public boolean hasCheckinType() {
                return this.result.hasCheckinType();
            }

            public CommonProtocol.CheckinType getCheckinType() {
                return this.result.getCheckinType();
            }

            public Builder setCheckinType(CommonProtocol.CheckinType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasCheckinType = true;
                this.result.checkinType_ = value;
                return this;
            }

            public Builder clearCheckinType() {
                this.result.hasCheckinType = false;
                this.result.checkinType_ = CommonProtocol.CheckinType.NORMAL;
                return this;
            }
        }

        static {
            GlobalCheckinService.internalForceInit();
            defaultInstance.initFields();
        }
    }

    public static final class MotoLogRecord extends GeneratedMessage {
        private MotoLogRecord() {
            initFields();
        }

        private MotoLogRecord(boolean noInit) {
        }

        private static final MotoLogRecord defaultInstance = new MotoLogRecord(true);

        public static MotoLogRecord getDefaultInstance() {
            return defaultInstance;
        }

        public MotoLogRecord getDefaultInstanceForType() {
            return defaultInstance;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return GlobalCheckinService.internal_static_MotoLogRecord_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return GlobalCheckinService.internal_static_MotoLogRecord_fieldAccessorTable;
        }

        public static final int DATA_FIELD_NUMBER = 1;
        private boolean hasData;
        private ByteString data_ = ByteString.EMPTY;
        public static final int LOGTYPE_FIELD_NUMBER = 2;
        private boolean hasLogType;
        private String logType_ = "";
        public static final int DEVICETYPE_FIELD_NUMBER = 3;
        private boolean hasDeviceType;
        private CommonProtocol.DeviceType deviceType_;
        public static final int CHECKINTYPE_FIELD_NUMBER = 4;
        private boolean hasCheckinType;
        private CommonProtocol.CheckinType checkinType_;
        public static final int METADATA_FIELD_NUMBER = 5;
        private boolean hasMetadata;
        private String metadata_ = "";

        public boolean hasData() {
            return this.hasData;
        }

        public ByteString getData() {
            return this.data_;
        }

        public boolean hasLogType() {
            return this.hasLogType;
        }

        public String getLogType() {
            return this.logType_;
        }

        public boolean hasDeviceType() {
            return this.hasDeviceType;
        }

        public CommonProtocol.DeviceType getDeviceType() {
            return this.deviceType_;
        }

        public boolean hasCheckinType() {
            return this.hasCheckinType;
        }

        public CommonProtocol.CheckinType getCheckinType() {
            return this.checkinType_;
        }

        public boolean hasMetadata() {
            return this.hasMetadata;
        }

        public String getMetadata() {
            return this.metadata_;
        }

        private void initFields() {
            this.deviceType_ = CommonProtocol.DeviceType.DEVELOPMENT;
            this.checkinType_ = CommonProtocol.CheckinType.NORMAL;
        }

        public final boolean isInitialized() {
            if (!this.hasData) {
                return false;
            }
            if (!this.hasLogType) {
                return false;
            }
            if (!this.hasDeviceType) {
                return false;
            }
            if (!this.hasCheckinType) {
                return false;
            }
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if (hasData()) {
                output.writeBytes(1, getData());
            }
            if (hasLogType()) {
                output.writeString(2, getLogType());
            }
            if (hasDeviceType()) {
                output.writeEnum(3, getDeviceType().getNumber());
            }
            if (hasCheckinType()) {
                output.writeEnum(4, getCheckinType().getNumber());
            }
            if (hasMetadata()) {
                output.writeString(5, getMetadata());
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) return size;
            int size2 = 0;
            if (hasData()) {
                size2 += CodedOutputStream.computeBytesSize(1, getData());
            }
            if (hasLogType()) {
                size2 += CodedOutputStream.computeStringSize(2, getLogType());
            }
            if (hasDeviceType()) {
                size2 += CodedOutputStream.computeEnumSize(3, getDeviceType().getNumber());
            }
            if (hasCheckinType()) {
                size2 += CodedOutputStream.computeEnumSize(4, getCheckinType().getNumber());
            }
            if (hasMetadata()) {
                size2 += CodedOutputStream.computeStringSize(5, getMetadata());
            }
            size2 += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size2;
            return size2;
        }

        public static MotoLogRecord parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        public static MotoLogRecord parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        public static MotoLogRecord parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        public static MotoLogRecord parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        public static MotoLogRecord parseFrom(InputStream input) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        public static MotoLogRecord parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        public static MotoLogRecord parseDelimitedFrom(InputStream input) throws IOException {
            Builder builder = newBuilder();
            if (!builder.mergeDelimitedFrom(input)) return null;
            return builder.buildParsed();
        }

        public static MotoLogRecord parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            Builder builder = newBuilder();
            if (!builder.mergeDelimitedFrom(input, extensionRegistry)) return null;
            return builder.buildParsed();
        }

        public static MotoLogRecord parseFrom(CodedInputStream input) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        public static MotoLogRecord parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(MotoLogRecord prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> {
            private MotoLogRecord result;

            private Builder() {
            }

            private static Builder create() {
                Builder builder = new Builder();
                builder.result = new MotoLogRecord();
                return builder;
            }

            protected MotoLogRecord internalGetResult() {
                return this.result;
            }

            public Builder clear() {
                if (this.result == null) {
                    throw new IllegalStateException("Cannot call clear() after build().");
                }
                this.result = new MotoLogRecord();
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(this.result);
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return MotoLogRecord.getDescriptor();
            }

            public MotoLogRecord getDefaultInstanceForType() {
                return MotoLogRecord.getDefaultInstance();
            }

            public boolean isInitialized() {
                return this.result.isInitialized();
            }

            public MotoLogRecord build() {
                if ((this.result != null) && (!isInitialized())) {
                    throw newUninitializedMessageException(this.result);
                }
                return buildPartial();
            }

            private MotoLogRecord buildParsed() throws InvalidProtocolBufferException {
                if (!isInitialized()) {
                    throw newUninitializedMessageException(this.result).asInvalidProtocolBufferException();
                }
                return buildPartial();
            }

            public MotoLogRecord buildPartial() {
                if (this.result == null) {
                    throw new IllegalStateException("build() has already been called on this Builder.");
                }
                MotoLogRecord returnMe = this.result;
                this.result = null;
                return returnMe;
            }

            public Builder mergeFrom(Message other) {
                if ((other instanceof MotoLogRecord)) {
                    return mergeFrom((MotoLogRecord) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(MotoLogRecord other) {
                if (other == MotoLogRecord.getDefaultInstance()) return this;
                if (other.hasData()) {
                    setData(other.getData());
                }
                if (other.hasLogType()) {
                    setLogType(other.getLogType());
                }
                if (other.hasDeviceType()) {
                    setDeviceType(other.getDeviceType());
                }
                if (other.hasCheckinType()) {
                    setCheckinType(other.getCheckinType());
                }
                if (other.hasMetadata()) {
                    setMetadata(other.getMetadata());
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder(getUnknownFields());
                do {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            setUnknownFields(unknownFields.build());
                            return this;
                        default:
                            if (parseUnknownField(input, unknownFields, extensionRegistry, tag))
                                continue;
                            setUnknownFields(unknownFields.build());
                            return this;
                        case 10:
                            setData(input.readBytes());
                            break;
                        case 18:
                            setLogType(input.readString());
                            break;
                        case 24:
                            int rawValue = input.readEnum();
                            CommonProtocol.DeviceType value = CommonProtocol.DeviceType.valueOf(rawValue);
                            if (value == null)
                                unknownFields.mergeVarintField(3, rawValue);
                            else
                                setDeviceType(value);
                            break;
                        case 32:
                            int rawValue2 = input.readEnum();
                            CommonProtocol.CheckinType value2 = CommonProtocol.CheckinType.valueOf(rawValue2);
                            if (value2 == null)
                                unknownFields.mergeVarintField(4, rawValue2);
                            else
                                setCheckinType(value2);
                            break;
                        case 42:
                            setMetadata(input.readString());
                    }
                }
                while (true);
            }

            public boolean hasData() {
                return this.result.hasData();
            }

            public ByteString getData() {
                return this.result.getData();
            }

            public Builder setData(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasData = true;
                this.result.data_ = value;
                return this;
            }

            public Builder clearData() {
                this.result.hasData = false;
                this.result.data_ = MotoLogRecord.getDefaultInstance().getData();
                return this;
            }

            public boolean hasLogType() {
                return this.result.hasLogType();
            }

            public String getLogType() {
                return this.result.getLogType();
            }

            public Builder setLogType(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasLogType = true;
                this.result.logType_ = value;
                return this;
            }

            public Builder clearLogType() {
                this.result.hasLogType = false;
                this.result.logType_ = MotoLogRecord.getDefaultInstance().getLogType();
                return this;
            }

            public boolean hasDeviceType() {
                return this.result.hasDeviceType();
            }

            public CommonProtocol.DeviceType getDeviceType() {
                return this.result.getDeviceType();
            }

            public Builder setDeviceType(CommonProtocol.DeviceType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasDeviceType = true;
                this.result.deviceType_ = value;
                return this;
            }

            public Builder clearDeviceType() {
                this.result.hasDeviceType = false;
                this.result.deviceType_ = CommonProtocol.DeviceType.DEVELOPMENT;
                return this;
            }

            public boolean hasCheckinType() {
                return this.result.hasCheckinType();
            }

            public CommonProtocol.CheckinType getCheckinType() {
                return this.result.getCheckinType();
            }

            public Builder setCheckinType(CommonProtocol.CheckinType value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasCheckinType = true;
                this.result.checkinType_ = value;
                return this;
            }

            public Builder clearCheckinType() {
                this.result.hasCheckinType = false;
                this.result.checkinType_ = CommonProtocol.CheckinType.NORMAL;
                return this;
            }

            public boolean hasMetadata() {
                return this.result.hasMetadata();
            }

            public String getMetadata() {
                return this.result.getMetadata();
            }

            public Builder setMetadata(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasMetadata = true;
                this.result.metadata_ = value;
                return this;
            }

            public Builder clearMetadata() {
                this.result.hasMetadata = false;
                this.result.metadata_ = MotoLogRecord.getDefaultInstance().getMetadata();
                return this;
            }
        }

        static {
            GlobalCheckinService.internalForceInit();
            defaultInstance.initFields();
        }
    }

    public static final class MotoStoreDataResponse extends GeneratedMessage {
        private MotoStoreDataResponse() {
            initFields();
        }

        private MotoStoreDataResponse(boolean noInit) {
        }

        private static final MotoStoreDataResponse defaultInstance = new MotoStoreDataResponse(true);

        public static MotoStoreDataResponse getDefaultInstance() {
            return defaultInstance;
        }

        public MotoStoreDataResponse getDefaultInstanceForType() {
            return defaultInstance;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return GlobalCheckinService.internal_static_MotoStoreDataResponse_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return GlobalCheckinService.internal_static_MotoStoreDataResponse_fieldAccessorTable;
        }

        public static enum Error implements Internal.EnumLite, ProtocolMessageEnum {
            INVALID_ARGUMENTS(0, 0), REQUEST_PARSE_ERROR(1, 1), INTERNAL_ERROR(2, 2), ERROR_OK(3, 3);

            private final int index;
            private final int value;
            private static Internal.EnumLiteMap<Error> internalValueMap = new Internal.EnumLiteMap() {
                public GlobalCheckinService.MotoStoreDataResponse.Error findValueByNumber(int number) {
                    return GlobalCheckinService.MotoStoreDataResponse.Error.valueOf(number);
                }
            };
            private static final Error[] VALUES = {INVALID_ARGUMENTS, REQUEST_PARSE_ERROR, INTERNAL_ERROR, ERROR_OK};

            public final int getNumber() {
                return this.value;
            }

            public static Error valueOf(int value) {
                switch (value) {
                    case 0:
                        return INVALID_ARGUMENTS;
                    case 1:
                        return REQUEST_PARSE_ERROR;
                    case 2:
                        return INTERNAL_ERROR;
                    case 3:
                        return ERROR_OK;
                }
                return null;
            }

            public static Internal.EnumLiteMap<Error> internalGetValueMap() {
                return internalValueMap;
            }

            public final Descriptors.EnumValueDescriptor getValueDescriptor() {
                return getDescriptor().getValues().get(this.index);
            }

            public final Descriptors.EnumDescriptor getDescriptorForType() {
                return getDescriptor();
            }

            public static final Descriptors.EnumDescriptor getDescriptor() {
                return GlobalCheckinService.MotoStoreDataResponse.getDescriptor().getEnumTypes().get(0);
            }

            public static Error valueOf(Descriptors.EnumValueDescriptor desc) {
                if (desc.getType() != getDescriptor()) {
                    throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
                }
                return VALUES[desc.getIndex()];
            }

            private Error(int index, int value) {
                this.index = index;
                this.value = value;
            }

            static {
                GlobalCheckinService.getDescriptor();
            }
        }

        public static final int CHECKINFILEID_FIELD_NUMBER = 1;
        private boolean hasCheckinFileId;
        private String checkinFileId_ = "";
        public static final int ERROR_FIELD_NUMBER = 2;
        private boolean hasError;
        private GlobalCheckinService.MotoStoreDataResponse.Error error_;

        public boolean hasCheckinFileId() {
            return this.hasCheckinFileId;
        }

        public String getCheckinFileId() {
            return this.checkinFileId_;
        }

        public boolean hasError() {
            return this.hasError;
        }

        public GlobalCheckinService.MotoStoreDataResponse.Error getError() {
            return this.error_;
        }

        private void initFields() {
            this.error_ = GlobalCheckinService.MotoStoreDataResponse.Error.INVALID_ARGUMENTS;
        }

        public final boolean isInitialized() {
            if (!this.hasError) {
                return false;
            }
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if (hasCheckinFileId()) {
                output.writeString(1, getCheckinFileId());
            }
            if (hasError()) {
                output.writeEnum(2, getError().getNumber());
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) return size;
            int size2 = 0;
            if (hasCheckinFileId()) {
                size2 += CodedOutputStream.computeStringSize(1, getCheckinFileId());
            }
            if (hasError()) {
                size2 += CodedOutputStream.computeEnumSize(2, getError().getNumber());
            }
            size2 += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size2;
            return size2;
        }

        public static MotoStoreDataResponse parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        public static MotoStoreDataResponse parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        public static MotoStoreDataResponse parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        public static MotoStoreDataResponse parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        public static MotoStoreDataResponse parseFrom(InputStream input) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        public static MotoStoreDataResponse parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        public static MotoStoreDataResponse parseDelimitedFrom(InputStream input) throws IOException {
            Builder builder = newBuilder();
            if (!builder.mergeDelimitedFrom(input)) return null;
            return builder.buildParsed();
        }

        public static MotoStoreDataResponse parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            Builder builder = newBuilder();
            if (!builder.mergeDelimitedFrom(input, extensionRegistry)) return null;
            return builder.buildParsed();
        }

        public static MotoStoreDataResponse parseFrom(CodedInputStream input) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        public static MotoStoreDataResponse parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(MotoStoreDataResponse prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> {
            private MotoStoreDataResponse result;

            private Builder() {
            }

            private static Builder create() {
                Builder builder = new Builder();
                builder.result = new MotoStoreDataResponse();
                return builder;
            }

            protected MotoStoreDataResponse internalGetResult() {
                return this.result;
            }

            public Builder clear() {
                if (this.result == null) {
                    throw new IllegalStateException("Cannot call clear() after build().");
                }
                this.result = new MotoStoreDataResponse();
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(this.result);
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return MotoStoreDataResponse.getDescriptor();
            }

            public MotoStoreDataResponse getDefaultInstanceForType() {
                return MotoStoreDataResponse.getDefaultInstance();
            }

            public boolean isInitialized() {
                return this.result.isInitialized();
            }

            public MotoStoreDataResponse build() {
                if ((this.result != null) && (!isInitialized())) {
                    throw newUninitializedMessageException(this.result);
                }
                return buildPartial();
            }

            private MotoStoreDataResponse buildParsed() throws InvalidProtocolBufferException {
                if (!isInitialized()) {
                    throw newUninitializedMessageException(this.result).asInvalidProtocolBufferException();
                }
                return buildPartial();
            }

            public MotoStoreDataResponse buildPartial() {
                if (this.result == null) {
                    throw new IllegalStateException("build() has already been called on this Builder.");
                }
                MotoStoreDataResponse returnMe = this.result;
                this.result = null;
                return returnMe;
            }

            public Builder mergeFrom(Message other) {
                if ((other instanceof MotoStoreDataResponse)) {
                    return mergeFrom((MotoStoreDataResponse) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(MotoStoreDataResponse other) {
                if (other == MotoStoreDataResponse.getDefaultInstance()) return this;
                if (other.hasCheckinFileId()) {
                    setCheckinFileId(other.getCheckinFileId());
                }
                if (other.hasError()) {
                    setError(other.getError());
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder(getUnknownFields());
                do {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            setUnknownFields(unknownFields.build());
                            return this;
                        default:
                            if (parseUnknownField(input, unknownFields, extensionRegistry, tag))
                                continue;
                            setUnknownFields(unknownFields.build());
                            return this;
                        case 10:
                            setCheckinFileId(input.readString());
                            break;
                        case 16:
                            int rawValue = input.readEnum();
                            GlobalCheckinService.MotoStoreDataResponse.Error value = GlobalCheckinService.MotoStoreDataResponse.Error.valueOf(rawValue);
                            if (value == null)
                                unknownFields.mergeVarintField(2, rawValue);
                            else
                                setError(value);
                    }
                }
                while (true);
            }

            public boolean hasCheckinFileId() {
                return this.result.hasCheckinFileId();
            }

            public String getCheckinFileId() {
                return this.result.getCheckinFileId();
            }

            public Builder setCheckinFileId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasCheckinFileId = true;
                this.result.checkinFileId_ = value;
                return this;
            }

            public Builder clearCheckinFileId() {
                this.result.hasCheckinFileId = false;
                this.result.checkinFileId_ = MotoStoreDataResponse.getDefaultInstance().getCheckinFileId();
                return this;
            }

            public boolean hasError() {
                return this.result.hasError();
            }

            public GlobalCheckinService.MotoStoreDataResponse.Error getError() {
                return this.result.getError();
            }

            public Builder setError(GlobalCheckinService.MotoStoreDataResponse.Error value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasError = true;
                this.result.error_ = value;
                return this;
            }

            public Builder clearError() {
                this.result.hasError = false;
                this.result.error_ = GlobalCheckinService.MotoStoreDataResponse.Error.INVALID_ARGUMENTS;
                return this;
            }
        }

        static {
            GlobalCheckinService.internalForceInit();
            defaultInstance.initFields();
        }
    }

    public static final class MotoStoreDataRequest extends GeneratedMessage {
        private MotoStoreDataRequest() {
            initFields();
        }

        private MotoStoreDataRequest(boolean noInit) {
        }

        private static final MotoStoreDataRequest defaultInstance = new MotoStoreDataRequest(true);

        public static MotoStoreDataRequest getDefaultInstance() {
            return defaultInstance;
        }

        public MotoStoreDataRequest getDefaultInstanceForType() {
            return defaultInstance;
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return GlobalCheckinService.internal_static_MotoStoreDataRequest_descriptor;
        }

        protected FieldAccessorTable internalGetFieldAccessorTable() {
            return GlobalCheckinService.internal_static_MotoStoreDataRequest_fieldAccessorTable;
        }

        public static final int GLOBALDEVICEID_FIELD_NUMBER = 1;
        private boolean hasGlobalDeviceId;
        private String globalDeviceId_ = "";
        public static final int RECORD_FIELD_NUMBER = 2;
        private boolean hasRecord;
        private GlobalCheckinService.MotoLogRecord record_;

        public boolean hasGlobalDeviceId() {
            return this.hasGlobalDeviceId;
        }

        public String getGlobalDeviceId() {
            return this.globalDeviceId_;
        }

        public boolean hasRecord() {
            return this.hasRecord;
        }

        public GlobalCheckinService.MotoLogRecord getRecord() {
            return this.record_;
        }

        private void initFields() {
            this.record_ = GlobalCheckinService.MotoLogRecord.getDefaultInstance();
        }

        public final boolean isInitialized() {
            if (!this.hasGlobalDeviceId) {
                return false;
            }
            if (!this.hasRecord) {
                return false;
            }
            if (!getRecord().isInitialized()) {
                return false;
            }
            return true;
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            getSerializedSize();
            if (hasGlobalDeviceId()) {
                output.writeString(1, getGlobalDeviceId());
            }
            if (hasRecord()) {
                output.writeMessage(2, getRecord());
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) return size;
            int size2 = 0;
            if (hasGlobalDeviceId()) {
                size2 += CodedOutputStream.computeStringSize(1, getGlobalDeviceId());
            }
            if (hasRecord()) {
                size2 += CodedOutputStream.computeMessageSize(2, getRecord());
            }
            size2 += getUnknownFields().getSerializedSize();
            this.memoizedSerializedSize = size2;
            return size2;
        }

        public static MotoStoreDataRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        public static MotoStoreDataRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        public static MotoStoreDataRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data)).buildParsed();
        }

        public static MotoStoreDataRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return ((Builder) newBuilder().mergeFrom(data, extensionRegistry)).buildParsed();
        }

        public static MotoStoreDataRequest parseFrom(InputStream input) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        public static MotoStoreDataRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        public static MotoStoreDataRequest parseDelimitedFrom(InputStream input) throws IOException {
            Builder builder = newBuilder();
            if (!builder.mergeDelimitedFrom(input)) return null;
            return builder.buildParsed();
        }

        public static MotoStoreDataRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            Builder builder = newBuilder();
            if (!builder.mergeDelimitedFrom(input, extensionRegistry)) return null;
            return builder.buildParsed();
        }

        public static MotoStoreDataRequest parseFrom(CodedInputStream input) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input)).buildParsed();
        }

        public static MotoStoreDataRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return ((Builder) newBuilder().mergeFrom(input, extensionRegistry)).buildParsed();
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(MotoStoreDataRequest prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> {
            private MotoStoreDataRequest result;

            private Builder() {
            }

            private static Builder create() {
                Builder builder = new Builder();
                builder.result = new MotoStoreDataRequest();
                return builder;
            }

            protected MotoStoreDataRequest internalGetResult() {
                return this.result;
            }

            public Builder clear() {
                if (this.result == null) {
                    throw new IllegalStateException("Cannot call clear() after build().");
                }
                this.result = new MotoStoreDataRequest();
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(this.result);
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return MotoStoreDataRequest.getDescriptor();
            }

            public MotoStoreDataRequest getDefaultInstanceForType() {
                return MotoStoreDataRequest.getDefaultInstance();
            }

            public boolean isInitialized() {
                return this.result.isInitialized();
            }

            public MotoStoreDataRequest build() {
                if ((this.result != null) && (!isInitialized())) {
                    throw newUninitializedMessageException(this.result);
                }
                return buildPartial();
            }

            private MotoStoreDataRequest buildParsed() throws InvalidProtocolBufferException {
                if (!isInitialized()) {
                    throw newUninitializedMessageException(this.result).asInvalidProtocolBufferException();
                }
                return buildPartial();
            }

            public MotoStoreDataRequest buildPartial() {
                if (this.result == null) {
                    throw new IllegalStateException("build() has already been called on this Builder.");
                }
                MotoStoreDataRequest returnMe = this.result;
                this.result = null;
                return returnMe;
            }

            public Builder mergeFrom(Message other) {
                if ((other instanceof MotoStoreDataRequest)) {
                    return mergeFrom((MotoStoreDataRequest) other);
                }
                super.mergeFrom(other);
                return this;
            }

            public Builder mergeFrom(MotoStoreDataRequest other) {
                if (other == MotoStoreDataRequest.getDefaultInstance()) return this;
                if (other.hasGlobalDeviceId()) {
                    setGlobalDeviceId(other.getGlobalDeviceId());
                }
                if (other.hasRecord()) {
                    mergeRecord(other.getRecord());
                }
                mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder(getUnknownFields());
                do {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            setUnknownFields(unknownFields.build());
                            return this;
                        default:
                            if (parseUnknownField(input, unknownFields, extensionRegistry, tag))
                                continue;
                            setUnknownFields(unknownFields.build());
                            return this;
                        case 10:
                            setGlobalDeviceId(input.readString());
                            break;
                        case 18:
                            GlobalCheckinService.MotoLogRecord.Builder subBuilder = GlobalCheckinService.MotoLogRecord.newBuilder();
                            if (hasRecord()) {
                                subBuilder.mergeFrom(getRecord());
                            }
                            input.readMessage(subBuilder, extensionRegistry);
                            setRecord(subBuilder.buildPartial());
                    }
                }
                while (true);
            }

            public boolean hasGlobalDeviceId() {
                return this.result.hasGlobalDeviceId();
            }

            public String getGlobalDeviceId() {
                return this.result.getGlobalDeviceId();
            }

            public Builder setGlobalDeviceId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasGlobalDeviceId = true;
                this.result.globalDeviceId_ = value;
                return this;
            }

            public Builder clearGlobalDeviceId() {
                this.result.hasGlobalDeviceId = false;
                this.result.globalDeviceId_ = MotoStoreDataRequest.getDefaultInstance().getGlobalDeviceId();
                return this;
            }

            public boolean hasRecord() {
                return this.result.hasRecord();
            }

            public GlobalCheckinService.MotoLogRecord getRecord() {
                return this.result.getRecord();
            }

            public Builder setRecord(GlobalCheckinService.MotoLogRecord value) {
                if (value == null) {
                    throw new NullPointerException();
                }
                this.result.hasRecord = true;
                this.result.record_ = value;
                return this;
            }

            public Builder setRecord(GlobalCheckinService.MotoLogRecord.Builder builderForValue) {
                this.result.hasRecord = true;
                this.result.record_ = builderForValue.build();
                return this;
            }

            public Builder mergeRecord(GlobalCheckinService.MotoLogRecord value) {
                if ((this.result.hasRecord()) && (this.result.record_ != GlobalCheckinService.MotoLogRecord.getDefaultInstance())) {
                    this.result.record_ = GlobalCheckinService.MotoLogRecord.newBuilder(this.result.record_).mergeFrom(value).buildPartial();
                } else {
                    this.result.record_ = value;
                }
                this.result.hasRecord = true;
                return this;
            }

            public Builder clearRecord() {
                this.result.hasRecord = false;
                this.result.record_ = GlobalCheckinService.MotoLogRecord.getDefaultInstance();
                return this;
            }
        }

        static {
            GlobalCheckinService.internalForceInit();
            defaultInstance.initFields();
        }
    }
}
