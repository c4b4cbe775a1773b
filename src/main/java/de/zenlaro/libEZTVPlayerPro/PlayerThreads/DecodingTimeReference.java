package de.zenlaro.libEZTVPlayerPro.PlayerThreads;

/**
 * The time reference a TrackPlayerThread may be given; nothing sets one yet.
 */
public class DecodingTimeReference {
}
