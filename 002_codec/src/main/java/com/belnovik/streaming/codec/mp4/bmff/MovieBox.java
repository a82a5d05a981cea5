/*
 * Parses and writes the movie container. On read, children may appear in any order and are sent by
 * type into four fixed fields; on write they go out in the fixed order header, object descriptor,
 * movie extends, track. A child's size doubles as a presence flag: zero means the box was absent,
 * and setupSize and putRest both use it to leave out the two optional boxes.
 */
package com.belnovik.streaming.codec.mp4.bmff;

import com.belnovik.codec.BitBuffer;
import com.belnovik.codec.BitPackableIterator;
import com.belnovik.streaming.codec.mp4.file.ObjectDescriptorBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MovieBox extends Box {
    private static final Logger LOGGER = LoggerFactory.getLogger(MovieBox.class);

    public final MovieHeaderBox header = new MovieHeaderBox(MovieHeaderBox.VERSION_0);
    public final ObjectDescriptorBox iods = new ObjectDescriptorBox();
    public final MovieExtendsBox movieExtends = new MovieExtendsBox();
    public final TrackBox track = new TrackBox();

    /**
     * Scratch box that the iterator fills with each upcoming child header, so its type can be
     * inspected before choosing which field to read into.
     */
    private final FullBox checkBox = FullBox.make();
    private final BitPackableIterator<FullBox> iterator = new BitPackableIterator<FullBox>();

    public MovieBox() {
        super(VARIABLE_SIZE, Type.MOVIE.value);
    }

    @Override
    public void setupSize() {
        header.setupSize();

        if (iods.size != 0L)
            iods.setupSize();

        if (movieExtends.size != 0L)
            movieExtends.setupSize();

        track.setupSize();

        size = EMPTY_SIZE
                + header.size
                + iods.size
                + movieExtends.size
                + track.size;
    }

    @Override
    protected void getRest(BitBuffer buffer) {
        // Zeroing every child size first leaves any child not found in the input at zero, which
        // marks it absent for the header check below and for setupSize and putRest.
        header.size = 0L;
        iods.size = 0L;
        movieExtends.size = 0L;
        track.size = 0L;

        iterator.setup(buffer, this.remaining());
        while (iterator.follows(checkBox))
            switch (Type.valueOf(checkBox.type)) {
                case MOVIE_HEADER:
                    iterator.get(header);
                    LOGGER.debug("Got movie header box. Size: [{}].", header.size);
                    break;
                case IODS:
                    iterator.get(iods);
                    LOGGER.debug("Got IODS box. Size: [{}].", iods.size);
                    break;
                case MOVIE_EXTENDS:
                    iterator.get(movieExtends);
                    LOGGER.debug("Got movie extends box. Size: [{}].", movieExtends.size);
                    break;
                case TRACK:
                    iterator.get(track);
                    LOGGER.debug("Got track box. Size: [{}].", track.size);
                    break;
                // Unrecognised children are skipped rather than rejected, while a repeated known
                // type is read again into the same field object.
                default:
                    LOGGER.debug("Skipping unexpected box: [{}].", BmffUtil.asString(checkBox.type));
                    iterator.skip();
            }

        if (header.size == 0L)
            throw new RuntimeException("Movie Header Box missing.");
    }

    @Override
    protected void putRest(BitBuffer buffer) {
        header.put(buffer);

        if (iods.size != 0L)
            iods.put(buffer);

        if (movieExtends.size != 0L)
            movieExtends.put(buffer);

        track.put(buffer);
    }
}
