/*
 * An Apache HttpCore Header named icy-name that carries the string given at construction.
 */
package com.belnovik.streaming.protocol.shoutcast;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.ParseException;
import org.apache.http.message.BasicHeaderElement;

public class IcyName implements Header {
    public static final String NAME = "icy-name";
    /**
     * The constructor always replaces "no-name", even with null, so that default is never visible.
     */
    private String value = "no-name";

    public IcyName(String name) {
        value = name;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public HeaderElement[] getElements() throws ParseException {
        // A null name is passed into the element as it is.
        return new HeaderElement[]{new BasicHeaderElement(NAME, value)};
    }

    @Override
    public String toString() {
        return NAME + ": " + value;
    }
}
