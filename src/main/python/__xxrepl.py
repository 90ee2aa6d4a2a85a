"""An interactive Python session, as `python -i` runs it, for ReplTask."""
import code


class ReplRunner:
    def __init__(self, task):
        self.task = task

    def read_line(self, prompt=""):
        if self.task.stop_code_run():
            raise EOFError
        return input(prompt)

    def run_repl(self):
        console = code.InteractiveConsole({"__name__": "__main__"})
        console.raw_input = self.read_line
        try:
            console.interact(exitmsg="")
        except SystemExit:
            pass
        finally:
            self.task.on_done()
