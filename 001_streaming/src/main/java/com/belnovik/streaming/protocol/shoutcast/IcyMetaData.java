/*
 * A fixed Apache HttpCore Header for "Icy-MetaData: 1". It has no fields, so every instance is
 * identical.
 */
package com.belnovik.streaming.protocol.shoutcast;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.ParseException;
import org.apache.http.message.BasicHeaderElement;

public class IcyMetaData implements Header {
    public static final String NAME = "Icy-MetaData";
    public static final String VALUE = "1";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getValue() {
        return VALUE;
    }

    @Override
    public HeaderElement[] getElements() throws ParseException {
        return new HeaderElement[]{new BasicHeaderElement(NAME, VALUE)};
    }
}
