/*
 * Protocol Buffers message PostingList with one repeated int32 field number 1, a list of integers,
 * plus the descriptor plumbing the protobuf runtime needs for reflection. A message is immutable
 * once built. It is read either through the parsing constructor, which PARSER and every parseFrom
 * overload reach, or assembled with Builder, which copies its list on first change and hands it to
 * the message on build. The static block at the bottom builds the file descriptor and fills the
 * descriptor and accessor-table fields. getDescriptor and internalGetFieldAccessorTable read those
 * fields, so that block must have run before reflection is used.
 */
package org.welbevik.store.protobuf;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.util.Collections;
import java.util.List;

/**
 * Holder only; the private constructor keeps it from being instantiated.
 */
public final class DynamicTagPostingList {
    private DynamicTagPostingList() {
    }

    /**
     * Empty because the schema declares no extensions, so there is nothing to add to the registry.
     */
    public static void registerAllExtensions(
            ExtensionRegistry registry) {
    }

    /**
     * Read-only view shared by the message and its Builder, so callers can read the integer list
     * from either one.
     */
    public interface PostingListOrBuilder extends MessageOrBuilder {

        // repeated int32 postingList = 1;
        /**
         * <code>repeated int32 postingList = 1;</code>
         */
        java.util.List<Integer> getPostingListList();

        /**
         * <code>repeated int32 postingList = 1;</code>
         */
        int getPostingListCount();

        /**
         * <code>repeated int32 postingList = 1;</code>
         */
        int getPostingList(int index);
    }

