/*
 * Parses and rebuilds the value of an ice-audio-info header, a semicolon-separated list of
 * name=value pairs giving bit rate, sample rate and channel count. The string constructor fills
 * the fields through parseValue. The three-argument constructor sets them directly. getValue turns
 * the fields back into a string through getElements, and it writes only the first spelling of each
 * name. Parsing accepts both spellings in each list, the plain name and the ice- prefixed one.
 */
package com.belnovik.streaming.protocol.icecast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeaderElement;
import org.apache.http.message.BasicNameValuePair;

public class IcecastAudioInfo {
    public static final String NAME = "ice-audio-info";

    /**
     * The first entry of each list is the spelling that getElements writes out, while parseValue
     * accepts either entry.
     */
    public static final List<String> BIT_RATE_ELEMENTS = Arrays.asList("bitrate", "ice-bitrate");
    public static final List<String> SAMPLE_RATE_ELEMENTS = Arrays.asList("samplerate", "ice-samplerate");
    public static final List<String> CHANNELS_ELEMENTS = Arrays.asList("channels", "ice-channels");

    /**
     * Filled by the static block below with all six accepted names; parseValue rejects any name
     * not in this list.
     */
    public static final List<String> VALID_ELEMENTS = new ArrayList<>();

    static {
        VALID_ELEMENTS.addAll(BIT_RATE_ELEMENTS);
        VALID_ELEMENTS.addAll(SAMPLE_RATE_ELEMENTS);
        VALID_ELEMENTS.addAll(CHANNELS_ELEMENTS);
    }

    /**
     * Kept as the text that was parsed or given, while sample rate and channels are parsed to int;
     * both ints stay 0 until set.
     */
    private String bitRate;
    private int sampleRate;
    private int channels;

    public IcecastAudioInfo(String value) throws NullPointerException, IllegalArgumentException {
        parseValue(value);
    }

    public IcecastAudioInfo(String bitrate, int sampleRate, int channels) throws NullPointerException {
        if (bitrate == null) {
            throw new NullPointerException("Bit rate cannot be null.");
        }

        this.bitRate = bitrate;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    /**
     * Example: bit rate "128", sample rate 44100 and 2 channels give
     * "bitrate=128;samplerate=44100;channels=2".
     */
    public String getValue() {
        StringBuilder result = new StringBuilder();
        HeaderElement element = getElements()[0];

        result.append(element.getName()).append('=').append(element.getValue());

        for (NameValuePair pair : element.getParameters()) {
            result.append(';').append(pair.getName()).append('=').append(pair.getValue());
        }

        return result.toString();
    }

    public String getBitRate() {
        return bitRate;
    }

    public void setBitRate(String bitRate) {
        this.bitRate = bitRate;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Builds one element named bitrate with samplerate and channels as parameters in that order,
     * which fixes the order of pairs in getValue.
     */
    private HeaderElement[] getElements() {
        NameValuePair[] params = new NameValuePair[]{
            new BasicNameValuePair(SAMPLE_RATE_ELEMENTS.get(0), Integer.toString(sampleRate)),
            new BasicNameValuePair(CHANNELS_ELEMENTS.get(0), Integer.toString(channels))
        };

        HeaderElement element = new BasicHeaderElement(BIT_RATE_ELEMENTS.get(0), bitRate, params);

        return new HeaderElement[]{element};
    }

    /**
     * Duplicate names are not rejected and the last one wins, so "bitrate=1;bitrate=2;channels=2"
     * leaves bitRate "2" and sampleRate 0.
     */
    private void parseValue(String value) throws NullPointerException, IllegalArgumentException {
        if (value == null) {
            throw new NullPointerException("Value cannot be null.");
        }

        // String.split drops trailing empty strings, so a value ending in ";" still yields three
        // segments and passes the check below.
        String[] params = value.split(";");

        if (params.length != 3) {
            throw new IllegalArgumentException("Invalid value specified: " + value);
        }

        for (String param : params) {
            String[] paramElement = param.split("=");

            // "bitrate", "bitrate=" (its trailing empty part is dropped) and "bitrate=1=2" all
            // fail here.
            if (paramElement.length != 2) {
                throw new IllegalArgumentException("Invalid parameter specified: " + param);
            }

            paramElement[0] = paramElement[0].trim();
            paramElement[1] = paramElement[1].trim();

            if (!VALID_ELEMENTS.contains(paramElement[0])) {
                throw new IllegalArgumentException("Invalid parameter specified: " + param);
            }

            if (BIT_RATE_ELEMENTS.contains(paramElement[0])) {
                bitRate = paramElement[1].trim();
            }

            if (SAMPLE_RATE_ELEMENTS.contains(paramElement[0])) {
                try {
                    // The NumberFormatException is wrapped so that callers only have to handle
                    // IllegalArgumentException for any bad input.
                    sampleRate = Integer.parseInt(paramElement[1]);
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Invalid parameter specified: " + param, ex);
                }
            }

            if (CHANNELS_ELEMENTS.contains(paramElement[0])) {
                try {
                    channels = Integer.parseInt(paramElement[1]);
                } catch (NumberFormatException ex) {
                    throw new IllegalArgumentException("Invalid parameter specified: " + param, ex);
                }
            }
        }
    }
}
