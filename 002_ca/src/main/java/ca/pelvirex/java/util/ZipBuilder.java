/*
 * Builds a zip from two sources: files staged by copying into an assembly directory, and linked
 * files that are read in place. A directory created by the no-argument constructor lives under the
 * system temp directory. build writes staged files under their path relative to the assembly
 * directory, then linked files under their map key. Each staged file is also recorded in marked,
 * so rollback deletes everything added since the last mark. close, or the shutdown hook if close
 * never runs, deletes the assembly directory when deleteAssemblyDirOnClose is set. Linked files
 * are deleted only when deleteLinkedFilesOnClose is set.
 */
package ca.pelvirex.java.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds a zip file from an assembly directory and linked files
 */
public class ZipBuilder implements Closeable {

    /**
     * Registered only by the no-argument constructor. It reads deleteAssemblyDirOnClose when the
     * JVM exits, so a later setter call still applies.
     */
    public class CleanupThread extends Thread {
        public CleanupThread() {
            super("ZipBuilderCleanup");

        }

        @Override
        public void run() {

            if(assemblyDir.exists() && deleteAssemblyDirOnClose) {
                System.out.println("Removing temp directory: " + assemblyDir.getAbsolutePath());
                IOUtil.deleteDir(assemblyDir);
            }
        }
    }

    /**
     * total counts regular files only and is computed before onStart; onAdd receives count from 1
     * up to total.
     */
    public interface ZipListener {

        public void onStart(File toFile, File assemblyDir, int total);

        public void onAdd(File curr, int count, int total);

        public void onFinish(File toFile, int total);

    }

    private static ClassLoader loader = ZipBuilder.class.getClassLoader();
    protected File assemblyDir;
    /**
     * The canonical working directory, used by addFile to derive entry names. It falls back to the
     * plain "." file if canonicalization fails.
     */
    private File pwd;
    /**
     * Files staged since the last mark(), in insertion order.
     */
    private final List<File> marked = new ArrayList<>();
    private CleanupThread hook;
    private ZipListener buildListener;
    private int count;
    private int total;
    /**
     * Maps each entry path in the zip to a file or directory on disk; linking the same path again
     * replaces the earlier file.
     */
    private final Map<String, File> linkedFileByPath = new HashMap<>();
    /**
     * True for the temp-directory constructor; the constructor that takes a directory sets it to
     * false.
     */
    private boolean deleteAssemblyDirOnClose = true;
    private boolean deleteLinkedFilesOnClose = false;

    public ZipBuilder() throws IOException {
        try {
            pwd = new File(".").getCanonicalFile();
        } catch (IOException e) {
            pwd = new File(".");
        }

        // Creates a temp file only to learn the temp directory, then deletes it.
        File tf = File.createTempFile("temp", ".temp");
        File tempDir = tf.getCanonicalFile().getParentFile();
        tf.delete();

        // Make the assemblyDir
        assemblyDir = new File(tempDir, "zip-"+System.currentTimeMillis()+".work");
        // If the name is taken, the timestamp is re-read and a counter appended, giving names like
        // zip-<millis>0.work, then zip-<millis>1.work.
        int count = 0;
        while (assemblyDir.exists()) {
            assemblyDir = new File(tempDir, "zip-"+System.currentTimeMillis()+(count++)+".work");
        }
        assemblyDir.mkdirs();

        System.out.println("Building to: "+assemblyDir.getAbsolutePath());
        hook = new CleanupThread();
        Runtime.getRuntime().addShutdownHook(hook);
    }

    /**
     * Creates the directory if needed and registers no shutdown hook, so hook stays null.
     */
    public ZipBuilder(File assemblyDir) {
        try {
            pwd = new File(".").getCanonicalFile();
        } catch (IOException e) {
            pwd = new File(".");
        }

        this.assemblyDir = assemblyDir;
        if(!assemblyDir.exists()) assemblyDir.mkdirs();
        deleteAssemblyDirOnClose = false;
    }

    public ZipBuilder setDeleteAssemblyDirOnClose(boolean deleteAssemblyDirOnClose) {
        this.deleteAssemblyDirOnClose = deleteAssemblyDirOnClose;
        return this;
    }

    public boolean deleteOnClose() {
        return deleteAssemblyDirOnClose;
    }

