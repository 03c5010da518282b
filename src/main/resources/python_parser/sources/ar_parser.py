"""Prints the abstract representation (AR) of one Python file as the ARFile JSON that the agent's
RepresentationParser reads: its functions and classes as METHOD and CLASS declarations, its
statements as the cfg of their function, class or file, in source order (branches and loops one
after the other).

An import binds its name to an IMPORT of the module's file (`import a.b` also binds a.b, `from m
import f` binds f to the member f of m's IMPORT); assignments to several names bind each to the
value; an expression that is not a name, member, call, literal or import is a COMPOSITE of its
parts. Each function, class and file lists the names it assigns (with a function's parameters)
as its variableDeclarations.

Usage: ar_parser.py FILE IMPORTS_JSON (see modules.py); a syntax error exits 1 with SyntaxError
on stderr."""
import ast
import json
import math
import os
import sys

import modules

LITERALS = ((bool, "BOOL"), (int, "INT"), (float, "FLOAT"), (str, "STR"), (bytes, "BYTES"))
DECORATORS_OF_KIND = {"staticmethod", "classmethod", "property"}


def position(node):
    return {"line": node.lineno, "column": node.col_offset} if hasattr(node, "lineno") else None


def identifier(name, node=None):
    return {"node_type": "IDENTIFIER", "name": name, "position": position(node)}


def member(obj, name, node=None):
    return {"node_type": "MEMBER_EXPRESSION", "object": obj, "member": name, "position": position(node)}


def assignment(lhs, rhs, node=None, kind="ASSIGNMENT"):
    return {"node_type": kind, "lhs": lhs, "rhs": rhs, "position": position(node)}


class Scope:
    """A function, class or file: its declarations, statements and variable names."""

    def __init__(self, node_type, name, node=None):
        self.json = {"node_type": node_type, "name": name, "declarations": [], "cfg": [], "position": position(node)}
        self.variables = []
        self.outer = set()

    def declare(self, name):
        if name not in self.variables and name not in self.outer:
            self.variables.append(name)

    def close(self):
        self.json["variableDeclarations"] = [{"variableId": {"name": n}} for n in self.variables]
        return self.json


