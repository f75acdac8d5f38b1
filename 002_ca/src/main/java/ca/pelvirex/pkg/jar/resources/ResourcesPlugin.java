/*
 * Collects resource files and, at packaging time, copies each one into the jar under WEB-INF/ and
 * writes a listing of them to META-INF/etc/resource_files.list, the file ResourceUtil reads back.
 * Excludes must be registered before the files they should filter, since addFile tests them at
 * once while walking directories recursively. onBuildPackage then filters the collected files
 * again against .resignore markers and the working directory.
 */
package ca.pelvirex.pkg.jar.resources;

import ca.pelvirex.java.annotations.Description;
import ca.pelvirex.java.util.JarBuilder;
import ca.pelvirex.pkg.jar.Packager;
import ca.pelvirex.pkg.jar.PackagerPluginImpl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@Description("Adds and indexes files to a jar")
public class ResourcesPlugin extends PackagerPluginImpl {
	static final String RESOURCE_FILES_LIST = "etc/resource_files.list";
	final static Logger log = Logger.getLogger(ResourcesPlugin.class);

	private final List<File> files = new ArrayList<File>();

	private final List<File> excluded = new ArrayList<File>();

	public ResourcesPlugin() throws IOException{
	}

	/**
	 * Nonexistent and excluded files are dropped. A directory adds the files under it.
	 */
	public void addFile(final File file) {
		// The exclude test compares exact normalized absolute paths, so an excluded directory
		// stops the recursion into everything beneath it.
		if(file.exists() && !excluded.contains(file.toPath().toAbsolutePath().normalize().toFile())) {
			if(file.isDirectory()) {
				for(File curr: file.listFiles()){
					addFile(curr);
				}
			} else {
				files.add(file);
			}
		}
	}

	@Override
	public void onBuildPackage(final JarBuilder buildingTo, final Packager packager) throws Exception {
		if(files.isEmpty()){
			return;
		}

		final String pwdPath = new File(".").getCanonicalFile().getAbsolutePath();

		final File outFile = new File(buildingTo.getAssemblyDir(),"META-INF/"+RESOURCE_FILES_LIST);
		outFile.getParentFile().mkdirs();

		final PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(outFile)));
		try {
			for(File currF: files) {
				// A ".resignore" file in the same directory skips this file; only the immediate
				// parent directory is checked.
				File ignoreFile = new File(currF.getParentFile(), ".resignore");
				if(ignoreFile.exists()){
					continue; // Skip
				}

				final String absPath = currF.toPath().toAbsolutePath().normalize().toString();
				// The trailing separator keeps a sibling such as /work2 from passing as being
				// inside /work.
				if(!absPath.startsWith(pwdPath + File.separator)) {
					System.err.println("IGNORING: " + currF.getAbsolutePath() + " as it was expected to be in the working directory.");
					continue; // Skip
				}
				// For example, working directory /work and file /work/docs/a.txt give
				// "docs/a.txt", which is listed as "docs/a.txt:length:modified" and stored as
				// WEB-INF/docs/a.txt, the layout that ResourceLine.toEntry rebuilds.
				final String relName = absPath.substring(pwdPath.length() + 1);
				out.println(relName + ":" + currF.length() + ":" + currF.lastModified());
				String tn = "WEB-INF/" + relName;
				buildingTo.addFile(currF,tn);
				System.out.println("Added: " + tn);
			}
		}finally{
			out.flush();
			out.close();
		}
	}

	@Override
	public void onRestorePackage() throws Throwable {
	}

	public void addFiles(final List<File> fileValues) {
		for(File curr: fileValues){
			addFile(curr);
		}
	}

	/**
	 * Files and directories to leave out of later additions.
	 */
	public void addExcludes(final List<File> toExclude) {
		for(File curr: toExclude){
			excluded.add(curr.toPath().toAbsolutePath().normalize().toFile());
		}
	}


}
