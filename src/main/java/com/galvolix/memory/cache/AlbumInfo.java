/*
 * Plain mutable record for one media item and whether it is selected.
 */
package com.galvolix.memory.cache;

public class AlbumInfo {
	public long id;
	public String path;
	public long size;
	public String name;
	public String mime_type;
	public boolean selected;

}