class Converter:

    def __init__(self, path, module_paths):
        self.path = path
        self.modules = module_paths
        self.scope = self.file_scope = None

    def file(self, tree):
        module = os.path.splitext(os.path.relpath(self.path, modules.package_root(self.path)))[0].split(os.sep)
        self.scope = self.file_scope = Scope("FILE", ".".join(module[:-1] if module[-1] == "__init__" else module))
        self.scope.json["filepath"] = self.path
        self.body(tree.body)
        return self.scope.close()

    def emit(self, node):
        if node is not None:
            self.scope.json["cfg"].append(node)

    def body(self, statements):
        for statement in statements:
            self.statement(statement)

    # Statements

    def statement(self, s):
        if isinstance(s, (ast.FunctionDef, ast.AsyncFunctionDef)):
            self.function(s)
        elif isinstance(s, ast.ClassDef):
            self.klass(s)
        elif isinstance(s, (ast.Import, ast.ImportFrom)):
            self.imports(s)
        elif isinstance(s, ast.Assign):
            self.assign(s.targets, self.expression(s.value), s)
        elif isinstance(s, (ast.AnnAssign, ast.AugAssign)) and s.value is not None:
            value = self.expression(s.value)
            if isinstance(s, ast.AugAssign):
                value = {"node_type": "COMPOSITE", "expressions": [self.expression(s.target), value]}
            self.assign([s.target], value, s)
        elif isinstance(s, ast.Return):
            self.emit({"node_type": "RETURN", "value": self.expression(s.value), "position": position(s)})
        elif isinstance(s, (ast.Global, ast.Nonlocal)):
            self.scope.outer.update(s.names)
            self.scope.variables = [v for v in self.scope.variables if v not in s.names]
            if isinstance(s, ast.Global):
                for name in s.names:
                    self.file_scope.declare(name)
        elif isinstance(s, (ast.For, ast.AsyncFor)):
            self.assign([s.target], self.expression(s.iter), s)
            self.body(s.body)
            self.body(s.orelse)
        elif isinstance(s, (ast.With, ast.AsyncWith)):
            for item in s.items:
                value = self.expression(item.context_expr)
                if item.optional_vars is not None:
                    self.assign([item.optional_vars], value, s)
                else:
                    self.emit(value)
            self.body(s.body)
        elif isinstance(s, ast.Expr):
            self.emit(self.expression(s.value))
        else:
            # if, while, try, match, raise, assert, del...: their expressions, then their blocks
            for field, value in ast.iter_fields(s):
                if isinstance(value, ast.expr):
                    self.emit(self.expression(value))
            for field, value in ast.iter_fields(s):
                if isinstance(value, list):
                    for part in value:
                        if isinstance(part, ast.stmt):
                            self.statement(part)
                        elif isinstance(part, (ast.excepthandler, ast.match_case)):
                            if getattr(part, "name", None):
                                self.scope.declare(part.name)
                            self.body(part.body)

    def assign(self, targets, value, node):
        """Binds the first target to the value and each further one to the first."""
        first = None
        for target in targets:
            for name_target in self.targets(target):
                lhs = self.expression(name_target)
                if isinstance(name_target, ast.Name):
                    self.scope.declare(name_target.id)
                elif not isinstance(name_target, ast.Attribute):
                    self.emit(lhs)
                    continue
                self.emit(assignment(lhs, value if first is None else self.expression(first), node))
                first = first or name_target
        if first is None:
            self.emit(value)

    def targets(self, target):
        if isinstance(target, (ast.Tuple, ast.List)):
            return [t for e in target.elts for t in self.targets(e)]
        if isinstance(target, ast.Starred):
            return self.targets(target.value)
        return [target]

    def decorators(self, node):
        """A decorator is called with the function or class (as the decoration does)."""
        names = set()
        for decorator in node.decorator_list:
            if isinstance(decorator, ast.Name) and decorator.id in DECORATORS_OF_KIND:
                names.add(decorator.id)
            elif not isinstance(decorator, ast.Attribute) or decorator.attr not in ("setter", "getter", "deleter"):
                self.emit({"node_type": "METHOD_INVOCATION", "target": self.expression(decorator),
                           "arguments": [identifier(node.name, node)], "namedParameters": [], "position": position(decorator)})
        return names

    def function(self, f):
        outer = self.scope
        kinds = self.decorators(f)
        in_class = outer.json["node_type"] == "CLASS"
        args = f.args
        parameters = [a.arg for a in args.posonlyargs + args.args + args.kwonlyargs]
        scope = Scope("METHOD", f.name, f)
        scope.json.update({
            "parameters": parameters,
            "varargs": args.vararg.arg if args.vararg else None,
            "kwargs": args.kwarg.arg if args.kwarg else None,
            "isStatic": "staticmethod" in kinds,
            "isClassMethod": in_class,
            "isInstanceMethod": in_class and "staticmethod" not in kinds and bool(parameters)})
        for name in parameters + [scope.json["varargs"], scope.json["kwargs"]]:
            if name:
                scope.declare(name)
        positional = args.posonlyargs + args.args
        defaults = list(zip(positional[len(positional) - len(args.defaults):], args.defaults)) + \
            [(a, d) for a, d in zip(args.kwonlyargs, args.kw_defaults) if d is not None]
        self.scope = scope
        for parameter, default in defaults:
            self.emit(assignment(identifier(parameter.arg, parameter), self.expression(default), default, "DEFAULT_ASSIGNMENT"))
        self.body(f.body)
        self.scope = outer
        outer.json["declarations"].append(scope.close())

    def klass(self, c):
        outer = self.scope
        self.decorators(c)
        scope = Scope("CLASS", c.name, c)
        scope.json["superClassExpressions"] = [self.expression(b) for b in c.bases]
        self.scope = scope
        self.body(c.body)
        self.scope = outer
        outer.json["declarations"].append(scope.close())

    def imports(self, s):
        if isinstance(s, ast.Import):
            for alias in s.names:
                if alias.asname:
                    self.bind(alias.asname, self.import_of(alias.name, s), s)
                    continue
                parts = alias.name.split(".")
                self.bind(parts[0], self.import_of(parts[0], s), s)
                for i in range(2, len(parts) + 1):
                    module = self.import_of(".".join(parts[:i]), s)
                    if module is not None:
                        obj = identifier(parts[0], s)
                        for part in parts[1:i - 1]:
                            obj = member(obj, part, s)
                        self.emit(assignment(member(obj, parts[i - 1], s), module, s))
            return
        base = modules.resolve(s.module or "", self.path, self.modules, s.level)
        for alias in s.names:
            if alias.name == "*":
                if base:
                    self.emit({"node_type": "IMPORT_ALL", "importedFilepath": base, "name": s.module or ".", "position": position(s)})
                    for name in modules.top_level_names(base):
                        self.scope.declare(name)
                continue
            name = alias.asname or alias.name
            sub = modules.resolve(((s.module + ".") if s.module else "") + alias.name, self.path, self.modules, s.level)
            if sub:
                self.bind(name, self.import_node(sub, alias.name, s), s)
            elif base:
                self.bind(name, member(self.import_node(base, s.module or ".", s), alias.name, s), s)
            else:
                self.scope.declare(name)

    def import_of(self, name, node):
        path = modules.resolve(name, self.path, self.modules)
        return self.import_node(path, name, node) if path else None

    @staticmethod
    def import_node(path, name, node):
        return {"node_type": "IMPORT", "importedFilepath": path, "name": name, "position": position(node)}

    def bind(self, name, value, node):
        self.scope.declare(name)
        if value is not None:
            self.emit(assignment(identifier(name, node), value, node))

    # Expressions

    def expression(self, e):
        if e is None:
            return None
        if isinstance(e, ast.Name):
            return identifier(e.id, e)
        if isinstance(e, ast.Attribute):
            return member(self.expression(e.value), e.attr, e)
        if isinstance(e, ast.Call):
            arguments = [self.argument(a) for a in e.args]
            arguments += [{"node_type": "UNPACK_ARG", "value": self.expression(k.value)} for k in e.keywords if k.arg is None]
            named = [k for k in e.keywords if k.arg is not None]
            return {"node_type": "METHOD_INVOCATION", "target": self.expression(e.func),
                    "arguments": arguments + [self.expression(k.value) for k in named],
                    "namedParameters": [k.arg for k in named], "position": position(e)}
        if isinstance(e, ast.Constant):
            return self.literal(e)
        if isinstance(e, ast.NamedExpr):
            self.scope.declare(e.target.id)
            return assignment(identifier(e.target.id, e.target), self.expression(e.value), e)
        return {"node_type": "COMPOSITE", "expressions": [self.expression(p) for p in self.parts(e)], "position": position(e)}

    def argument(self, a):
        if isinstance(a, ast.Starred):
            return {"node_type": "UNPACK_ARG", "value": self.expression(a.value)}
        return self.expression(a)

    def parts(self, node):
        """The expressions within an expression, through comprehensions, arguments and keywords."""
        for child in ast.iter_child_nodes(node):
            if isinstance(child, ast.expr):
                yield child
            elif not isinstance(child, (ast.expr_context, ast.operator, ast.boolop, ast.unaryop, ast.cmpop)):
                yield from self.parts(child)

    @staticmethod
    def literal(e):
        if e.value is None or e.value is Ellipsis:
            return {"node_type": "LITERAL", "literalType": "NONE", "position": position(e)}
        for kind, name in LITERALS:
            if isinstance(e.value, kind):
                value = e.value
                if kind is bytes:
                    value = value.decode("latin-1")
                elif kind is int and not -2 ** 63 <= value < 2 ** 63 or kind is float and not math.isfinite(value):
                    value = None
                literal = {"node_type": "LITERAL", "literalType": name, "position": position(e)}
                if value is not None:
                    literal["value"] = value
                return literal
        return {"node_type": "LITERAL", "literalType": "NONE", "position": position(e)}


def main(path, imports_json):
    path = os.path.abspath(path)
    try:
        tree = modules.read_tree(path)
    except SyntaxError as e:
        print("SyntaxError: %s (%s, line %s)" % (e.msg, path, e.lineno), file=sys.stderr)
        return 1
    ar = Converter(path, modules.load_modules(imports_json)).file(tree)
    sys.stdout.write(json.dumps(ar))
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1], sys.argv[2] if len(sys.argv) > 2 else None))
