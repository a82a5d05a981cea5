/*
 * Defines the messages exchanged over a local streaming channel. A client sends a Mount request:
 * MountSource carries the media type it will stream, MountTarget carries only a URI. The endpoint
 * answers with SourceMounted, with TargetMounted carrying the mount point's media type, or with
 * MountError and a cause string. Every constructor throws NullPointerException on a null field.
 * Classes that implement the interface can use these nested names unqualified.
 */
package com.belnovik.streaming.endpoint;

import com.belnovik.streaming.StreamingMediaType;

import java.net.URI;

public interface LocalProtocol {

    abstract class Mount implements LocalProtocol {

        public final URI uri;

        public Mount(URI uri) {
            if (uri == null) throw new NullPointerException("uri");

            this.uri = uri;
        }
    }

    class MountSource extends Mount {

        public final StreamingMediaType mediaType;

        public MountSource(URI uri, StreamingMediaType mediaType) {
            super(uri);

            if (mediaType == null) throw new NullPointerException("mediaType");

            this.mediaType = mediaType;
        }
    }

    class MountTarget extends Mount {

        public MountTarget(URI uri) {
            super(uri);
        }
    }

    /**
     * Each reply keeps the request it answers, typed by mount kind.
     */
    abstract class Mounted<M extends Mount> implements LocalProtocol {

        public final M mount;

        public Mounted(M mount) {
            if (mount == null) throw new NullPointerException("mount");

            this.mount = mount;
        }
    }

    class SourceMounted extends Mounted<MountSource> {

        public SourceMounted(MountSource mount) {
            super(mount);
        }
    }

    class TargetMounted extends Mounted<MountTarget> {

        public final StreamingMediaType mediaType;

        public TargetMounted(MountTarget mount, StreamingMediaType mediaType) {
            super(mount);

            if (mediaType == null) throw new NullPointerException("mediaType");

            this.mediaType = mediaType;
        }
    }

    /**
     * The cause is plain text because the connector only turns it into an exception message.
     */
    class MountError implements LocalProtocol {

        public final Mount mount;
        public final String cause;

        public MountError(Mount mount, String cause) {
            if (mount == null) throw new NullPointerException("mount");
            if (cause == null) throw new NullPointerException("cause");

            this.mount = mount;
            this.cause = cause;
        }
    }
}
