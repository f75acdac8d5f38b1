package ca.pelvirex.pkg.dist;

import ca.pelvirex.java.run.ProcessRunner;
import ca.pelvirex.java.util.DownloadProgressWrapperStream;
import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.java.util.JarBuilder;
import ca.pelvirex.java.util.JavaCommand;
import ca.pelvirex.pkg.launch.LauncherBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Meant primarily for ANT tasks.  But other operations are possible.
 */
public class DistributionBundleBuilder {


    /**
     * An OS name and architecture pair that mirrors the lib/native/<os>/<arch> layout. Instances
     * are map keys, so equals and hashCode both use both names.
     */
    public class OSArch {
        String osName;
        String archName;

        public OSArch(String osName, String archName) {
            this.osName = osName;
            this.archName = archName;
        }

        /**
         * Files directly in lib/native/<os> are shared by every architecture of that OS, so they
         * come first, then the files of the arch subdirectory. Neither level is descended further.
         * Paths are relative to the working directory.
         */
        public List<File> getNativeFiles() {
            List<File> results = new ArrayList<File>();
            File osDir = new File("lib/native/" + osName);
            if (osDir.exists()) {
                for (File curr : osDir.listFiles()) {
                    if (curr.isFile()) {
                        results.add(curr);
                    }
                }
            }
            File archDir = new File("lib/native/" + osName + "/" + archName);
            if (archDir.exists()) {
                for (File curr : archDir.listFiles()) {
                    if (curr.isFile()) {
                        results.add(curr);
                    }
                }
            }
            return results;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj != null && obj instanceof OSArch) {
                OSArch that = (OSArch) obj;
                return this.osName.equals(that.osName)
                        && this.archName.equals(that.archName);
            }
            // Reached only for null or a non-OSArch, where identity equality is false.
            return super.equals(obj);
        }

