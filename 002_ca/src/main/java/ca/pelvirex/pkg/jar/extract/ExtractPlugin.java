/*
 * Copies every collected path that names an existing regular file into the jar under
 * META-INF/extract/, and records each copied path, one per line, in META-INF/extract/items.list in
 * the assembly directory.
 */
package ca.pelvirex.pkg.jar.extract;

import ca.pelvirex.java.util.JarBuilder;
import ca.pelvirex.pkg.jar.Packager;
import ca.pelvirex.pkg.jar.PackagerPluginImpl;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class ExtractPlugin extends PackagerPluginImpl {

	private final List<String> paths = new ArrayList<String>();

	public void addPath(String curr) {
		paths.add(curr);
	}

	public void onBuildPackage(JarBuilder buildingTo, Packager packager) throws Exception {
		File listFile = new File(buildingTo.getAssemblyDir(), "META-INF/extract/items.list");
		if(!listFile.getParentFile().exists()) {
			listFile.getParentFile().mkdirs();
		}
		PrintWriter out = new PrintWriter(listFile);
		try {
			for(String path : paths) {				
				File fromFile = new File(path);
				// Missing paths and directories are skipped, so the list names only files the jar
				// actually holds.
				if(fromFile.isFile()) {
					buildingTo.addFile(fromFile, "META-INF/extract/"+path);
					out.println(path);
				}
			}
		} finally {
			out.flush();
			out.close();
		}
		
	}

}
