/*
 * Builds the argument list for launching a JVM: executable, JVM options, library path, class path,
 * main class or jar, and application arguments. Setters return this so calls can be chained, and
 * toList always emits these parts in that order. exec and execAndWait pass the resulting array to
 * ProcessRunner. The default executable comes from the running JVM's java.home.
 */
package ca.pelvirex.java.util;

import ca.pelvirex.java.run.ProcessRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Builds and runs a command line for launching a Java process
 */
public class JavaCommand {

    /**
     * Public and non-final; each new JavaCommand copies the value into javaBin, so a later change
     * affects only instances created after it.
     */
    public static File JAVA_BINARY;

    static {
        // Concatenating with "" turns a missing property into the text "null" instead of a
        // NullPointerException.
        final File jh = new File(""+System.getProperties().get("java.home"));
        String osname = System.getProperties().getProperty("os.name");
        // Any os.name starting with "windows", in any letter case, selects the .exe name.
        if(osname.toLowerCase().startsWith("windows")) {
            JAVA_BINARY = new File(jh, "bin\\java.exe");
        } else {
            JAVA_BINARY = new File(jh, "bin/java");
        }
    }

    /**
     * If both this and mainJarFile are set, toList uses the main class.
     */
    private String mainClassName;
    /**
     * Stores path strings; the File overloads convert to absolute paths and drop duplicates, while
     * the String overloads add values unchanged.
     */
    private final List<String> classPaths = new ArrayList<>();
    private final List<String> libPaths = new ArrayList<>();
    private final List<String> jvmArgs = new ArrayList<>();
    private final List<String> appArgs = new ArrayList<>();
    private File javaBin = JAVA_BINARY;
    private String mainJarFile;
    private boolean verbose = false;

    public JavaCommand setMainClass(String mainClassName) {
        this.mainClassName = mainClassName;
        return this;
    }

    /**
     * The path is made absolute now, against the current working directory.
     */
    public JavaCommand setMainJar(File mainJarFile) {
        this.mainJarFile = mainJarFile.getAbsolutePath();
        return this;
    }

    /**
     * Splits this JVM's java.class.path on File.pathSeparator. Each entry goes through the File
     * overload, so relative entries become absolute and repeats are dropped.
     */
    public JavaCommand inheiritClassPath() {
        final String[] cpSplit = System.getProperties().getProperty("java.class.path").split(File.pathSeparator);
        for(String curr:cpSplit) {
            addToClassPath(new File(curr));
        }
        return this;
    }

    /**
     * Only execAndWait checks this flag; exec always enables ProcessRunner verbosity.
     */
    public void setVerbose() {
        verbose = true;
    }

    public JavaCommand inheiritLibraryPath() {
        final String[] libSplit = System.getProperties().getProperty("java.library.path").split(File.pathSeparator);
        for(String curr:libSplit) {
            addToLibraryPath(new File(curr));
        }
        return this;
    }

    public JavaCommand setJavaPath(File javaBin) {
        this.javaBin = javaBin;
        return this;
    }

    /**
     * Keeps first-insertion order, which becomes the JVM's class search order. An entry is added
     * only if its absolute path is not already present.
     */
    public JavaCommand addToClassPath(File cpEntry) {
        if(!classPaths.contains(cpEntry.getAbsolutePath())) {
            classPaths.add(cpEntry.getAbsolutePath());
        }
        return this;
    }

    public JavaCommand addToLibraryPath(File libEntry) {
        if(!libPaths.contains(libEntry.getAbsolutePath())) {
            libPaths.add(libEntry.getAbsolutePath());
        }
        return this;
    }

    /**
     * An exact string seen before is ignored, so adding "-Xmx1g" twice gives one option.
     */
    public JavaCommand addJVMArg(String jvmArg) {
        if(!jvmArgs.contains(jvmArg)) {
            jvmArgs.add(jvmArg);
        }
        return this;
    }

    /**
     * Not deduplicated, because positional arguments may legitimately repeat.
     */
    public JavaCommand addApplicationArg(String appArg) {
        this.appArgs.add(appArg);
        return this;
    }

