/*
 * Passes the file set on the task to a new MiscPlugin as its mime types file; left unset, it stays
 * null and is skipped.
 */
package ca.pelvirex.pkg.jar.misc;

import ca.pelvirex.pkg.jar.PackagerPlugin;
import ca.pelvirex.pkg.jar.PackagerTaskPlugin;

import java.io.File;
import java.io.IOException;

public class MiscPluginTask extends PackagerTaskPlugin {

	private File mimesFile;

	@Override
	public PackagerPlugin createPlugin() throws IOException {
		MiscPlugin plug = new MiscPlugin();
		plug.setTypesFile(mimesFile);
		return plug;
	}

	public void setFile(File file) {
		this.mimesFile = file;
	}
}
