"""Prints the syntax tree of one Python module as JSON, in the node kinds the analyser reads.

usage: python3 syntax_tree.py FILE MODULE
MODULE names the module the analysis started from: only there is __name__ == '__main__'.
Every node is {"k": kind, "l": line, "c": column, ...}. A function ends with an implicit
return None, as a module ends with ReturnFile. Calls nested in expressions that are
kept as literals are hoisted in front of their statement.
"""
import ast
import json
import os
import sys

ENTRY = os.path.basename(sys.argv[1])[:-3] == sys.argv[2]


def at(n, k, **fields):
    return dict(k=k, l=getattr(n, "lineno", 0), c=getattr(n, "col_offset", 0), **fields)


def name(n, i):
    return at(n, "name", id=i)


def expr(n, pre):
    if isinstance(n, ast.Call):
        named = [k for k in n.keywords if k.arg]
        args = [expr(a, pre) for a in n.args]
        args += [at(k, "unpack", value=expr(k.value, pre)) for k in n.keywords if not k.arg]
        return at(n, "call", func=expr(n.func, pre), args=args + [expr(k.value, pre) for k in named],
                  names=[k.arg for k in named])
    if isinstance(n, ast.Starred):
        return at(n, "unpack", value=expr(n.value, pre))
    if isinstance(n, ast.Attribute):
        return at(n, "attr", value=expr(n.value, pre), attr=n.attr)
    if isinstance(n, ast.Name):
        return name(n, n.id)
    if isinstance(n, ast.Await):
        return expr(n.value, pre)
    for c in ast.iter_child_nodes(n):
        if isinstance(c, ast.expr):
            e = expr(c, pre)
            if e["k"] == "call":
                pre.append(e)
    return at(n, "lit", code=ast.unparse(n)[:60])


def assign(n, target, value, out):
    if isinstance(target, (ast.Name, ast.Attribute)):
        out.append(at(n, "assign", lhs=expr(target, out), rhs=value))
    else:
        out.append(value)  # tuple or subscript target: the value is still evaluated


def none_return(n):
    return at(n, "return", value=at(n, "lit", code="None"))


def imported(n, module, level):
    return at(n, "import", module=module or "", level=level)


def statement(s):
    out = []
    if isinstance(s, (ast.FunctionDef, ast.AsyncFunctionDef)):
        a = s.args
        positional = a.posonlyargs + a.args
        defaults = list(zip(positional[len(positional) - len(a.defaults):], a.defaults))
        defaults += [(p, d) for p, d in zip(a.kwonlyargs, a.kw_defaults) if d]
        for p, d in defaults:
            out.append(at(d, "default", lhs=name(d, p.arg), rhs=expr(d, out)))
        static = any(isinstance(d, ast.Name) and d.id == "staticmethod" for d in s.decorator_list)
        return [at(s, "def", name=s.name, params=[p.arg for p in positional + a.kwonlyargs],
                   varargs=a.vararg and a.vararg.arg, kwargs=a.kwarg and a.kwarg.arg,
                   static=static, body=out + body(s.body) + [none_return(s)])]
    if isinstance(s, ast.ClassDef):
        bases = [expr(b, out) for b in s.bases if isinstance(b, (ast.Name, ast.Attribute))]
        out.append(at(s, "class", name=s.name, bases=bases, body=body(s.body)))
    elif isinstance(s, ast.Return):
        out.append(at(s, "return", value=expr(s.value, out)) if s.value else none_return(s))
    elif isinstance(s, ast.Assign):
        value = expr(s.value, out)
        for t in s.targets:
            if isinstance(t, ast.Tuple) and isinstance(s.value, ast.Tuple) and len(t.elts) == len(s.value.elts):
                for te, ve in zip(t.elts, s.value.elts):
                    assign(s, te, expr(ve, out), out)
            else:
                assign(s, t, value, out)
    elif isinstance(s, ast.AnnAssign) and s.value:
        assign(s, s.target, expr(s.value, out), out)
    elif isinstance(s, (ast.Expr, ast.AugAssign)):
        out.append(expr(s.value, out))
    elif isinstance(s, ast.Raise) and s.exc:
        out.append(expr(s.exc, out))
    elif isinstance(s, ast.Import):
        for a in s.names:
            module = a.name if a.asname else a.name.split(".")[0]
            out.append(at(s, "assign", lhs=name(s, a.asname or module), rhs=imported(s, module, 0)))
    elif isinstance(s, ast.ImportFrom):
        if s.names[0].name == "*":
            out += [at(s, "importall", module=s.module or "", level=s.level), at(s, "receiver")]
        for a in (x for x in s.names if x.name != "*"):
            member = at(s, "attr", value=imported(s, s.module, s.level), attr=a.name)
            out.append(at(s, "assign", lhs=name(s, a.asname or a.name), rhs=member))
    elif isinstance(s, (ast.If, ast.While)):
        skip = ast.unparse(s.test) == "__name__ == '__main__'" and not ENTRY
        out += [expr(s.test, out)] + ([] if skip else body(s.body)) + body(s.orelse)
    elif isinstance(s, (ast.For, ast.AsyncFor)):
        assign(s, s.target, at(s.iter, "attr", value=expr(s.iter, out), attr="items"), out)
        out += body(s.body) + body(s.orelse)
    elif isinstance(s, (ast.With, ast.AsyncWith)):
        for item in s.items:
            value = expr(item.context_expr, out)
            assign(s, item.optional_vars, value, out) if item.optional_vars else out.append(value)
        out += body(s.body)
    elif isinstance(s, ast.Try) or type(s).__name__ == "TryStar":
        out += body(s.body) + [x for h in s.handlers for x in body(h.body)] + body(s.orelse) + body(s.finalbody)
    return out


def body(statements):
    return [n for s in statements for n in statement(s)]


if __name__ == "__main__":
    with open(sys.argv[1], "rb") as f:
        tree = ast.parse(f.read(), sys.argv[1])
    json.dump(at(tree, "file", body=body(tree.body)), sys.stdout)
