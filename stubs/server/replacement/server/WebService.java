// Replacement of the company's web service for runs and tests: every operation the app sends, answered from the state.
package replacement.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import replacement.server.State.Account;
import replacement.server.State.Chat;
import replacement.server.State.Driver;
import replacement.server.State.Place;
import replacement.server.State.Ride;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import static replacement.server.State.coord;
import static replacement.server.State.integer;
import static replacement.server.State.money;
import static replacement.server.State.number;
import static replacement.server.State.text;

/** The SOAP-like operations (docs/protocol.md §2-§5) and the JSON phone sign-in service (§6). */
final class WebService {

    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    private final State state;
    private final Dispatch dispatch;
    /** Where the server is reached, for the links it hands out (payment page). */
    private final String root;

    WebService(State state, Dispatch dispatch, String root) {
        this.state = state;
        this.dispatch = dispatch;
        this.root = root;
    }

    /** The service path (…/{service}.asmx) each operation is sent to; all others go to WsService. */
    static String service(String operation) {
        return switch (operation) {
            case "getGPD", "setGPD" -> "WsRepositorio";
            case "getTipoEnderecoPontoInteresse", "getEnderecosPontoInteresse", "getVoucher" -> "WsApp";
            case "retornoPosicaoPassageiro" -> "WsAppMensagem";
            case "reqMotoPosicao" -> "WsTerminal";
            default -> "WsService";
        };
    }

    /** The answer envelope of one request; an operation the app does not send has no handler. */
    String answer(Soap.Request request) {
        Map<String, String> d = request.data();
        String result = switch (request.operation()) {
            case "login" -> login(d);
            case "loginAnonimo" -> loginAnonimo(d);
            case "criaUsuario" -> criaUsuario(d);
            case "reenviarEmailConfirmacao" -> reenviarEmailConfirmacao(d);
            case "recuperarSenha" -> recuperarSenha(d);
            case "gerarTokenValidacaoConta" -> gerarTokenValidacaoConta(d);
            case "validateAccountToken" -> validateAccountToken(d);
            case "getParametrosIniciais" -> Soap.json(state.parameters);
            case "getDadosUsuario" -> getDadosUsuario(d);
            case "alteraDadosUsuario" -> alteraDadosUsuario(d);
            case "listaMensagem" -> listaMensagem(d);
            case "registraJabberId" -> registraJabberId(d);
            case "listaAutorizacao" -> listaAutorizacao(d);
            case "alteraAutorizacao" -> alteraAutorizacao(d);
            case "getDadosFaturamento" -> getDadosFaturamento(d);
            case "listaPais" -> listaPais();
            case "listaClassificadorCorrida" -> listaClassificadorCorrida(d);
            case "getEnquete" -> getEnquete(d);
            case "registraEnquete" -> registraEnquete(d);
            case "listaCartaoCredito" -> listaCartaoCredito(d);
            case "getTokenApp" -> getTokenApp(d);
            case "getAtendimentoPreferencia" -> getAtendimentoPreferencia(d);
            case "getFormaPagamento" -> getFormaPagamento(d);
            case "getTaximetroValorEstimado" -> getTaximetroValorEstimado(d);
            case "getAtendimentoCategoria" -> getAtendimentoCategoria(d);
            case "getCorridaEmAndamento" -> getCorridaEmAndamento(d);
            case "registrarCorrida" -> registrarCorrida(d);
            case "listaCorridaEmAndamento" -> rides(d, ride -> State.OPEN.contains(ride.status));
            case "listaCorridaAgendada" -> listaCorridaAgendada(d);
            case "listaCorridaSubAgendada" -> listaCorridaSubAgendada(d);
            case "registraCorridaSubAgendada" -> registraCorridaSubAgendada(d);
            case "listaCorridaConcluida" -> listaCorridaConcluida(d);
            case "listaCorridaAguardando" -> listaCorridaAguardando(d);
            case "listaRedeCredenciada" -> listaRedeCredenciada();
            case "getCorridaDetalhe" -> getCorridaDetalhe(d);
            case "getTipoCorridaCancelamento" -> list("CancelOptionsModel", "motivosCancelamento");
            case "corridaTrocaStatus" -> corridaTrocaStatus(d);
            case "getItemAvaliacao" -> getItemAvaliacao(d);
            case "registraCorridaItemAvaliacao" -> registraCorridaItemAvaliacao(d);
            case "loadMsgChat" -> loadMsgChat(d);
            case "registraMsgApp" -> registraMsgApp(d);
            case "getValidaContrato" -> getValidaContrato(d);
            case "getMenu" -> getMenu(d);
            case "getGeocode" -> getGeocode(d);
            case "reqMotoPosicao" -> reqMotoPosicao(d);
            case "getGPD" -> getGPD(d);
            case "setGPD" -> setGPD(d);
            case "getTipoEnderecoPontoInteresse" -> listAddresses("PointInterestAddressTypeModel", "tiposPontoInteresse");
            case "getEnderecosPontoInteresse" -> getEnderecosPontoInteresse(d);
            case "getVoucher" -> getVoucher(d);
            case "getMotoristaPorCodigo" -> getMotoristaPorCodigo(d);
            case "listaCorridaFavorito" -> listaCorridaFavorito(d);
            case "retornoPosicaoPassageiro" -> retornoPosicaoPassageiro(d);
            default -> throw new UnsupportedOperationException("no handler for operation " + request.operation());
        };
        return Soap.answer(request.operation(), result);
    }

    /** A parameter as text; "" when it is missing or null. */
    private static String value(Map<String, String> d, String key) {
        String value = d.get(key);
        return value == null ? "" : value;
    }

    private static String status(String status, String msg) {
        return status(status, msg, null, null);
    }

