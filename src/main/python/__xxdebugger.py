"""Runs a file under the standard library's debugger for DebugPythonTask."""
import pdb
import sys
from types import SimpleNamespace

from __xxcode_runner import Stop, run_main, stop_check


class TaskPdb(pdb.Pdb):
    def __init__(self, task):
        # Its own output goes to task.on_stdout; its commands come from standard input, and a stop ends them.
        commands = SimpleNamespace(readline=lambda: "" if task.stop_code_run() else sys.stdin.readline())
        output = SimpleNamespace(write=task.on_stdout, flush=lambda: None)
        super().__init__(stdin=commands, stdout=output, nosigint=True, readrc=False)
        self.stopped = stop_check(task)

    def trace_dispatch(self, frame, event, arg):
        # Every frame is traced, opcode by opcode, so that a stop is seen in any loop, even on a single line.
        frame.f_trace_opcodes = True
        if self.stopped():
            raise Stop
        if event == "opcode":
            return self.trace_dispatch
        return super().trace_dispatch(frame, event, arg) or self.trace_dispatch

    def set_continue(self):
        # Tracing goes on without breakpoints too.
        self._set_stopinfo(self.botframe, None, -1)


class Debugger:
    def __init__(self, task):
        self.task = task

    def debug(self, file):
        with open(file) as f:
            run_main(self.task, f.read(), file, TaskPdb(self.task).run)
