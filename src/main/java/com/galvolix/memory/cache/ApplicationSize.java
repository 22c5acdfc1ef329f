/*
 * Pairs a package name with a size in kilobytes; the no-argument constructor leaves the name null
 * and the size zero until the setters run.
 */
package com.galvolix.memory.cache;

public class ApplicationSize {
	
	long sizeInKB;
	String pkgName;
	
	public ApplicationSize(long sizeInKB, String pkgName) {
		this.sizeInKB = sizeInKB;
		this.pkgName = pkgName;
		
	}
	public ApplicationSize() {
		
	}
	public long getSizeInKB() {
		return sizeInKB;
	}
	public void setSizeInKB(long sizeInKB) {
		this.sizeInKB = sizeInKB;
	}
	public String getPkgName() {
		return pkgName;
	}
	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

}
