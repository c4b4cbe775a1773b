/*
 * Stand-in for jSDP's MediaDescription (net.sourceforge.jsdp, not served by any registry): one m=
 * line and the c= line given for it.
 */
package net.sourceforge.jsdp;

public class MediaDescription {

    private final Media media;
    SessionDescription.Connection connection;

    MediaDescription(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    /** The media-level c= field, or null. */
    public SessionDescription.Connection getConnection() {
        return connection;
    }

    public static class Media {
        private final int port;
        private final String protocol;

        Media(int port, String protocol) {
            this.port = port;
            this.protocol = protocol;
        }

        public int getPort() {
            return port;
        }

        public String getProtocol() {
            return protocol;
        }
    }
}
