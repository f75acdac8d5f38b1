/*
 * A directory-like item whose children are listed again through ResourceManager for its own path.
 */
package ca.pelvirex.pkg.jar.resources;

import java.io.IOException;
import java.util.List;

class ResourceContainer extends ResourceItemImpl {

	public ResourceContainer(String path) {
		super(path);
	}

	public List<ResourceItem> getContained() throws IOException {
		return ResourceManager.getResourceItems(path);
	}	
}
