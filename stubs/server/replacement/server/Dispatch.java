// Stand-in for the dispatch side (the drivers and the central) for runs and tests: accepts, drives, finishes and cancels the stored rides.
package replacement.server;

import replacement.server.State.Account;
import replacement.server.State.Chat;
import replacement.server.State.Driver;
import replacement.server.State.Ride;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * What the drivers' terminals and the central would do to a ride, one public method per action
 * (the HTTP control calls /control/… run the same methods). Each changes the stored ride, which the
 * app sees when it polls getCorridaEmAndamento. A step out of order throws IllegalStateException;
 * an unknown ride or driver IllegalArgumentException.
 */
public final class Dispatch {

    private final State state;
    private final SecureRandom random = new SecureRandom();

    Dispatch(State state) {
        this.state = state;
    }

    static String statusText(int status) {
        return switch (status) {
            case 0 -> "Cancelada";
            case 1 -> "Aguardando motorista";
            case 2 -> "Motorista a caminho";
            case 3 -> "Motorista no local";
            case 4 -> "Em viagem";
            case 5 -> "Finalizada";
            case 19 -> "Corrida aceita";
            case 51 -> "Agendada";
            case 63 -> "Aguardando pagamento";
            default -> "Status " + status;
        };
    }

    /** The driver takes the ride (waiting or scheduled): on the way, with the minutes to the start as the forecast. */
    public void accept(int rideId, int driverId) {
        synchronized (state) {
            Ride ride = ride(rideId);
            Driver driver = driver(driverId);
            expect(ride, 1, 51);
            if (driver.ride != null) throw new IllegalStateException("driver " + driverId + " is on ride " + driver.ride.id);
            ride.driver = driver;
            driver.ride = ride;
            ride.acceptedAt = System.currentTimeMillis();
            ride.forecastMinutes = state.minutes(State.km(driver.lat, driver.lng, ride.latO, ride.lngO));
            ride.status = 2;
            event(ride, 19, "", "");
        }
    }

    /** The driver's terminal reports a position; the app gets it with reqMotoPosicao and over XMPP. */
    public void move(int driverId, double lat, double lng) {
        synchronized (state) {
            Driver driver = driver(driverId);
            long heading = Math.round(bearing(driver.lat, driver.lng, lat, lng));
            driver.lat = lat;
            driver.lng = lng;
            position(driver, heading);
        }
    }

    /**
     * The position pushed as the app reads it (model.XmppMapper): to the passenger of the driver's
     * ride, or, for a free vehicle, to each address whose area it is in.
     */
    private void position(Driver driver, long heading) {
        String body = String.format(Locale.ROOT, "[{\"lt\":%s,\"lg\":%s,\"cp\":\"%d\",\"cf\":\"%d\",\"cs\":\"%d\",\"fx\":1,\"tv\":%s,\"st\":\"\"}]",
                State.coord(driver.lat), State.coord(driver.lng), driver.id, driver.filial, heading, driver.tipoVeiculo);
        if (driver.ride != null) {
            XmppServer.push(jid(driver.ride), body);
            return;
        }
        state.areas.forEach((jid, area) -> {
            if (WebService.inArea(driver, area)) XmppServer.push(jid, body);
        });
    }

