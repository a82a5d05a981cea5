/*
 * Reads an XML document whose root is "metadata", maps its TIT2 element to the title and TPE1 to
 * the artist, and formats them as an "artist - title" string for a Shoutcast update. One shared
 * Jackson XmlMapper does the parsing. It is built on a StAX input factory with DTD and external
 * entity processing switched off. Elements without a mapped field are skipped instead of failing
 * the parse.
 */
package com.belnovik.streaming.metadata;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import javax.xml.stream.XMLInputFactory;

/**
 * XML metadata from shoutcast source.
 */
@JacksonXmlRootElement(localName = "metadata")
public class ShoutcastXmlMetadata {

    private static final XmlMapper MAPPER = new XmlMapper(createInputFactory());

    static {
        // Disabling this failure means elements other than TIT2 and TPE1 are ignored rather than
        // rejected.
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    @JacksonXmlProperty(localName = "TIT2")
    public String title;

    @JacksonXmlProperty(localName = "TPE1")
    public String artist;

    // source input is untrusted, so DTDs and external entities are not processed
    private static XMLInputFactory createInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }

    /**
     * Parse errors from the mapper propagate to the caller as exceptions, and no update is
     * created.
     */
    public static MetadataUpdate.ShoutcastMetadataUpdate toMetaUpdate(String metaXml) throws Exception {
        return new MetadataUpdate.ShoutcastMetadataUpdate(format(parse(metaXml)));
    }

    @Override
    public String toString() {
        return "Shoutcast metadata: {" + format(this) + "}";
    }

    static ShoutcastXmlMetadata parse(String metaXml) throws Exception {
        return MAPPER.readValue(metaXml, ShoutcastXmlMetadata.class);
    }

    /**
     * Null and empty fields are treated alike. Artist "A" with title "T" gives "A - T", only a
     * title gives "T", only an artist gives "A", and neither gives "".
     */
    private static String format(ShoutcastXmlMetadata sxm) {
        String res = "";
        if (sxm.artist != null && !sxm.artist.isEmpty()) {
            res += sxm.artist;
        }
        if (sxm.title != null && !sxm.title.isEmpty()) {
            res += (res.isEmpty() ? "" : " - ") + sxm.title;
        }
        return res;
    }
}
