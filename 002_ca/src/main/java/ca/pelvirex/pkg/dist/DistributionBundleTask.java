/*
 * An Ant task that gathers its attributes and nested elements, then packages a distribution
 * through DistributionBundleBuilder. Ant calls the setters and add or create methods first, and
 * they only store values. execute then checks that name and version are present and copies the
 * manifest, output directory and splash into a new builder. It turns each launcher into a builder
 * launcher and hands the builder every existing file matched by the extract, library and native
 * file sets. Finally it calls build, which writes the jars.
 */
package ca.pelvirex.pkg.dist;

import ca.pelvirex.pkg.launch.LauncherElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.ManifestTask;
import org.apache.tools.ant.types.FileSet;

/**
 * <p>
 * Scans lib/java for jars to be added to the package.
 * </p>
 * <p>
 * Scans lib/native and lib/native/os/arch for files to add to package.
 * </p>
 */

public class DistributionBundleTask extends Task {

    /**
     * Where the jar is written
     */
    private File toDir;

    /**
     * Set by the name attribute and required; the builder uses it with the version to name the
     * output jars, e.g. name app and version 1.0 give app-1.0.jar.
     */
    private String baseName;

    private String version;

    // All natives by OS and Arch
    private List<NativeElement> natives = new ArrayList<NativeElement>();

    /**
     * All launchers that exist
     */
    private final List<LauncherElement> launchers = new ArrayList<LauncherElement>();

    private final List<FileSet> extractSets = new ArrayList<FileSet>();

    /**
     * Parsed from the nested manifest element; while null, the builder keeps its own empty
     * manifest and so falls back to Extract as the main class.
     */
    private Manifest mf;

    private Argument splash;

    private final List<FileSet> libraries = new ArrayList<FileSet>();

    @Override

    public void execute() throws BuildException {

        if (baseName == null) {
            throw new BuildException("Expected name attribute.");
        }
        if (version == null) {
            throw new BuildException("Expected version attribute");
        }
        DistributionBundleBuilder builder = new DistributionBundleBuilder(
                baseName, version);

        if (mf != null) {
            builder.setManifest(mf);
        }
        if (toDir != null) {
            builder.setOutputDirectory(toDir);
        }
        if (splash != null) {
            builder.setSplash(splash.getValue());
        }

        // When no launcher is flagged default, the first declared one becomes the default, so
        // there is always at least one default launcher.
        if (launchers.size() > 0) {
            boolean defaultSet = false;
            for (LauncherElement launcher : launchers) {
                if (launcher.isDefault()) {
                    defaultSet = true;
                    break;
                }
            }

            if (!defaultSet) {
                launchers.get(0).setDefault(true);
            }
            for (LauncherElement launcher : launchers) {
                builder.addLauncher(launcher.getBuilder(getProject()));
            }
        }

        // If canonicalising fails, pwd stays the relative "." directory; it becomes the base
        // directory of any file set or native element that gives no dir.
        File pwd = new File(".");
        try {
            pwd = pwd.getCanonicalFile();
        } catch (IOException e1) {
            // Whatever, pwd = new File(".")
        }

        if (!extractSets.isEmpty()) {
            for (FileSet fs : extractSets) {
                File dir = fs.getDir();
                if (dir == null) {
                    // The directory is also written back into the file set, because the scanner
                    // needs a base directory to resolve the include patterns against.
                    fs.setDir(dir = pwd);
                }

                DirectoryScanner scanner = fs.getDirectoryScanner();
                scanner.setBasedir(dir);
                for (String curr : scanner.getIncludedFiles()) {
                    File currF = new File(scanner.getBasedir(), curr);
                    // A matched name whose file is missing is logged as a warning and skipped
                    // rather than failing the build.
                    if (!currF.exists()) {
                        log("Skipped nonexistant: " + currF.getAbsolutePath(), Project.MSG_WARN);
                        continue;
                    }
                    builder.addExtractFile(currF);

                }
            }
        }

        if (libraries != null) {
            for (FileSet fs : libraries) {
                File dir = fs.getDir();
                if (dir == null) {
                    fs.setDir(dir = pwd);
                }

                DirectoryScanner scanner = fs.getDirectoryScanner();
                scanner.setBasedir(dir);
                for (String curr : scanner.getIncludedFiles()) {
                    File currF = new File(scanner.getBasedir(), curr);
                    if (!currF.exists()) {
                        log("Skipped nonexistant: " + currF.getAbsolutePath(), Project.MSG_WARN);
                        continue;
                    }
                    builder.addLibrary(currF);

                }
            }
        }


        if (natives != null) {
            for (NativeElement nativeE : natives) {
                File dir = nativeE.getDir();
                if (dir == null) {
                    nativeE.setDir(dir = pwd);
                }

                DirectoryScanner scanner = nativeE.getDirectoryScanner();
                scanner.setBasedir(dir);
                for (String curr : scanner.getIncludedFiles()) {
                    File currF = new File(scanner.getBasedir(), curr);
                    if (!currF.exists()) {
                        log("Skipped nonexistant: " + currF.getAbsolutePath(), Project.MSG_WARN);
                        continue;
                    }
                    // Each file is filed under this element's os and arch pair; the builder puts
                    // it in that platform's jar and in the all-platforms jar.
                    builder.addNativeLibrary(nativeE.getOs(), nativeE.getArch(), currF);

                }
            }
        }

        try {
            builder.build();
        } catch (IOException e) {
            // Wrapping the IOException keeps its cause, so Ant reports the failure with the full
            // stack.
            throw new BuildException(e.getMessage(), e);
        }

    }

    public void setTodir(File toDir) {
        this.toDir = toDir;
    }

    public void addExtract(FileSet toExtractFS) {
        extractSets.add(toExtractFS);
    }

    public void setName(String name) {
        this.baseName = name;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void addLauncher(LauncherElement launcher) {
        launchers.add(launcher);
    }

    public void addLibrary(FileSet libfs) {
        this.libraries.add(libfs);
    }

    /**
     * Runs the nested Ant manifest task into a temporary file and parses that file into a
     * Manifest. The temporary file is deleted whether the task fails or the read finishes. A
     * second manifest element replaces the first.
     */
    public void addConfiguredManifest(ManifestTask mft) throws IOException {
        File tempMF = File.createTempFile("manifest", ".mf");
        mft.setFile(tempMF);
        try {
            mft.execute();
        } catch (BuildException e) {
            tempMF.delete();
            throw e;
        }
        InputStream in = new FileInputStream(tempMF);
        try {
            mf = new Manifest(in);
        } finally {
            in.close();
            tempMF.delete();
        }
    }

    /**
     * Called by Ant for the nested splash element; a second splash element throws, so at most one
     * splash path reaches the builder.
     */
    public Argument createSplash() {
        if (splash != null) {
            throw new BuildException(
                    "Only one splash element may be specified.");
        }
        splash = new Argument();
        return splash;
    }

    /**
     * Each native element is scanned only when execute runs, so its os, arch and dir can be set
     * after it is added.
     */
    public void addNative(NativeElement ne) {
        natives.add(ne);
    }
}
