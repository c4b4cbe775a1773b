/*
 * Stand-in for jSDP's SDPFactory (net.sourceforge.jsdp, not served by any registry): a small
 * parser of the SDP fields the app reads (v, o, s, c, m; RFC 4566), each media description
 * taking the c= line that follows its m= line.
 */
package net.sourceforge.jsdp;

import java.util.ArrayList;
import java.util.List;

public class SDPFactory {

    public static SessionDescription parseSessionDescription(String text) throws SDPParseException {
        if (text == null || !text.startsWith("v=0")) {
            throw new SDPParseException("Session description must start with v=0");
        }
        SessionDescription.Origin origin = null;
        SessionDescription.SessionName name = null;
        SessionDescription.Connection connection = null;
        List<MediaDescription> media = new ArrayList<>();
        for (String line : text.split("\r?\n")) {
            if (line.isEmpty()) {
                continue;
            }
            if (line.length() < 2 || line.charAt(1) != '=' || !Character.isLowerCase(line.charAt(0))) {
                throw new SDPParseException("Invalid line: " + line);
            }
            String value = line.substring(2);
            String[] f = value.trim().split(" +");
            switch (line.charAt(0)) {
                case 'o':
                    if (f.length != 6) {
                        throw new SDPParseException("Invalid origin: " + line);
                    }
                    // Only the user of the o= line is kept, though all six fields must be there;
                    // jSDP's Origin keeps every field of the line.
                    origin = new SessionDescription.Origin(f[0]);
                    break;
                case 's':
                    name = new SessionDescription.SessionName(value);
                    break;
                case 'c':
                    if (f.length != 3 || !f[0].equals("IN")) {
                        throw new SDPParseException("Invalid connection: " + line);
                    }
                    // TTL and address count follow the address after slashes.
                    SessionDescription.Connection c = new SessionDescription.Connection(f[2].split("/")[0]);
                    if (media.isEmpty()) {
                        connection = c;
                    } else {
                        media.get(media.size() - 1).connection = c;
                    }
                    break;
                case 'm':
                    if (f.length < 4) {
                        throw new SDPParseException("Invalid media: " + line);
                    }
                    try {
                        // Only the port and the protocol are kept; jSDP's Media also keeps the
                        // media type and the formats.
                        media.add(new MediaDescription(new MediaDescription.Media(Integer.parseInt(f[1].split("/")[0]), f[2])));
                    } catch (NumberFormatException e) {
                        throw new SDPParseException("Invalid media port: " + line);
                    }
                    break;
                // Attribute (a=), time (t=) and other lines are skipped here, unlike jSDP, which
                // parses them into the description.
                default:
                    break;
            }
        }
        if (origin == null || name == null) {
            throw new SDPParseException("Session description lacks o= or s=");
        }
        return new SessionDescription(origin, name, connection, media.toArray(new MediaDescription[0]));
    }
}
