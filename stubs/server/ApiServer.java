package server;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.XmlRpcErrorLogger;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the retailer's XML-RPC back end, which cannot be had: an XML-RPC WebServer on
 * 127.0.0.1 whose methods (those of Backend) answer e3.ApiClient from api-data.txt, kept in
 * memory. The session token comes as the basic-auth user name; an unknown one is refused (401)
 * except by startSession. Tests: new ApiServer().start(0), port(), setConfig(key, value), stop(). Start command:
 * java server.ApiServer [port] (8080 by default, the address of the api_url resource).
 */
public final class ApiServer {

    private WebServer web;
    private volatile boolean stopped;
    private Backend backend;

    public ApiServer start(int port) throws IOException {
        backend = new Backend(Paths.get("stubs/server/api-data.txt"));
        Map<String, Method> methods = new HashMap<>();
        for (Method m : Backend.class.getDeclaredMethods()) {
            if (Modifier.isPublic(m.getModifiers())) methods.put(m.getName(), m);
        }
        // the library logs through commons-logging: plain stderr rather than an unset log4j
        System.setProperty("org.apache.commons.logging.Log", System.getProperty("org.apache.commons.logging.Log",
                "org.apache.commons.logging.impl.SimpleLog"));
        web = new WebServer(port, InetAddress.getLoopbackAddress()) {
            @Override
            protected boolean allowConnection(Socket socket) {
                // The listener only sees a shutdown at its next accept timeout, and an idle worker
                // could still serve a call until then: after stop() every call is refused.
                return !stopped && super.allowConnection(socket);
            }
        };
        XmlRpcStreamServer rpc = web.getXmlRpcServer();
        XmlRpcServerConfigImpl config = new XmlRpcServerConfigImpl();
        config.setEnabledForExtensions(true);
        rpc.setConfig(config);
        rpc.setErrorLogger(new XmlRpcErrorLogger() {
            @Override
            public void log(String message, Throwable t) {
                if (!(t instanceof XmlRpcException)) super.log(message, t); // faults are answers, not errors
            }
        });
        rpc.setHandlerMapping(name -> {
            Method method = methods.get(name);
            if (method == null) throw new XmlRpcNoSuchHandlerException("Méthode inconnue : " + name);
            return request -> {
                Object[] params = new Object[request.getParameterCount()];
                for (int i = 0; i < params.length; i++) params[i] = request.getParameter(i);
                String token = Backend.str(((XmlRpcHttpRequestConfig) request.getConfig()).getBasicUserName());
                synchronized (backend) {
                    backend.session = backend.sessionFor(token);
                    if (!token.isEmpty() && backend.session == null && !name.equals("startSession")) {
                        throw Backend.fault(401, "Session invalide ou expirée.");
                    }
                    try {
                        return method.invoke(backend, params);
                    } catch (InvocationTargetException e) {
                        if (e.getCause() instanceof XmlRpcException) throw (XmlRpcException) e.getCause();
                        throw Backend.fault(400, "Requête invalide : " + e.getCause());
                    } catch (IllegalArgumentException | IllegalAccessException e) {
                        throw Backend.fault(400, "Paramètres invalides pour " + name + ".");
                    }
                }
            };
        });
        web.start();
        return this;
    }

    /** Tests: sets a value of the data's config record (e.g. latest_version) on the running server. */
    public void setConfig(String key, String value) {
        synchronized (backend) {
            backend.config.put(key, value);
        }
    }

    public int port() {
        return web.getPort();
    }

    public void stop() {
        stopped = true;
        web.shutdown();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("XML-RPC back end replacement on http://127.0.0.1:" + server.port() + "/xmlrpc");
    }
}
