/*
 * Enum holding the one DotnetLibrary instance that DotnetLibrary.instance exposes.
 */
package unnamed;

enum DotnetLibraryHolder {
	INSTANCE;
	
	DotnetLibrary instance = new DotnetLibrary();
}
