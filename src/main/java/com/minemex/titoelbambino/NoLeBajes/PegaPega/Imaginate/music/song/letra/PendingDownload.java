/*
 * Declares the contract of an audio download cache keyed by strings. Setters change an item's
 * size, status and flag, alone or together. Queue, cancel and delete act on URLs, and the lookups
 * report items, downloaded state and cache paths. ItemStateListener has the same setItemState
 * signature as the holder.
 */
package com.minemex.titoelbambino.NoLeBajes.PegaPega.Imaginate.music.song.letra;

/**
 * What a holder of the audio cache offers its clients: the state of each cached URL, and starting,
 * cancelling and deleting its downloads.
 */
public interface PendingDownload {
	/**
	 * Told of every change of an item's state.
	 */
	interface ItemStateListener {
		void setItemState(String key, CacheItem.Status status);
	}

	void setItemState(String key, CacheItem.Status status);
	void setItemSize(String key, int size);
	void setItemSizeAndState(String key, int size, CacheItem.Status status);
	void setItemFlag(String key, boolean flag);
	boolean queueDownload(String downloadUrl);
	boolean deleteCached(String url);
	void cancelDownload(String downloadUrl);
	CacheItem getCacheItem(String key);
	boolean hasItem(String key);
	boolean isDownloaded(String key);
	String getCachePath(String filename);
	String getCacheFileName(String filename);
	String getCacheDirectory();
}
