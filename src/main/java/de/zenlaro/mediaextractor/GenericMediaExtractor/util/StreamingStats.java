package de.zenlaro.mediaextractor.GenericMediaExtractor.util;

/**
 * Streaming statistics filled by the native extractor. bw is in Mbit/s, rtt and latency in ms,
 * packet_loss_rate a fraction; e2e_latency is Long.MIN_VALUE while unknown.
 */
public class StreamingStats {
    public double bw;
    public double packet_loss_rate;
    public double rtt;
    public long latency;
    public long e2e_latency = Long.MIN_VALUE;
    public long udpConnectionTimeouts;
}