        // Consistent with equals, as instances are used as map keys
        @Override
        public int hashCode() {
            return osName.hashCode() * 31 + archName.hashCode();
        }

    }

    private File outDir = new File("dist");
    private final String baseName;
    private final String version;
    private String splashLoc;
    private transient String pwdCP; // canonical path of the PWD
    private final List<LauncherBuilder> launchers = new ArrayList<LauncherBuilder>();

    private final List<File> extraLibs = new ArrayList<File>();
    private final Map<OSArch, List<File>> extraNativesByOS = new HashMap<OSArch, List<File>>();
    private Manifest mf = new Manifest();
    private final List<File> extractFiles = new ArrayList<File>();

    public DistributionBundleBuilder(String baseName, String version) {
        this.baseName = baseName;
        this.version = version;
        try {
            // Canonical form so addToExtract can strip it as a path prefix. If resolution fails,
            // the absolute path is used instead.
            pwdCP = new File(".").getCanonicalPath();
        } catch (IOException e) {
            pwdCP = new File(".").getAbsolutePath();
        }
    }

    /**
     * Sets the directory the jars are written to.
     * 
     * @param outDir
     */
    public void setOutputDirectory(File outDir) {
        this.outDir = outDir;
    }

    public void setSplash(String splashLoc) {
        this.splashLoc = splashLoc;
    }

    public void build() throws IOException {
        Attributes attrs = mf.getMainAttributes();
        String bootClassName = mf.getMainAttributes().getValue(
                Attributes.Name.MAIN_CLASS.toString());
        // Extract becomes the entry point only when the supplied manifest names no main class.
        // Otherwise that class is copied into the jar below.
        if (bootClassName == null) {
            attrs.put(Attributes.Name.MAIN_CLASS, Extract.class.getName());
        }

        if (!outDir.exists()) {
            outDir.mkdirs();
        }
        // Extract reads Base-Name at run time to name the directory it unpacks into.
        attrs.putValue("Base-Name", baseName);
        JarBuilder jar = new JarBuilder();

        jar.setManifest(mf);
        try {
            if (!launchers.isEmpty()) {
                // SUPER NOTE: FilePath can use "/" on any platform

                File extractDir = new File(jar.getAssemblyDir(),
                        Extract.EXTRACT_PATH);
                // Comma separated names of the launcher jars whose run() is true, e.g.
                // "a.jar,b.jar". Extract splits this on commas and starts each one.
                String launchJars = "";
                for (LauncherBuilder launcher : launchers) {
                    // Launchers are built straight into the extract area of the assembly, so their
                    // jars are listed in the index and unpacked with everything else.
                    File built = launcher.build(extractDir);
                    if (launcher.run()) { // Then run it too
                        if (launchJars.length() > 0) {
                            launchJars += ",";
                        }
                        launchJars += built.getName();
                    }
                }
                if (launchJars.length() > 0) {
                    // These contain the jars for the launchers to run
                    attrs.putValue(Extract.MANIFEST_LAUNCH_JAR, launchJars);
                }

            }

            jar.addClass(Extract.class); // Extract our entry point

            if (bootClassName != null) {
                try { // Auto-include any non-Extract class.
                    jar.addClass(Class.forName(bootClassName), true);
                } catch (ClassNotFoundException e) {
                    throw new IOException(e.getMessage(), e);
                }
            }
            // Extract uses these at run time to start the launch jars, so they must sit in the jar
            // beside it.
            jar.addClass(ProcessRunner.class);
            jar.addClass(JavaCommand.class);
            jar.addClass(IOUtil.class);
            jar.addClass(DownloadProgressWrapperStream.class); // the verifier loads it with IOUtil
            // Auto-include the classes referenced in Extract.
            // Don't try to judge if they are already there or not.
            jar.addSplash(splashLoc); // may be null, will be ignored

            // AUTO-INCLUDE JAR FILES
            List<File> baseFiles = discoverBaseFiles();

            // ADD JAR ONES TO EXTRACT
            for (File curr : baseFiles) {
                addToExtract(jar, curr);
            }

            for (File curr : extractFiles) {
                addToExtract(jar, curr);
            }

            for (File extraLib : extraLibs) {
                jar.addFile(extraLib,
                        Extract.EXTRACT_PATH + "/lib/java/" + extraLib.getName());
            }
            // Content added before this mark is common to every jar written below. Each
            // per-platform pass adds its natives after it and rolls back to it.
            jar.mark();

            // UPDATE THE EXTRACT LIST
            // NOW WRITE OUT PER ARCH JARS
            List<File> allNative = new ArrayList<File>();
            // e.g. base name app and version 1.0 give app-1.0-<os>-<arch>.jar per platform and
            // app-1.0.jar for all platforms.
            String bn = baseName + "-" + version;

            List<OSArch> osArchs = discoverOSArchs();
            // Available OS-Arch pairings (handles custom added too)

            for (OSArch osArch : osArchs) {

                List<File> currNativeFiles = osArch.getNativeFiles();

                // INCLUDE ALL NATIVES
                allNative.addAll(currNativeFiles);
                for (File curr : currNativeFiles) {
                    addToExtract(jar, curr);
                }

                // EXTRA natives
                if (extraNativesByOS.containsKey(osArch)) {
                    List<File> extraNatives = extraNativesByOS.get(osArch);
                    allNative.addAll(extraNatives);
                    for (File curr : extraNatives) {
                        addToExtract(jar, curr);
                    }
                }
                // The index is rebuilt after this platform's natives are added, so it lists
                // exactly what this jar carries.
                buildExtractIndex(jar);

                File nativeJarFile = new File(outDir, bn + "-" + osArch.osName
                        + "-" + osArch.archName + ".jar");
                jar.build(nativeJarFile);
                System.out.println("Built jar for " + osArch.osName + "-"
                        + osArch.archName + ": " + nativeJarFile.getName());
                // Drops this platform's natives before the next pairing is processed.
                jar.rollback();
            }

            // THEN TRY FOR ALL NATIVE
            for (File curr : allNative) {
                addToExtract(jar, curr);
            }
            buildExtractIndex(jar);

            File nativeJarFile = new File(outDir, bn + ".jar");
            jar.build(nativeJarFile);
            System.out.println("Built jar for all platforms: "
                    + nativeJarFile.getName());

        } finally {
            // Runs even when a build step throws.
            jar.close();

        }
    }

    /**
     * Writes out the index.
     * 
     * @param jar
     * @throws IOException
     */
    private void buildExtractIndex(JarBuilder jar) throws IOException {

        // The temp file only stages the listing. It is copied into the jar under EXTRACT_LIST and
        // deleted whether or not that succeeds.
        File outFile = File.createTempFile("items", ".list");
        try {
            PrintWriter out = new PrintWriter(new FileWriter(outFile));
            try {
                File extractDir = new File(jar.getAssemblyDir(),
                        Extract.EXTRACT_PATH);
                // One path per line, relative to the extract path and joined with '/', covering
                // everything assembled there so far.
                writeNames("", extractDir, out);
            } finally {
                out.flush();
                out.close();
            }
            jar.addFile(outFile, Extract.EXTRACT_LIST);
        } finally {
            outFile.delete();
        }
    }

    /**
     * Handles discovering OSArched based on current content, meaning it has to
     * be built before the natives are added to the jar.
     * 
     * @return
     */
    private List<OSArch> discoverOSArchs() {
        List<OSArch> osArchs = new ArrayList<OSArch>();

        // An arch directory counts only if it is non-empty. Files lying directly under
        // lib/native/<os> do not create a pairing on their own.
        File nativeDir = new File("lib/native");
        if (nativeDir.exists()) {
            for (File osLvlFile : nativeDir.listFiles()) {
                if (osLvlFile.isDirectory()) {
                    // Discover architecture subdirs
                    for (File archLvlFile : osLvlFile.listFiles()) {
                        if (archLvlFile.isDirectory()
                                && archLvlFile.listFiles().length > 0) {
                            osArchs.add(new OSArch(osLvlFile.getName(),
                                    archLvlFile.getName()));
                        }
                    }
                }
            }
        }

        // Discover any custom-added natives
        for (OSArch curr : extraNativesByOS.keySet()) {
            // Pairings given only through addNativeLibrary are appended once, after the discovered
            // ones.
            if (!osArchs.contains(curr)) {
                osArchs.add(curr);
            }
        }
        return osArchs;
    }

    private void addToExtract(JarBuilder jar, File curr) throws IOException {
        String currCP = curr.getAbsolutePath();
        if (!currCP.startsWith(pwdCP + File.separator)) { // e.g. through a link: compare canonical paths
            currCP = curr.getCanonicalPath();
        }

        // A file under the working directory keeps its relative path, e.g. <pwd>/lib/java/a.jar
        // goes to META-INF/extract/lib/java/a.jar. The +1 drops the separator. Any other file is
        // placed at the top of the extract path by name alone.
        if (currCP.startsWith(pwdCP + File.separator)) { // the file is in the current directory
                                        // hierarchy
            String prefix = currCP.substring(pwdCP.length() + 1);
            prefix = Extract.EXTRACT_PATH + "/" + prefix;
            jar.addFile(curr, prefix);
        } else {
            jar.addFile(curr, Extract.EXTRACT_PATH + "/" + curr.getName());
        }
    }

    /**
     * Hook for subclasses. The default returns the manifest unchanged.
     */
    protected Manifest alterLaunchManifest(Manifest mf) {
        return mf;
    }

    private List<File> discoverBaseFiles() throws FileNotFoundException {
        List<File> discovered = new ArrayList<File>();

        // For java, take the files in lib/java to put in extract

        File libDir = new File("lib/java");
        if (libDir.exists()) {
            discovered.addAll(discoverFilesIn(libDir, true));
        }

        // The build fails when lib/java has no files, so every bundle carries at least one
        // library.
        if (discovered.isEmpty()) {
            throw new FileNotFoundException(
                    "Could not find any files to add to jar (*.jar, lib/java/*.jar)");
        }
        return discovered;
    }

    /**
     * Recursive search for files in directory.
     * 
     * @param inDir
     * @param recurse
     * @return
     */
    private List<File> discoverFilesIn(File inDir, boolean recurse) {
        Map<String, File> resultByName = new TreeMap<String, File>(); // This
                                                                      // gives a
                                                                      // reliable
                                                                      // sort
                                                                      // order
                                                                      // across
                                                                      // builds
        for (File curr : inDir.listFiles()) {
            if (curr.isFile()) {
                resultByName.put(curr.getName(), curr);
            }
        }
        // Files of this directory come first in name order, then each subdirectory's files in
        // listFiles order.
        List<File> results = new ArrayList<File>(resultByName.values());
        if (recurse) {
            for (File curr : inDir.listFiles()) {
                if (curr.isDirectory()) {
                    results.addAll(discoverFilesIn(curr, true));
                }
            }
        }
        return results;
    }

    /**
     * Allows building a file list of the files in all of the directories
     */
    private static void writeNames(String prefix, File currDir, PrintWriter out) {
        File[] files = currDir.listFiles();
        for (File curr : files) {
            if (!curr.isFile()) {
                continue;
            }
            // Only the top-level items.list is skipped, which is the index left from an earlier
            // pass. An items.list nested deeper is listed.
            if (prefix.length() == 0
                    && curr.getName().equals("items.list")) {
                continue; // Don't self reference
            }
            out.println(prefix + curr.getName());
        }
        // At every level, files are written before subdirectories.
        for (File curr : files) {
            if (!curr.isDirectory()) {
                continue;
            }
            writeNames(prefix + curr.getName() + "/", curr, out);
        }
    }


    /**
     * Add an executable to the jar.
     * 
     * @param launchBuilder
     */
    public void addLauncher(LauncherBuilder launchBuilder) {
        launchers.add(launchBuilder);
    }

    /**
     * Changes made do not take effect until {@link #build()} is called.  These entries
     * are appended to anything else.
     * @param curr
     */
    public void addLibrary(File curr) {
        extraLibs.add(curr);
    }

    /**
     * Native library is built only where appropriate.  Can be built any time before build is called. These elements
     * are appended to the list (for current built in directories see {@link #discoverOSArchs()}).
     * @param os
     * @param arch
     * @param nativeLibFile
     */
    public void addNativeLibrary(String os, String arch, File nativeLibFile) {
        OSArch osArch = new OSArch(os, arch);
        List<File> extraNatives = extraNativesByOS.get(osArch);
        if (extraNatives == null) {
            extraNatives = new ArrayList<File>();
            extraNativesByOS.put(osArch, extraNatives);
        }
        extraNatives.add(nativeLibFile); // Only added to the classpath where
                                         // appropriate
    }

    /**
     * Manifest to represent executable jar file.  {@link Extract} is used as main class when none is set.
     * @param mf
     */
    public void setManifest(Manifest mf) {
        // build() later writes Base-Name, and Main-Class if unset, into this same object.
        this.mf = mf;
    }

    /**
     * Place a file in the extract area for the executable.  These are appended to anything else.
     * 
     * @param currF
     */
    public void addExtractFile(File currF) {
        extractFiles.add(currF);

    }

}
