/*
 * Tests IOUtil in three ways. downloadAndCopyToDir serves a 50000 byte body from a loopback
 * HttpServer that honours a Range start. It downloads the body whole, cuts the file to its first
 * 20000 bytes and downloads again, expecting the full body back. It then copies a chunked response
 * that has no Content-Disposition into a folder. bareRelativeNames runs main in a child JVM whose
 * working folder is the temporary folder and whose default charset is ISO-8859-1, so each call
 * gets a file with no parent path. readingClosesTheFile counts links under /proc/self/fd to show
 * that readLinesFrom and unzip release their files.
 */
package ca.pelvirex.java.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import ca.pelvirex.test.ChildJvm;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IOUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void downloadAndCopyToDir() throws Exception {
		byte[] body = new byte[50000];
		for(int i = 0; i < body.length; i++) {
			// The cast wraps every 256 bytes, so content read from the wrong offset shows up as
			// different bytes.
			body[i] = (byte) i;
		}
		// Port 0 lets the system pick a free port; the test reads it back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/f.bin", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			// Keeps only the digits of the header, so a request for bytes=20000- gives 20000 as
			// the start.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			ex.getResponseHeaders().add("Accept-Ranges", "bytes");
			// 206 and the remaining length when a Range came, else 200 and the whole 50000 bytes.
			ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
			ex.getResponseBody().write(body, from, body.length - from);
			ex.close();
		});
		// Neither Content-Disposition nor Content-Length (the body is chunked).
		server.createContext("/dl/r.txt", ex -> {
			// A length of 0 makes HttpExchange send the body chunked, so the client gets no
			// Content-Length.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write("r".getBytes());
			ex.close();
		});
		server.start();
		try {
			URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/f.bin");
			File out = new File(tmp.getRoot(), "f.bin");
			IOUtil.download(url, out);
			assertArrayEquals(body, Files.readAllBytes(out.toPath()));
			// Leaves a partial file of the first 20000 bytes; the next download must end with all
			// 50000 bytes.
			Files.write(out.toPath(), Arrays.copyOf(body, 20000));
			IOUtil.download(url, out);
			assertArrayEquals(body, Files.readAllBytes(out.toPath()));
			// The absolute path replaces f.bin but keeps the same host and port.
			File got = IOUtil.copyToDir(new URL(url, "/dl/r.txt"), tmp.getRoot());
			// With no Content-Disposition the file is named after the last segment of the URL
			// path.
			assertEquals(new File(tmp.getRoot(), "r.txt"), got);
			assertEquals("r", new String(Files.readAllBytes(got.toPath())));
		} finally {
			server.stop(0);
		}
	}

	/** Run in the child JVM: every file named bare, relative to the working directory. */
	public static void main(String[] args) throws Exception {
		IOUtil.copyFile(new File("a.txt"), new File("b.txt"));
		IOUtil.createJar(new File("j.jar"), new Manifest(), new File("d"));
		System.out.println("unzipped " + IOUtil.unzip(new File("z.zip")));
		// The accented letter and the colon both need replacing; the test expects Cafe- Menu.
		System.out.println("safe " + IOUtil.makeFileNameSafe("Caf\u00e9: Menu"));
	}

	@Test
	public void bareRelativeNames() throws Exception {
		File dir = tmp.getRoot();
		Files.write(new File(dir, "a.txt").toPath(), "a".getBytes());
		new File(dir, "d/sub").mkdirs();
		Files.write(new File(dir, "d/sub/x.txt").toPath(), "x".getBytes());
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "z.zip")))) {
			// A directory entry with no data; it must come out as a folder but not be counted,
			// since the child reports 1.
			zip.putNextEntry(new ZipEntry("empty/"));
			zip.putNextEntry(new ZipEntry("p/q.txt"));
			zip.write("q".getBytes());
		}
		// A default charset other than UTF-8, as on some platforms.
		ChildJvm r = ChildJvm.run(dir, Arrays.asList("-Dfile.encoding=ISO-8859-1"), IOUtilTest.class.getName());
		assertEquals(r.toString(), 0, r.exit);
		assertTrue(r.out, r.out.contains("unzipped 1"));
		assertTrue(r.out, r.out.contains("safe Cafe- Menu"));
		assertEquals("a", new String(Files.readAllBytes(new File(dir, "b.txt").toPath())));
		try (JarFile jar = new JarFile(new File(dir, "j.jar"))) {
			// The jar holds the contents of d at its root, so the entry is sub/x.txt rather than
			// d/sub/x.txt.
			assertTrue(jar.getEntry("sub/x.txt") != null);
		}
		assertTrue(new File(dir, "empty").isDirectory());
		assertTrue(new File(dir, "p/q.txt").isFile());
	}

	private static long handlesTo(File f) throws Exception {
		// Canonical, because the descriptor links point at resolved paths and the temporary folder
		// may sit behind a symbolic link.
		Path target = f.getCanonicalFile().toPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(target);
				} catch (Exception e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void readingClosesTheFile() throws Exception {
		// Skipped where no /proc/self/fd folder exists.
		assumeTrue(new File("/proc/self/fd").isDirectory());
		File lines = tmp.newFile("lines.txt");
		Files.write(lines.toPath(), "x\ny\n".getBytes());
		// Asks for one line of two, so the reader is dropped before the end of the file and must
		// still be closed.
		assertEquals(Arrays.asList("x"), IOUtil.readLinesFrom(lines, 1));
		assertEquals(0, handlesTo(lines));
		File zip = new File(tmp.getRoot(), "z.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			zos.putNextEntry(new ZipEntry("q.txt"));
			zos.write("q".getBytes());
		}
		assertEquals(1, IOUtil.unzip(zip));
		assertEquals(0, handlesTo(zip));
	}
}
