"""Runs the editor's code for RunPythonTask, with the pieces that the other runners share."""
import sys
import threading
import time
import traceback
import types


class Stop(BaseException):
    """Ends the user's code at a stop."""


def stop_check(task):
    """Asks the task at most every tenth of a second."""
    last = 0.0

    def stopped():
        nonlocal last
        if time.monotonic() - last < 0.1:
            return False
        last = time.monotonic()
        return task.stop_code_run()

    return stopped


def traced_exec(task):
    """exec, polling for a stop."""
    stopped = stop_check(task)

    def trace(frame, event, arg):
        frame.f_trace_opcodes = True  # a loop on a single line gives no line events
        if stopped():
            raise Stop
        return trace

    def execute(code, globals):
        sys.settrace(trace)
        try:
            exec(code, globals)
        finally:
            sys.settrace(None)

    return execute


def run_main(task, source, filename, execute):
    """Runs the source as a fresh __main__; an error's traceback, from the user's first frame, goes to task.on_error."""
    main = types.ModuleType("__main__")
    main.__file__ = filename
    saved = sys.modules["__main__"]
    sys.modules["__main__"] = main
    try:
        execute(compile(source, filename, "exec"), main.__dict__)
    except (Stop, SystemExit):
        pass
    except BaseException as e:
        tb = e.__traceback__
        while tb and tb.tb_frame.f_globals is not main.__dict__:
            tb = tb.tb_next
        task.on_error("".join(traceback.format_exception(type(e), e, tb)))
    finally:
        sys.modules["__main__"] = saved


class CodeRunner:
    def __init__(self, task):
        self.task = task
        self.running = threading.Lock()

    def run_code(self, code):
        with self.running:
            run_main(self.task, code, "<code>", traced_exec(self.task))

    def status_check(self):
        """Returns while the runner is free, and raises while a run is in progress."""
        if self.running.locked():
            raise RuntimeError("a run is in progress")
