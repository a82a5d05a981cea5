/*
 * Base for the object descriptor classes; it accepts only the four object-descriptor tags and
 * passes the tag's numeric value on to BaseDescriptor.
 */
package com.belnovik.streaming.codec.mp4.systems;

import java.util.EnumSet;

public abstract class ObjectDescriptorBase extends BaseDescriptor {

    public static final EnumSet<Tag> TAGS = EnumSet.of(Tag.OBJECT_DESC,
            Tag.INITIAL_OBJECT_DESC,
            Tag.MP4_INITIAL_OBJECT_DESC,
            Tag.MP4_OBJECT_DESC
    );


    protected ObjectDescriptorBase(final Tag tag) {
        super(validateTag(tag).value);
    }

    /**
     * Static so that it can run inside the super call, before BaseDescriptor is constructed.
     */
    static private Tag validateTag(final Tag tag) {
        if (!ObjectDescriptorBase.TAGS.contains(tag)) {
            throw new IllegalArgumentException("Invalid ObjectDescriptor tag.");
        }

        return tag;
    }
}