    public String [] toArray() {
        return toList().toArray(new String[0]);
    }

    /**
     * On Unix, binary /jdk/bin/java, JVM arg -Xmx1g, class path /a.jar and /b.jar, main app.Main
     * and argument x give [/jdk/bin/java, -Xmx1g, -cp, /a.jar:/b.jar, app.Main, x]. JVM options
     * must come before the main class or -jar, because java treats everything after those as
     * application arguments. Throws IllegalArgumentException when neither main is set.
     */
    public List<String> toList() {
        List<String> cmd = new ArrayList<>();
        cmd.add(javaBin.getAbsolutePath());
        for(String curr:jvmArgs) {
            cmd.add(curr);
        }

        // Joined into one list element, so paths containing spaces need no quoting.
        if(!libPaths.isEmpty()) {
            String libPath = "";
            for(String curr:libPaths) {
                if(libPath.length()>0) libPath += File.pathSeparator;
                libPath += curr;
            }
            cmd.add("-Djava.library.path=" + libPath);
        }
        if(!classPaths.isEmpty()) {
            String classPath = "";
            for(String curr:classPaths) {
                if(classPath.length()>0) classPath += File.pathSeparator;
                classPath += curr;
            }
            cmd.add("-cp");
            cmd.add(classPath);
        }
        if(mainClassName != null) {
            cmd.add(mainClassName);
        } else if(mainJarFile != null) {
            cmd.add("-jar");
            cmd.add(mainJarFile);
        } else {
            throw new IllegalArgumentException("Expected either a mainClass or mainJar be set.");
        }

        for(String curr:appArgs) {
            cmd.add(curr);
        }

        return cmd;
    }

    /**
     * Returns the Process from ProcessRunner.start with verbosity on, regardless of setVerbose.
     */
    public Process exec() throws IOException {
        final String [] args = toArray();
        return new ProcessRunner(args)
                .setVerbose()
                .start();
    }

    /**
     * Returns the int that ProcessRunner.waitFor yields, enabling verbosity only if setVerbose was
     * called.
     */
    public int execAndWait() throws InterruptedException, IOException {
        final String [] args = toArray();
        final ProcessRunner pr = new ProcessRunner(args);
        if(verbose) pr.setVerbose();
        return pr.waitFor();
    }

    /**
     * Files take the deduplicating overload and Strings the unchanged one. Any other type throws
     * IllegalArgumentException, leaving earlier elements already added.
     */
    public void addToClassPath(Collection<?> values) {
        for(Object curr:values) {
            if(curr instanceof File) {
                addToClassPath((File)curr);
            } else if(curr instanceof String) {
                addToClassPath((String)curr);
            } else {
                throw new IllegalArgumentException("Expected either Strings or Files, but was given: "+curr.getClass().getName());
            }
        }
    }

    /**
     * Temporarily sets the main class to "[undefined]" so toList does not throw when no main is
     * set, then restores null. Arguments containing a space are wrapped in double quotes for
     * display only, e.g. /Program Files/java shows as "/Program Files/java".
     */
    @Override
    public String toString() {
        String res = "";
        final boolean nullMain = mainClassName == null && mainJarFile == null;
        if(nullMain) mainClassName = "[undefined]";
        for(String curr:this.toArray()) {
            if(res.length()>0) res += " ";
            String currRes = curr.contains(" ")?("\"" + curr + "\""):curr;
            res += currRes;
        }
        if(nullMain) mainClassName = null;
        return res;
    }

    public void addApplicationArgs(String[] args) {
        for(String curr:args) addApplicationArg(curr);
    }

    /**
     * Kept exactly as given: not made absolute and not checked for duplicates.
     */
    public JavaCommand addToClassPath(String value) {
        this.classPaths.add(value);
        return this;
    }

    public JavaCommand addToLibraryPath(String value) {
        this.libPaths.add(value);
        return this;
    }

    /**
     * The name is stored unchanged, so a relative name stays relative to the launched process's
     * directory.
     */
    public JavaCommand setMainJar(String jarFileName) {
        this.mainJarFile = jarFileName;
        return this;
    }
}
