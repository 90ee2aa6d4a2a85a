// Stand-in for Chaquopy's PyObject: an object in the stand-in's Python.
package com.chaquo.python;

public class PyObject {
    final long id;
    private final String str;

    PyObject(long id, String str) {
        this.id = id;
        this.str = str;
    }

    public PyObject callAttr(String name, Object... args) {
        return Python.getInstance().call(this, name, args);
    }

    @Override
    public String toString() {
        return str;
    }
}
