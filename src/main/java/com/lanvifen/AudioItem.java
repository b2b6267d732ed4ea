/*
 * Plain holder of one track's strings, each empty rather than null when unset.
 */
package com.lanvifen;

/**
 * One track of a playlist.
 */
public class AudioItem {

	public String title = "";
	public String description = "";
	/** The track's file or URL. */
	public String location = "";
	public String trackType = "";
}
