"""Runs pylint on the editor's code for Linter."""
import io
import json
import os
import tempfile

from pylint.lint import Run
from pylint.reporters import JSONReporter


def run_pylint(code, editor_id, linter):
    with tempfile.TemporaryDirectory() as folder:
        path = os.path.join(folder, "snippet.py")
        with open(path, "w") as f:
            f.write(code)
        output = io.StringIO()
        Run([path], reporter=JSONReporter(output), exit=False)
    fields = ("line", "column", "type", "symbol", "message")
    messages = [{k: m[k] for k in fields} for m in json.loads(output.getvalue() or "[]")]
    linter.on_lint_result(json.dumps({"editorId": editor_id, "messages": messages}))