    /** Degrees from north of the way from one point to the other. */
    private static double bearing(double lat1, double lng1, double lat2, double lng2) {
        double dLng = Math.toRadians(lng2 - lng1), from = Math.toRadians(lat1), to = Math.toRadians(lat2);
        double y = Math.sin(dLng) * Math.cos(to), x = Math.cos(from) * Math.sin(to) - Math.sin(from) * Math.cos(to) * Math.cos(dLng);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /** The driver is at the start. */
    public void arrive(int rideId) {
        synchronized (state) {
            Ride ride = ride(rideId);
            expect(ride, 2, 19);
            ride.driver.lat = ride.latO;
            ride.driver.lng = ride.lngO;
            ride.status = 3;
            event(ride, 3, "", "");
        }
    }

    /** The passenger is on board. */
    public void board(int rideId) {
        synchronized (state) {
            Ride ride = ride(rideId);
            expect(ride, 3);
            ride.status = 4;
            event(ride, 4, "", "");
        }
    }

    /** The ride ends at the destination (or where the driver is, without one), charged by the category's tariff. */
    public void finish(int rideId) {
        synchronized (state) {
            Ride ride = ride(rideId);
            expect(ride, 4);
            Driver driver = ride.driver;
            if (ride.hasDestination) {
                driver.lat = ride.latD;
                driver.lng = ride.lngD;
            }
            ride.fare = State.fare(ride.category.getAsJsonObject("tarifa"), State.km(ride.latO, ride.lngO, driver.lat, driver.lng));
            driver.ride = null;
            ride.status = 5;
            message(ride, "Corrida " + ride.id + " finalizada", ride.origin + (ride.hasDestination ? " → " + ride.destination : "") + ": "
                    + state.parameters.getOrDefault("moeda_padrao", "") + " " + State.money(ride.fare));
            // c0 "1": the passenger is asked to rate the ride
            event(ride, 5, "1", "");
        }
    }

    /** The central or the driver cancels a ride that has not ended. */
    public void cancel(int rideId, String reason) {
        synchronized (state) {
            Ride ride = ride(rideId);
            expect(ride, 1, 2, 3, 4, 19, 51, 63);
            ride.cancelText = reason == null ? "" : reason;
            end(ride);
            message(ride, "Corrida " + ride.id + " cancelada", "A central cancelou a corrida" + (ride.cancelText.isEmpty() ? "." : ": " + ride.cancelText));
        }
    }

    /** A message to the ride's passenger, read with listaMensagem. */
    private static void message(Ride ride, String title, String text) {
        ride.user.mensagens.add(Map.of("dsTitulo", title, "dsMensagem", text));
    }

    /** The passenger cancels (corridaTrocaStatus "cancela"). */
    void cancelledByPassenger(Ride ride, int reason, String text) {
        ride.cancelReason = reason;
        ride.cancelText = text;
        end(ride);
    }

    private void end(Ride ride) {
        if (ride.driver != null) ride.driver.ride = null;
        ride.status = 0;
        event(ride, 0, "", "");
    }

    /** The driver writes to the passenger. */
    public void chat(int rideId, String text) {
        synchronized (state) {
            Ride ride = ride(rideId);
            expect(ride, 2, 3, 4, 19);
            ride.chat.add(new Chat(17, text, ride.driver.nome, System.currentTimeMillis()));
            event(ride, 17, ride.driver.nome, text);
        }
    }

    /** The ride paid in advance is paid (the payment page, aux of registrarCorrida, calls this): it waits for a driver. */
    public void pay(int rideId) {
        synchronized (state) {
            Ride ride = ride(rideId);
            expect(ride, 63);
            ride.status = ride.scheduledAt > 0 ? 51 : 1;
            event(ride, 2, "", "");
        }
    }

    /** The central asks where the passenger is (push 1000); the app answers with retornoPosicaoPassageiro. */
    public void locate(int rideId) {
        synchronized (state) {
            Ride ride = ride(rideId);
            expect(ride, 1, 2, 3, 4, 19);
            event(ride, 1000, "", "");
        }
    }

    /** The central sends a scheduled ride now: it waits for a driver. */
    public void reprogram(int rideId) {
        synchronized (state) {
            Ride ride = ride(rideId);
            expect(ride, 51);
            ride.status = 1;
            event(ride, 54, "", "");
        }
    }

    /** No driver could be found for a waiting ride: the central cancels it for lack of attendance. */
    public void unattended(int rideId) {
        synchronized (state) {
            Ride ride = ride(rideId);
            expect(ride, 1);
            ride.status = 0;
            event(ride, 64, "", "");
        }
    }

    /** The central reminds the passenger of a ride waiting for its advance payment. */
    public void remind(int rideId) {
        synchronized (state) {
            Ride ride = ride(rideId);
            expect(ride, 63);
            event(ride, 8, "", "");
        }
    }

    /** The central changes the driver's forecast of an accepted ride; the app reads it with the status. */
    public void forecast(int rideId, int minutes) {
        synchronized (state) {
            Ride ride = ride(rideId);
            expect(ride, 2, 19);
            ride.forecastMinutes = minutes;
            event(ride, 28, "", "");
        }
    }

    /**
     * The client company acts on one of its rides (32 asks an authorization, 35 an attest, 38 a
     * finalization; 33/36 and 34/37 tell an outcome): the push carries the title and the text, and
     * 38 puts the ride in the finalization list.
     */
    public void company(int rideId, int event, String title, String text) {
        synchronized (state) {
            Ride ride = ride(rideId);
            if (event < 32 || event > 38) throw new IllegalArgumentException("no company event " + event);
            if (ride.clientId.isEmpty()) throw new IllegalStateException("ride " + ride.id + " is not a company ride");
            if (event == 38) ride.awaitingFinalization = true;
            event(ride, event, "", "", title == null ? "" : title, text == null ? "" : text);
        }
    }

    /** The last code or password mailed (or sent by SMS) to the account of this e-mail: what its owner would read. */
    public String token(String email) {
        synchronized (state) {
            return token(state.accountByEmail(email), email);
        }
    }

    /** The same, for the account of a phone (the phone sign-in's accounts may have no e-mail). */
    public String token(String ddi, String phone) {
        synchronized (state) {
            return token(state.accountByPhone(ddi, phone), "+" + ddi + " " + phone);
        }
    }

    private static String token(Account account, String name) {
        if (account == null) throw new IllegalArgumentException("no account " + name);
        if (account.token == null) throw new IllegalStateException("no code was sent to " + name);
        return account.token;
    }

    /** The owner of the e-mail follows the confirmation link. */
    public void confirmEmail(String email) {
        synchronized (state) {
            Account account = state.accountByEmail(email);
            if (account == null) throw new IllegalArgumentException("no account " + email);
            if (!"email_pendente".equals(account.situacao)) throw new IllegalStateException(email + " is not waiting for its confirmation");
            account.token = null;
            emailConfirmed(account);
        }
    }

    /** The user adds a card on the card operator's page (config url_my_pos). */
    public void addCard(String email, String card) {
        synchronized (state) {
            Account account = state.accountByEmail(email);
            if (account == null) throw new IllegalArgumentException("no account " + email);
            account.cartoes.add(card);
        }
    }

    void emailConfirmed(Account account) {
        account.situacao = state.flag("valida_usuario_sms") && !account.celularValidado ? "sms_pendente" : "ok";
    }

    String newToken() {
        return String.format("%06d", random.nextInt(1_000_000));
    }

    /** The stored ride as the control calls report it. */
    public Map<String, Object> describe(int rideId) {
        synchronized (state) {
            Ride ride = ride(rideId);
            Map<String, Object> description = new LinkedHashMap<>();
            description.put("ride", ride.id);
            description.put("user", ride.user.id);
            description.put("status", ride.status);
            description.put("statusText", statusText(ride.status));
            description.put("driver", ride.driver == null ? null : ride.driver.id);
            description.put("origin", ride.origin);
            description.put("destination", ride.destination);
            description.put("preferences", ride.preferences);
            description.put("jid", ride.jid);
            description.put("estimate", State.money(ride.estimate));
            description.put("fare", ride.fare < 0 ? null : State.money(ride.fare));
            description.put("paymentUrl", ride.paymentUrl);
            description.put("cancelReason", ride.status == 0 ? ride.cancelReason + " " + ride.cancelText : null);
            description.put("passengerPosition", ride.passengerLat == 0 && ride.passengerLng == 0 ? null
                    : State.coord(ride.passengerLat) + "," + State.coord(ride.passengerLng));
            description.put("events", ride.events);
            Map<String, String> rating = new LinkedHashMap<>();
            ride.rating.forEach((type, given) -> rating.put(type, given[0] + " " + given[1]));
            description.put("rating", rating);
            return description;
        }
    }

    /** The rides of a user, newest last, by number. */
    public List<Integer> rides(String userId) {
        synchronized (state) {
            return state.rides.values().stream().filter(ride -> ride.user.id.equals(userId)).map(ride -> ride.id).toList();
        }
    }

    /**
     * Every ride event happens here, with the status of the push the passenger gets over XMPP
     * (docs/protocol.md §7: 0 cancelled, 2 refresh, 3 arrived, 4 boarded, 5 finished, 17 chat with
     * c0 sender and c1 text, 19 accepted, 1000 position request; 8, 28, 32-38, 54 and 64 from the
     * central and the client company, 32-38 with a title and a body).
     */
    private void event(Ride ride, int status, String c0, String c1) {
        event(ride, status, c0, c1, "", "");
    }

    private void event(Ride ride, int status, String c0, String c1, String title, String body) {
        ride.events.add(status + "|" + c0 + "|" + c1);
        XmppServer.push(jid(ride), "<push><status>" + status + "</status><id>" + ride.id + "</id><c0>" + xml(c0) + "</c0><c1>" + xml(c1)
                + "</c1><c2></c2><dt>" + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", State.PT).format(new Date()) + "</dt><title>" + xml(title)
                + "</title><body>" + xml(body) + "</body></push>");
    }

    /** The address the ride's passenger gave with the request, or else the one the passenger registered last. */
    private static String jid(Ride ride) {
        return ride.jid.isEmpty() && ride.user.jabberId != null ? ride.user.jabberId : ride.jid;
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void expect(Ride ride, int... statuses) {
        for (int status : statuses) if (ride.status == status) return;
        throw new IllegalStateException("ride " + ride.id + " is " + statusText(ride.status).toLowerCase());
    }

    private Ride ride(int id) {
        Ride ride = state.rides.get(id);
        if (ride == null) throw new IllegalArgumentException("no ride " + id);
        return ride;
    }

    private Driver driver(int id) {
        Driver driver = state.drivers.get(id);
        if (driver == null) throw new IllegalArgumentException("no driver " + id);
        return driver;
    }
}
