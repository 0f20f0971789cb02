/*
 * Mutable holder that ties a loaded watch to its info, file location, view options and load time,
 * with no logic beyond getters and setters.
 */
package com.quabelix.desktopwatchmaker.model;

import com.quabelix.util.NoObfuscation;

import java.nio.file.Path;

@NoObfuscation
public class WatchData {
	
	private Watch watch;
	private WatchInfo info;
	private Path location;
	/**
	 * Each WatchData gets its own view options, built with a reference back to this holder;
	 * setViewOptions swaps them without touching that reference.
	 */
	private ViewOptions viewOptions = new ViewOptions(this);
	private long loadedTime;

	public Watch getWatch() { return watch; }
	public void setWatch(Watch watch) { this.watch = watch; }
	
	public WatchInfo getInfo() { return info; }
	public void setInfo(WatchInfo info) { this.info = info; }
	
	public Path getLocation() { return location; }
	public void setLocation(Path location) { this.location = location; }

	public ViewOptions getViewOptions() { return viewOptions; }
	public void setViewOptions(ViewOptions viewOptions) { this.viewOptions = viewOptions; }
	
	public long getLoadedTime() { return loadedTime; }
	public void setLoadedTime(long loadedTime) { this.loadedTime = loadedTime; }

}
