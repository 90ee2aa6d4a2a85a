"""Completion, references, search, symbols and quick help for RefactoringsTask, through jedi. Lines are 1-based and
columns 0-based; the answers are JSON, but quick help's plain text."""
import json

import jedi


def script(code, project_path):
    return jedi.Script(code, project=jedi.Project(project_path) if project_path else None)


def place(name):
    return {"name": name.name, "line": name.line, "column": name.column}


def complete(code, project_path, line, column):
    completions = script(code, project_path).complete(line, column)
    return json.dumps([{"name": c.name, "complete": c.complete, "type": c.type} for c in completions])


def get_references(code, project_path, line, column):
    references = script(code, project_path).get_references(line, column)
    return json.dumps([dict(place(r), path=r.module_path and str(r.module_path)) for r in references])


def search(code, project_path, term):
    names = script(code, project_path).search(term, all_scopes=True)
    return json.dumps([dict(place(n), type=n.type, path=n.module_path and str(n.module_path)) for n in names])


def get_symbols(code, project_path):
    names = script(code, project_path).get_names(all_scopes=True, definitions=True)
    return json.dumps([dict(place(n), type=n.type) for n in names])


def quick_help(code, project_path, line, column):
    return "\n\n".join(n.docstring() for n in script(code, project_path).help(line, column))