    public ZipBuilder build(File toFile) throws IOException {
        return build(toFile, null);
    }

    /**
     * Counting happens only when a listener is given, which saves an extra tree walk otherwise.
     * Staged entries are written before linked ones. A linked path equal to a staged entry name
     * makes ZipOutputStream throw ZipException for the duplicate.
     */
    public ZipBuilder build(File toFile, ZipListener listener) throws IOException {
        this.buildListener = listener;
        this.count = 0;
        this.total = 0;
        if(this.buildListener != null) {
            precalculate(assemblyDir);
            for(File linked:linkedFileByPath.values()) {
                precalculate(linked);
            }
            this.buildListener.onStart(toFile, assemblyDir, total);
        }
        // Create the zip file
        toFile.getAbsoluteFile().getParentFile().mkdirs();
        FileOutputStream zipOut = new FileOutputStream(toFile);
        try {
            ZipOutputStream jos = createZipOutputStream(zipOut);
            // Only direct children are passed here, so each first-level name is just the child's
            // name, and deeper names are joined with "/".
            for(File curr: assemblyDir.listFiles()) {
                addToZip(jos, curr, assemblyDir);
            }

            for(String loc:linkedFileByPath.keySet()) {
                addToZip(jos, linkedFileByPath.get(loc), loc);
            }

            jos.flush();
            jos.close();
        } finally {
            // Closing jos normally closes zipOut too; closing zipOut here covers a failure before
            // jos is closed.
            zipOut.flush();
            zipOut.close();
        }

        if(this.buildListener != null) {
            this.buildListener.onFinish(toFile, total);
        }

        System.out.println("Created zip: "+toFile.getAbsolutePath());
        return this;
    }

    protected ZipOutputStream createZipOutputStream(OutputStream fileOut) throws IOException {
        return new ZipOutputStream(fileOut);
    }

    /**
     * A file counts 1 and a directory counts every file beneath it. Empty directories add 0,
     * matching addToZip, which writes no directory entries.
     */
    protected void precalculate(File currDir) {
        if(currDir == null) return;
        if(currDir.isFile()) {
            this.total++;
            return;
        }
        for(File curr:currDir.listFiles()) {
            if(curr.isFile()) {
                this.total++;
            } else {
                precalculate(curr);
            }
        }
    }

    private void addToZip(ZipOutputStream zos, File curr, File fromDir) throws IOException {
        // Strips the base path plus one separator: base /tmp/zip-1.work and file
        // /tmp/zip-1.work/a.txt give "a.txt".
        final String fn = curr.getAbsolutePath().substring(fromDir.getAbsolutePath().length()+1);
        addToZip(zos, curr, fn, fromDir);
    }

    private void addToZip(ZipOutputStream zos, File curr, String filePath) throws IOException {
        // For a linked directory, the key becomes the prefix, so key "lib" over a folder
        // containing x.jar yields "lib/x.jar".
        addToZip(zos, curr, filePath, curr.isDirectory()?curr:curr.getParentFile());
    }

    private void addToZip(ZipOutputStream zos, File curr, String filePath, File fromDir) throws IOException {
        // A path that is neither a directory nor a regular file, such as one deleted since
        // linking, is skipped without error.
        if(curr.isDirectory()) {
            for(File currC:curr.listFiles()) {
                addToZip(zos, currC, filePath+"/"+currC.getName(), fromDir);
            }
        } else if(curr.isFile()) {
            ZipEntry je = new ZipEntry(filePath);
            zos.putNextEntry(je);
            InputStream currIn = new FileInputStream(curr);
            try {
                byte[] buf = new byte[512];
                int bytesRead;
                while ((bytesRead = currIn.read(buf)) != -1) {
                    zos.write(buf, 0, bytesRead);
                }
            } finally {
                currIn.close();
                zos.flush();
            }
            // Incremented only after the file's bytes are written, so onAdd reports finished
            // entries.
            this.count++;
            if(this.buildListener != null) {
                this.buildListener.onAdd(curr, count, total);
            }
        }
    }

    public File getAssemblyDir() {
        return assemblyDir;
    }

