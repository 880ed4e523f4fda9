// Replacement of the company's web service for runs and tests: the HTTP server on 127.0.0.1 and its one dispatcher.
package replacement.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves, on one port:
 * <ul>
 * <li>{@link #baseUrl()}: WsService.asmx, WsRepositorio.asmx, WsApp.asmx, WsAppMensagem.asmx,
 * WsTerminal.asmx (RetrofitGenerator.BASE_URL);</li>
 * <li>{@link #repoUrl()}: WsRepositorio.asmx (RetrofitGenerator.REPO_URL);</li>
 * <li>{@link #wsAppPassageiroUrl()}: the phone sign-in service (RetrofitGenerator.WS_APP_PASSAGEIRO_URL);</li>
 * <li>/control/…: the dispatch side's actions ({@link Dispatch}), GET or POST with query parameters.</li>
 * </ul>
 * The state comes from the data folder (stubs/server/data under the working directory unless
 * given) and goes back to it with {@link #reset()}.
 */
public final class ReplacementServer {

    private static final Pattern SOAP = Pattern.compile("/(WsService|Repositorio)/(\\w+)\\.asmx");
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static HttpServer server;
    private static Path data;
    private static State state;
    private static Dispatch dispatch;
    private static WebService webService;

    private ReplacementServer() {
    }

    /** Starts on a free port with the data of stubs/server/data; returns the root URL ("http://127.0.0.1:port/"). */
    public static String start() throws IOException {
        return start(0, Path.of("stubs/server/data"));
    }

    public static synchronized String start(int port, Path dataDir) throws IOException {
        if (server != null) throw new IllegalStateException("already running at " + rootUrl());
        HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        created.createContext("/", ReplacementServer::handle);
        created.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "replacement-server");
            thread.setDaemon(true);
            return thread;
        }));
        server = created;
        data = dataDir;
        try {
            load();
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
        server.start();
        return rootUrl();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
        server = null;
    }

    /** Forgets everything since the start: the state is read again from the data folder. */
    public static synchronized void reset() throws IOException {
        load();
    }

    private static void load() throws IOException {
        State loaded = new State(data.toAbsolutePath());
        XmppServer.serve(loaded);
        dispatch = new Dispatch(loaded);
        webService = new WebService(loaded, dispatch, rootUrl());
        state = loaded;
    }

    public static String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static String baseUrl() {
        return rootUrl() + "WsService/";
    }

    public static String repoUrl() {
        return rootUrl() + "Repositorio/";
    }

    public static String wsAppPassageiroUrl() {
        return rootUrl() + "WsAppPassageiro/";
    }

    /** The dispatch side, for tests that drive a ride from Java. */
    public static Dispatch dispatch() {
        return dispatch;
    }

    /** Changes one of the branch's parameters (getParametrosIniciais) until the next reset, e.g. the XMPP server's port. */
    public static void parameter(String name, String value) {
        synchronized (state) {
            state.parameters.put(name, value);
        }
    }

    /** Runs the server alone: java … replacement.server.ReplacementServer [port [data folder]]. */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0, Path.of(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("Replacement server at " + rootUrl());
        Thread.currentThread().join();
    }

    // ---- the dispatcher

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            State current = state;
            synchronized (current) {
                Matcher soap = SOAP.matcher(path);
                if (soap.matches() && exchange.getRequestMethod().equals("POST")) {
                    soap(exchange, soap.group(1).equals("Repositorio"), soap.group(2));
                } else if (path.startsWith("/WsAppPassageiro/")) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    JsonObject json = body.isBlank() ? null : JsonParser.parseString(body).getAsJsonObject();
                    send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(webService.phone(exchange.getRequestMethod(),
                            path.substring("/WsAppPassageiro/".length()), json, exchange.getRequestHeaders().getFirst("X-API-KEY"))));
                } else if (path.startsWith("/control/")) {
                    send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(control(path.substring("/control/".length()), query(exchange))));
                } else {
                    send(exchange, 404, "text/plain; charset=utf-8", "nothing at " + path);
                }
            }
        } catch (IllegalArgumentException e) {
            send(exchange, 404, "text/plain; charset=utf-8", e.getMessage());
        } catch (IllegalStateException e) {
            send(exchange, 409, "text/plain; charset=utf-8", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", e.toString());
        }
    }

    /** An operation answers only on the service path the app sends it to; the repository host only has WsRepositorio. */
    private static void soap(HttpExchange exchange, boolean repositoryHost, String service) throws Exception {
        Soap.Request request = Soap.read(exchange.getRequestBody());
        String expected = WebService.service(request.operation());
        if (!expected.equals(service) || (repositoryHost && !service.equals("WsRepositorio"))) {
            throw new IllegalArgumentException(request.operation() + " is served on " + expected + ".asmx, not on " + exchange.getRequestURI().getPath());
        }
        send(exchange, 200, "text/xml; charset=utf-8", webService.answer(request));
    }

    private static Object control(String action, Map<String, String> query) {
        switch (action) {
            case "accept" -> dispatch.accept(number(query, "ride"), number(query, "driver"));
            case "move" -> dispatch.move(number(query, "driver"), decimal(query, "lat"), decimal(query, "lng"));
            case "arrive" -> dispatch.arrive(number(query, "ride"));
            case "board" -> dispatch.board(number(query, "ride"));
            case "finish" -> dispatch.finish(number(query, "ride"));
            case "cancel" -> dispatch.cancel(number(query, "ride"), query.get("reason"));
            case "chat" -> dispatch.chat(number(query, "ride"), required(query, "text"));
            case "pay" -> dispatch.pay(number(query, "ride"));
            case "locate" -> dispatch.locate(number(query, "ride"));
            case "reprogram" -> dispatch.reprogram(number(query, "ride"));
            case "unattended" -> dispatch.unattended(number(query, "ride"));
            case "remind" -> dispatch.remind(number(query, "ride"));
            case "forecast" -> dispatch.forecast(number(query, "ride"), number(query, "minutes"));
            case "company" -> dispatch.company(number(query, "ride"), number(query, "event"), query.get("title"), query.get("text"));
            case "ride" -> {
            }
            case "rides" -> {
                return Map.of("rides", dispatch.rides(required(query, "user")));
            }
            case "token" -> {
                return Map.of("token", query.containsKey("email") ? dispatch.token(query.get("email")) : dispatch.token(required(query, "ddi"), required(query, "phone")));
            }
            case "confirm-email" -> {
                dispatch.confirmEmail(required(query, "email"));
                return Map.of("ok", true);
            }
            case "card" -> {
                dispatch.addCard(required(query, "email"), required(query, "card"));
                return Map.of("ok", true);
            }
            default -> throw new IllegalArgumentException("no control call " + action);
        }
        return action.equals("move") ? Map.of("ok", true) : dispatch.describe(number(query, "ride"));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static String required(Map<String, String> query, String name) {
        String value = query.get(name);
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("missing parameter " + name);
        return value;
    }

    private static int number(Map<String, String> query, String name) {
        return Integer.parseInt(required(query, name));
    }

    private static double decimal(Map<String, String> query, String name) {
        return Double.parseDouble(required(query, name));
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
