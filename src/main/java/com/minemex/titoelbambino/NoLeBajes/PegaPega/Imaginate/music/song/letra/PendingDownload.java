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
	void setItemSize(String key, int nodes);
	void setItemSizeAndState(String key, int nodes, CacheItem.Status status);
	void setItemFlag(String key, boolean flag);
	boolean queueDownload(String downloadUrl);
	boolean deleteCached(String url);
	void cancelDownload(String downloadUrl);
	CacheItem getCacheItem(String filename);
	boolean hasItem(String filename);
	boolean isDownloaded(String filename);
	String getCachePath(String filename);
	String getCacheFileName(String filename);
	String getCacheDirectory();
}
