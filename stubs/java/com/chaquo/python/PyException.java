// Stand-in for Chaquopy's PyException: its message is Python's "Type: message".
package com.chaquo.python;

public class PyException extends RuntimeException {
    public PyException(String message) {
        super(message);
    }
}
