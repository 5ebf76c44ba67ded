"""Types the analyser models itself. Analysed code never imports this module."""


class WSCollection:
    """Holds the values of *args, **kwargs and iterated collections under `items`."""
    items = None
