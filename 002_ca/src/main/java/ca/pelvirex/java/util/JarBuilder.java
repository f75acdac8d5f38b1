/*
 * Stages class files, their public member classes and superclasses, and an optional splash image
 * in the assembly directory inherited from ZipBuilder, then writes everything as a jar. Classes
 * are found as resources of the class loader that loaded JarBuilder and are copied under their
 * slash-separated .class path. The manifest field is shared state: addSplash and build write to
 * it, and createZipOutputStream hands it to JarOutputStream when build opens the output. Any
 * manifest change must therefore come before build.
 */
package ca.pelvirex.java.util;

import ca.pelvirex.pkg.dist.DistributionBundleBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.BuildException;

/**
 * Builds a jar file
 */
public class JarBuilder extends ZipBuilder {

    /**
     * Every class is looked up through this loader, so a class that only another loader can see
     * ends in a BuildException.
     */
    private static ClassLoader loader = JarBuilder.class.getClassLoader();

    /**
     * Starts empty and stays mutable until build, where JarOutputStream writes it into the jar.
     */
    private Manifest manifest = new Manifest();

    /**
     * Ignores names starting with "java" or "sun." so platform classes are not copied; the bare
     * "java" prefix also matches "javax" names.
     */
    public JarBuilder() throws IOException {
        this.ignorePackagesStarting.add("java");
        this.ignorePackagesStarting.add("sun.");
    }

    /**
     * With a caller-supplied directory the base class keeps that directory on close.
     */
    public JarBuilder(File assemblyDir) {
        super(assemblyDir);
        this.ignorePackagesStarting.add("java");
        this.ignorePackagesStarting.add("sun.");
    }

    public Manifest getManifest() {
        return manifest;
    }

    @Override
    protected ZipOutputStream createZipOutputStream(OutputStream fileOut) throws IOException {
        return new JarOutputStream(fileOut, this.manifest);
    }

    @Override
    public JarBuilder build(File toFile, ZipListener listener) throws IOException {
        // Sets Manifest-Version to 1.0 only when it is absent, so a caller's own version survives;
        // this must happen before super.build opens the stream.
        if(this.manifest.getMainAttributes().getValue(Attributes.Name.MANIFEST_VERSION) == null) {
            this.manifest.getMainAttributes().putValue(Attributes.Name.MANIFEST_VERSION.toString(), "1.0");
        }

        super.build(toFile, listener);

        return this;
    }

    /**
     * Maps the binary name to a resource path, so "a.Outer$Inner" becomes "a/Outer$Inner.class".
     * It then recurses into the public member classes that getClasses returns, skipping ignored
     * prefixes. The class passed in is not checked against that list.
     */
    public void addClass(Class<?> aClass) throws FileNotFoundException, IOException {

        final String cfn = aClass.getName().replace(".", "/")+".class";

        URL res = loader.getResource(cfn);
        if(res == null) {
            throw new BuildException("Could not find class: "+aClass.getName()+" as resource: "+cfn);
        }
        // addFileInto copies the stream to assemblyDir/cfn and records the file for rollback.
        addFileInto(res.openStream(), cfn);
        for(Class<?> contained:aClass.getClasses()) {
            boolean add = true;
            for(String prefix:ignorePackagesStarting) {
                if(contained.getName().startsWith(prefix)) {
                    add = false;
                    break;
                }
            }
            if(add) addClass(contained);
        }
    }

    /**
     * A null location does nothing. A path to an existing file is used first; otherwise the
     * location is tried as a classpath resource. The image is copied to the assembly root, so the
     * bare file name given as SplashScreen-Image resolves at the jar root.
     */
    public void addSplash(String splashLoc) throws IOException {

        if(splashLoc != null) {
            InputStream splashIn = null;
            final File splashFile = new File(splashLoc);
            String splashName = null;
            if(splashFile.exists()) {
                splashIn = new FileInputStream(splashFile);
                splashName = splashFile.getName();
                System.out.println("Importing splash file: "+splashLoc);
            } else {
                final URL splashURL = DistributionBundleBuilder.class.getClassLoader().getResource(splashLoc);
                if(splashURL != null) {
                    splashIn = splashURL.openStream();
                    splashName = new File(splashURL.getPath()).getName();
                    System.out.println("Importing splash as resource: "+splashURL);
                }
            }

            // Reached when the location is neither an existing file nor a resource.
            if(splashIn == null) {
                throw new BuildException("Could not find splash: "+splashLoc);
            } else {
                final File splashOutFile = new File(assemblyDir, splashName);
                IOUtil.copy(splashIn, new FileOutputStream(splashOutFile), true, true);
                System.out.println("Added Splash: " + splashName);
                this.manifest.getMainAttributes().putValue("SplashScreen-Image", splashName);
            }
        }
    }

    /**
     * Prefixes are compared with startsWith against fully qualified class names; callers may add
     * to the list.
     */
    public List<String> ignorePackagesStarting = new ArrayList<String>();
    /**
     * Adds the class and, with includeRelated, its public members and its superclass chain. The walk
     * stops at null or the first ignored prefix, for example at java.lang.Object.
     */
    public void addClass(Class<?> toAdd, boolean includeRelated) throws FileNotFoundException, IOException {
        if(toAdd == null) return;
        for(String prefix:ignorePackagesStarting) {
            if(toAdd.getName().startsWith(prefix)) return;
        }

        final Class<?> aClass = toAdd;

        // The single-argument call already copies public member classes; the loop below revisits
        // them so that their superclass chains are also followed.
        addClass(aClass);
        if(!includeRelated) return;

        for(Class<?> inClass:aClass.getClasses()) {
            addClass(inClass, true);
        }

        if(aClass.getSuperclass() != null) {
            addClass(aClass.getSuperclass(), true);
        }
    }

    public void setManifest(Manifest manifest) {
        this.manifest = manifest;
    }
}
