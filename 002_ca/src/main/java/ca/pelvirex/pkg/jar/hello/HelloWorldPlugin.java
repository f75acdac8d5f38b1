/*
 * During the package build, writes the configured message to HelloWorld.txt in the assembly
 * directory, then reports it on standard output.
 */
package ca.pelvirex.pkg.jar.hello;

import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.java.util.JarBuilder;
import ca.pelvirex.pkg.jar.Packager;
import ca.pelvirex.pkg.jar.PackagerPluginImpl;

import java.io.File;

public class HelloWorldPlugin extends PackagerPluginImpl {

	private String msg;

	public void setMessage(String msg) {
		this.msg = msg;
	}

	public void onBuildPackage(JarBuilder buildingTo, Packager packager) throws Exception {
		File outFile = new File(buildingTo.getAssemblyDir(),"HelloWorld.txt");
		IOUtil.write(msg, outFile);
		System.out.println("Wrote: "+msg+" to HelloWorld.txt in jar");
	}

}
