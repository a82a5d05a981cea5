package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;

/**
 * Media Box (mdia).
 */
public class MediaBox extends Box {
    /** Media header box. */
    public final MediaHeaderBox header;
    /** Handler box. */
    public final HandlerBox handler;
    /** Media information box. */
    public final MediaInformationBox information;
    /** Box type code. */
    public static final int TYPE = BmffUtil.asInt("mdia");

    /**
     * valueOf returns null for unlisted codes, unlike Box.Type.valueOf, which returns UNKNOWN.
     */
    public enum HandlerType {
        /** Video track handler type. */
        VIDEO_TRACK(BmffUtil.asInt("vide")),
        /** Audio track handler type. */
        AUDIO_TRACK(BmffUtil.asInt("soun")),
        /** Hint track handler type. */
        HINT_TRACK(BmffUtil.asInt("hint")),
        /** Timed meta data track handler type. */
        TIMED_META_TRACK(BmffUtil.asInt("meta")),
        /** Auxiliary video track handler type. */
        AUX_VIDEO_TRACK(BmffUtil.asInt("auxv"));

        /** Raw integer value. */
        public final int value;

        private HandlerType(int value) {
            this.value = value;
        }

        public static HandlerType valueOf(int value) {
            for (HandlerType tag : values()) {
                if (tag.value == value) {
                    return tag;
                }
            }
            return null;
        }
    }

    /** Constructs a new media box. */
    public MediaBox() {
        // The three children are created once and reused for every get and put.
        super(TYPE);
        // Starts as version 0. A read replaces the version before the body, so version 1 headers
        // still parse.
        this.header = new MediaHeaderBox(MediaHeaderBox.VERSION_0);
        this.handler = new HandlerBox();
        this.information = new MediaInformationBox();
    }

    @Override
    public void setupSize() {
        // Children are sized first because this size is their sum plus the 8-byte header.
        this.header.setupSize();
        this.handler.setupSize();
        this.information.setupSize();
        this.size = EMPTY_SIZE + this.header.size + this.handler.size + this.information.size;
    }

    @Override
    protected void getRest(BitBuffer buffer) {
        // Children are read in a fixed order, mdhd, hdlr, minf, which must match the stream.
        this.header.get(buffer);
        this.handler.get(buffer);
        this.information.get(buffer);
    }

    @Override
    protected void putRest(BitBuffer buffer) {
        this.header.put(buffer);
        this.handler.put(buffer);
        this.information.put(buffer);
    }
}
