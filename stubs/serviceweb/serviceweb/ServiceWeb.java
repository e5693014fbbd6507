/*
 * A stand-in for the company's web service that the app talks to. The real service can't be had
 * here, so this is NOT the real thing: it is a small HTTP server that answers the requests the
 * app builds (see Employe's URL builders) from a plain JSON data file, and writes back into
 * that file what the app uploads, so that the app can be run and tested against something real.
 *
 * Paths (GET only, credentials login/password/societe in every query, values URL-encoded UTF-8):
 *   /ws/telechargement [&checkout=all]   the worker's planning, clients, notes and settings
 *   /ws/pointage  hr type date usg nfc_gps no_appelant no_appele   ('*'-joined for several)
 *   /ws/note      a de objet message   (a note the worker sends)  or  id_gd   (an acknowledgement)
 *   /ws/agenda    id_aux id_usg jour mois annee hr_deb mn_deb hr_fin mn_fin nb_km realiser
 *
 * Run: java serviceweb.ServiceWeb PORT DATA_FILE   (listens on 127.0.0.1 only)
 */
package serviceweb;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

public class ServiceWeb {

    static final String AUTH_ERROR = "ERROR authentification web service";
    static final String[] POINTAGE = {"hr", "type", "date", "usg", "nfc_gps", "no_appelant", "no_appele"};
    static final String[] NOTE = {"a", "de", "objet", "message"};
    static final String[] VISITE = {"id_aux", "id_usg", "jour", "mois", "annee", "hr_deb", "mn_deb",
            "hr_fin", "mn_fin", "nb_km", "realiser"};
    static final String[] UPLOAD_ARRAYS = {"pointages", "notesEnvoyees", "notesAcquittees", "visitesRealisees"};

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private final HttpServer server;
    private final File fichier;
    /** The live data; every access (here and by callers of donnees()) synchronizes on it. */
    private final JsonObject data;

    /** What one request did: the HTTP status, the body, and the line to print. */
    private record Reponse(int status, String body, String quoi) {}

