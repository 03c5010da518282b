/*
 * Shared base for R resolvers. It holds the R constants: the Rscript command, the DESCRIPTION
 * manifest name, the .R extension and the bash script pieces. Its properties constructor reads the
 * r.runPreStep, r.ignoreSourceFiles and r.cranMirrorUrl settings for subclasses. It reports R as
 * the dependency type and DESCRIPTION files as the bill-of-materials pattern. isRscriptExist
 * checks that Rscript can be run before subclasses invoke it.
 */
package org.lorlerix.agent.dependency.resolver.r;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.utils.command.Command;
import org.lorlerix.utils.logger.LoggerFactory;

public abstract class RAbstractDependencyResolver extends AbstractDependencyResolver {

	/* --- Static members --- */

	private static final Logger logger = LoggerFactory.getLogger(RAbstractDependencyResolver.class);

	protected static final String RSCRIPT = "Rscript";

	protected static final String R_VERSION_METRIC = "R";

	protected static final String DESCRIPTION = "DESCRIPTION";

	protected static final String VERSION_PARAM = "--version";

	protected static final String R_EXTENSION = ".R";

	/**
	 * The leading slash lets this be appended directly to a folder path with no separator in
	 * between.
	 */
	protected static final String SCRIPT_SH = "/script.sh";

	protected static final String BIN_BASH = "#!/bin/bash";

	protected static final List<String> R_EXTENSIONS = Collections.singletonList(R_EXTENSION);

	/* --- Members --- */

	protected boolean runPreStep;

	protected boolean ignoreSourceFiles;

	/* --- r configurations parameters --- */
	protected String cranMirrorUrl;

	/* --- Constructors --- */

	public RAbstractDependencyResolver() {
		// do nothing
	}

	public RAbstractDependencyResolver(Map<String, Object> properties) {
		// Both boolean keys must be present, because unboxing a missing value throws
		// NullPointerException. cranMirrorUrl, by contrast, may stay null.
		runPreStep = (Boolean) properties.get("r.runPreStep");
		ignoreSourceFiles = (Boolean) properties.get("r.ignoreSourceFiles");
		cranMirrorUrl = (String) properties.get("r.cranMirrorUrl");
	}

	/* --- Overridden methods --- */

	@Override
	public Collection<String> getManifestFiles() {
		return Collections.singletonList(DESCRIPTION);
	}

	@Override
	public Collection<String> getSourceFileExtensions() {
		return R_EXTENSIONS;
	}

	@Override
	public Collection<String> getExcludesOfManifestScan() {
		return new LinkedList<String>();
	}

	@Override
	public DependencyType getDependencyType() {
		return DependencyType.R;
	}

	@Override
	public String getDependencyTypeName() {
		return DependencyType.R.name();
	}

	@Override
	public String[] getBomPattern() {
		// Matches DESCRIPTION at any depth, including any file name that merely ends in
		// DESCRIPTION.
		return new String[]{"**/*DESCRIPTION"};
	}


	@Override
	protected Collection<String> getLanguageExcludes() {
		return null;
	}

	@Override
	public String[] getValidateCommandParams() {
		return new String[]{RSCRIPT, VERSION_PARAM};
	}

	protected boolean isRscriptExist() {
		// Runs in the current working directory. A successful "Rscript --version" is taken to mean
		// Rscript is on the path.
		Command cmd = new Command(".", RSCRIPT, VERSION_PARAM);

		if (!cmd.execute()) {
			logger.error("Failed to run '{}' command, Check R is installed and Rscript path exist in environment 'Path' parameter", RSCRIPT);
			return false;
		}

		return true;
	}
}
