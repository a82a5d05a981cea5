/*
 * An Apache HttpCore Header named icy-metaint whose value is an int written in decimal. getValue,
 * getElements and toString all format it the same way.
 */
package com.belnovik.streaming.protocol.shoutcast;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.ParseException;
import org.apache.http.message.BasicHeaderElement;

public class IcyMetaInt implements Header {
    public static final String NAME = "icy-metaint";

    /**
     * The initializer value 0 is always replaced by the constructor.
     */
    private int value = 0;

    public IcyMetaInt(int value) {
        this.value = value;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getValue() {
        return Integer.toString(value);
    }

    @Override
    public HeaderElement[] getElements() throws ParseException {
        return new HeaderElement[]{new BasicHeaderElement(NAME, Integer.toString(value))};
    }

    @Override
    public String toString() {
        // Example: a value of 8192 prints as "icy-metaint: 8192".
        return NAME + ": " + value;
    }
}
