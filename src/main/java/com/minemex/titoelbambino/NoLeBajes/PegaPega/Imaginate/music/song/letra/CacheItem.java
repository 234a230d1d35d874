/*
 * Holds the cache record for one URL: the cached file name, a display status, a downloaded flag
 * and a size, with a copy constructor that duplicates all four fields.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

/**
 * One entry of an audio cache map: the file its URL is cached under, the state shown for it, and
 * whether the file is downloaded.
 */
public class CacheItem {
	public enum Status {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	/** Name of the cached file inside the cache directory; empty until a download is queued. */
	public String fileName = "";
	public Status state = Status.NONE;
	public boolean downloaded;
	public int size;

	public CacheItem() {
	}

	/**
	 * Copies every field, so later changes to the copy leave the original unchanged.
	 */
	CacheItem(CacheItem other) {
		fileName = other.fileName;
		state = other.state;
		downloaded = other.downloaded;
		size = other.size;
	}

	public static CacheItem empty() {
		return new CacheItem();
	}
}
