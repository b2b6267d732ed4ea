/*
 * Built by Downloader.finish; a null file means the error or no-connection path ran.
 */
package com.lanvifen;

/**
 * The end of a download: the URL and the file it landed in, or a null file when it failed.
 */
public class DownloadResult {

	public final String url;
	public final String file;

	public DownloadResult(String url, String file) {
		this.url = url;
		this.file = file;
	}
}
