/*
 * Copies a library's resources into a fresh temp directory on first use and hands back the copied
 * files. Subclasses set libraryName and resourcePaths. getFiles and getTempDir trigger extraction
 * once; listResources opens each path through openResource, and copyStream writes each stream to a
 * file named after its resource.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class LibrarySource {
	
	protected String libraryName;
	protected String[] resourcePaths;
	
	private List<File> extractedFiles = null;
	
	private String tempDir;
	
	private boolean extracted = false;
	
	public final List<File> getFiles() {
		extract();
		if (extractedFiles == null)
			extractedFiles = new ArrayList<>();
		return extractedFiles;
	}

	public final String getTempDir() {
		extract();
		return this.tempDir;
	}
	
	private void extract() {
		if (!extracted) {
			// Set before the loop because the loop calls getFiles, which calls extract again; it
			// also means a failed extraction is never retried.
			extracted = true;
			this.tempDir = createTempDir(libraryName).toString();
			
			File file = null;
			for (LibraryResource resource : listResources()) {
				file = Paths.get(tempDir, resource.name).toFile();
				copyStream(resource.stream, file.toPath());
				this.getFiles().add(file);
			}
		}
	}
	
	private static void copyStream(InputStream source, Path targetFile) {
		// The source stream is closed whether or not the copy succeeds; Files.copy fails if the
		// target exists, so two resources with one name end in a RuntimeException.
		try (source) {
			Files.copy(source, targetFile);
		} catch (IOException e) {
			throw new RuntimeException("Cannot copy file from " + source.toString() + " to " + targetFile.toString(), e);
		}
	}
	
	private Set<LibraryResource> listResources() {
		Set<LibraryResource> files = new HashSet<>();
		try {
			// openResource may rethrow an IOException unchecked; this keeps the catch below legal
			if (false) {
				throw (IOException) null;
			}
			for (String path : this.resourcePaths) {
				files.add(openResource(path));
			}
		} catch (IOException e) {
			throw new RuntimeException("Cannot walk under python-core library", e);
		}
		return files;
	}
	
	protected LibraryResource openResource(String path) {
		// The second path segment becomes the file name, e.g. lib/foo.dll gives foo.dll; a path
		// without a slash throws.
		return openResource(path.split("/")[1], getClass().getClassLoader().getResource(path));
	}
	
	protected static LibraryResource openResource(String filename, URL url) {
		try {
			if (isJarUrl(url)) {
				JarURLConnection con = (JarURLConnection) url.openConnection();
				return new LibraryResource(filename, con.getInputStream());
			} else { // not unpacked in a jar
				return new LibraryResource(filename, url.openStream());
			}
		} catch (Throwable e) {
			// Any failure, checked ones included, is rethrown unchanged, since rethrow only casts
			// to bypass the checked-exception rules.
			throw rethrow(e);
		}
	}
	
	private static boolean isJarUrl(URL url) {
		return url.getProtocol().equals("jar");
	}
	
	private static Path createTempDir(String libraryName) {
		try {
			return Files.createTempDirectory(libraryName);
		} catch (IOException e) {
			throw new RuntimeException("Cannot create temp directory", e);
		}
	}
	
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		throw (T) e;
	}
}
