/*
 * Holds one media item's fields and its selected flag.
 */
package com.galvolix.memory.cache;

public class VedioItemInfo {
	public String title;
	public boolean selected;
	public String mimeType;
	public long size;
	public String filePath;
	public String thumbPath;
	public long id;
}
