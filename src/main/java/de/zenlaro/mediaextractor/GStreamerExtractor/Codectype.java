package de.zenlaro.mediaextractor.GStreamerExtractor;

/**
 * An enum of codec types supported by GStreamer.
 */
public enum Codectype {
	/**
	 * Moving Picture Experts Group (MPEG) Advanced Video Coding (AVC)
	 * (a.k.a. H.264).
	 */
	h264,

	/**
	 * High Efficiency Video Coding (HEVC)
	 * (a.k.a. H.265).
	 */
	h265,

	/**
	 * Advanced Audio Coding (AAC).
	 */
	aac,

	/**
	 * Audio Codec 3 (AC3)
	 */
	ac3
}