    private ServiceWeb(HttpServer server, File fichier, JsonObject data) {
        this.server = server;
        this.fichier = fichier;
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java serviceweb.ServiceWeb PORT DATA_FILE");
            System.exit(2);
        }
        ServiceWeb sw = demarrer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("ServiceWeb (stand-in) listening on http://127.0.0.1:" + sw.port() + "/ws/ with " + args[1]);
    }

    /** Reads the data file and starts listening on 127.0.0.1:port (0 = any free port). */
    public static ServiceWeb demarrer(int port, File donnees) throws IOException {
        JsonObject data = JsonParser.parseString(Files.readString(donnees.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        for (String a : new String[]{"intervenants", "clients", "agendas", "notes"}) tableau(data, a);
        for (String a : UPLOAD_ARRAYS) tableau(data, a);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ServiceWeb sw = new ServiceWeb(server, donnees, data);
        server.createContext("/", sw::traiter);
        server.start();
        return sw;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void arreter() {
        server.stop(0);
    }

    /** The live data. Synchronize on the returned object while reading or changing it. */
    public JsonObject donnees() {
        synchronized (data) {
            return data;
        }
    }

    // ---------------------------------------------------------------- requests

    private void traiter(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Reponse r;
        try {
            if (!"GET".equals(ex.getRequestMethod())) r = new Reponse(405, "GET only", "refusé: méthode " + ex.getRequestMethod());
            else synchronized (data) {
                r = repondre(path, q);
            }
        } catch (IllegalArgumentException e) { // a malformed %-escape
            r = new Reponse(400, "bad request", "refusé: requête illisible");
        } catch (RuntimeException e) {
            r = new Reponse(500, "error", "erreur: " + e);
        }
        String login;
        try {
            login = decode(q.getOrDefault("login", "?"));
        } catch (IllegalArgumentException e) {
            login = "?";
        }
        System.out.println(ex.getRequestMethod() + " " + path + " login=" + login + " -> " + r.quoi());
        boolean json = r.status() == 200 && path.equals("/ws/telechargement") && !r.body().equals(AUTH_ERROR);
        ex.getResponseHeaders().set("Content-Type", json ? "application/json; charset=ISO-8859-1" : "text/plain; charset=ISO-8859-1");
        byte[] body = r.body().getBytes(StandardCharsets.ISO_8859_1);
        ex.sendResponseHeaders(r.status(), body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private Reponse repondre(String path, Map<String, String> q) throws IOException {
        boolean connu = switch (path) {
            case "/ws/telechargement", "/ws/pointage", "/ws/note", "/ws/agenda" -> true;
            default -> false;
        };
        if (!connu) return new Reponse(404, "not found", "refusé: chemin inconnu");
        JsonObject moi = intervenant(q);
        if (moi == null) {
            if (path.equals("/ws/telechargement")) return new Reponse(200, AUTH_ERROR, "authentification refusée");
            return new Reponse(403, AUTH_ERROR, "refusé: authentification");
        }
        int id = moi.get("id").getAsInt();
        switch (path) {
            case "/ws/telechargement":
                return telechargement(moi, id, "all".equals(q.get("checkout")));
            case "/ws/pointage": {
                Reponse refus = manquant(q, POINTAGE);
                if (refus != null) return refus;
                List<String[]> valeurs = new ArrayList<>();
                for (String p : POINTAGE) valeurs.add(q.get(p).isEmpty() ? new String[0] : q.get(p).split("\\*", -1));
                int n = valeurs.get(0).length;
                for (String[] v : valeurs)
                    if (v.length != n) return new Reponse(400, "counts differ", "refusé: nombres de valeurs différents");
                for (int i = 0; i < n; i++) {
                    final int rang = i;
                    garder("pointages", id, POINTAGE, k -> valeurs.get(k)[rang]);
                }
                if (n > 0) sauver();
                return new Reponse(200, "OK", n + (n > 1 ? " pointages gardés" : " pointage gardé"));
            }
            case "/ws/note": {
                if (q.containsKey("id_gd")) {
                    int n;
                    try {
                        n = Integer.parseInt(q.get("id_gd").trim());
                    } catch (NumberFormatException e) {
                        return new Reponse(400, "bad id_gd", "refusé: id_gd n'est pas un nombre");
                    }
                    if (!noteConnue(id, n)) return new Reponse(200, "OK", "note " + n + " inconnue pour lui, rien gardé");
                    if (acquittees(id).contains(n)) return new Reponse(200, "OK", "note " + n + " déjà acquittée");
                    JsonObject a = new JsonObject();
                    a.addProperty("intervenant", id);
                    a.addProperty("id_gd", n);
                    data.getAsJsonArray("notesAcquittees").add(a);
                    sauver();
                    return new Reponse(200, "OK", "note " + n + " acquittée");
                }
                Reponse refus = manquant(q, NOTE);
                if (refus != null) return refus;
                JsonObject note = garder("notesEnvoyees", id, NOTE, k -> q.get(NOTE[k]));
                sauver();
                return new Reponse(200, "OK", "note gardée (à " + note.get("a").getAsString() + ")");
            }
            default: { // /ws/agenda
                Reponse refus = manquant(q, VISITE);
                if (refus != null) return refus;
                JsonObject v = garder("visitesRealisees", id, VISITE, k -> q.get(VISITE[k]));
                sauver();
                return new Reponse(200, "OK", "visite gardée (client " + v.get("id_usg").getAsString() + ")");
            }
        }
    }

    /** The download answer for one worker, in the form Consommeur reads. */
    private Reponse telechargement(JsonObject moi, int id, boolean tout) {
        JsonObject out = new JsonObject();
        JsonObject params = moi.has("parametres") ? moi.getAsJsonObject("parametres") : new JsonObject();
        JsonObject methode = new JsonObject();
        methode.addProperty("gps_nfc", params.has("gps_nfc") ? params.get("gps_nfc").getAsString() : "3");
        out.add("pointage", methode);
        for (Map.Entry<String, JsonElement> e : params.entrySet())
            if (!e.getKey().equals("gps_nfc")) out.addProperty(e.getKey(), e.getValue().getAsString());

        List<JsonObject> agendas = new ArrayList<>();
        Set<String> idClients = new LinkedHashSet<>();
        for (JsonElement e : data.getAsJsonArray("agendas")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("Id_Aux").getAsInt() == id) {
                agendas.add(a);
                idClients.add(a.get("Id_Usg").getAsString());
            }
        }
        int nbClients = 0;
        for (JsonElement e : data.getAsJsonArray("clients")) {
            JsonObject c = e.getAsJsonObject();
            if (idClients.contains(c.get("id").getAsString())) {
                out.add("client_" + c.get("id").getAsString(), c.deepCopy());
                nbClients++;
            }
        }
        for (int i = 0; i < agendas.size(); i++) out.add("agenda_" + (i + 1), agendas.get(i).deepCopy());
        Set<Integer> acq = acquittees(id);
        int nbNotes = 0;
        for (JsonElement e : data.getAsJsonArray("notes")) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("a").getAsString().equals(String.valueOf(id)) && (tout || !acq.contains(n.get("Id").getAsInt()))) {
                out.add("note_" + n.get("Id").getAsString(), n.deepCopy());
                nbNotes++;
            }
        }

        JsonArray planning = new JsonArray();
        for (JsonElement e : tableau(moi, "planningASupprimer"))
            planning.add(!e.isJsonObject() ? e.getAsString() : joindre(e.getAsJsonObject(),
                    "Id_Aux", "Id_Usg", "date", "time_deb", "time_fin", "prestation", "status"));
        JsonArray notesSup = new JsonArray();
        for (JsonElement e : tableau(moi, "noteASupprimer")) {
            if (!e.isJsonObject()) { notesSup.add(e.getAsString()); continue; }
            JsonObject n = e.getAsJsonObject();
            notesSup.add(n.get("de").getAsString() + "##@" + n.get("a").getAsString() + "##"
                    + joindre(n, "datem", "objet", "message"));
        }
        JsonObject usagers = new JsonObject();
        for (JsonElement e : tableau(moi, "usagerASupprimer")) usagers.addProperty(e.getAsString(), e.getAsString());
        if (planning.size() > 0) out.add("planningASupprimer", planning);
        if (notesSup.size() > 0) out.add("noteASupprimer", notesSup);
        if (usagers.size() > 0) out.add("usagerASupprimer", usagers);

        return new Reponse(200, latin1(new GsonBuilder().disableHtmlEscaping().create().toJson(out)),
                agendas.size() + " agendas, " + nbClients + " clients, " + nbNotes + " notes" + (tout ? " (checkout=all)" : ""));
    }

    // ---------------------------------------------------------------- helpers

    /** The intervenant whose login, password and societe all match the query, or null. */
    private JsonObject intervenant(Map<String, String> q) {
        String login = q.get("login"), password = q.get("password"), societe = q.get("societe");
        if (login == null || password == null || societe == null) return null;
        login = decode(login);
        password = decode(password);
        societe = decode(societe);
        for (JsonElement e : data.getAsJsonArray("intervenants")) {
            JsonObject i = e.getAsJsonObject();
            if (login.equals(i.get("login").getAsString()) && password.equals(i.get("password").getAsString())
                    && societe.equals(i.get("societe").getAsString())) return i;
        }
        return null;
    }

    private boolean noteConnue(int id, int n) {
        for (JsonElement e : data.getAsJsonArray("notes")) {
            JsonObject note = e.getAsJsonObject();
            if (note.get("Id").getAsInt() == n && note.get("a").getAsString().equals(String.valueOf(id))) return true;
        }
        return false;
    }

    private Set<Integer> acquittees(int id) {
        Set<Integer> s = new LinkedHashSet<>();
        for (JsonElement e : data.getAsJsonArray("notesAcquittees")) {
            JsonObject a = e.getAsJsonObject();
            if (a.get("intervenant").getAsInt() == id) s.add(a.get("id_gd").getAsInt());
        }
        return s;
    }

    /** The array under key, created empty when absent. */
    private static JsonArray tableau(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    private static String joindre(JsonObject o, String... keys) {
        List<String> parts = new ArrayList<>();
        for (String k : keys) parts.add(o.get(k).getAsString());
        return String.join("##", parts);
    }

    /** The refusal naming the first parameter that the query lacks; null when it has them all. */
    private static Reponse manquant(Map<String, String> q, String[] noms) {
        for (String n : noms) if (!q.containsKey(n)) return new Reponse(400, "missing " + n, "refusé: " + n + " manque");
        return null;
    }

    /** Adds one upload to the data's list: the worker, each named value decoded, and when it came. */
    private JsonObject garder(String liste, int id, String[] noms, IntFunction<String> valeur) {
        JsonObject o = new JsonObject();
        o.addProperty("intervenant", id);
        for (int k = 0; k < noms.length; k++) o.addProperty(noms[k], decode(valeur.apply(k)));
        o.addProperty("recu", LocalDateTime.now().withNano(0).toString());
        data.getAsJsonArray(liste).add(o);
        return o;
    }

    /** The raw (still encoded) query values by name; the first one wins. */
    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), eq < 0 ? "" : part.substring(eq + 1));
        }
        return m;
    }

    private static String decode(String raw) {
        return URLDecoder.decode(raw, StandardCharsets.UTF_8);
    }

    /** JSON text safe for ISO-8859-1: characters beyond it become \\uXXXX escapes. */
    private static String latin1(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c > 0xFF) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    /** Writes the data back, pretty-printed, through a temporary file. */
    private void sauver() throws IOException {
        File tmp = new File(fichier.getAbsoluteFile().getParentFile(), fichier.getName() + ".tmp");
        Files.writeString(tmp.toPath(), GSON.toJson(data) + "\n", StandardCharsets.UTF_8);
        Files.move(tmp.toPath(), fichier.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
