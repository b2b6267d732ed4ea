/*
 * Fields start empty; the two TrackInfoListener classes copy year or genre, not both.
 */
package com.lanvifen;

/**
 * The tags read from a track's file.
 */
public class TrackInfo {

	public String artist = "";
	public String album = "";
	public String genre = "";
	public String year = "";
}
