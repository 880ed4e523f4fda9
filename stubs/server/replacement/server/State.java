// Replacement of the company's web service for runs and tests: its memory (accounts, rides, drivers, places), loaded from stubs/server/data.
package replacement.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** Everything the server knows. Callers hold its lock while they read or change it. */
final class State {

    static final Locale PT = Locale.forLanguageTag("pt-BR");
    /** Ride statuses in which the ride is under way (InProgressModel's StEmAndamento). */
    static final List<Integer> OPEN = List.of(1, 2, 3, 4, 19, 63);

    final Map<String, String> parameters = new LinkedHashMap<>();
    final JsonObject service;
    final JsonObject addresses;
    final Map<String, JsonObject> clients = new LinkedHashMap<>();
    final List<Account> accounts = new ArrayList<>();
    final Map<String, JsonObject> vouchers = new LinkedHashMap<>();
    final Map<Integer, Driver> drivers = new LinkedHashMap<>();
    final Map<Integer, Ride> rides = new LinkedHashMap<>();
    final List<Place> places = new ArrayList<>();
    /** The XMPP addresses the app registered (registraJabberId), with their user; "" for a guest. */
    final Map<String, String> sessions = new LinkedHashMap<>();
    /** The area (dsPoligono) and vehicle type each XMPP address asked the free vehicles of (reqMotoPosicao): their moves are pushed to it. */
    final Map<String, String[]> areas = new LinkedHashMap<>();
    /** The survey answers given (registraEnquete), by their id: the chosen options. */
    final Map<String, String> surveyAnswers = new LinkedHashMap<>();
    /** Fare estimates handed out, by their number (cdTaximetroValorEstimado). */
    final List<Double> estimates = new ArrayList<>();
    int nextAccountId;
    int nextRideId = 50001;

    State(Path dir) throws IOException {
        JsonObject parametros = read(dir, "parametros.json");
        for (String name : parametros.keySet()) parameters.put(name, parametros.get(name).getAsString());
        service = read(dir, "atendimento.json");
        addresses = read(dir, "enderecos.json");

        JsonObject contas = read(dir, "contas.json");
        for (JsonElement client : contas.getAsJsonArray("clientes")) {
            clients.put(text(client.getAsJsonObject(), "cdPessoaCliente"), client.getAsJsonObject());
        }
        int maxId = 1000;
        for (JsonElement element : contas.getAsJsonArray("contas")) {
            JsonObject data = element.getAsJsonObject();
            Account account = new Account(text(data, "id"));
            account.uuid = UUID.fromString(text(data, "uuid"));
            account.nome = text(data, "nome");
            account.email = text(data, "email");
            account.senha = text(data, "senha");
            account.ddi = text(data, "ddi");
            account.celular = text(data, "celular");
            account.pais = text(data, "pais");
            account.situacao = text(data, "situacao");
            account.celularValidado = data.get("celularValidado").getAsBoolean();
            account.emailAutorizacao = text(data, "emailAutorizacao");
            if (data.has("autorizacoes")) {
                for (JsonElement authorization : data.getAsJsonArray("autorizacoes")) account.autorizacoes.add(authorization.getAsJsonObject());
            }
            if (data.has("favoritos")) {
                for (JsonElement saved : data.getAsJsonArray("favoritos")) {
                    Map<String, String> favorite = new LinkedHashMap<>();
                    favorite.put("cdPessoaCorridaFavorito", String.valueOf(account.favoritos.size() + 1));
                    for (String key : saved.getAsJsonObject().keySet()) favorite.put(key, text(saved.getAsJsonObject(), key));
                    account.favoritos.add(favorite);
                }
            }
            if (data.has("cartoes")) {
                for (JsonElement card : data.getAsJsonArray("cartoes")) account.cartoes.add(card.getAsString());
            }
            if (data.has("mensagens")) {
                for (JsonElement message : data.getAsJsonArray("mensagens")) {
                    account.mensagens.add(Map.of("dsTitulo", text(message.getAsJsonObject(), "dsTitulo"), "dsMensagem", text(message.getAsJsonObject(), "dsMensagem")));
                }
            }
            accounts.add(account);
            maxId = Math.max(maxId, Integer.parseInt(account.id));
        }
        nextAccountId = maxId + 1;
        for (JsonElement voucher : contas.getAsJsonArray("vouchers")) {
            vouchers.put(text(voucher.getAsJsonObject(), "codigo").toUpperCase(Locale.ROOT), voucher.getAsJsonObject());
        }

        for (JsonElement element : read(dir, "motoristas.json").getAsJsonArray("motoristas")) {
            Driver driver = new Driver(element.getAsJsonObject());
            drivers.put(driver.id, driver);
        }

        for (JsonElement element : addresses.getAsJsonArray("pontosInteresse")) {
            JsonObject poi = element.getAsJsonObject();
            places.add(new Place("P" + poi.get("CdEnderecoPontoInteresse").getAsInt(), text(poi, "DsNome"), text(poi, "DsLogradouro"),
                    text(poi, "DsNumero"), text(poi, "DsBairro"), text(poi, "DsCidade"), text(poi, "NrCep"),
                    poi.get("NrLatitude").getAsDouble(), poi.get("NrLongitude").getAsDouble()));
        }
        JsonArray streets = addresses.getAsJsonArray("logradouros");
        for (int i = 0; i < streets.size(); i++) {
            JsonObject street = streets.get(i).getAsJsonObject();
            JsonArray start = street.getAsJsonArray("inicio"), end = street.getAsJsonArray("fim");
            places.add(new Place("L" + (i + 1), text(street, "dsLogradouro"), text(street, "dsLogradouro"), "",
                    text(street, "dsBairro"), text(street, "dsCidade"), text(street, "nrCep"),
                    (start.get(0).getAsDouble() + end.get(0).getAsDouble()) / 2, (start.get(1).getAsDouble() + end.get(1).getAsDouble()) / 2));
        }
    }

