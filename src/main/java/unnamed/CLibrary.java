/*
 * C library source with no resource paths, so extraction copies nothing.
 */
package unnamed;

public final class CLibrary extends LibrarySource {

	public static CLibrary instance = CLibraryHolder.INSTANCE.instance;
	
	CLibrary() {
		this.resourcePaths = new String[0];
		this.libraryName = "c_core_lib";
	}
}
