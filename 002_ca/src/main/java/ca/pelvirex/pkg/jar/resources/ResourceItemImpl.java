package ca.pelvirex.pkg.jar.resources;

import java.io.File;

public abstract class ResourceItemImpl implements ResourceItem {

	protected String path;

	public ResourceItemImpl(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/**
	 * The last segment of the path: "web/img" and "web/img/" give "img".
	 */
	public String getName() {
		return new File(path).getName();
	}
}
