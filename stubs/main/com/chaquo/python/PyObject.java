// Stand-in for Chaquopy's PyObject: a module, or the text of a call's result. callAttr runs the
// module's function from src/main/python in /usr/bin/python3; byte[] arguments go over stdin as bytes,
// Integer and Double arguments as int and float.
package com.chaquo.python;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PyObject {

    private static final String RUNNER = "import sys, importlib\n"
            + "sys.path.insert(0, sys.argv[1])\n"
            + "args = []\n"
            + "for a in sys.argv[4:]:\n"
            + "    t, v = a.split(':', 1)\n"
            + "    args.append(sys.stdin.buffer.read(int(v)) if t == 'b' else int(v) if t == 'i' else float(v))\n"
            + "sys.stdout.write(str(getattr(importlib.import_module(sys.argv[2]), sys.argv[3])(*args)))\n";

    private final String module;
    private final String text;

    private PyObject(String module, String text) {
        this.module = module;
        this.text = text;
    }

    static PyObject module(String name) {
        return new PyObject(name, null);
    }

    /**
     * Only byte arrays, integer and floating numbers are passed here, anything else throws;
     * Chaquopy's callAttr converts other Java objects too, such as strings.
     */
    public PyObject callAttr(String name, Object... args) {
        List<String> command = new ArrayList<>(List.of("/usr/bin/python3", "-c", RUNNER, "src/main/python", module, name));
        ByteArrayOutputStream input = new ByteArrayOutputStream();
        for (Object arg : args) {
            if (arg instanceof byte[]) {
                command.add("b:" + ((byte[]) arg).length);
                input.writeBytes((byte[]) arg);
            } else if (arg instanceof Integer || arg instanceof Long) {
                command.add("i:" + arg);
            } else if (arg instanceof Double || arg instanceof Float) {
                command.add("f:" + arg);
            } else {
                throw new IllegalArgumentException("unsupported argument " + arg);
            }
        }
        try {
            Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            try (OutputStream stdin = process.getOutputStream()) {
                input.writeTo(stdin);
            }
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IllegalStateException(module + "." + name + " failed");
            return new PyObject(null, out);
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T toJava(Class<T> type) {
        if (type != String.class) throw new ClassCastException(type.getName());
        return (T) text;
    }

    @Override
    public String toString() {
        return text != null ? text : "<module '" + module + "'>";
    }
}
