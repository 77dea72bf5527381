package pt.garnelia.contact.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the company directory server, not part of the app. It serves the endpoints that
 * APIITMananger calls, at 127.0.0.1 on a free port, and works out each answer from a directory
 * file (stubs/directory.json by default): companies by NIF with their name, the devices each
 * authorises (api_key to the owner's employee id) and their employees. What the devices send is
 * recorded, for the start and the tests to read.
 */
public class DirectoryServer {

    public static final String DEFAULT_FILE = "stubs/directory.json";
    private static final String WEBSITE = "http://www.contacts-app.example/users.php?id=";
    private static DirectoryServer instance;

    private JSONObject companies;
    /** When true, every request is answered with HTTP 500. */
    public volatile boolean failing;
    /** Per device (api_key): the ids sent by post_sync and by finish_sync, as sent. */
    public final Map<String, String> postedIds = Collections.synchronizedMap(new HashMap<String, String>());
    public final Map<String, String> finishedIds = Collections.synchronizedMap(new HashMap<String, String>());
    /** Per device: the NIF of its last finished sync, and its push token. */
    public final Map<String, String> finishedNif = Collections.synchronizedMap(new HashMap<String, String>());
    public final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Starts the server once, points the app at it (the contacts.domain property, read when
     * APIITMananger loads) and loads the directory file, forgetting what was recorded.
     */
    public static synchronized DirectoryServer start(String directoryFile) throws IOException {
        if (instance == null) {
            instance = new DirectoryServer();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", instance::handle);
            server.start();
            System.setProperty("contacts.domain", "http://127.0.0.1:" + server.getAddress().getPort());
        }
        instance.load(directoryFile);
        return instance;
    }

    public synchronized void load(String directoryFile) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(directoryFile)), StandardCharsets.UTF_8);
        try {
            companies = new JSONObject(text).getJSONObject("companies");
        } catch (JSONException e) {
            throw new IOException(directoryFile + ": " + e.getMessage(), e);
        }
        failing = false;
        postedIds.clear();
        finishedIds.clear();
        finishedNif.clear();
        tokens.clear();
    }

    /** The company of that NIF as loaded, or null; changes to it show in the next answers. */
    public synchronized JSONObject company(String nif) {
        return companies.optJSONObject(nif);
    }

    public synchronized JSONObject employee(String nif, String id) throws JSONException {
        JSONArray employees = company(nif).getJSONArray("employees");
        for (int i = 0; i < employees.length(); i++) {
            if (employees.getJSONObject(i).getString("id").equals(id)) {
                return employees.getJSONObject(i);
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(eq < 0 ? pair : pair.substring(0, eq),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        String device = query.get("api_key");
        String nif = query.get("nif");
        int status = 200;
        String body;
        synchronized (this) {
            try {
                if (failing) {
                    status = 500;
                    body = "server failing";
                } else if (path.endsWith("/get_contacts.php")) {
                    body = contacts(device, nif).toString();
                } else if (path.endsWith("/post_sync.php")) {
                    postedIds.put(device, query.get("ids"));
                    body = "ids: " + query.get("ids");
                } else if (path.endsWith("/finish_sync.php")) {
                    finishedIds.put(device, query.get("ids"));
                    finishedNif.put(device, nif);
                    body = "ids: " + query.get("ids");
                } else if (path.endsWith("/send_token.php") && ownerId(device, nif) != null) {
                    tokens.put(device, query.get("token"));
                    body = "token: " + query.get("token");
                } else {
                    status = path.endsWith("/send_token.php") ? 403 : 404;
                    body = "refused: " + path;
                }
            } catch (JSONException e) {
                status = 500;
                body = e.getMessage();
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The owner's employee id when the company of that NIF authorises the device, else null. */
    private String ownerId(String device, String nif) throws JSONException {
        JSONObject company = company(nif);
        return company == null ? null : company.getJSONObject("devices").optString(device, null);
    }

    private JSONObject contacts(String device, String nif) throws JSONException {
        String ownerId = ownerId(device, nif);
        String lastNif = finishedNif.get(device);
        JSONObject answer = new JSONObject()
                .put("ativo", ownerId != null ? "1" : "0")
                .put("change_company", lastNif != null && !lastNif.equals(nif) ? "1" : "0");
        if (ownerId == null) {
            return answer;
        }
        String companyName = company(nif).getString("name");
        JSONArray employees = company(nif).getJSONArray("employees");
        JSONObject entries = new JSONObject();
        for (int i = 0; i < employees.length(); i++) {
            JSONObject employee = employees.getJSONObject(i);
            JSONObject phones = new JSONObject();
            JSONArray contacts = employee.getJSONArray("contacts");
            for (int c = 0; c < contacts.length(); c++) {
                phones.put(contacts.getJSONObject(c).getString("id"), contacts.getJSONObject(c));
            }
            String id = employee.getString("id");
            entries.put(id, new JSONObject()
                    .put("id", id)
                    .put("numero_funcionario", employee.getString("number"))
                    .put("empresa", companyName)
                    .put("departamento", employee.getString("department"))
                    .put("funcao", employee.getString("function"))
                    .put("mail", employee.getString("mail"))
                    .put("nome", employee.getString("name"))
                    .put("ultimonome", employee.getString("last_name"))
                    .put("Website", WEBSITE + id)
                    .put("ativo", employee.getString("ativo"))
                    .put("delete", employee.getString("delete"))
                    .put("block", employee.getString("block"))
                    .put("contacts", phones));
        }
        JSONObject owner = employee(nif, ownerId);
        answer.put("empresa", new JSONObject()
                .put("ID", owner.getString("number"))
                .put("nome", owner.getString("name") + " " + owner.getString("last_name"))
                .put("empresa", companyName)
                .put("departamento", owner.getString("department"))
                .put("funcao", owner.getString("function"))
                .put("total", entries.length()));
        return answer.put("contacts", entries);
    }
}
