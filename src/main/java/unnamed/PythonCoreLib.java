/*
 * Library source naming the bundled Python runtime resource, shared through one holder-made
 * instance.
 */
package unnamed;

public final class PythonCoreLib extends LibrarySource {

    public static PythonCoreLib defaultLib = PythonCoreLibHolder.INSTANCE.lib;

    PythonCoreLib() {
        this.resourcePaths = new String[]{"python_core/lorlerix_runtime.py"};
        this.libraryName = "python_core_lib";
    }
}
