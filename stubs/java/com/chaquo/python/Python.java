// Stand-in for Chaquopy's Python: Debian's python3 runs stubs/python/chaquopy_bridge.py, one loopback connection a
// Java thread, a JSON message a line. A call serves Python's calls into Java until answered; reads ignore interrupts.
package com.chaquo.python;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.chaquo.python.android.AndroidPlatform;
import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Python {
    private static Python instance;

    private record Connection(BufferedReader in, Writer out) {
    }

    private final Process process;
    private final int port;
    /** Java objects handed to Python, by id; 0 is this, which serves Python's standard streams. */
    private final List<Object> javaObjects = new ArrayList<>(List.of(this));
    private final ThreadLocal<Connection> connections = new ThreadLocal<>();

    private Python() throws IOException {
        process = new ProcessBuilder("/usr/bin/python3", "stubs/python/chaquopy_bridge.py", "src/main/python")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        port = Integer.parseInt(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
    }

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    /**
     * The platform argument is ignored here, whereas Chaquopy prepares Python from it; each call
     * also starts a new python3 process.
     */
    public static synchronized void start(AndroidPlatform platform) {
        try {
            instance = new Python();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * This stub throws if start was never called, whereas Chaquopy's getInstance starts Python
     * itself with a GenericPlatform.
     */
    public static synchronized Python getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Python is not started");
        }
        return instance;
    }

    public PyObject getModule(String name) {
        return call(new PyObject(0, "importlib"), "import_module", new Object[] {name});
    }

    PyObject call(PyObject target, String name, Object[] args) {
        try {
            Connection connection = connections.get();
            if (connection == null) {
                Socket socket = new Socket("localhost", port);
                connection = new Connection(new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8)),
                        new OutputStreamWriter(socket.getOutputStream(), UTF_8));
                connections.set(connection);
            }
            JSONObject message = new JSONObject().put("op", "call").put("obj", target.id).put("name", name)
                    .put("args", encode(args));
            while (true) {
                connection.out.write(message + "\n");
                connection.out.flush();
                message = new JSONObject(connection.in.readLine());
                switch (message.getString("op")) {
                    case "ret":
                        return (PyObject) decode(message.get("value"));
                    case "err":
                        throw new PyException(message.getString("msg"));
                    default:
                        message = serve(message);
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject serve(JSONObject message) throws JSONException {
        try {
            Object target = decode(message.get("obj"));
            Object[] args = (Object[]) decode(message.get("args"));
            for (Method method : target.getClass().getMethods()) {
                if (method.getName().equals(message.getString("name")) && method.getParameterCount() == args.length) {
                    return new JSONObject().put("op", "ret").put("value", encode(method.invoke(target, args)));
                }
            }
            throw new NoSuchMethodException(message.getString("name"));
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            return new JSONObject().put("op", "err").put("msg", cause.toString());
        }
    }

    private Object encode(Object value) throws JSONException {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof PyObject) {
            return new JSONObject().put("py", ((PyObject) value).id);
        }
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object item : (Object[]) value) {
                array.put(encode(item));
            }
            return array;
        }
        synchronized (javaObjects) {
            int id = 0;
            while (id < javaObjects.size() && javaObjects.get(id) != value) {
                id++;
            }
            if (id == javaObjects.size()) {
                javaObjects.add(value);
            }
            return new JSONObject().put("java", id);
        }
    }

    private Object decode(Object value) throws JSONException {
        if (value instanceof JSONArray) {
            Object[] items = new Object[((JSONArray) value).length()];
            for (int i = 0; i < items.length; i++) {
                items[i] = decode(((JSONArray) value).get(i));
            }
            return items;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.has("java")) {
                synchronized (javaObjects) {
                    return javaObjects.get(object.getInt("java"));
                }
            }
            return new PyObject(object.getLong("py"), object.getString("str"));
        }
        return value == JSONObject.NULL ? null : value;
    }

    public void write(String stream, String text) {
        PrintStream out = stream.equals("stdout") ? System.out : System.err;
        out.print(text);
        out.flush();
    }

    /** A line with its end, or "" at the end of input. */
    public String readline() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = System.in.read(); b != -1; b = System.in.read()) {
            line.write(b);
            if (b == '\n') {
                break;
            }
        }
        return line.toString(UTF_8);
    }
}
