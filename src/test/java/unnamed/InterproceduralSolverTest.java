/*
 * Checks that solving a parsed Python file links each call to the method it reaches. The source is
 * written to a temp directory and loaded through a RoughAnalysis that imports only that file.
 * After the file is solved, each invocation is compared with the callers recorded on method
 * entries and with the file's call-site map.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.FileFunctionsInvocation;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;

class InterproceduralSolverTest {

    @TempDir
    Path dir;

    @Test
    @Timeout(60)
    void callThroughAnInstanceIsLinkedToTheMethodOfItsClass() throws Exception {
        Path source = Files.writeString(dir.resolve("shop.py"), "class Cart:\n    def __init__(self, owner):\n        self.owner = owner\n\n"
                + "    def total(self):\n        return self.owner\n\n\ncart = Cart('ann')\ncart.total()\n");
        // The parser is a shared instance, so it is reset before use and again in the finally
        // block, which keeps state from this run out of other tests.
        RepresentationParser parser = RepresentationParser.getInstance(Language.Python);
        parser.reset();
        try {
            List<String> errors = new ArrayList<>();
            // toRealPath resolves symbolic links, so the only filter entry is the file's canonical
            // path. Errors are appended to a list that must still be empty at the end.
            RoughAnalysis rough = RoughAnalysis.create(Language.Python, dir.toFile(), ImportFilters.create(Set.of(source.toRealPath().toString())),
                    errors::add, ARType::getFilepath);
            // The parser directory is the folder that holds the python_parser/run.sh resource on
            // the test classpath.
            rough.parserDir = Paths.get(RepresentationParser.class.getResource("/python_parser/run.sh").toURI()).getParent().toFile();
            ARFile file = rough.loadFile(source.toString());
            rough.solve(file);

            ARType cart = file.getDeclarations().get(0);
            ARMethod init = (ARMethod) cart.getDeclarations().get(0);
            ARMethod total = (ARMethod) cart.getDeclarations().get(1);
            // FileFunctionsInvocation nodes are left out, so only the two calls written in the
            // source remain, in source order.
            List<MethodInvocation> calls = file.getDescendants().stream().filter(n -> n instanceof MethodInvocation && !(n instanceof FileFunctionsInvocation))
                    .map(n -> (MethodInvocation) n).collect(Collectors.toList());
            assertEquals("[Cart(ann), cart.total()]", calls.toString());
            // The constructor call Cart('ann') must resolve to __init__, the class's first
            // declaration, and to nothing else.
            assertEquals(Set.of(calls.get(0)), init.getEntry().getCallers());
            assertEquals(Set.of(calls.get(1)), total.getEntry().getCallers());
            // The call-site map keys each invocation to the set of methods it may call.
            assertEquals(Set.of(total), file.getCallSites().getCallsites().get(calls.get(1)));
            assertEquals(List.of(), errors);
        } finally {
            parser.reset();
        }
    }
}