    private static String status(String status, String msg, String id, String aux) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("status", status);
        row.put("msg", msg);
        row.put("id", id);
        row.put("aux", aux);
        return Soap.row(row);
    }

    // ---- sign-in and account

    private String login(Map<String, String> d) {
        boolean byPassword = "1".equals(d.get("cdTipoLoginOrigem"));
        Account account = state.accountByEmail(d.get("dsLogin"));
        if (account == null && !byPassword && d.get("providerUserId") != null) {
            for (Account other : state.accounts) if (d.get("providerUserId").equals(other.providerUserId)) account = other;
        }
        if (account == null || "anonimo".equals(account.tipoLogin) || (byPassword && !account.senha.equals(d.get("dsSenha")))) {
            return status("0", byPassword ? "E-mail ou senha inválidos." : "Conta não encontrada.");
        }
        switch (account.situacao) {
            case "email_pendente":
                return status("2", "Confirme o seu e-mail para entrar.");
            case "sms_pendente":
                return status("3", "Valide o seu celular para entrar.");
            default:
                if (!byPassword && account.providerUserId == null) account.providerUserId = d.get("providerUserId");
                return status("1", "", account.id, account.jabberLocal());
        }
    }

    private String loginAnonimo(Map<String, String> d) {
        Account account = anonymous(d.get("cdUI"));
        if (account == null) return status("0", "Aparelho não identificado.");
        return status("1", "", account.id, account.jabberLocal());
    }

    /** The anonymous account of a device, made on its first use. */
    private Account anonymous(String device) {
        if (device == null || device.isEmpty()) return null;
        for (Account account : state.accounts) if (device.equals(account.device)) return account;
        Account account = state.newAccount();
        account.tipoLogin = "anonimo";
        account.device = device;
        return account;
    }

    /**
     * An e-mail registration waits for its e-mail to be confirmed; one from Google or Facebook is
     * ready at once, unless the branch validates phones by SMS.
     */
    private String criaUsuario(Map<String, String> d) {
        String email = d.get("dsLogin");
        if (email == null || !email.matches(EMAIL)) return status("0", "Informe um e-mail válido.");
        if (state.accountByEmail(email) != null) return status("2", "Já existe uma conta com este e-mail.");
        boolean social = !"1".equals(d.get("cdTipoLoginOrigem"));
        if (!social && (d.get("dsSenha") == null || d.get("dsSenha").length() < 6)) return status("0", "A senha precisa de 6 caracteres ou mais.");

        boolean smsRequired = state.flag("valida_usuario_sms");
        Account account = state.newAccount();
        account.nome = value(d, "dsNome");
        account.email = email;
        account.senha = value(d, "dsSenha");
        account.celular = State.digits(d.get("nrTelefone"));
        account.ddi = State.digits(value(d, "cdPaisIdioma"));
        account.providerUserId = social ? d.get("providerUserId") : null;
        account.celularValidado = !smsRequired;
        if (social) {
            account.situacao = smsRequired ? "sms_pendente" : "ok";
            return smsRequired ? status("3", "Valide o seu celular.", account.id, null) : status("1", "", account.id, account.jabberLocal());
        }
        account.situacao = "email_pendente";
        account.token = dispatch.newToken();
        return status("1", "Enviamos um e-mail de confirmação para " + email + ".", account.id, account.jabberLocal());
    }

    private String reenviarEmailConfirmacao(Map<String, String> d) {
        Account account = state.accountByEmail(d.get("dsEmail"));
        if (account == null) return status("0", "E-mail não cadastrado.");
        if (!"email_pendente".equals(account.situacao)) return status("0", "Este e-mail já foi confirmado.");
        account.token = dispatch.newToken();
        return status("1", "Enviamos de novo o e-mail de confirmação para " + account.email + ".");
    }

    /** Forgotten password: a new one is mailed to the account's e-mail (the mailbox: /control/token). */
    private String recuperarSenha(Map<String, String> d) {
        Account account = state.accountByEmail(d.containsKey("dsEmail") ? d.get("dsEmail") : d.get("dsLogin"));
        if (account == null || "anonimo".equals(account.tipoLogin)) return Soap.jsonError("E-mail não cadastrado.");
        account.token = dispatch.newToken();
        account.senha = account.token;
        return Soap.json(false, "Enviamos uma nova senha para " + account.email + ".", null);
    }

    /** A code for the account of dsEmail: by e-mail (cdTipoValidacao "1") or by SMS to its phone ("2"); the mailbox is /control/token. */
    private String gerarTokenValidacaoConta(Map<String, String> d) {
        Account account = state.accountByEmail(d.get("dsEmail"));
        if (account == null) return status("0", "E-mail não cadastrado.");
        account.token = dispatch.newToken();
        if ("2".equals(d.get("cdTipoValidacao"))) return status("1", "Enviamos um código por SMS para +" + account.ddi + " " + account.celular + ".");
        return status("1", "Enviamos um código para " + account.email + ".");
    }

    /** The right code confirms the e-mail (type "1") or validates the phone (type "2"). */
    private String validateAccountToken(Map<String, String> d) {
        Account account = state.accountByEmail(d.get("dsEmail"));
        if (account == null) return status("0", "E-mail não cadastrado.");
        if (account.token == null || !account.token.equals(d.get("dsTokenValidacao"))) return status("0", "Código inválido.");
        account.token = null;
        if ("2".equals(d.get("cdTipoValidacao"))) {
            account.celularValidado = true;
            if ("sms_pendente".equals(account.situacao)) account.situacao = "ok";
            return status("1", "Celular validado.");
        }
        dispatch.emailConfirmed(account);
        return status("1", "E-mail confirmado.");
    }

    private String getDadosUsuario(Map<String, String> d) {
        Account account = state.account(d.get("cdPessoaUsuario"));
        if (account == null) return Soap.jsonError("Usuário não encontrado.");
        JsonObject authorization = account.autorizacao;
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("nome", account.nome);
        login.put("email", account.email);
        login.put("celular", account.celular);
        login.put("pais", account.pais);
        login.put("recibo", account.email);
        login.put("perfil", authorization == null ? "1" : text(authorization, "cdPerfil"));
        login.put("perfil_padrao", "1");
        login.put("nomePerfil", authorization == null ? "Particular" : text(authorization, "nomePerfil"));
        login.put("pessoaCliente", authorization == null ? "" : text(authorization, "cdPessoaCliente"));
        login.put("nomeCliente", authorization == null ? "" : clientName(text(authorization, "cdPessoaCliente")));
        login.put("pessoaAutorizado", authorization == null ? "" : text(authorization, "cdPessoaAutorizado"));
        login.put("tipoLogin", account.tipoLogin);
        login.put("emailAutorizacao", account.emailAutorizacao == null ? "" : account.emailAutorizacao);
        login.put("emailAutorizacaoConfirmado", companyKnows(account, account.emailAutorizacao));
        login.put("urlFotoPerfil", "");
        return Soap.json(login);
    }

    /** A company e-mail is confirmed once one of the user's authorizations is under it. */
    private static boolean companyKnows(Account account, String email) {
        for (JsonObject authorization : account.autorizacoes) if (email != null && email.equalsIgnoreCase(text(authorization, "emailAutorizacao"))) return true;
        return false;
    }

    /**
     * Changes the fields sent: the profile's nome, celular, email, or the company e-mail
     * (emailAutorizacao). A new phone is validated again when the branch validates phones by SMS.
     */
    private String alteraDadosUsuario(Map<String, String> d) {
        Account account = state.account(d.get("cdPessoaUsuario"));
        if (account == null) return Soap.jsonError("Usuário não encontrado.");
        if (d.containsKey("emailAutorizacao")) {
            String email = value(d, "emailAutorizacao").trim();
            if (!email.matches(EMAIL)) return Soap.jsonError("Informe um e-mail válido.");
            account.emailAutorizacao = email;
        }
        if (d.containsKey("nome") && value(d, "nome").isBlank()) return Soap.jsonError("Informe o nome.");
        if (d.containsKey("celular") && State.digits(d.get("celular")).isEmpty()) return Soap.jsonError("Informe o celular.");
        String email = value(d, "email").trim();
        if (!email.isEmpty()) {
            Account other = state.accountByEmail(email);
            if (other != null && other != account) return Soap.jsonError("Este e-mail já é usado por outra conta.");
            if (!email.matches(EMAIL)) return Soap.jsonError("Informe um e-mail válido.");
            account.email = email;
        }
        if (d.containsKey("nome")) account.nome = value(d, "nome").trim();
        if (d.containsKey("celular") && !State.digits(d.get("celular")).equals(account.celular)) {
            account.celular = State.digits(d.get("celular"));
            account.celularValidado = !state.flag("valida_usuario_sms");
        }
        return Soap.json(null);
    }

    private String listaMensagem(Map<String, String> d) {
        Account account = state.account(d.get("cdPessoaUsuario"));
        if (account == null) return Soap.jsonError("Usuário não encontrado.");
        return Soap.json(account.mensagens);
    }

    private String clientName(String id) {
        JsonObject client = state.clients.get(id);
        return client == null ? "" : text(client, "nome");
    }

    /** The XMPP address to push to, of a user or (no user yet) of a guest on the map. */
    private String registraJabberId(Map<String, String> d) {
        String user = d.get("cdPessoaUsuario"), jid = d.get("dsJabberID");
        if (jid == null || jid.isEmpty()) return Soap.jsonError("Endereço XMPP vazio.");
        if (user != null && !user.isEmpty()) {
            Account account = state.account(user);
            if (account == null) return Soap.jsonError("Usuário não encontrado.");
            account.jabberId = jid;
        }
        state.sessions.put(jid, user == null ? "" : user);
        return Soap.json(null);
    }

    /** The user's authorizations, 20 a page; the phone sign-in filters them by the authorization e-mail. */
    private String listaAutorizacao(Map<String, String> d) {
        Account account = state.account(d.get("cdPessoaUsuario"));
        if (account == null) return Soap.jsonError("Usuário não encontrado.");
        String email = d.get("dsEmail");
        List<Map<String, String>> found = new ArrayList<>();
        for (JsonObject authorization : account.autorizacoes) {
            if (email != null && !email.equalsIgnoreCase(text(authorization, "emailAutorizacao"))) continue;
            Map<String, String> row = new LinkedHashMap<>();
            for (String key : authorization.keySet()) row.put(key, text(authorization, key));
            row.put("nomeCliente", clientName(text(authorization, "cdPessoaCliente")));
            found.add(row);
        }
        int page = integer(d.get("nrPagina"));
        return Soap.json(found.subList(Math.min(found.size(), page * 20), Math.min(found.size(), page * 20 + 20)));
    }

    /** Puts the user's rides on one of the user's authorizations, or back on the user's own profile (both codes empty). */
    private String alteraAutorizacao(Map<String, String> d) {
        Account account = state.account(d.get("cdPessoaUsuario"));
        if (account == null) return Soap.jsonError("Usuário não encontrado.");
        String client = value(d, "cdPessoaCliente"), authorized = value(d, "cdPessoaAutorizado");
        if (client.isEmpty() && authorized.isEmpty()) {
            account.autorizacao = null;
            return Soap.json(null);
        }
        for (JsonObject authorization : account.autorizacoes) {
            if (text(authorization, "cdPessoaCliente").equals(client) && text(authorization, "cdPessoaAutorizado").equals(authorized)) {
                account.autorizacao = authorization;
                return Soap.json(null);
            }
        }
        return Soap.jsonError("Autorização não encontrada.");
    }

    /** Invoiced payment methods show the client's invoice data to confirm; the others have none. */
    private String getDadosFaturamento(Map<String, String> d) {
        JsonObject method = state.paymentMethod(integer(d.get("cdFormaPagamento")));
        JsonObject client = state.clients.get(d.get("cdPessoaCliente"));
        boolean invoiced = method != null && method.has("faturado") && client != null;
        return Soap.json(false, invoiced ? text(client, "dadosFaturamento") : "", null);
    }

    private String listaPais() {
        List<Map<String, String>> countries = new ArrayList<>();
        for (JsonElement code : state.service.getAsJsonArray("paises")) countries.add(Map.of("dsSigla", code.getAsString()));
        return Soap.json(countries);
    }

    private String listaClassificadorCorrida(Map<String, String> d) {
        JsonObject client = state.clients.get(d.get("cdPessoaCliente"));
        return Soap.json(client == null ? List.of() : client.getAsJsonArray("classificadores"));
    }

    private String getEnquete(Map<String, String> d) {
        JsonElement survey = state.service.getAsJsonObject("enquetes").get(String.valueOf(integer(d.get("cdEnquete"))));
        return survey == null ? Soap.jsonError("Enquete não encontrada.") : Soap.json(survey);
    }

    /** The answers to a survey, one option of each question; the id answered goes with the ride request. */
    private String registraEnquete(Map<String, String> d) {
        JsonElement survey = state.service.getAsJsonObject("enquetes").get(String.valueOf(integer(d.get("cdEnquete"))));
        if (survey == null) return Soap.jsonError("Enquete não encontrada.");
        List<String> chosen = List.of(value(d, "cdOpcoes").split("\\|"));
        for (JsonElement question : survey.getAsJsonArray()) {
            boolean answered = false;
            for (JsonElement option : question.getAsJsonObject().getAsJsonArray("opcoes")) answered |= chosen.contains(text(option.getAsJsonObject(), "cdOpcao"));
            if (!answered) return Soap.jsonError("Responda todas as perguntas.");
        }
        String id = UUID.randomUUID().toString();
        state.surveyAnswers.put(id, value(d, "cdOpcoes"));
        return Soap.json(id);
    }

    /** The user's cards at the card operator of the branch. */
    private String listaCartaoCredito(Map<String, String> d) {
        if (!operator(d)) return Soap.jsonError("Nenhuma operadora de cartão configurada.");
        Account account = state.account(d.get("cdPessoaUsuario"));
        if (account == null) return Soap.jsonError("Usuário não encontrado.");
        List<Map<String, String>> cards = new ArrayList<>();
        for (String card : account.cartoes) cards.add(Map.of("dsCartao", card));
        return Soap.json(cards);
    }

    /** The card operator's token for the user: the same for the same user and operator. */
    private String getTokenApp(Map<String, String> d) {
        if (!operator(d)) return Soap.jsonError("Nenhuma operadora de cartão configurada.");
        if (state.account(d.get("cdPessoaUsuario")) == null) return Soap.jsonError("Usuário não encontrado.");
        return Soap.json(UUID.nameUUIDFromBytes((d.get("cdPessoaUsuario") + "/" + d.get("cdTipoOperadora")).getBytes()).toString());
    }

    private static boolean operator(Map<String, String> d) {
        String operator = d.get("cdTipoOperadora");
        return operator != null && !operator.isEmpty() && integer(operator) >= 0;
    }

    // ---- ride request screen

    /** The preferences of the category (all of them for category 0); none for another branch. */
    private String getAtendimentoPreferencia(Map<String, String> d) {
        int category = integer(d.get("cdAtendimentoCategoria"));
        List<Map<String, Object>> preferences = new ArrayList<>();
        if (!state.parameters.get("cd_filial").equals(d.get("cdFilial"))) return Soap.json(preferences);
        for (JsonObject preference : preferences(category)) {
            preferences.add(Map.of("cdAtendimentoPreferencia", preference.get("cdAtendimentoPreferencia").getAsInt(),
                    "dsAtendimentoPreferencia", text(preference, "dsAtendimentoPreferencia")));
        }
        return Soap.json(preferences);
    }

    private List<JsonObject> preferences(int category) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : state.service.getAsJsonArray("preferencias")) {
            JsonObject preference = element.getAsJsonObject();
            boolean offered = category == 0;
            for (JsonElement id : preference.getAsJsonArray("categorias")) offered |= id.getAsInt() == category;
            if (offered) found.add(preference);
        }
        return found;
    }

    /**
     * The payment methods: a company's own (invoiced) only for a passenger riding for that company,
     * and only those when a voucher (its company) pays.
     */
    private String getFormaPagamento(Map<String, String> d) {
        JsonObject client = state.clients.get(d.get("cdPessoaCliente"));
        String paidBy = d.get("cdTipoPessoaAutorizado");
        List<Map<String, Object>> methods = new ArrayList<>();
        for (JsonElement element : state.service.getAsJsonArray("formasPagamento")) {
            JsonObject method = element.getAsJsonObject();
            boolean invoiced = method.has("faturado");
            if (method.has("somenteCliente") && client == null) continue;
            if ("V".equals(paidBy) && !invoiced) continue;
            int id = method.get("cdFormaPagamento").getAsInt();
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("cdFormaPagamento", id);
            row.put("dsFormaPagamento", text(method, "dsFormaPagamento"));
            row.put("imageClass", text(method, "imageClass"));
            row.put("stClassificador", text(method, "stClassificador"));
            row.put("stContrato", method.get("stContrato").getAsInt());
            row.put("nrContrato", contractOf(client, id));
            methods.add(row);
        }
        return Soap.json(methods);
    }

    /** The client's only contract for the payment method, or "0" when it is not known. */
    private static String contractOf(JsonObject client, int method) {
        if (client == null) return "0";
        List<String> numbers = new ArrayList<>();
        for (JsonElement contract : client.getAsJsonArray("contratos")) {
            if (contract.getAsJsonObject().get("cdFormaPagamento").getAsInt() == method) numbers.add(text(contract.getAsJsonObject(), "nrContrato"));
        }
        return numbers.size() == 1 ? numbers.get(0) : "0";
    }

    /** The taximeter's estimate between the two points; none (vlMedioFinal null) when the start is outside the area. */
    private String getTaximetroValorEstimado(Map<String, String> d) {
        double latO = number(d.get("nrLatOrigem")), lngO = number(d.get("nrLngOrigem"));
        double latD = number(d.get("nrLatDestino")), lngD = number(d.get("nrLngDestino"));
        Map<String, Object> estimate = new LinkedHashMap<>();
        if (!state.inArea(latO, lngO) || (latD == 0 && lngD == 0)) {
            estimate.put("vlMedioFinal", null);
            return Soap.json(estimate);
        }
        double km = State.km(latO, lngO, latD, lngD);
        double value = State.fare(state.service.getAsJsonObject("tarifaTaximetro"), km);
        estimate.put("vlMedioFinal", money(value));
        estimate.put("nrDistancia", State.distance(km));
        estimate.put("cdTaximetroValorEstimado", String.valueOf(keepEstimate(value)));
        estimate.put("dsTrajetoLatLng", String.join(";", State.route(latO, lngO, latD, lngD)));
        return Soap.json(estimate);
    }

    /** Keeps an estimate given out; a ride request naming it is charged that value. Numbers start at 1. */
    private int keepEstimate(double value) {
        state.estimates.add(value);
        return state.estimates.size();
    }

    /**
     * The categories with their fare between the two points ("0,00" without a destination) and the
     * minutes the nearest free vehicle of their type needs to reach the start.
     */
    private String getAtendimentoCategoria(Map<String, String> d) {
        double latO = number(d.get("nrLatOrigem")), lngO = number(d.get("nrLngOrigem"));
        double latD = number(d.get("nrLatDestino")), lngD = number(d.get("nrLngDestino"));
        boolean destination = latD != 0 || lngD != 0;
        double km = destination ? State.km(latO, lngO, latD, lngD) : 0;

        List<Map<String, Object>> categories = new ArrayList<>();
        for (JsonElement element : state.service.getAsJsonArray("categorias")) {
            JsonObject category = element.getAsJsonObject();
            int id = category.get("CdAtendimentoCategoria").getAsInt();
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("CdAtendimentoCategoria", id);
            for (String field : List.of("name", "DsImagemNome", "DsCategoriaDescritivo", "StPrecoFechado", "DsPrecoFechadoTermo",
                    "StObrigaDestino", "CdEnquete", "StMostraValor", "CdTipoValorNivel")) {
                row.put(field, text(category, field));
            }
            row.put("NrPreferencia", String.valueOf(preferences(id).size()));
            if (destination) {
                double value = State.fare(category.getAsJsonObject("tarifa"), km);
                row.put("VlEstimado", money(value));
                row.put("VlDistancia", State.distance(km));
                row.put("CdTaximetroValorEstimado", String.valueOf(keepEstimate(value)));
                row.put("DsTrajetoLatLng", String.join(";", State.route(latO, lngO, latD, lngD)));
            } else {
                row.put("VlEstimado", "0,00");
                row.put("VlDistancia", "");
                row.put("CdTaximetroValorEstimado", "");
            }
            Driver nearest = nearestFree(latO, lngO, text(category, "tipoVeiculo"));
            if (nearest != null) row.put("NrEmbarqueMinuto", state.minutes(State.km(nearest.lat, nearest.lng, latO, lngO)));
            row.put("VlPromocional", "");
            categories.add(row);
        }
        return Soap.list("Category", categories);
    }

    private Driver nearestFree(double lat, double lng, String vehicleType) {
        Driver nearest = null;
        for (Driver driver : state.drivers.values()) {
            if (driver.ride != null || (vehicleType != null && !vehicleType.equals(driver.tipoVeiculo))) continue;
            if (nearest == null || State.km(driver.lat, driver.lng, lat, lng) < State.km(nearest.lat, nearest.lng, lat, lng)) nearest = driver;
        }
        return nearest;
    }

    // ---- the ride

    /** The state of one of the user's rides; no result when the user has no such ride. */
    private String getCorridaEmAndamento(Map<String, String> d) {
        Ride ride = usersRide(d);
        return ride == null ? null : Soap.row(inProgress(ride));
    }

    private Ride usersRide(Map<String, String> d) {
        Ride ride = state.ride(d.get("cdCorrida"));
        return ride == null || !ride.user.id.equals(d.get("cdPessoaUsuario")) ? null : ride;
    }

    private Map<String, Object> inProgress(Ride ride) {
        long now = System.currentTimeMillis();
        Driver driver = ride.driver;
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("CdStatus", ride.status);
        row.put("DsStatus", Dispatch.statusText(ride.status));
        row.put("DsFormaPagamento", text(ride.payment, "dsFormaPagamento"));
        row.put("CdFormaPagamento", ride.payment.get("cdFormaPagamento").getAsInt());
        row.put("DsFormaPagamentoIcone", text(ride.payment, "imageClass"));
        row.put("CdTipoVeiculo", driver != null ? driver.tipoVeiculo : text(ride.category, "tipoVeiculo"));
        row.put("NrPrevisaoCooperado", ride.forecastMinutes);
        row.put("NrTempoAguardandoVeiculo", String.valueOf(ride.status == 1 ? (now - ride.createdAt) / 1000 : 0));
        row.put("VlEstimado", money(ride.estimate));
        row.put("StMostraValorCategoria", text(ride.category, "StMostraValor"));
        row.put("NrTempoPosPrevisao", driver == null ? 0 : (int) ((now - ride.acceptedAt) / 60000));
        row.put("CdTipoCorridaInfoPrevisao", driver == null ? "" : "M");
        row.put("CdFilial", integer(state.parameters.get("cd_filial")));
        row.put("CdFilialMotorista", driver == null ? 0 : driver.filial);
        row.put("StEmAndamento", State.OPEN.contains(ride.status) ? 1 : 0);
        if (driver != null) {
            row.put("DsMotoristaNome", driver.nome);
            row.put("DsVeiculoMarca", driver.marca);
            row.put("DsVeiculoModelo", driver.modelo);
            row.put("DsVeiculoCor", driver.cor);
            row.put("DsVeiculoPlaca", driver.placa);
            row.put("NrPrefixo", driver.prefixo);
            row.put("NrTelefone", driver.telefone);
        }
        row.put("CdPessoaMotorista", driver == null ? 0 : driver.id);
        row.put("NrLatitudeOrigem", coord(ride.latO));
        row.put("NrLongitudeOrigem", coord(ride.lngO));
        row.put("DsEnderecoOrigem", ride.origin);
        row.put("NrLatitudeDestino", coord(ride.latD));
        row.put("NrLongitudeDestino", coord(ride.lngD));
        row.put("DsEnderecoDestino", ride.destination);
        row.put("DsCompartilharLinkDiretoEmAndamento", state.parameters.getOrDefault("link_perfil", "") + "/acompanhar/" + ride.id);
        row.put("StTaxaCancelamento", driver != null && List.of(2, 3, 19).contains(ride.status) ? "1" : "0");
        return row;
    }

    /**
     * Stores the ride and answers with its number ("1"), or why not: "0" refused, "2" the user
     * already has a ride under way (unless the user chose to ask anyway), "3" the same request
     * again, "4" the user's phone is not validated, "32" a schedule in the past, "63" the payment
     * method is paid before the ride (aux: the payment page).
     */
    private String registrarCorrida(Map<String, String> d) {
        Account user = state.account(d.get("cdPessoaUsuario"));
        if (user == null) return status("0", "Entre com a sua conta para pedir um táxi.");
        String hash = value(d, "dsHashIns");
        for (Ride ride : state.rides.values()) {
            if (!hash.isEmpty() && hash.equals(ride.hash)) return status("3", "", String.valueOf(ride.id), null);
        }
        if (!user.celularValidado) return status("4", "Valide o seu celular para pedir um táxi.");

        double latO = number(d.get("nrLatitudeOrigem")), lngO = number(d.get("nrLongitudeOrigem"));
        double latD = number(d.get("nrLatitudeDestino")), lngD = number(d.get("nrLongitudeDestino"));
        boolean hasDestination = latD != 0 || lngD != 0;
        if (!state.inArea(latO, lngO)) return status("0", "O endereço de partida fica fora da área atendida.");
        JsonObject category = state.category(integer(d.get("cdAtendimentoCategoria")));
        // Without a category (0) the ride goes as the first, common one
        if (category == null) category = state.service.getAsJsonArray("categorias").get(0).getAsJsonObject();
        if (category.has("StObrigaDestino") && !hasDestination) return status("0", "Esta categoria precisa de um destino.");
        if (category.has("CdEnquete") && !state.surveyAnswers.containsKey(d.get("uiEnqueteRegistro"))) return status("0", "Responda a enquete da categoria.");
        JsonObject payment = state.paymentMethod(integer(d.get("cdFormaPagamento")));
        if (payment == null) return status("0", "Escolha uma forma de pagamento.");
        JsonObject client = state.clients.get(d.get("cdPessoaCliente"));
        if (payment.has("somenteCliente") && client == null) return status("0", "Esta forma de pagamento é só para empresas.");
        if (payment.get("stContrato").getAsInt() == 1 && !validContract(client, d.get("nrContrato"), payment)) {
            return status("0", "Contrato inválido.");
        }

        long scheduledAt = 0;
        if ("1".equals(d.get("stAgendamento"))) {
            try {
                scheduledAt = new SimpleDateFormat("dd/MM/yyyy HH:mm", State.PT).parse(d.get("dtAgenda") + " " + d.get("hrAgenda")).getTime();
            } catch (ParseException | NullPointerException e) {
                return status("0", "Data de agendamento inválida.");
            }
            if (scheduledAt < System.currentTimeMillis()) return status("32", "A data do agendamento já passou; escolha outra.");
        }

        if (scheduledAt == 0 && !"1".equals(d.get("stVerificadoDuplicidade"))) {
            for (Ride open : state.rides.values()) {
                if (open.user == user && State.OPEN.contains(open.status)) {
                    String msg = Dispatch.statusText(open.status) + "|" + open.origin + "|" + open.destination + "|" + State.dateTime(open.when());
                    return status("2", msg, String.valueOf(open.id), null);
                }
            }
        }

        Ride ride = new Ride(state.nextRideId++, user);
        ride.clientId = client == null ? "" : d.get("cdPessoaCliente");
        ride.passengerName = value(d, "dsNomePassageiro").isEmpty() ? user.nome : value(d, "dsNomePassageiro");
        ride.jid = value(d, "dsJIDUsuario");
        ride.latO = latO;
        ride.lngO = lngO;
        ride.origin = State.address(d.get("dsLogradouroOrigem"), d.get("dsNumeroOrigem"), d.get("dsBairroOrigem"));
        ride.hasDestination = hasDestination;
        if (hasDestination) {
            ride.latD = latD;
            ride.lngD = lngD;
            ride.destination = value(d, "dsLogradouroDestino");
        }
        ride.category = category;
        ride.payment = payment;
        ride.preferences = value(d, "cdAtendimentoPreferencia");
        ride.hash = hash;
        ride.createdAt = System.currentTimeMillis();
        ride.scheduledAt = scheduledAt;
        // The estimate this server gave for the request counts, else the category's fare
        int estimate = integer(d.get("cdTaximetroValorEstimado"));
        ride.estimate = estimate >= 1 && estimate <= state.estimates.size() ? state.estimates.get(estimate - 1)
                : hasDestination ? State.fare(category.getAsJsonObject("tarifa"), State.km(latO, lngO, latD, lngD)) : 0;
        for (int n = 1; n <= integer(d.get("nrAutorizacao")); n++) {
            Map<String, String> authorization = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : d.entrySet()) {
                String suffix = "_" + n;
                if (entry.getKey().endsWith(suffix)) authorization.put(entry.getKey().substring(0, entry.getKey().length() - suffix.length()), entry.getValue());
            }
            ride.authorizations.add(authorization);
        }
        ride.status = payment.has("pagamentoAntecipado") ? 63 : scheduledAt > 0 ? 51 : 1;
        state.rides.put(ride.id, ride);
        favorite(user, d);

        if (ride.status == 63) {
            ride.paymentUrl = root + "control/pay?ride=" + ride.id;
            return status("63", "Pague a corrida para chamarmos o táxi.", String.valueOf(ride.id), ride.paymentUrl);
        }
        if ("1".equals(d.get("stEmbarqueRapido"))) {
            Driver driver = state.drivers.get(integer(d.get("cdPessoaMotoristaEmbarqueRapido")));
            if (driver != null && driver.ride == null) dispatch.accept(ride.id, driver.id);
        }
        return status("1", "", String.valueOf(ride.id), null);
    }

    /**
     * A start marked as favourite (stFavorito 1) becomes one of the user's favourites, once per
     * place; a favourite start whose number the user changed (stAtualizarFavoritoOrigem 1) keeps
     * the new number.
     */
    private static void favorite(Account user, Map<String, String> d) {
        String lat = coord(number(d.get("nrLatitudeOrigem"))), lng = coord(number(d.get("nrLongitudeOrigem")));
        boolean known = false;
        for (Map<String, String> favorite : user.favoritos) known |= lat.equals(favorite.get("nrLatitudeOrigem")) && lng.equals(favorite.get("nrLongitudeOrigem"));
        if ("1".equals(d.get("stFavorito")) && !known) {
            Map<String, String> favorite = new LinkedHashMap<>();
            favorite.put("cdPessoaCorridaFavorito", String.valueOf(user.favoritos.size() + 1));
            favorite.put("dsApelido", value(d, "dsFavoritoApelido"));
            favorite.put("dsLogradouroOrigem", value(d, "dsLogradouroOrigem"));
            favorite.put("dsNumeroOrigem", value(d, "dsNumeroOrigem"));
            favorite.put("nrCepOrigem", value(d, "nrCepOrigem"));
            favorite.put("nrLatitudeOrigem", lat);
            favorite.put("nrLongitudeOrigem", lng);
            user.favoritos.add(favorite);
        }
        if ("1".equals(d.get("stAtualizarFavoritoOrigem"))) {
            for (Map<String, String> favorite : user.favoritos) {
                if (favorite.get("cdPessoaCorridaFavorito").equals(d.get("cdEnderecoOrigem"))) favorite.put("dsNumeroOrigem", value(d, "dsNumeroOrigem"));
            }
        }
    }

    private static boolean validContract(JsonObject client, String number, JsonObject payment) {
        if (client == null || number == null) return false;
        for (JsonElement contract : client.getAsJsonArray("contratos")) {
            JsonObject data = contract.getAsJsonObject();
            if (number.equals(text(data, "nrContrato")) && data.get("cdFormaPagamento").getAsInt() == payment.get("cdFormaPagamento").getAsInt()) return true;
        }
        return false;
    }

    /** The user's rides that match, newest first. */
    private String rides(Map<String, String> d, java.util.function.Predicate<Ride> filter) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Ride ride : newestFirst()) {
            if (ride.user.id.equals(d.get("cdPessoaUsuario")) && filter.test(ride)) rows.add(ridesRow(ride));
        }
        return Soap.list("RidesModel", rows);
    }

    private List<Ride> newestFirst() {
        List<Ride> rides = new ArrayList<>(state.rides.values());
        rides.sort(Comparator.comparingLong(Ride::when).reversed());
        return rides;
    }

    private static Map<String, Object> ridesRow(Ride ride) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("cdCorrida", ride.id);
        row.put("dtCorrida", State.dateTime(ride.when()));
        row.put("dsStatus", Dispatch.statusText(ride.status));
        row.put("dsEnderecoOrigem", ride.origin);
        row.put("dsEnderecoDestino", ride.destination);
        row.put("vlCorrida", ride.fare >= 0 ? money(ride.fare) : ride.status != 0 && ride.estimate > 0 ? money(ride.estimate) : "");
        return row;
    }

    /**
     * Scheduled rides: the user's own; with dsOpt "S" those the user rides for a company (which
     * others of it may join); with "T" those of the other passengers of the user's company.
     */
    private String listaCorridaAgendada(Map<String, String> d) {
        String option = value(d, "dsOpt");
        String client = d.get("cdPessoaCliente");
        if ("T".equals(option)) {
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Ride ride : newestFirst()) {
                if (ride.status == 51 && !ride.user.id.equals(d.get("cdPessoaUsuario")) && !ride.clientId.isEmpty() && ride.clientId.equals(client)) {
                    rows.add(ridesRow(ride));
                }
            }
            return Soap.list("RidesModel", rows);
        }
        return rides(d, ride -> ride.status == 51 && (!"S".equals(option) || !ride.clientId.isEmpty()));
    }

    /** The passengers of a scheduled ride: each authorization's classificators, labelled as the company names them. */
    private String listaCorridaSubAgendada(Map<String, String> d) {
        Ride ride = state.ride(d.get("cdCorrida"));
        if (ride == null) return Soap.jsonError("Corrida não encontrada.");
        JsonObject client = state.clients.get(ride.clientId);
        List<Map<String, Object>> passengers = new ArrayList<>();
        List<Map<String, String>> authorizations = ride.authorizations.isEmpty() ? List.of(Map.of()) : ride.authorizations;
        for (Map<String, String> authorization : authorizations) {
            List<Map<String, String>> fields = new ArrayList<>();
            if (client != null) {
                for (JsonElement element : client.getAsJsonArray("classificadores")) {
                    String value = authorization.get(text(element.getAsJsonObject(), "dsTipoCampo"));
                    if (value != null && !value.isEmpty()) fields.add(Map.of("label", text(element.getAsJsonObject(), "dsCampo"), "data", value));
                }
            }
            passengers.add(Map.of("name", ride.passengerName, "data", fields));
        }
        for (Account other : ride.joined) passengers.add(Map.of("name", other.nome, "data", List.of()));
        return Soap.json(passengers);
    }

    /** The user joins another passenger's scheduled ride of the user's company. */
    private String registraCorridaSubAgendada(Map<String, String> d) {
        Account account = state.account(d.get("cdPessoaUsuario"));
        Ride ride = state.ride(d.get("cdCorrida"));
        if (account == null || ride == null) return status("0", "Corrida não encontrada.");
        if (ride.status != 51) return status("0", "Só corridas agendadas recebem outros passageiros.");
        if (ride.clientId.isEmpty() || !ride.clientId.equals(d.get("cdPessoaCliente"))) return status("0", "Esta corrida é de outra empresa.");
        if (ride.user == account || ride.joined.contains(account)) return status("0", "Você já está nesta corrida.");
        ride.joined.add(account);
        return status("1", "");
    }

    /** Finished and cancelled rides between dtInicial and dtFinal (whole days), rows nrInicial to nrFinal; cdStatus narrows them. */
    private String listaCorridaConcluida(Map<String, String> d) {
        long from = day(d.get("dtInicial"), 0), to = day(d.get("dtFinal"), Long.MAX_VALUE - 86400000L) + 86400000L;
        String status = value(d, "cdStatus");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Ride ride : newestFirst()) {
            if (!ride.user.id.equals(d.get("cdPessoaUsuario")) || (ride.status != 5 && ride.status != 0)) continue;
            if (!status.isEmpty() && integer(status) != ride.status) continue;
            if (ride.when() < from || ride.when() >= to) continue;
            rows.add(ridesRow(ride));
        }
        int first = Math.min(rows.size(), integer(d.get("nrInicial")));
        int last = d.get("nrFinal") == null ? rows.size() : Math.min(rows.size(), Math.max(first, integer(d.get("nrFinal"))));
        return Soap.list("RidesModel", rows.subList(first, last));
    }

    /**
     * The user's company rides waiting for the company: its pre-authorization (cdMenu 80) while
     * they have not started, its attest (83) once finished, its finalization (94) once the company
     * has marked them (Dispatch.company, event 38).
     */
    private String listaCorridaAguardando(Map<String, String> d) {
        Account account = state.account(d.get("cdPessoaUsuario"));
        if (account == null) return Soap.jsonError("Usuário não encontrado.");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Ride ride : waiting(account, integer(d.get("cdMenu")))) rows.add(ridesRow(ride));
        return Soap.json(rows);
    }

    private List<Ride> waiting(Account account, int menu) {
        List<Ride> rides = new ArrayList<>();
        for (Ride ride : newestFirst()) {
            if (ride.user != account || ride.clientId.isEmpty()) continue;
            if ((menu == 80 && List.of(1, 51, 63).contains(ride.status)) || (menu == 83 && ride.status == 5)
                    || (menu == 94 && ride.awaitingFinalization)) rides.add(ride);
        }
        return rides;
    }

    /** The places accredited by the branch (enderecos.json, redeCredenciada: points of interest). */
    private String listaRedeCredenciada() {
        List<Map<String, String>> places = new ArrayList<>();
        for (JsonElement id : state.addresses.getAsJsonArray("redeCredenciada")) {
            for (JsonElement element : state.addresses.getAsJsonArray("pontosInteresse")) {
                JsonObject poi = element.getAsJsonObject();
                if (poi.get("CdEnderecoPontoInteresse").getAsInt() == id.getAsInt()) {
                    places.add(Map.of("dsNome", text(poi, "DsNome"), "dsEndereco", completeAddress(poi)));
                }
            }
        }
        return Soap.json(places);
    }

    private static String completeAddress(JsonObject poi) {
        return State.address(text(poi, "DsLogradouro"), text(poi, "DsNumero"), text(poi, "DsBairro")) + ", " + text(poi, "DsCidade") + " - " + text(poi, "DsEstado");
    }

    private static long day(String date, long otherwise) {
        try {
            return new SimpleDateFormat("dd/MM/yyyy", State.PT).parse(date).getTime();
        } catch (ParseException | NullPointerException e) {
            return otherwise;
        }
    }

    private String getCorridaDetalhe(Map<String, String> d) {
        Ride ride = usersRide(d);
        if (ride == null) return null;
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("dsEnderecoOrigem", ride.origin);
        row.put("nrLatitudeOrigem", coord(ride.latO));
        row.put("nrLongitudeOrigem", coord(ride.lngO));
        row.put("dsEnderecoDestino", ride.destination);
        row.put("nrLatitudeDestino", coord(ride.latD));
        row.put("nrLongitudeDestino", coord(ride.lngD));
        for (String[] type : new String[][]{{"C", ""}, {"M", "M"}, {"V", "V"}}) {
            String[] rating = ride.rating.get(type[0]);
            row.put("nrAvaliacao" + type[1], rating == null ? "0" : rating[0]);
            row.put("dsAvaliacao" + type[1], rating == null ? "" : rating[2]);
            row.put("dsAvaliacaoResposta" + type[1], "");
        }
        return Soap.row(row);
    }

    private String list(String model, String dataName) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonElement element : state.service.getAsJsonArray(dataName)) rows.add(fields(element.getAsJsonObject()));
        return Soap.list(model, rows);
    }

    private String listAddresses(String model, String dataName) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonElement element : state.addresses.getAsJsonArray(dataName)) rows.add(fields(element.getAsJsonObject()));
        return Soap.list(model, rows);
    }

    private static Map<String, Object> fields(JsonObject object) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String key : object.keySet()) row.put(key, text(object, key));
        return row;
    }

    /** opt "cancela": the passenger cancels a ride that has not started yet. */
    private String corridaTrocaStatus(Map<String, String> d) {
        if (!"cancela".equals(d.get("opt"))) return status("0", "Operação desconhecida: " + d.get("opt"));
        Ride ride = usersRide(d);
        if (ride == null) return status("0", "Corrida não encontrada.");
        if (ride.status == 4) return status("0", "Você já embarcou; a corrida não pode mais ser cancelada.");
        if (ride.status == 5 || ride.status == 0) return status("0", "Esta corrida já foi encerrada.");
        dispatch.cancelledByPassenger(ride, integer(d.get("cdTipoCorridaCancelamento")), value(d, "dsMotivo"));
        return status("1", "Corrida cancelada.");
    }

    /** The questions of the ride's rating: the ride ("C"), and the driver ("M") and vehicle ("V") when it had one. */
    private String getItemAvaliacao(Map<String, String> d) {
        Ride ride = state.ride(d.get("cdCorrida"));
        List<Map<String, Object>> rows = new ArrayList<>();
        if (ride != null) {
            for (JsonElement element : state.service.getAsJsonArray("avaliacao")) {
                JsonObject type = element.getAsJsonObject();
                if (type.has("motorista") && ride.driver == null) continue;
                List<JsonElement> levels = type.getAsJsonArray("niveis").asList(), items = type.getAsJsonArray("itens").asList();
                for (int level = 1; level <= levels.size(); level++) {
                    for (int item = 1; item <= items.size(); item++) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        row.put("tpAvaliacao", text(type, "tpAvaliacao"));
                        row.put("cdTipoAvaliacaoNivel", level);
                        row.put("dsTipoAvaliacaoNivel", levels.get(level - 1).getAsString());
                        row.put("dsPergunta", text(type, "dsPergunta"));
                        row.put("cdTipoAvaliacaoItem", item);
                        row.put("dsTipoAvaliacaoItem", items.get(item - 1).getAsString());
                        row.put("stComentarioAvaliacao", text(type, "stComentarioAvaliacao"));
                        row.put("dsMotoristaFotoURL", null);
                        rows.add(row);
                    }
                }
            }
        }
        return Soap.list("ItemRatingModel", rows);
    }

    /** A finished ride is rated once; the ride's level ("C") is required, the driver's and vehicle's are not. */
    private String registraCorridaItemAvaliacao(Map<String, String> d) {
        Ride ride = state.ride(d.get("cdCorrida"));
        if (ride == null) return status("0", "Corrida não encontrada.");
        if (ride.status != 5) return status("0", "Só corridas finalizadas podem ser avaliadas.");
        if (!ride.rating.isEmpty()) return status("0", "Esta corrida já foi avaliada.");
        int level = integer(d.get("cdTipoAvaliacaoNivel"));
        if (level < 1 || level > 5) return status("0", "Dê uma nota para a corrida.");
        for (String[] type : new String[][]{{"C", ""}, {"M", "M"}, {"V", "V"}}) {
            int typeLevel = integer(d.get("cdTipoAvaliacaoNivel" + type[1]));
            if (typeLevel < 1) continue;
            ride.rating.put(type[0], new String[]{String.valueOf(typeLevel), value(d, "dsAvaliacaoItem" + type[1]),
                    value(d, "dsAvaliacao" + type[1])});
        }
        return status("1", "Obrigado pela avaliação.");
    }

    private String loadMsgChat(Map<String, String> d) {
        Ride ride = usersRide(d);
        List<Map<String, Object>> rows = new ArrayList<>();
        if (ride != null) {
            for (Chat chat : ride.chat) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("cdStatus", chat.cdStatus);
                row.put("dsMsg", chat.dsMsg);
                row.put("dsUsuario", chat.dsUsuario);
                row.put("hrMsg", chat.hrMsg);
                rows.add(row);
            }
        }
        return Soap.list("ChatModel", rows);
    }

    /** The passenger writes to the driver, while a driver is on the ride. */
    private String registraMsgApp(Map<String, String> d) {
        Ride ride = usersRide(d);
        if (ride == null) return status("0", "Corrida não encontrada.");
        String text = d.get("dsMsg");
        if (text == null || text.isBlank()) return status("0", "Escreva uma mensagem.");
        if (ride.driver == null || !List.of(2, 3, 4, 19).contains(ride.status)) return status("0", "O chat só funciona com um motorista a caminho.");
        ride.chat.add(new Chat(0, text, ride.user.nome, System.currentTimeMillis()));
        return status("1", "");
    }

    /** aux "1" when the contract asks for the ride's classificators. */
    private String getValidaContrato(Map<String, String> d) {
        JsonObject client = state.clients.get(d.get("cdPessoaCliente"));
        JsonObject payment = state.paymentMethod(integer(d.get("cdFormaPagamento")));
        if (client != null && payment != null) {
            for (JsonElement element : client.getAsJsonArray("contratos")) {
                JsonObject contract = element.getAsJsonObject();
                if (text(contract, "nrContrato").equals(d.get("nrContrato")) && contract.get("cdFormaPagamento").getAsInt() == payment.get("cdFormaPagamento").getAsInt()) {
                    return status("1", "", null, contract.get("exigeClassificadores").getAsBoolean() ? "1" : "0");
                }
            }
        }
        return status("0", "Contrato inválido para esta forma de pagamento.");
    }

    /**
     * The drawer's menus the user has: rides (badge: those under way), scheduled (badge: those
     * waiting), completed; favourites and the accredited network for a signed-in user; the
     * company's approvals for a company profile (badge: the rides waiting for each); fast boarding
     * when the branch offers it.
     */
    private String getMenu(Map<String, String> d) {
        Account account = state.account(d.get("cdPessoaUsuario"));
        if (account == null) return Soap.list("MenuModel", List.of());
        int open = 0, scheduled = 0;
        for (Ride ride : state.rides.values()) {
            if (ride.user != account) continue;
            if (State.OPEN.contains(ride.status)) open++;
            if (ride.status == 51) scheduled++;
        }
        List<Map<String, Object>> menus = new ArrayList<>();
        menus.add(Map.of("cdMenu", 54, "nrNotifica", open));
        menus.add(Map.of("cdMenu", 55, "nrNotifica", scheduled));
        menus.add(Map.of("cdMenu", 56, "nrNotifica", 0));
        if (!"anonimo".equals(account.tipoLogin)) {
            menus.add(Map.of("cdMenu", 57, "nrNotifica", 0));
            menus.add(Map.of("cdMenu", 58, "nrNotifica", 0));
        }
        String authorized = d.get("cdPessoaAutorizado");
        if (authorized != null && !authorized.isEmpty()) {
            for (int menu : new int[]{80, 83, 94}) menus.add(Map.of("cdMenu", menu, "nrNotifica", waiting(account, menu).size()));
        }
        if (state.flag("habilita_embarque_rapido")) menus.add(Map.of("cdMenu", 185, "nrNotifica", 0));
        return Soap.list("MenuModel", menus);
    }

    // ---- addresses and vehicles

    /** The nearest known street, the number read off along it; status 2 outside the service area. */
    private String getGeocode(Map<String, String> d) {
        double lat = number(d.get("nrLatitude")), lng = number(d.get("nrLongitude"));
        Map<String, Object> row = new LinkedHashMap<>();
        if (!state.inArea(lat, lng)) {
            row.put("status", 2);
            return Soap.row(row);
        }
        JsonObject best = null;
        double bestKm = Double.MAX_VALUE, bestT = 0;
        double scale = Math.cos(Math.toRadians(lat));
        for (JsonElement element : state.addresses.getAsJsonArray("logradouros")) {
            JsonObject street = element.getAsJsonObject();
            double lat1 = street.getAsJsonArray("inicio").get(0).getAsDouble(), lng1 = street.getAsJsonArray("inicio").get(1).getAsDouble();
            double lat2 = street.getAsJsonArray("fim").get(0).getAsDouble(), lng2 = street.getAsJsonArray("fim").get(1).getAsDouble();
            double dx = (lng2 - lng1) * scale, dy = lat2 - lat1;
            double t = Math.max(0, Math.min(1, (((lng - lng1) * scale) * dx + (lat - lat1) * dy) / (dx * dx + dy * dy)));
            double km = State.km(lat, lng, lat1 + (lat2 - lat1) * t, lng1 + (lng2 - lng1) * t);
            if (km < bestKm) {
                best = street;
                bestKm = km;
                bestT = t;
            }
        }
        int first = best.getAsJsonArray("numeros").get(0).getAsInt(), last = best.getAsJsonArray("numeros").get(1).getAsInt();
        row.put("status", 1);
        row.put("dsLogradouro", text(best, "dsLogradouro"));
        row.put("dsNumero", String.valueOf(Math.round(first + (last - first) * bestT)));
        row.put("dsBairro", text(best, "dsBairro"));
        row.put("dsCidade", text(best, "dsCidade"));
        row.put("dsEstado", text(best, "dsEstado"));
        row.put("nrCep", text(best, "nrCep"));
        return Soap.row(row);
    }

    /**
     * Positions inline (status 2, rows "cf,cp,lat,lng" joined by ";"): the driver of cdCorrida, or
     * the free vehicles of the type inside dsPoligono ("neLat,neLng;swLat,swLng").
     */
    private String reqMotoPosicao(Map<String, String> d) {
        List<String> rows = new ArrayList<>();
        Ride ride = state.ride(d.get("cdCorrida"));
        if (ride != null) {
            if (ride.driver != null) rows.add(position(ride.driver));
        } else {
            String[] area = {value(d, "dsPoligono"), value(d, "cdTipoVeiculo")};
            if (!value(d, "dsJabberID").isEmpty()) state.areas.put(d.get("dsJabberID"), area);
            for (Driver driver : state.drivers.values()) {
                if (driver.ride == null && inArea(driver, area)) rows.add(position(driver));
            }
        }
        return status("2", String.join(";", rows));
    }

    /** Whether the vehicle is of the area's type ("" any) and inside its box "neLat,neLng;swLat,swLng" (anywhere without one). */
    static boolean inArea(Driver driver, String[] area) {
        if (!area[1].isEmpty() && !area[1].equals(driver.tipoVeiculo)) return false;
        String[] corners = area[0].split("[;,]");
        if (corners.length != 4) return true;
        double neLat = number(corners[0]), neLng = number(corners[1]), swLat = number(corners[2]), swLng = number(corners[3]);
        return driver.lat <= Math.max(neLat, swLat) && driver.lat >= Math.min(neLat, swLat)
                && driver.lng <= Math.max(neLng, swLng) && driver.lng >= Math.min(neLng, swLng);
    }

    private static String position(Driver driver) {
        return driver.filial + "," + driver.id + "," + coord(driver.lat) + "," + coord(driver.lng);
    }

    /** The address repository: places by name ("getPlaces"), one place ("getDetails"), a route ("getRoutes"). */
    private String getGPD(Map<String, String> d) {
        String xml = switch (value(d, "opt")) {
            case "getPlaces" -> places(d);
            case "getDetails" -> details(d.get("cdReferencia"));
            case "getRoutes" -> {
                List<String> route = State.route(number(d.get("nrLatitudeOrigem")), number(d.get("nrLongitudeOrigem")),
                        number(d.get("nrLatitudeDestino")), number(d.get("nrLongitudeDestino")));
                // The app adds the destination itself
                yield String.join(";", route.subList(0, route.size() - 1));
            }
            default -> "";
        };
        return Soap.text(xml);
    }

    /** Places whose name or address holds the term, within nrRaio metres of the point when both are given, nearest first. */
    private String places(Map<String, String> d) {
        String term = State.plain(d.get("dsTermo")).trim();
        double lat = number(d.get("nrLatitude")), lng = number(d.get("nrLongitude")), radius = number(d.get("nrRaio")) / 1000;
        List<Place> found = new ArrayList<>();
        for (Place place : state.places) {
            if (term.isEmpty() || !(State.plain(place.nome).contains(term) || State.plain(place.endereco()).contains(term))) continue;
            if ((lat != 0 || lng != 0) && radius > 0 && State.km(lat, lng, place.lat, place.lng) > radius) continue;
            found.add(place);
        }
        if (found.isEmpty()) return "<data></data>";
        found.sort(Comparator.comparingDouble(place -> State.km(lat, lng, place.lat, place.lng)));
        StringBuilder xml = new StringBuilder("<data><status>1</status><listPlaces>");
        for (Place place : found.subList(0, Math.min(20, found.size()))) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("dsPlace", place.nome + " - " + place.endereco());
            row.put("cdReferencia", place.ref);
            xml.append("<GetGPDPlaceRowModel>").append(Soap.row(row)).append("</GetGPDPlaceRowModel>");
        }
        return xml.append("</listPlaces></data>").toString();
    }

    private String details(String reference) {
        for (Place place : state.places) {
            if (!place.ref.equals(reference)) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("dsNome", place.nome);
            row.put("dsEndereco", place.logradouro);
            row.put("dsNumero", place.numero);
            row.put("dsBairro", place.bairro);
            row.put("dsCidade", place.cidade);
            row.put("nrCep", place.cep);
            row.put("nrLatitude", coord(place.lat));
            row.put("nrLongitude", coord(place.lng));
            return "<data>" + Soap.row(row) + "</data>";
        }
        return "<data></data>";
    }

    /** A place the app found with Google: kept in the repository under its reference, so later searches find it here. */
    private String setGPD(Map<String, String> d) {
        String reference = d.get("cdReferencia");
        if (reference == null || reference.isEmpty()) return "";
        Place place = null;
        for (Place known : state.places) if (known.ref.equals(reference)) place = known;
        if (place == null) {
            place = new Place(reference, "", "", "", "", "", "", 0, 0);
            state.places.add(place);
        }
        String name = d.get("dsNome");
        place.nome = name == null || name.isEmpty() ? value(d, "dsEndereco") : name;
        place.logradouro = value(d, "dsEndereco");
        place.numero = value(d, "dsNumero");
        place.bairro = value(d, "dsBairro");
        place.cidade = value(d, "dsCidade");
        place.cep = value(d, "nrCep");
        place.lat = number(d.get("nrLatitude"));
        place.lng = number(d.get("nrLongitude"));
        return "";
    }

    /** The points of interest of a type, nearest first; cdPais (a code or its letters) narrows them to a country. */
    private String getEnderecosPontoInteresse(Map<String, String> d) {
        int type = integer(d.get("cdTipoEnderecoPontoInteresse"));
        String country = d.get("cdPais");
        double lat = number(d.get("nrLatitude")), lng = number(d.get("nrLongitude"));
        JsonObject countries = state.addresses.getAsJsonObject("paises");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : state.addresses.getAsJsonArray("pontosInteresse")) {
            JsonObject poi = element.getAsJsonObject();
            if (poi.get("tipo").getAsInt() != type) continue;
            String code = text(poi, "CdPais");
            if (country != null && !country.isEmpty() && !country.equals(code) && !country.equalsIgnoreCase(text(countries, code))) continue;
            found.add(poi);
        }
        found.sort(Comparator.comparingDouble(poi -> State.km(lat, lng, poi.get("NrLatitude").getAsDouble(), poi.get("NrLongitude").getAsDouble())));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (JsonObject poi : found) {
            Map<String, Object> row = fields(poi);
            row.remove("tipo");
            row.put("DsEnderecoCompleto", completeAddress(poi));
            rows.add(row);
        }
        return Soap.list("PointInterestAddressModel", rows);
    }

    private String getVoucher(Map<String, String> d) {
        String code = d.get("dsCodigoVoucher");
        JsonObject voucher = code == null ? null : state.vouchers.get(code.trim().toUpperCase(Locale.ROOT));
        if (voucher == null) return null;
        Map<String, Object> row = fields(voucher);
        row.remove("codigo");
        return Soap.row(row);
    }

    /** Fast boarding: the free driver whose car code (its prefix) the passenger typed. */
    private String getMotoristaPorCodigo(Map<String, String> d) {
        String code = value(d, "dsCodigo").trim();
        for (Driver driver : state.drivers.values()) {
            if (!driver.prefixo.equalsIgnoreCase(code) || driver.ride != null) continue;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("msg", "Embarque no " + driver.marca + " " + driver.modelo + " " + driver.placa + " de " + driver.nome + ".");
            row.put("cdFilialMotorista", driver.filial);
            row.put("cdPessoaMotorista", driver.id);
            return Soap.row(row);
        }
        return null;
    }

    private String listaCorridaFavorito(Map<String, String> d) {
        Account account = state.account(d.get("cdPessoaUsuario"));
        return Soap.list("FavoritesModel", account == null ? List.of() : account.favoritos);
    }

    /** The passenger's position, asked for by the central during the ride. */
    private String retornoPosicaoPassageiro(Map<String, String> d) {
        Ride ride = state.ride(d.get("cdCorrida"));
        if (ride == null) return status("0", "Corrida não encontrada.");
        ride.passengerLat = number(d.get("nrLatitude"));
        ride.passengerLng = number(d.get("nrLongitude"));
        return status("1", "");
    }

    // ---- phone sign-in service (JSON)

    /** One call of the phone sign-in service: method, the path after WsAppPassageiro/, the JSON body. */
    Map<String, Object> phone(String method, String path, JsonObject body, String apiKey) {
        String key = state.parameters.getOrDefault("chave_api_ws_app_passageiro", "");
        if (!key.isEmpty() && !key.equals(apiKey)) return answer("nao-autorizado", "Chave da API inválida.", null);
        String[] parts = path.split("/");
        if (method.equals("GET") && parts.length == 3 && parts[0].equals("contas")) {
            return state.accountByPhone(parts[1], parts[2]) == null ? answer("not_found", "", null) : answer("ok", "", null);
        }
        if (!method.equals("POST")) throw new UnsupportedOperationException("no handler for " + method + " " + path);
        if (parts[0].equals("contas") && parts.length >= 3 && parts[2].equals("sms")) return sms(parts, body);
        if (parts[0].equals("contas") && parts.length == 4 && parts[3].equals("senha")) {
            Account account = state.accountByPhone(parts[1], parts[2]);
            if (account == null) return answer("not_found", "Nenhuma conta tem este celular.", null);
            account.token = dispatch.newToken();
            account.senha = account.token;
            return answer("ok", "Enviamos uma nova senha por SMS para +" + account.ddi + " " + account.celular + ".", null);
        }
        switch (path) {
            case "login": {
                Account account = state.accountByPhone(string(body, "ddi"), string(body, "phone"));
                if (account == null || !account.senha.equals(string(body, "password"))) return answer("not_found", "", null);
                if ("sms_pendente".equals(account.situacao)) return answer("sms-pendente", "", account);
                return answer("ok", "", account);
            }
            case "login/anonimo": {
                Account account = anonymous(string(body, "nrIMEI"));
                return account == null ? answer("erro", "Aparelho não identificado.", null) : answer("ok", "", account);
            }
            case "usuarios": {
                String ddi = string(body, "ddi"), phone = State.digits(string(body, "phone")), email = string(body, "email");
                if (phone.length() < 8) return answer("erro", "Informe um celular válido.", null);
                if (state.accountByPhone(ddi, phone) != null || state.accountByEmail(email) != null) {
                    return answer("usuario-existente", "Já existe uma conta com este celular ou e-mail.", null);
                }
                Account account = state.newAccount();
                account.nome = string(body, "name");
                account.ddi = ddi;
                account.celular = phone;
                account.email = email;
                account.senha = string(body, "password");
                account.situacao = "sms_pendente";
                account.token = dispatch.newToken();
                return answer("ok", "", account);
            }
            default:
                throw new UnsupportedOperationException("no handler for " + method + " " + path);
        }
    }

    /** contas/{uuid}/sms sends the account a code by SMS; contas/{uuid}/sms/validacao checks it and validates the phone. */
    private Map<String, Object> sms(String[] parts, JsonObject body) {
        Account account = null;
        for (Account known : state.accounts) if (known.uuid.toString().equals(parts[1])) account = known;
        if (account == null) return answer("not_found", "Conta não encontrada.", null);
        if (parts.length == 3) {
            account.token = dispatch.newToken();
            return answer("ok", "Enviamos um código por SMS para +" + account.ddi + " " + account.celular + ".", null);
        }
        if (parts.length != 4 || !parts[3].equals("validacao")) throw new UnsupportedOperationException("no handler for POST " + String.join("/", parts));
        if (account.token == null || !account.token.equals(string(body, "token"))) return answer("codigo-invalido", "Código inválido.", null);
        account.token = null;
        account.celularValidado = true;
        if ("sms_pendente".equals(account.situacao)) account.situacao = "ok";
        return answer("ok", "Celular validado.", null);
    }

    /** A number or a text of the body as text ("55" for 55). */
    private static String string(JsonObject body, String name) {
        JsonElement value = body == null ? null : body.get(name);
        if (value == null || value.isJsonNull()) return "";
        return value.getAsJsonPrimitive().isNumber() ? String.valueOf(value.getAsLong()) : value.getAsString();
    }

    private static Map<String, Object> answer(String status, String message, Account account) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("message", message);
        if (account != null) {
            answer.put("id", account.uuid.toString());
            answer.put("idTemp", Integer.parseInt(account.id));
            answer.put("jabberId", account.jabberLocal());
        }
        return answer;
    }
}
