/*
 * Enum singleton holding the single PythonCoreLib that PythonCoreLib.defaultLib reads.
 */
package unnamed;

enum PythonCoreLibHolder {
    INSTANCE;

    PythonCoreLib lib = new PythonCoreLib();
}
