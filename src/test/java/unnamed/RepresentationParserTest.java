/*
 * Exercises RepresentationParser on C and Python input. A real C file is parsed, and its
 * declarations, calls, assignments and symbol sets are checked. A malformed C file must raise
 * ParseFailedException. A parser directory whose run.sh prints fixed JSON shows how the node tree
 * becomes an ARFile, including the extra nodes added to the file's cfg and the parent links set on
 * nested nodes.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.FileFunctionsInvocation;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.Import;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.ReturnFile;
import org.lorlerix.analysis.ar.nodes.StringLiteral;
import org.lorlerix.analysis.ar.nodes.StubNode;

class RepresentationParserTest {

    @TempDir
    Path dir;

    @Test
    void cFileGivesItsFunctionsStructCallsAndSymbols() throws IOException {
        Path source = dir.resolve("move.c");
        Files.writeString(source, "#include <stdio.h>\n"
                + "struct point { int x; int y; };\n"
                + "int scale(int v, int factor) { return v * factor; }\n"
                + "void move(struct point *p, int dx) {\n"
                + "    p->x = scale(dx, 2);\n"
                + "    printf(\"moved %d\\n\", p->x);\n"
                + "}\n");

        ARFile file = RepresentationParser.getInstanceAt(Language.C, dir.toString()).parseFile(source.toString(), null, null);

        // Collectors.toMap throws on duplicate keys, so this also requires every declared name in
        // the file to be unique.
        Map<String, ARType> declared = file.getDeclarations().stream().collect(Collectors.toMap(ARType::getName, t -> t));
        assertEquals(List.of("v", "factor"), ((ARMethod) declared.get("scale")).getParameters());
        ARMethod move = (ARMethod) declared.get("move");
        assertEquals(List.of("p", "dx"), move.getParameters());
        // The struct is declared as an ARClass alongside the two functions.
        assertInstanceOf(ARClass.class, declared.get("point"));
        List<MethodInvocation> calls = move.getDescendants().stream().filter(n -> n instanceof MethodInvocation)
                .map(n -> (MethodInvocation) n).collect(Collectors.toList());
        // The expected strings are the representation's printed form of each call, not the C text,
        // listed in the order the calls appear in move.
        assertEquals(List.of("scale(dx)", "printf(\"moved %d\\n\", _2)"),
                calls.stream().map(MethodInvocation::toString).collect(Collectors.toList()));
        // The call's parent is the method itself, not the assignment it sits in.
        assertSame(move, calls.get(0).getParent());
        assertInstanceOf(StringLiteral.class, calls.get(1).getArguments().get(0));
        // The arrow access p->x is represented as a MemberExpression printed as p.x.
        assertTrue(move.getCfg().stream().anyMatch(n -> n instanceof Assignment
                && ((Assignment) n).getLhs() instanceof MemberExpression && ((Assignment) n).getLhs().toString().equals("p.x")));
        // printf is the only external name because scale is declared in the file. The struct does
        // not count among the declared methods.
        assertEquals(Set.of("printf"), file.getExternalMethodsUsedByFile());
        assertEquals(Set.of("scale", "move"), file.getMethodsDeclaredByFile());
    }

    @Test
    void cFileThatGccCannotCompileFailsWithTheParsersError() throws IOException {
        Path source = dir.resolve("broken.c");
        Files.writeString(source, "int broken( {\n");

        RepresentationParser parser = RepresentationParser.getInstanceAt(Language.C, dir.toString());
        ParseFailedException failure = assertThrows(ParseFailedException.class,
                () -> parser.parseFile(source.toString(), null, null));
        // The failure message must name the file that could not be parsed.
        assertTrue(failure.getMessage().contains(source.toString()), failure.getMessage());
    }

    @Test
    void parserJsonGivesTheNodeKindsAndTheLinksThatPrepareFileSets() throws IOException {
        Path parserDir = Files.createDirectory(dir.resolve("parser"));
        // Stands in for the Python parser script: prints the file's ARFile JSON.
        Files.writeString(parserDir.resolve("run.sh"), "cat \"$(dirname \"$0\")/m.json\"\n");
        // The JSON describes class K with base Base and an __init__ that assigns self.x from
        // parameter x. Its top-level cfg holds an import and a call to K with the string hi.
        Files.writeString(parserDir.resolve("m.json"), "{\"name\":\"m.py\",\"filepath\":\"/abs/m.py\",\"declarations\":["
                + "{\"node_type\":\"CLASS\",\"name\":\"K\",\"superClassExpressions\":[{\"node_type\":\"IDENTIFIER\",\"name\":\"Base\"}],"
                + "\"declarations\":[{\"node_type\":\"METHOD\",\"name\":\"__init__\",\"parameters\":[\"self\",\"x\"],\"cfg\":["
                + "{\"node_type\":\"ASSIGNMENT\",\"lhs\":{\"node_type\":\"MEMBER_EXPRESSION\",\"object\":{\"node_type\":\"IDENTIFIER\",\"name\":\"self\"},\"member\":\"x\"},"
                + "\"rhs\":{\"node_type\":\"IDENTIFIER\",\"name\":\"x\"}}]}]}],"
                + "\"cfg\":[{\"node_type\":\"IMPORT\",\"importedFilepath\":\"/site/requests/__init__.py\",\"name\":\"requests\"},"
                + "{\"node_type\":\"METHOD_INVOCATION\",\"target\":{\"node_type\":\"IDENTIFIER\",\"name\":\"K\"},"
                + "\"arguments\":[{\"node_type\":\"LITERAL\",\"literalType\":\"STR\",\"value\":\"hi\"}]}]}");
        // The source file only needs to exist, because what the parser returns comes from the
        // script's output.
        Path source = Files.writeString(dir.resolve("m.py"), "");

        ARFile file = RepresentationParser.getInstance(Language.Python).parseFile(source.toString(), null, parserDir.toFile());

        // Only the import and the call come from the JSON cfg. A StubNode is placed first, the
        // class declaration follows them, and a FileFunctionsInvocation and a ReturnFile close the
        // file's cfg.
        assertEquals(List.of(StubNode.class, Import.class, MethodInvocation.class, ARClass.class,
                FileFunctionsInvocation.class, ReturnFile.class),
                file.getCfg().stream().map(Object::getClass).collect(Collectors.toList()));
        MethodInvocation call = (MethodInvocation) file.getCfg().get(2);
        // An identifier used as a call target gets the file as its parent, not the invocation.
        assertSame(file, call.getTarget().getParent());
        // A string literal prints its value without quotes.
        assertEquals("hi", call.getArguments().get(0).toString());
        ARClass k = (ARClass) file.getDeclarations().get(0);
        assertSame(file, k.getParent());
        // Superclass expressions are also parented to the file rather than to the class.
        assertSame(file, k.getSuperClassExpressions().get(0).getParent());
        ARMethod init = (ARMethod) k.getDeclarations().get(0);
        assertSame(k, init.getParent());
        // K's only method, __init__, is reported as its constructor.
        assertEquals(List.of(init), k.getConstructors());
        // Both parameters, including self, are in the method's scope.
        assertTrue(init.getScope().containsAll(Set.of("self", "x")));
        // The JSON's assignment sits at index 1, so the method's cfg gains one node ahead of it.
        MemberExpression lhs = (MemberExpression) ((Assignment) init.getCfg().get(1)).getLhs();
        // Identifiers nested inside a method's cfg are parented to that method.
        assertSame(init, ((Identifier) lhs.getObject()).getParent());
    }
}