    /**
     * Writes the stream to assemblyDir/fileName, creating parent directories, and records the file
     * for rollback.
     */
    public void addFileInto(InputStream openStream, String fileName) throws FileNotFoundException, IOException {
        File outFile = new File(assemblyDir, fileName);
        outFile.getParentFile().mkdirs();

        IOUtil.copyAndClose(openStream, new FileOutputStream(outFile));
        marked.add(outFile);
        System.out.println("Adding: " + fileName);
    }

    /**
     * The file's own name becomes its entry, at the zip root.
     */
    public ZipBuilder linkFile(File currF) throws IOException {
        return this.linkFile(currF, currF.getName());
    }

    public ZipBuilder setDeleteLinkedFilesOnClose(boolean deleteLinkedFilesOnClose) {
        this.deleteLinkedFilesOnClose = deleteLinkedFilesOnClose;
        return this;
    }

    /**
     * Nothing is copied now; the file is read during build, so later edits to it are included.
     */
    public ZipBuilder linkFile(File currF, String fullPath) throws IOException {
        linkedFileByPath.put(fullPath, currF);
        return this;
    }

    /**
     * With working directory /home/u/proj, the file /home/u/proj/conf/a.xml is staged as
     * conf/a.xml. A file outside both base directories is staged under its bare name at the root.
     */
    public void addFile(File currF) throws IOException {
        String currPath = currF.getName();
        // Path relative to the assembly dir or the working directory, else the name alone
        if(currF.getAbsolutePath().startsWith(assemblyDir.getAbsolutePath())) {
            currPath = currF.getAbsolutePath().substring(assemblyDir.getAbsolutePath().length() + 1);
        } else if(currF.getAbsolutePath().startsWith(pwd.getCanonicalPath())) {
            currPath = currF.getAbsolutePath().substring(pwd.getCanonicalPath().length() + 1);
        }
        addFile(currF, currPath);
    }

    public void addFiles(List<File> files) throws IOException {
        for(File currF:files) {
            // Missing files are reported on stderr and skipped instead of failing the batch.
            if(!currF.exists()) {
                System.err.println("Skipped nonexistant: "+currF.getAbsolutePath());
                continue;
            }
            addFile(currF);
        }
    }

    @Override
    public void close() throws IOException {
        if(deleteAssemblyDirOnClose && assemblyDir.exists()) {
            IOUtil.deleteDir(assemblyDir);
            System.out.println("Removed zipDir: "+assemblyDir.getAbsolutePath());
            if(hook != null) Runtime.getRuntime().removeShutdownHook(hook);
        }

        if(deleteLinkedFilesOnClose) {
            for(String curr:linkedFileByPath.keySet()) {
                File currF = linkedFileByPath.get(curr);
                if(currF.exists()) {
                    if(currF.isDirectory()) {
                        IOUtil.deleteDir(currF);
                    } else {
                        currF.delete();
                    }
                }
            }
        }
    }

    /**
     * Clears the record without deleting anything, so a later rollback undoes only additions made
     * after this call.
     */
    public void mark() {
        marked.clear();
    }

    /**
     * Trims slashes so "/lib/" with a.jar gives "lib/a.jar".
     */
    public void addFileInto(File currF, String toPath) throws FileNotFoundException, IOException {
        while(toPath.startsWith("/")) toPath = toPath.substring(1);
        while(toPath.endsWith("/")) toPath = toPath.substring(0, toPath.length()-1);
        this.addFile(currF, toPath+"/"+currF.getName());
    }

    public void addFile(File currF, String fullPath) throws IOException {
        File outFile = new File(this.assemblyDir, fullPath);
        // File.equals compares paths, so a file already at its staged location is not copied onto
        // itself. It is still recorded, and rollback will delete it.
        if(!currF.equals(outFile)) IOUtil.copy(currF, outFile);
        marked.add(outFile);
    }

    /**
     * Iterates over a copy so that removing from marked does not disturb the loop. Each deleted
     * file's parent is then handed to IOUtil.pruneIfEmpty. The reported count is taken before
     * anything is removed.
     */
    public void rollback() {
        if(!marked.isEmpty()) {
            // Rollback adds after the mark
            final int was = marked.size();
            for(File curr:new ArrayList<>(marked)) {
                curr.delete();
                marked.remove(curr);
                IOUtil.pruneIfEmpty(curr.getParentFile());
            }
            System.out.println("Rolled back "+was+" additions.");
            marked.clear();
        }
    }

}
