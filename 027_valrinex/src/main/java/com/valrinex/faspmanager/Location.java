package com.valrinex.faspmanager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * One side of a transfer order: the paths on that side.
 */
abstract class Location {
	private final List<String> paths = new ArrayList<String>();

	/**
	 * Adds a path on this side: a source of the transfer, or its destination.
	 */
	public void addPath(String path) {
		paths.add(path);
	}

	List<String> getPaths() {
		return paths;
	}

	/**
	 * @return the files to delete once the session has ended; a location holds no temporary files
	 */
	Path[] getCleanablePaths() {
		return new Path[0];
	}
}
