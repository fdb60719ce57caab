# Stand-ins for typing names that older Pythons lack. They only let the generated modules import:
# type checkers see the real names, and at run time the models are plain dicts.
from typing import Any


class _AnyForm:
    """Accepts any subscription, as in Literal["a", "b"] or NotRequired[int], and gives Any."""

    def __getitem__(self, item):
        return Any


Literal = _AnyForm()
Final = _AnyForm()
NotRequired = _AnyForm()


class TypedDict(dict):
    """Base of the generated classes; TypedDict("Name", {...}) makes such a class too."""

    def __new__(cls, *args, **kwargs):
        if cls is TypedDict and len(args) == 2 and isinstance(args[0], str):
            return type(args[0], (TypedDict,), {"__annotations__": dict(args[1])})
        return super().__new__(cls, *args, **kwargs)
