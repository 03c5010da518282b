/*
 * Library source for the .NET core library, whose single resource is a WSCollection.dll found
 * under the project path and the target framework moniker, opened straight from the file system.
 */
package unnamed;

import java.io.File;
import java.net.URL;

public final class DotnetLibrary extends LibrarySource {
	
	private TargetFramework version;
	private String projectPath = "../dotNet/DotnetPrioritize";
	public static DotnetLibrary instance = DotnetLibraryHolder.INSTANCE.instance;
	
	DotnetLibrary() {
		this.libraryName = "dotnet_core_lib";
	}
	
	private String buildDllPath() {
		// With moniker m and the default project path this gives
		// ../dotNet/DotnetPrioritize/WSCollection/bin/Release/m/publish/WSCollection.dll.
		return projectPath + "/WSCollection/bin/Release/" + version.moniker + "/publish/WSCollection.dll";
	}
	
	@Override
	protected final LibraryResource openResource(String path) {		
		try {
			File file = new File(path);
			URL url = file.toURI().toURL();
			return openResource(file.getName(), url);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}
	
	/**
	 * The moniker of the target framework.
	 */
	public final String getVersionString() {
		return version.moniker;
	}

	/**
	 * Must come before setProjectPath, since rebuilding the path reads version.moniker and version
	 * starts null.
	 */
	public final void setVersion(TargetFramework version) {
		this.version = version;
		this.resourcePaths = new String[] { buildDllPath() };
	}
	
	public final void setProjectPath(String projectPath) {
		this.projectPath = projectPath;
		this.resourcePaths = new String[] { buildDllPath() };
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
	    throw (T) ex;
	}

}
