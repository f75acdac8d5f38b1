package ca.pelvirex.pkg.dist;

import ca.pelvirex.java.util.IOUtil;
import ca.pelvirex.java.util.JavaCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * 
 * Specification:
 * <ol>
 * <li>All items that need to be extracted have been specified in the {@link #EXTRACT_LIST}, relative to
 * the {@link #EXTRACT_PATH} using the current location of this jar file's
 * manifest.</li>
 * <li>Each will be extracted into a subdirectory with the base name (the Base-Name manifest attribute).</li>
 * <li>Java applications will necessarily need include the *.jar files, referencing files if element #1.</li>
 * </ol>
 */
public class Extract {

    /**
     * Manifest attribute holding comma separated launch jar names, relative to the extract
     * directory.
     */
    public static final String MANIFEST_LAUNCH_JAR = "Launch-Jar";

    /**
     * Root inside the jar of everything to unpack. Entries below it land under
     * baseDir/<Base-Name>.
     */
    public static final String EXTRACT_PATH = "META-INF/extract";

    public static final String EXTRACT_LIST = EXTRACT_PATH + "/items.list";

    private ClassLoader loader;

    protected File baseDir;

    private final byte buff[] = new byte[1024 * 1]; // 1K

    /**
     * Last-modified time of this jar. It is stamped on every extracted file so a later run can
     * skip unchanged ones.
     */
    private long jarFileAge;

    protected Manifest manifest;

    private File thisJar;

    private String baseName;

    private File extractDir;

    /**
     * Referenced by the launch scripts.
     * 
     * @param inArgs
     */
    public static void main(String[] inArgs) {
        new Extract().launch(inArgs);
    }

    /**
     * The order matters: baseDir needs Base-Name from the manifest, and extraction needs baseDir.
     */
    protected void launch(String[] args) {
        try {
            this.loader = Extract.class.getClassLoader();
            this.manifest = loadManifest();
            establishBaseDir(); // First we find the execution directory
            extractResources();

            String jarNames = manifest.getMainAttributes().getValue(
                    MANIFEST_LAUNCH_JAR);
            // could be multiple jars to launch
            if (jarNames != null) {
                // Each named jar is started as a separate process in baseDir, only if it was
                // extracted. This process then exits without waiting for them.
                String[] split = jarNames.split(",");
                for (String curr : split) {
                    // NOTE: filepath uses forward slash on all systems
                    File launchJar = new File(baseDir, this.baseName + "/"
                            + curr);
                    if (launchJar.exists()) {
                        JavaCommand cmd = new JavaCommand();
                        // Relative to baseDir because the child process runs there.
                        cmd.setMainJar(makeRelative(launchJar));
                        log("Running: " + cmd);
                        Runtime.getRuntime().exec(cmd.toArray(), null, baseDir);
                    }
                }

            }
            System.exit(0);

        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure ends the process with status -1.
            System.exit(-1);
        }
    }

    protected java.util.jar.Manifest loadManifest() throws IOException {
        URL res = getClass().getResource(getClass().getSimpleName() + ".class");
        URLConnection conn = res.openConnection();
        if (!(conn instanceof JarURLConnection)) {
            throw new IOException(getClass().getName()
                    + " was not loaded from a jar file.  Cannot load relative"
                    + " manifest.  Check classpath: " + System.getProperty("java.class.path"));
        }

        JarURLConnection jarConn = (JarURLConnection) conn;
        // e.g. jar:file:/opt/app.jar!/ca/pelvirex/pkg/dist/Extract.class becomes /opt/app.jar after
        // the cut at "!".
        String jarFN = res.toString().substring("jar:file:".length()); // }jar.jar!META-INF/...
        jarFN = jarFN.substring(0, jarFN.indexOf("!"));

        thisJar = new File(jarFN);
        return jarConn.getManifest();
    }

    /**
     * Implementation needed to handle duplication from previously installed
     * files.
     */
    protected void extractResources() throws IOException {
        extractDir = new File(baseDir, this.baseName);
        extractDir.mkdirs();
        log("Extracting to: " + extractDir.getAbsolutePath());
        // Search for the list items
        Enumeration<URL> itemsListURLs = loader.getResources(EXTRACT_LIST);
        // With no index on the classpath, the process exits with -1 before anything is extracted.
        if (!itemsListURLs.hasMoreElements()) { // None found
            log("Expected " + EXTRACT_LIST);
            System.exit(-1);
        }

        // Every items.list visible to the loader is processed. A failing one is logged, and the
        // rest still run.
        do {
            URL itemsListURL = itemsListURLs.nextElement();
            try {
                extractFromList(itemsListURL);
            } catch (IOException e) {
                error("Error extracting from: " + itemsListURL, e);
            }
        } while (itemsListURLs.hasMoreElements());
        
        // Now extract any self-contained natives/libs existing in the extracted.
        extractFromExtracted();
        System.out.println("Extracted contents to: " + extractDir.getAbsolutePath());

    }

    /**
     * Any jar in lib/java of the extracted contents that contains resources
     * to extract has those extracted again.
     * @throws IOException 
     */
    private void  extractFromExtracted() throws IOException {
        File libDir = new File(extractDir,"lib/java");
        if (libDir.exists()) {
            for (File curr : libDir.listFiles()) {
                if (curr.getName().toLowerCase().endsWith(".jar")) {
                    JarFile jar = new JarFile(curr);
                    
                    ZipEntry entry = jar.getEntry(EXTRACT_LIST);
                    if (entry != null) {
                        String relPath = curr.getAbsolutePath().substring(this.extractDir.getAbsolutePath().length()+1);
                        log("Extracting from: " +relPath);
                        String[] items = IOUtil.readFromStream(jar.getInputStream(entry)).split("\n");
                        for (String item : items) {
                            item = item.trim(); // as in extractFromList
                            if (item.startsWith("#")) {
                                continue;
                            }
                            ZipEntry itemE = jar.getEntry(EXTRACT_PATH  + "/" + item);

                            // Items whose path would leave extractDir, e.g. ../x, are skipped.
                            // Unlike extractResource, this copy does not compare ages.
                            File extractFile = resolveInExtractDir(item);
                            if (extractFile == null) {
                                log("Skipped: " + item);
                                continue;
                            }
                            extractFile.getParentFile().mkdirs();
                            IOUtil.copyAndClose(jar.getInputStream(itemE), new FileOutputStream(extractFile));
                            log("Extracted: " + item);
                        }
                        
                        
                    }
                    jar.close();
                    
                }
                
            }
            
        }
        
        
    }

    private void extractFromList(URL itemsListURL) throws IOException {
        InputStream urlStream = itemsListURL.openStream();
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    urlStream));
            String line = in.readLine();
            while (line != null) {
                line = line.trim();
                // Lines are trimmed first, and lines starting with # are treated as comments.
                if (!line.startsWith("#")) {
                    extractResource(line, itemsListURL);
                }
                line = in.readLine();

            }
        } finally {
            urlStream.close();
        }
    }

    /**
     * Will not overwrite unless newer
     * FilePath is assumed to exist under EXTRACT_PATH Should only be called from
     * {@link #extractResources()}
     * 
     * @param fileName
     *            to extract relative to EXTRACT_PATH (not root of jar file)
     */
    private void extractResource(String fileName, URL relativeTo)
            throws IOException {
        File outFile = resolveInExtractDir(fileName); // Everything
        // appears
        // unpacked.
        if (outFile == null) {
            log("Skipped: " + fileName);
            return;
        }

        // Extracted files carry the jar's own time, so an unchanged jar re-extracts nothing and a
        // newer jar replaces everything.
        if (outFile.exists() && outFile.lastModified() >= jarFileAge) { // Same
            // or
            // newer
            // File
            // exists,
            // Ignoring.
            return;
        }

        // Resolved against the index URL, so item names are relative to EXTRACT_PATH.
        URL inURL = new URL(relativeTo, fileName);

        // Make the required dirs
        outFile.getParentFile().mkdirs();

        copyAndClose(inURL.openStream(), new FileOutputStream(outFile));
        outFile.setLastModified(jarFileAge); // Must be same age as this jar
        // From now on it looks like part of the file.
        log("Extracted: " + fileName);
    }

    /**
     * Resolves an item name against {@link #extractDir}.
     * 
     * @return the canonical file, or null if it lies outside extractDir
     */
    private File resolveInExtractDir(String item) throws IOException {
        File base = extractDir.getCanonicalFile();
        File target = new File(base, item).getCanonicalFile();
        // The separator is appended so a sibling such as extract2 does not pass as inside extract.
        // The base directory itself is rejected as well.
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            return null;
        }
        return target;
    }

    protected void copyAndClose(InputStream in, OutputStream out)
            throws IOException {
        try {
            // read returns -1 at end of stream. A result of 0 also ends the loop.
            int count = in.read(buff);
            while (count > 0) {
                out.write(buff, 0, count);
                count = in.read(buff);
            }
        } finally {
            in.close();
            out.flush();
            out.close();
        }
    }

    /**
     * {@link #baseDir} is the location of this jar file, or otherwise the
     * current directory
     * 
     */
    public void establishBaseDir() {
        this.baseName = manifest.getMainAttributes().getValue(
                "Base-Name");
        URL res = Extract.class.getResource(Extract.class.getSimpleName()
                + ".class");
        if (res != null) {
            String loc = res.toString();

            // Only a jar: URL over file: yields a jar location. Otherwise baseDir stays unset and
            // the current directory is used below.
            if (loc.startsWith("jar:" + "file:")) { // Not running from eclipse
                // manifest
                loc = loc.substring("jar:file:".length()); // }jar.jar!META-INF/...
                loc = loc.substring(0, loc.indexOf("!"));
                try {
                    // Turns escapes such as %20 back into path characters.
                    loc = URLDecoder.decode(loc, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                thisJar = new File(loc);
                this.jarFileAge = thisJar.lastModified();
                try {
                    this.baseDir = thisJar.getParentFile().getCanonicalFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // In this fallback jarFileAge stays 0, so any file already extracted is kept as is.
        if (baseDir == null) {
            baseDir = new File(".");
        }
        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }
        log("BaseDir is: " + baseDir.getAbsolutePath());
    }



    /**
     * Implementation to show that things are being done.
     * @param string
     */
    protected void log(String string) {
       System.out.println(string);
    }
    protected void error(String string, IOException e) {
        String toLog = "ERROR: " + string;
        if (e != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            try {
                e.printStackTrace(pw);
            } finally {
                pw.close();
                try {
                    sw.close();
                } catch (IOException e1) {
                    e.printStackTrace();
                }
            }
            toLog += "\n" + sw;
        }
        log(toLog);
    }

    private String makeRelative(File curr) {
        String bd = baseDir.getAbsolutePath();
        // The +1 drops the separator after baseDir. Paths outside baseDir stay absolute.
        if (curr.getAbsolutePath().startsWith(bd)) {
            return curr.getAbsolutePath().substring(bd.length()+1);
        }
        return curr.getAbsolutePath();
    }



}
