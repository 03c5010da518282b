"""Writes the DOT graphs of a Python project and of the dependency files it imports, for the
agent's analysis (PathIndex and DotFiles read them), and the modules that the parser resolves
imports through.

Usage: DotsExporter.py -d PROJECT_DIR -e DOTS_DIR -s SITE_PACKAGES_JSON
SITE_PACKAGES_JSON maps each dependency's top-level module to its folder or .py file.
Writes into DOTS_DIR:
  imports.dot  "// Path: PROJECT_DIR": each project file (its path in the project) and each
               dependency file it imports, directly or not ("<path in site>(<module path>)"),
               with an edge from each file to each file it imports;
  calls_<n>.dot for each of those files, "// Path: <file>": its functions ("<module>" for its
               top level) with an edge to each name they call.
and the modules (the dependencies' and the project's top-level ones) to
<folder of SITE_PACKAGES_JSON>/../data/imports.json.
Exits 2 when the project is missing or one of its files has a syntax error, 3 when a
dependency file has one (its graphs are left out), else 0."""
import argparse
import ast
import json
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
import modules  # noqa: E402

SKIPPED_FOLDERS = {"__pycache__", "node_modules", "site-packages"}


def project_files(project):
    for folder, folders, files in os.walk(project):
        folders[:] = sorted(f for f in folders if not f.startswith(".") and f not in SKIPPED_FOLDERS
                            and not os.path.isfile(os.path.join(folder, f, "pyvenv.cfg")))
        for name in sorted(files):
            if name.endswith(".py"):
                yield os.path.join(folder, name)


def top_level_modules(project):
    found = {}
    for name in sorted(os.listdir(project)):
        path = os.path.join(project, name)
        if name.endswith(".py"):
            found[name[:-3]] = path
        elif os.path.isfile(os.path.join(path, "__init__.py")):
            found[name] = path
    return found


def imported_files(tree, file, known):
    for node in ast.walk(tree):
        if isinstance(node, ast.Import):
            for alias in node.names:
                parts = alias.name.split(".")
                for i in range(1, len(parts) + 1):
                    yield modules.resolve(".".join(parts[:i]), file, known)
        elif isinstance(node, ast.ImportFrom):
            yield modules.resolve(node.module or "", file, known, node.level)
            for alias in node.names:
                yield modules.resolve(((node.module + ".") if node.module else "") + alias.name, file, known, node.level)


def calls(tree):
    """Each function (by its qualified name, "<module>" for the top level) and the names it calls."""
    graph = {}

    def visit(node, owner):
        for child in ast.iter_child_nodes(node):
            if isinstance(child, (ast.FunctionDef, ast.AsyncFunctionDef, ast.ClassDef)):
                name = child.name if owner == "<module>" else owner + "." + child.name
                graph.setdefault(name, set())
                visit(child, name)
                continue
            if isinstance(child, ast.Call):
                callee = called_name(child.func)
                if callee:
                    graph.setdefault(owner, set()).add(callee)
            visit(child, owner)

    visit(tree, "<module>")
    return graph


def called_name(func):
    if isinstance(func, ast.Name):
        return func.id
    if isinstance(func, ast.Attribute):
        owner = called_name(func.value)
        return owner + "." + func.attr if owner else func.attr
    return None


def quote(text):
    return '"' + text.replace("\\", "/").replace('"', "") + '"'


def write_dot(path, source, name, vertices, edges):
    with open(path, "w", encoding="utf-8") as f:
        f.write("// Path: %s\ndigraph %s {\n" % (source, quote(name)))
        for vertex in sorted(vertices):
            f.write("    %s;\n" % quote(vertex))
        for source_vertex, target in sorted(edges):
            f.write("    %s -> %s;\n" % (quote(source_vertex), quote(target)))
        f.write("}\n")


def main(argv):
    parser = argparse.ArgumentParser()
    parser.add_argument("-d", dest="project", required=True)
    parser.add_argument("-e", dest="dots", required=True)
    parser.add_argument("-s", dest="site_packages", required=True)
    args = parser.parse_args(argv)
    project = os.path.abspath(args.project)
    if not os.path.isdir(project):
        print("File not found: %s" % project, file=sys.stderr)
        return 2
    site = {name: os.path.abspath(path) for name, path in modules.load_modules(args.site_packages).items()}
    known = dict(site)
    known.update(top_level_modules(project))
    data = os.path.join(os.path.dirname(os.path.abspath(args.site_packages)), "..", "data")
    os.makedirs(data, exist_ok=True)
    with open(os.path.join(data, "imports.json"), "w", encoding="utf-8") as f:
        json.dump(known, f, indent=2)
    os.makedirs(args.dots, exist_ok=True)

    def vertex(file):
        """A project file by its path in the project; a dependency file with its module's path."""
        if file.startswith(project + os.sep):
            return os.path.relpath(file, project)
        for module in site.values():
            if file == module or file.startswith(module + os.sep):
                return "%s(%s)" % (os.path.relpath(file, os.path.dirname(module)), module)
        return None

    status = written = 0
    pending = list(project_files(project))
    seen = set(pending)
    vertices, edges = set(), set()
    while pending:
        file = pending.pop(0)
        application = file.startswith(project + os.sep)
        try:
            tree = modules.read_tree(file)
        except (SyntaxError, ValueError, OSError) as e:
            print("Syntax error in %s file %s: %s" % ("application" if application else "dependency", file, e), file=sys.stderr)
            if application:
                return 2
            status = 3
            continue
        vertices.add(vertex(file))
        for imported in imported_files(tree, file, known):
            if imported and vertex(imported) and imported != file:
                edges.add((vertex(file), vertex(imported)))
                if imported not in seen:
                    seen.add(imported)
                    pending.append(imported)
        graph = calls(tree)
        written += 1
        write_dot(os.path.join(args.dots, "calls_%d.dot" % written), file, "calls",
                  graph.keys(), {(f, c) for f, called in graph.items() for c in called})
    write_dot(os.path.join(args.dots, "imports.dot"), project, "imports", vertices, edges)
    return status


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
