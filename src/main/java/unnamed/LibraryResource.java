/*
 * Pairs the file name a resource gets on extraction with its open stream.
 */
package unnamed;

import java.io.InputStream;

final class LibraryResource {
	final String name;
	final InputStream stream;
	
	public LibraryResource(String name, InputStream stream) {
		this.name = name;
		this.stream = stream;
	}
}