    private static JsonObject read(Path dir, String name) throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve(name), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    // ---- look-ups

    Account account(String id) {
        for (Account account : accounts) if (account.id.equals(id)) return account;
        return null;
    }

    Account accountByEmail(String email) {
        if (email == null || email.isEmpty()) return null;
        for (Account account : accounts) if (email.equalsIgnoreCase(account.email)) return account;
        return null;
    }

    Account accountByPhone(String ddi, String phone) {
        for (Account account : accounts) {
            if (ddi.equals(account.ddi) && digits(phone).equals(digits(account.celular))) return account;
        }
        return null;
    }

    Account newAccount() {
        Account account = new Account(String.valueOf(nextAccountId++));
        account.uuid = UUID.randomUUID();
        accounts.add(account);
        return account;
    }

    Ride ride(String id) {
        try {
            return rides.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    JsonObject category(int id) {
        for (JsonElement category : service.getAsJsonArray("categorias")) {
            if (category.getAsJsonObject().get("CdAtendimentoCategoria").getAsInt() == id) return category.getAsJsonObject();
        }
        return null;
    }

    JsonObject paymentMethod(int id) {
        for (JsonElement method : service.getAsJsonArray("formasPagamento")) {
            if (method.getAsJsonObject().get("cdFormaPagamento").getAsInt() == id) return method.getAsJsonObject();
        }
        return null;
    }

    boolean flag(String parameter) {
        return Boolean.parseBoolean(parameters.get(parameter));
    }

    /** Within the branch's service area (enderecos.json, areaAtendimento). */
    boolean inArea(double lat, double lng) {
        JsonObject area = addresses.getAsJsonObject("areaAtendimento");
        return km(lat, lng, area.get("nrLatitude").getAsDouble(), area.get("nrLongitude").getAsDouble()) <= area.get("raioKm").getAsDouble();
    }

    /** Fare of a straight-line trip: the flag fall plus the distance times the price per km, at least the minimum. */
    static double fare(JsonObject tariff, double km) {
        return Math.max(tariff.get("minimo").getAsDouble(), tariff.get("bandeirada").getAsDouble() + km * tariff.get("km").getAsDouble());
    }

    /** Minutes a driver needs for km at the branch's mean speed; at least one. */
    int minutes(double km) {
        return (int) Math.max(1, Math.ceil(km / service.get("velocidadeMediaKmh").getAsDouble() * 60));
    }

    // ---- geometry and formats

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The straight line between two points as "lat,lng;lat,lng…", one point about every 300 m, both ends included. */
    static List<String> route(double lat1, double lng1, double lat2, double lng2) {
        int steps = (int) Math.max(2, Math.min(20, Math.ceil(km(lat1, lng1, lat2, lng2) / 0.3)));
        List<String> points = new ArrayList<>();
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            points.add(coord(lat1 + (lat2 - lat1) * t) + "," + coord(lng1 + (lng2 - lng1) * t));
        }
        return points;
    }

    static String coord(double value) {
        return String.format(Locale.ROOT, "%.6f", value);
    }

    static String money(double value) {
        return String.format(PT, "%.2f", value);
    }

    static String distance(double km) {
        return String.format(PT, "%.1f", km);
    }

    static String dateTime(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", PT).format(new Date(millis));
    }

    static String hour(long millis) {
        return new SimpleDateFormat("HH:mm", PT).format(new Date(millis));
    }

    /** A number the app sent as text: "-25.43", "12,50", "" (0). */
    static double number(String value) {
        if (value == null || value.isBlank()) return 0;
        try {
            return Double.parseDouble(value.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int integer(String value) {
        return (int) number(value);
    }

    static String digits(String value) {
        return value == null ? "" : value.replaceAll("\\D", "");
    }

    /** Lower case without accents, for searches. */
    static String plain(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static String text(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** "Street, number - district", leaving out the parts that are empty. */
    static String address(String street, String number, String district) {
        String text = street == null ? "" : street;
        if (number != null && !number.isEmpty()) text += ", " + number;
        if (district != null && !district.isEmpty()) text += " - " + district;
        return text;
    }

    // ---- what the state is made of

    static final class Account {
        final String id;
        UUID uuid;
        String nome = "", email, senha, ddi = "", celular = "", pais = "BR", providerUserId;
        /** "ok", "email_pendente" or "sms_pendente". */
        String situacao = "ok";
        /** "comum" or "anonimo". */
        String tipoLogin = "comum";
        boolean celularValidado;
        /** The device of an anonymous account. */
        String device;
        /** The last e-mail (or SMS) validation code sent: the mailbox. */
        String token;
        /** The user's XMPP address, as the app registered it. */
        String jabberId;
        final List<JsonObject> autorizacoes = new ArrayList<>();
        /** The user's company e-mail, by which the companies' authorizations find the user. */
        String emailAutorizacao;
        /** Messages to the user (listaMensagem): from the data, and a receipt per finished ride. */
        final List<Map<String, String>> mensagens = new ArrayList<>();
        /** Starts saved as favourites with a ride request (FavoritesModel's fields, and the nickname). */
        final List<Map<String, String>> favoritos = new ArrayList<>();
        /** The user's cards at the branch's card operator, as the operator names them. */
        final List<String> cartoes = new ArrayList<>();
        /** The authorization the user's rides currently go on; null for the user's own profile. */
        JsonObject autorizacao;

        Account(String id) {
            this.id = id;
        }

        /** Local part of the user's XMPP address. */
        String jabberLocal() {
            return "u" + id;
        }
    }

    static final class Driver {
        final int id, filial;
        final String nome, telefone, marca, modelo, cor, placa, prefixo, tipoVeiculo;
        double lat, lng;
        Ride ride;

        Driver(JsonObject data) {
            id = data.get("cdPessoaMotorista").getAsInt();
            filial = data.get("cdFilialMotorista").getAsInt();
            nome = text(data, "nome");
            telefone = text(data, "telefone");
            marca = text(data, "marca");
            modelo = text(data, "modelo");
            cor = text(data, "cor");
            placa = text(data, "placa");
            prefixo = text(data, "prefixo");
            tipoVeiculo = text(data, "tipoVeiculo");
            lat = data.get("nrLatitude").getAsDouble();
            lng = data.get("nrLongitude").getAsDouble();
        }
    }

    static final class Ride {
        final int id;
        final Account user;
        String clientId = "", passengerName = "", jid = "";
        double latO, lngO, latD, lngD;
        String origin = "", destination = "";
        boolean hasDestination;
        int status;
        long createdAt, acceptedAt;
        /** When a scheduled ride is wanted; 0 for a ride now. */
        long scheduledAt;
        JsonObject category, payment;
        String preferences = "", hash = "";
        double estimate, fare = -1;
        int forecastMinutes;
        Driver driver;
        String paymentUrl;
        int cancelReason;
        String cancelText = "";
        double passengerLat, passengerLng;
        /** Marked by the client company (event 38): in the drawer's "not finalized" list (menu 94). */
        boolean awaitingFinalization;
        final List<Map<String, String>> authorizations = new ArrayList<>();
        /** Passengers of the same company who joined this scheduled ride (registraCorridaSubAgendada). */
        final List<Account> joined = new ArrayList<>();
        final List<Chat> chat = new ArrayList<>();
        /** The rating by type ("C", "M", "V"): level, items, comment; empty until rated. */
        final Map<String, String[]> rating = new LinkedHashMap<>();
        /** Each event pushed to the passenger, oldest first: "status|c0|c1". */
        final List<String> events = new ArrayList<>();

        Ride(int id, Account user) {
            this.id = id;
            this.user = user;
        }

        /** When the ride happens: its schedule, or when it was asked for. */
        long when() {
            return scheduledAt > 0 ? scheduledAt : createdAt;
        }
    }

    static final class Chat {
        /** 17 for the driver, 0 for the passenger. */
        final int cdStatus;
        final String dsMsg, dsUsuario, hrMsg;

        Chat(int cdStatus, String dsMsg, String dsUsuario, long when) {
            this.cdStatus = cdStatus;
            this.dsMsg = dsMsg;
            this.dsUsuario = dsUsuario;
            this.hrMsg = hour(when);
        }
    }

    /** A place of the address repository (getGPD): a point of interest, a street, or one the app saved from Google. */
    static final class Place {
        final String ref;
        String nome, logradouro, numero, bairro, cidade, cep;
        double lat, lng;

        Place(String ref, String nome, String logradouro, String numero, String bairro, String cidade, String cep, double lat, double lng) {
            this.ref = ref;
            this.nome = nome;
            this.logradouro = logradouro;
            this.numero = numero;
            this.bairro = bairro;
            this.cidade = cidade;
            this.cep = cep;
            this.lat = lat;
            this.lng = lng;
        }

        /** "Street, number, district, city" without a " - ", which the app reads as the end of the address. */
        String endereco() {
            StringBuilder text = new StringBuilder(logradouro);
            for (String part : new String[]{numero, bairro, cidade}) if (part != null && !part.isEmpty()) text.append(", ").append(part);
            return text.toString();
        }
    }
}
