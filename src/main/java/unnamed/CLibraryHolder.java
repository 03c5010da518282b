/*
 * Enum holding the one CLibrary instance that CLibrary.instance exposes.
 */
package unnamed;

enum CLibraryHolder {
	INSTANCE;
	
	CLibrary instance = new CLibrary();
}
