/*
 * Stand-in for jSDP's SessionDescription (net.sourceforge.jsdp, not served by any registry): the
 * parsed session with the fields the app reads; the field classes are nested here.
 */
package net.sourceforge.jsdp;

/**
 * Holds only origin, name, connection and media; jSDP's SessionDescription also carries the time,
 * attribute and other fields.
 */
public class SessionDescription {

    private final Origin origin;
    private final SessionName sessionName;
    private final Connection connection;
    private final MediaDescription[] mediaDescriptions;

    SessionDescription(Origin origin, SessionName sessionName, Connection connection, MediaDescription[] mediaDescriptions) {
        this.origin = origin;
        this.sessionName = sessionName;
        this.connection = connection;
        this.mediaDescriptions = mediaDescriptions;
    }

    public Origin getOrigin() {
        return origin;
    }

    public SessionName getSessionName() {
        return sessionName;
    }

    /** The session-level c= field, or null. */
    public Connection getConnection() {
        return connection;
    }

    public MediaDescription[] getMediaDescriptions() {
        return mediaDescriptions;
    }

    public int getMediaDescriptionsCount() {
        return mediaDescriptions.length;
    }

    public static class Origin {
        private final String user;

        Origin(String user) {
            this.user = user;
        }

        public String getUser() {
            return user;
        }
    }

    public static class SessionName {
        private final String value;

        SessionName(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static class Connection {
        private final String address;

        Connection(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }
    }
}
