/*
 * Resolves an IP address to a country or city name from a city database that is opened once when
 * the class loads. Both public lookups share one private lookup. It turns every failure into null,
 * from a missing database to a malformed address or no matching record, and logs the cause at
 * debug level. One reader serves all callers.
 */
package com.belnovik.io.util;

import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.model.CityResponse;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up the country and city of an IP address in a MaxMind GeoIP2 or GeoLite2 city database.
 * The system property {@value #DATABASE_PROPERTY} names the database file. Without the property,
 * without a readable database or without a match the lookups give null; they never throw.
 */
public final class GeoIpUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(GeoIpUtil.class);

    public static final String DATABASE_PROPERTY = "com.belnovik.geoip.database";

    /**
     * Null when the property is unset or the file could not be opened. Lookups then return null
     * without trying.
     */
    private static final DatabaseReader READER = open();

    private GeoIpUtil() {
        // Static only
    }

    /**
     * @param hostAddress IP address in text form, without a port
     * @return the English country name, or null
     */
    public static String resolveCountry(String hostAddress) {
        CityResponse response = lookup(hostAddress);
        return response == null ? null : response.getCountry().getName();
    }

    /**
     * @param hostAddress IP address in text form, without a port
     * @return the English city name, or null
     */
    public static String resolveCity(String hostAddress) {
        CityResponse response = lookup(hostAddress);
        return response == null ? null : response.getCity().getName();
    }

    private static CityResponse lookup(String hostAddress) {
        // Checked first, so a missing database costs no address parsing.
        if (READER == null || hostAddress == null) {
            return null;
        }
        try {
            // A literal address is parsed without a name lookup.
            Optional<CityResponse> response = READER.tryCity(InetAddress.getByName(hostAddress));
            // tryCity gives an empty Optional when the address has no record, which becomes null
            // here.
            return response.orElse(null);
        } catch (Exception e) {
            LOGGER.debug("GeoIP lookup of [{}] failed.", hostAddress, e);
            return null;
        }
    }

    private static DatabaseReader open() {
        String path = System.getProperty(DATABASE_PROPERTY);
        if (path == null) {
            return null;
        }
        try {
            DatabaseReader reader = new DatabaseReader.Builder(new File(path)).build();
            LOGGER.info("Opened GeoIP database [{}].", path);
            return reader;
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Could not open GeoIP database [{}].", path, e);
            return null;
        }
    }
}
