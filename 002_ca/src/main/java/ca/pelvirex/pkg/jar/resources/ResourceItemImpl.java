package ca.pelvirex.pkg.jar.resources;

public abstract class ResourceItemImpl implements ResourceItem {

	protected String path;

	public ResourceItemImpl(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/**
	 * The last segment of the path: "web/img" gives "img".
	 */
	public String getName() {
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
