package ca.pelvirex.pkg.jar.extract;

import ca.pelvirex.pkg.jar.PackagerPlugin;
import ca.pelvirex.pkg.jar.PackagerTaskPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.FileSet;

public class ExtractPluginTask extends PackagerTaskPlugin {

	private final List<FileSet> fileSets = new ArrayList<FileSet>();

	@Override
	public PackagerPlugin createPlugin() throws IOException {
		ExtractPlugin plug = new ExtractPlugin();
		// The canonical working directory is used as the base for filesets that declare no dir.
		File pwd = new File(".").getCanonicalFile();
		for(FileSet fs : fileSets) {
			File dir = fs.getDir();
			if(dir == null) {
				fs.setDir(pwd);
			}
			DirectoryScanner scanner = fs.getDirectoryScanner();
			scanner.setBasedir(dir);
			// Included file names are relative to the fileset's base directory. A file under the
			// working directory is passed on relative to it, as the plugin reads it from there.
			for(String curr : scanner.getIncludedFiles()) {
				String path = new File(fs.getDir(), curr).getAbsolutePath();
				plug.addPath(path.startsWith(pwd.getPath() + File.separator) ? path.substring(pwd.getPath().length() + 1) : curr);
			}
		}
		return plug;
	}

	public void addFileset(FileSet fileset) {
		fileSets.add(fileset);
	}
}
