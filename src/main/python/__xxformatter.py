"""Formats the editor's code with black's default style for CodeFormatter."""
import black


class CodeFormatter:
    def __init__(self, formatter):
        self.formatter = formatter

    def format_code(self, code):
        try:
            code = black.format_str(code, mode=black.Mode())
        except black.InvalidInput:
            pass  # code that black cannot parse comes back unchanged
        self.formatter.onFormatResult(code)
