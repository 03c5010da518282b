"""Finds the file of an imported module, as Python would from the importing file: through the
given top-level modules (name -> folder or .py file), the importing file's folder and the root
of its package. Modules found nowhere (the standard library, for one) are left out."""
import ast
import json
import os


def load_modules(path):
    """The top-level modules of a JSON file {name: path}; none for a missing file or "null"."""
    if not path or path == "null" or not os.path.isfile(path):
        return {}
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def package_root(file):
    """The folder above the outermost package that holds the file."""
    folder = os.path.dirname(os.path.abspath(file))
    while os.path.isfile(os.path.join(folder, "__init__.py")):
        folder = os.path.dirname(folder)
    return folder


def module_file(base, parts):
    """The file of the module parts under base: a package's __init__.py or a .py file."""
    path = os.path.join(base, *parts)
    if os.path.isfile(os.path.join(path, "__init__.py")):
        return os.path.join(path, "__init__.py")
    if parts and os.path.isfile(path + ".py"):
        return path + ".py"
    return None


def resolve(name, file, modules, level=0):
    """The absolute path of module `name` (dotted, relative by `level` dots) imported from file."""
    parts = name.split(".") if name else []
    if level > 0:
        base = os.path.dirname(os.path.abspath(file))
        for _ in range(level - 1):
            base = os.path.dirname(base)
        return module_file(base, parts)
    if not parts:
        return None
    top = modules.get(parts[0])
    if top:
        if os.path.isfile(top):
            return os.path.abspath(top) if len(parts) == 1 else None
        found = module_file(top, parts[1:]) if len(parts) > 1 else module_file(top, [])
        if found:
            return os.path.abspath(found)
    for base in (os.path.dirname(os.path.abspath(file)), package_root(file)):
        found = module_file(base, parts)
        if found:
            return found
    return None


def read_tree(file):
    with open(file, "rb") as f:
        return ast.parse(f.read(), filename=file)


def top_level_names(file):
    """The names that `from module import *` takes from the file: its __all__, else its public names."""
    try:
        tree = read_tree(file)
    except (SyntaxError, ValueError, OSError):
        return []
    names = []
    for node in tree.body:
        if isinstance(node, ast.Assign) and any(isinstance(t, ast.Name) and t.id == "__all__" for t in node.targets) \
                and isinstance(node.value, (ast.List, ast.Tuple)):
            return [e.value for e in node.value.elts if isinstance(e, ast.Constant) and isinstance(e.value, str)]
        if isinstance(node, (ast.FunctionDef, ast.AsyncFunctionDef, ast.ClassDef)):
            names.append(node.name)
        elif isinstance(node, ast.Assign):
            names.extend(t.id for t in node.targets if isinstance(t, ast.Name))
    return [n for n in names if not n.startswith("_")]
