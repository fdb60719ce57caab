# Typing names imported by the modules that PyTranslator generates. They come from the standard
# typing module where this Python has all of them (3.11 and later), else from typing_mocks.
try:
    from typing import TypedDict, Literal, Final, NotRequired
except ImportError:
    from .typing_mocks import TypedDict, Literal, Final, NotRequired

__all__ = ["TypedDict", "Literal", "Final", "NotRequired"]
