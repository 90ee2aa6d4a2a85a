"""Runs a file as `python path` would, for RunModuleTask."""
import os
import sys

from __xxcode_runner import run_main, traced_exec


class ModuleRunner:
    def __init__(self, task):
        self.task = task

    def run_module(self, path):
        folder = os.path.dirname(os.path.abspath(path))
        with open(path) as f:
            source = f.read()
        sys.path.insert(0, folder)
        try:
            run_main(self.task, source, path, traced_exec(self.task))
        finally:
            sys.path.remove(folder)
            # The file's sibling modules are loaded afresh at the next run, as in a new process.
            for name, module in list(sys.modules.items()):
                if (getattr(module, "__file__", None) or "").startswith(folder + os.sep):
                    del sys.modules[name]

    def status_check(self):
        """Queued behind any run, so the runner is free by now."""
        self.task.on_done()
