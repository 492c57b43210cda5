// Stand-in for Chaquopy's Python (it runs only inside an Android app): modules are run for real by
// Debian's /usr/bin/python3 in a child process; see PyObject.
package com.chaquo.python;

public class Python {

    private static Python instance;

    public static class Platform {
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(Platform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        instance = new Python();
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    public PyObject getModule(String name) {
        return PyObject.module(name);
    }
}
