package net.sourceforge.jsdp;

/**
 * Stand-in for jSDP's SessionDescription: the type alone, so the extractor contract compiles
 * until the SDP stand-in (issue 4) brings the full class; take that one on merge.
 */
public class SessionDescription {
}
