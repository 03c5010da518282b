/*
 * Turns a C source file into an ARFile. A GCC CFG dump of the file is parsed with ANTLR and built
 * into AR nodes; every position is reset, and expression-level nodes are pruned from the CFG. The
 * ARFile is then filled with the undefined and defined symbols read from the matching object file.
 * markConstructors separately flags methods named like their class as constructors.
 */
package unnamed;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.Literal;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.Position;

public final class CFileAnalyzer extends RepresentationParser {
	
	private final GccCfgDumper cfgDumper;
	private final ParserHolder fileParser;
	
	CFileAnalyzer(GccCfgDumper cfgDumper, ParserHolder fileParser) {
		this.cfgDumper = cfgDumper;
		this.fileParser = fileParser;
		// Every analyzer shares the single CLibrary instance as its library.
		this.library = CLibrary.instance;
	}
	
	@Override
	protected final void markConstructors(ARType type) {
		// Only methods directly under an ARClass are checked, by exact name match, so a class Foo
		// with a member method Foo gets that method marked.
		type.getDescendants().forEach(descendant -> {
			if (descendant instanceof ARClass) {
				ARClass classType = (ARClass) descendant;
				classType.getDirectSubtypes().forEach(method -> {
					if (method instanceof ARMethod) {
						if (method.getName().equals(classType.getName()))
							((ARMethod) method).setConstructor(true);
					}
				});
			}
		});
	}
	
	/**
	 * Removes bare identifiers, literals and member expressions from the CFG, recursing through
	 * nested declarations. Also the struct and union classes that a declaration such as "union U u;"
	 * leaves in a function's body: the file declares them, and a node may be in one graph only.
	 */
	private void pruneCfg(ARType type) {
		// Matches are collected first and removed afterwards, so the CFG is not changed while its
		// stream is still reading it.
		List<AbstractRepresentationNode> toRemove = type.getCfg().stream()
				.filter(x -> { return x instanceof Identifier || x instanceof Literal || x instanceof MemberExpression || x instanceof ARClass; })
				.collect(Collectors.toList());
		type.getCfg().removeAll(toRemove);
		
		for (ARType declaration : type.getDeclarations())
			pruneCfg(declaration);
	}
	
	@Override
	protected final ARType parseSource(AbstractKey key, String packageName, File file) {
		final String path = key.text;
		// The dumper runs in the same temp directory that the symbol reader later reads from.
		this.cfgDumper.workingDirectory = new File(tempDir);
		File cfgFile = this.cfgDumper.dumpCfg(path);
		
		//ANTLR
		VisitResult vr = (VisitResult) new AstBuilder(cfgFile.getAbsolutePath()).visit(this.fileParser.parser.parse(cfgFile.getAbsolutePath()));
		// The first visited node must be the ARFile, or the cast throws.
		ARFile result = (ARFile) vr.nodes.get(0);
		result.setName(path);
		
		result.getDescendants().forEach(descendant -> {
			descendant.setPosition(new Position(0, 0));
		});

		pruneCfg(result);
		
		if (!path.endsWith(".c"))
			throw new RuntimeException("cannot read external symbols if file has no c extension: " + path);
		
		SymbolTableReader reader = new SymbolTableReader(tempDir);
		// The object file is named from the source's base name, e.g. src/foo.c gives foo.o inside
		// tempDir.
		reader.readSymbols(FilenameUtils.getBaseName(path) + ".o");
		result.getExternalMethodsUsedByFile().addAll(reader.undefinedSymbols);
		result.getMethodsDeclaredByFile().addAll(reader.definedSymbols);
		

		
		return result;
	}
}