    /**
     * Protobuf type {@code PostingList}
     */
    public static final class PostingList extends
            GeneratedMessage
            implements PostingListOrBuilder {
        // Use PostingList.newBuilder() to construct.
        private PostingList(GeneratedMessage.Builder<?> builder) {
            // Keeps unknown fields collected by the builder so they survive into the built message
            // and are written back out by writeTo.
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        /**
         * Used only for the default instance; the flag is ignored and the list is set afterwards
         * by initFields in the static block.
         */
        private PostingList(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        /**
         * Shared empty message; Builder.mergeFrom compares against it by identity to skip merging
         * it.
         */
        private static final PostingList defaultInstance;

        public static PostingList getDefaultInstance() {
            return defaultInstance;
        }

        public PostingList getDefaultInstanceForType() {
            return defaultInstance;
        }

        private final UnknownFieldSet unknownFields;

        @Override
        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        /**
         * Parsing constructor: it reads tags until end of input or an end-group tag and fills
         * postingList_ and the unknown fields. initFields runs first so a message with no field 1
         * still has an empty list rather than null.
         */
        private PostingList(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            initFields();
            // Bit 0 records that postingList_ has been replaced by a private ArrayList this
            // constructor may append to; until then it is the shared empty list, which must not be
            // modified.
            int mutable_bitField0_ = 0;
            UnknownFieldSet.Builder unknownFields =
                    UnknownFieldSet.newBuilder();
            try {
                boolean done = false;
                while (!done) {
                    // A tag is field number shifted left by three, OR'd with the wire type;
                    // readTag returns 0 at the end of input.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default: {
                            // Unrecognised tags are kept in unknownFields; parseUnknownField
                            // returns false on an end-group tag, which also stops the loop.
                            if (!parseUnknownField(input, unknownFields,
                                    extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        }
                        // Tag 8 is field 1 with varint wire type (1 << 3 | 0): one unpacked value
                        // per tag.
                        case 8: {
                            if ((mutable_bitField0_ & 0x00000001) != 0x00000001) {
                                postingList_ = new java.util.ArrayList<Integer>();
                                mutable_bitField0_ |= 0x00000001;
                            }
                            postingList_.add(input.readInt32());
                            break;
                        }
                        // Tag 10 is field 1 with length-delimited wire type (1 << 3 | 2): a packed
                        // run of varints. Both encodings are accepted and can be mixed, appending
                        // to the same list.
                        case 10: {
                            int length = input.readRawVarint32();
                            int limit = input.pushLimit(length);
                            // The list is allocated only if the packed run holds bytes; a
                            // zero-length run leaves the empty list untouched and the loop below
                            // never adds to it.
                            if ((mutable_bitField0_ & 0x00000001) != 0x00000001 && input.getBytesUntilLimit() > 0) {
                                postingList_ = new java.util.ArrayList<Integer>();
                                mutable_bitField0_ |= 0x00000001;
                            }
                            // pushLimit confines reads to the declared length, so
                            // getBytesUntilLimit reaching 0 ends the run exactly at its boundary.
                            while (input.getBytesUntilLimit() > 0) {
                                postingList_.add(input.readInt32());
                            }
                            // Restores the outer limit saved by pushLimit so parsing of later tags
                            // continues past the packed run.
                            input.popLimit(limit);
                            break;
                        }
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                // Attaching this partly built message lets a caller such as Builder.mergeFrom
                // recover whatever was read before the failure.
                throw e.setUnfinishedMessage(this);
            } catch (java.io.IOException e) {
                throw new InvalidProtocolBufferException(
                        e.getMessage()).setUnfinishedMessage(this);
            } finally {
                // Runs on success and failure alike: the list is frozen so the finished or partial
                // message stays immutable, and the unknown fields read so far are stored.
                if (((mutable_bitField0_ & 0x00000001) == 0x00000001)) {
                    postingList_ = Collections.unmodifiableList(postingList_);
                }
                this.unknownFields = unknownFields.build();
                makeExtensionsImmutable();
            }
        }

        public static final Descriptors.Descriptor
        getDescriptor() {
            return DynamicTagPostingList.internal_static_PostingList_descriptor;
        }

        protected FieldAccessorTable
        internalGetFieldAccessorTable() {
            return DynamicTagPostingList.internal_static_PostingList_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(
                            PostingList.class, Builder.class);
        }

        /**
         * All static parseFrom and parseDelimitedFrom overloads delegate here. parsePartialFrom is
         * simply the parsing constructor, and required-field checks have nothing to reject because
         * isInitialized is always true.
         */
        public static Parser<PostingList> PARSER =
                new AbstractParser<PostingList>() {
                    public PostingList parsePartialFrom(
                            CodedInputStream input,
                            ExtensionRegistryLite extensionRegistry)
                            throws InvalidProtocolBufferException {
                        return new PostingList(input, extensionRegistry);
                    }
                };

        @Override
        public Parser<PostingList> getParserForType() {
            return PARSER;
        }

        // repeated int32 postingList = 1;
        public static final int POSTINGLIST_FIELD_NUMBER = 1;
        /**
         * Holds either the shared empty list, an unmodifiable list produced by parsing, or a list
         * handed over by Builder.buildPartial.
         */
        private List<Integer> postingList_;

        /**
         * <code>repeated int32 postingList = 1;</code>
         */
        public List<Integer>
        getPostingListList() {
            // Returned as is; it is already unmodifiable or the empty list, so callers cannot
            // change the message through it.
            return postingList_;
        }

        /**
         * <code>repeated int32 postingList = 1;</code>
         */
        public int getPostingListCount() {
            return postingList_.size();
        }

        /**
         * <code>repeated int32 postingList = 1;</code>
         */
        public int getPostingList(int index) {
            return postingList_.get(index);
        }

        private void initFields() {
            postingList_ = java.util.Collections.emptyList();
        }

        /**
         * -1 means not yet computed; 1 means initialized. With no required fields the answer is
         * always true and is cached at the first call.
         */
        private byte memoizedIsInitialized = -1;

        public final boolean isInitialized() {
            byte isInitialized = memoizedIsInitialized;
            if (isInitialized != -1) return isInitialized == 1;

            memoizedIsInitialized = 1;
            return true;
        }

        public void writeTo(CodedOutputStream output)
                throws java.io.IOException {
            // Called so that the size is computed and memoized before output; its result is not
            // used here.
            getSerializedSize();
            // Each value is written unpacked, tag 8 followed by a varint, matching the per-element
            // tag byte counted in getSerializedSize.
            for (int i = 0; i < postingList_.size(); i++) {
                output.writeInt32(1, postingList_.get(i));
            }
            getUnknownFields().writeTo(output);
        }

        private int memoizedSerializedSize = -1;

        /**
         * Memoized in memoizedSerializedSize, with -1 meaning not computed; caching is sound
         * because the message never changes after construction.
         */
        public int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            {
                int dataSize = 0;
                for (int i = 0; i < postingList_.size(); i++) {
                    dataSize += CodedOutputStream
                            .computeInt32SizeNoTag(postingList_.get(i));
                }
                size += dataSize;
                // Every element carries its own tag, and tag 8 fits in one byte, so one byte is
                // added per element. Example: values 5 and 300 take 1 and 2 varint bytes plus 2
                // tag bytes, 5 in total. A negative int32 takes 10 varint bytes.
                size += 1 * getPostingListList().size();
            }
            size += getUnknownFields().getSerializedSize();
            memoizedSerializedSize = size;
            return size;
        }

        private static final long serialVersionUID = 0L;

        @Override
        protected java.lang.Object writeReplace()
                throws java.io.ObjectStreamException {
            return super.writeReplace();
        }

        @Override
        public boolean equals(final java.lang.Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof PostingList)) {
                // Any object that is not a PostingList is left to the base class comparison.
                return super.equals(obj);
            }
            PostingList other = (PostingList) obj;

            // Two messages are equal when their lists hold the same values in the same order and
            // their unknown fields match.
            boolean result = true;
            result = result && getPostingListList()
                    .equals(other.getPostingListList());
            result = result &&
                    getUnknownFields().equals(other.getUnknownFields());
            return result;
        }

        private int memoizedHashCode = 0;

        @Override
        public int hashCode() {
            // 0 marks not yet computed. The hash mixes the descriptor, the list only when
            // non-empty, and the unknown fields.
            if (memoizedHashCode != 0) {
                return memoizedHashCode;
            }
            int hash = 41;
            hash = (19 * hash) + getDescriptorForType().hashCode();
            if (getPostingListCount() > 0) {
                hash = (37 * hash) + POSTINGLIST_FIELD_NUMBER;
                hash = (53 * hash) + getPostingListList().hashCode();
            }
            hash = (29 * hash) + getUnknownFields().hashCode();
            memoizedHashCode = hash;
            return hash;
        }

        public static PostingList parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PostingList parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PostingList parseFrom(byte[] data)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static PostingList parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static PostingList parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }

        public static PostingList parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static PostingList parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static PostingList parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static PostingList parseFrom(
                CodedInputStream input)
                throws java.io.IOException {
            return PARSER.parseFrom(input);
        }

        public static PostingList parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        /**
         * Starts from an empty builder; newBuilder(prototype) and toBuilder copy an existing
         * message's list into it via mergeFrom.
         */
        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(PostingList prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected Builder newBuilderForType(
                BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        /**
         * Protobuf type {@code PostingList}
         */
        public static final class Builder extends
                GeneratedMessage.Builder<Builder>
                implements PostingListOrBuilder {
            public static final Descriptors.Descriptor
            getDescriptor() {
                return DynamicTagPostingList.internal_static_PostingList_descriptor;
            }

            protected FieldAccessorTable
            internalGetFieldAccessorTable() {
                return DynamicTagPostingList.internal_static_PostingList_fieldAccessorTable
                        .ensureFieldAccessorsInitialized(
                                PostingList.class, Builder.class);
            }

            // Construct using org.welbevik.store.protobuf.DynamicTagPostingList.PostingList.newBuilder()
            private Builder() {
                maybeForceBuilderInitialization();
            }

            private Builder(
                    BuilderParent parent) {
                super(parent);
                maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (GeneratedMessage.alwaysUseFieldBuilders) {
                }
            }

            private static Builder create() {
                return new Builder();
            }

            /**
             * Resets the list to the shared empty list and clears bit 0, so the next edit
             * allocates a fresh ArrayList instead of writing into the empty list.
             */
            public Builder clear() {
                super.clear();
                postingList_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                return this;
            }

            /**
             * Builds a partial message from the current state and merges it into a new builder.
             * The list goes through buildPartial, so the clone and this builder never share a
             * mutable list.
             */
            public Builder clone() {
                return create().mergeFrom(buildPartial());
            }

            public Descriptors.Descriptor
            getDescriptorForType() {
                return DynamicTagPostingList.internal_static_PostingList_descriptor;
            }

            public PostingList getDefaultInstanceForType() {
                return PostingList.getDefaultInstance();
            }

            /**
             * Cannot actually throw here because isInitialized is always true; build and
             * buildPartial return the same thing.
             */
            public PostingList build() {
                PostingList result = buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                }
                return result;
            }

            /**
             * Hands the current list to the new message.
             */
            public PostingList buildPartial() {
                PostingList result = new PostingList(this);
                int from_bitField0_ = bitField0_;
                // If the builder owns a mutable list, the list is wrapped unmodifiable and bit 0
                // is cleared. A later edit on this builder then copies the list first, so the
                // built message is never changed behind its back.
                if (((bitField0_ & 0x00000001) == 0x00000001)) {
                    postingList_ = java.util.Collections.unmodifiableList(postingList_);
                    bitField0_ = (bitField0_ & ~0x00000001);
                }
                result.postingList_ = postingList_;
                onBuilt();
                return result;
            }

            public Builder mergeFrom(Message other) {
                if (other instanceof PostingList) {
                    return mergeFrom((PostingList) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            /**
             * The default instance is skipped by identity. Otherwise the other message's values
             * are appended after any already present.
             */
            public Builder mergeFrom(PostingList other) {
                if (other == PostingList.getDefaultInstance()) return this;
                if (!other.postingList_.isEmpty()) {
                    // When this builder's list is empty, the other message's unmodifiable list is
                    // shared rather than copied, with bit 0 cleared so a later edit copies it
                    // first.
                    if (postingList_.isEmpty()) {
                        postingList_ = other.postingList_;
                        bitField0_ = (bitField0_ & ~0x00000001);
                    } else {
                        // Otherwise this builder's list is made private and mutable before
                        // appending. Example: [1, 2] merged with [3] gives [1, 2, 3].
                        ensurePostingListIsMutable();
                        postingList_.addAll(other.postingList_);
                    }
                    onChanged();
                }
                this.mergeUnknownFields(other.getUnknownFields());
                return this;
            }

            public final boolean isInitialized() {
                return true;
            }

            /**
             * Parses one message from the stream and appends its values to this builder.
             */
            public Builder mergeFrom(
                    CodedInputStream input,
                    ExtensionRegistryLite extensionRegistry)
                    throws java.io.IOException {
                PostingList parsedMessage = null;
                try {
                    parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    // On a parse error the partial message is pulled from the exception, so the
                    // finally block still merges the values read before failing, and then the
                    // error is rethrown.
                    parsedMessage = (PostingList) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        mergeFrom(parsedMessage);
                    }
                }
                return this;
            }

            /**
             * Bit 0 set means postingList_ is an ArrayList owned only by this builder and safe to
             * modify. Cleared means it may be the shared empty list or a list shared with a
             * message.
             */
            private int bitField0_;

            // repeated int32 postingList = 1;
            private List<Integer> postingList_ = java.util.Collections.emptyList();

            /**
             * Copy-on-write step that every mutator calls first. It copies the current list once
             * into a new ArrayList and marks it owned; later calls do nothing until clear,
             * clearPostingList or buildPartial clears the bit again.
             */
            private void ensurePostingListIsMutable() {
                if (!((bitField0_ & 0x00000001) == 0x00000001)) {
                    postingList_ = new java.util.ArrayList<Integer>(postingList_);
                    bitField0_ |= 0x00000001;
                }
            }

            /**
             * <code>repeated int32 postingList = 1;</code>
             */
            public List<Integer>
            getPostingListList() {
                // Wrapped so callers cannot modify the builder's list without going through the
                // mutators.
                return java.util.Collections.unmodifiableList(postingList_);
            }

            /**
             * <code>repeated int32 postingList = 1;</code>
             */
            public int getPostingListCount() {
                return postingList_.size();
            }

            /**
             * <code>repeated int32 postingList = 1;</code>
             */
            public int getPostingList(int index) {
                return postingList_.get(index);
            }

            /**
             * <code>repeated int32 postingList = 1;</code>
             */
            public Builder setPostingList(
                    int index, int value) {
                ensurePostingListIsMutable();
                postingList_.set(index, value);
                onChanged();
                return this;
            }

            /**
             * <code>repeated int32 postingList = 1;</code>
             */
            public Builder addPostingList(int value) {
                ensurePostingListIsMutable();
                postingList_.add(value);
                onChanged();
                return this;
            }

            /**
             * <code>repeated int32 postingList = 1;</code>
             */
            public Builder addAllPostingList(
                    Iterable<? extends Integer> values) {
                ensurePostingListIsMutable();
                // Appends each value in iteration order after the current ones; the list is made
                // mutable first because it may still be shared.
                GeneratedMessage.Builder.addAll(
                        values, postingList_);
                onChanged();
                return this;
            }

            /**
             * <code>repeated int32 postingList = 1;</code>
             */
            public Builder clearPostingList() {
                // Swaps in the shared empty list instead of clearing in place, which avoids
                // touching a list a built message may still hold.
                postingList_ = java.util.Collections.emptyList();
                bitField0_ = (bitField0_ & ~0x00000001);
                onChanged();
                return this;
            }

            // @@protoc_insertion_point(builder_scope:PostingList)
        }

        static {
            // The default instance is created without a builder, so initFields must run to give it
            // an empty list instead of null.
            defaultInstance = new PostingList(true);
            defaultInstance.initFields();
        }

        // @@protoc_insertion_point(class_scope:PostingList)
    }

    /**
     * Both fields stay null until the static block below runs the descriptor assigner;
     * descriptor-based accessors rely on them.
     */
    private static Descriptors.Descriptor
            internal_static_PostingList_descriptor;
    private static
    GeneratedMessage.FieldAccessorTable
            internal_static_PostingList_fieldAccessorTable;

    public static Descriptors.FileDescriptor
    getDescriptor() {
        return descriptor;
    }

    private static Descriptors.FileDescriptor
            descriptor;

    static {
        // Serialized descriptor data handed to the protobuf runtime, which builds the file
        // descriptor from it with an empty list of dependencies.
        String[] descriptorData = {
                "\n\033DynamicTagPostingList.proto\"\"\n\013Postin" +
                        "gList\022\023\n\013postingList\030\001 \003(\005B7\n\031org.welbevik" +
                        ".store.protobufB\025DynamicTagPostingListH\001" +
                        "\240\001\001"
        };
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
                new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
                    public ExtensionRegistry assignDescriptors(
                            Descriptors.FileDescriptor root) {
                        // Called by the runtime once the descriptor is built. It stores the file
                        // descriptor, takes the first and only message type as the PostingList
                        // descriptor, and builds the accessor table from the field name
                        // "PostingList".
                        descriptor = root;
                        internal_static_PostingList_descriptor =
                                getDescriptor().getMessageTypes().get(0);
                        internal_static_PostingList_fieldAccessorTable = new
                                GeneratedMessage.FieldAccessorTable(
                                internal_static_PostingList_descriptor,
                                new String[]{"PostingList",});
                        // Returning null tells the runtime no extension registry is needed to
                        // reparse descriptor options.
                        return null;
                    }
                };
        Descriptors.FileDescriptor
                .internalBuildGeneratedFileFrom(descriptorData,
                        new Descriptors.FileDescriptor[]{
                        }, assigner);
    }

    // @@protoc_insertion_point(outer_class_scope)
}
