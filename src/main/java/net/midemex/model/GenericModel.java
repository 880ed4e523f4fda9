/*
 * Each operation builder passes its map to request, along with a lambda that names one field of
 * the envelope's Body. request turns the map into a JSON object of text values, wraps its text in
 * an Operation and lets the lambda store that Operation on a fresh envelope's Body. The builders
 * read none of the instance's fields, so a new GenericModel serves as well as one parsed from an
 * answer. Parsed from XML, the instance carries the status row instead: strict = false lets the
 * answer hold elements the class has no field for, and a missing element leaves its field null.
 */
package net.midemex.model;

import com.google.gson.JsonObject;

import net.midemex.request.generic.RequestGenericEnvelope;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Builds the request of each web-service operation, and is also the status row that several
 * operations answer with (status, msg, id, aux).
 */
@Root(strict = false)
public class GenericModel {

    /** "0" refused, "1" done; some operations use more codes. */
    @Element(required = false)
    public String status;

    @Element(required = false)
    public String msg;

    @Element(required = false)
    public String id;

    @Element(required = false)
    public String aux;

    /**
     * The builders differ only in the Body field their lambda sets, and that field is what tells
     * the operations apart in the request. A new operation needs its own Body field and one more
     * line of this form. The data map's keys are sent unchanged as the operation's parameter
     * names.
     */
    public RequestGenericEnvelope alteraAutorizacao(Map<String, ?> data) { return request(data, (body, op) -> body.alteraAutorizacao = op); }
    public RequestGenericEnvelope alteraDadosUsuario(Map<String, ?> data) { return request(data, (body, op) -> body.alteraDadosUsuario = op); }
    public RequestGenericEnvelope corridaTrocaStatus(Map<String, ?> data) { return request(data, (body, op) -> body.corridaTrocaStatus = op); }
    public RequestGenericEnvelope criaUsuario(Map<String, ?> data) { return request(data, (body, op) -> body.criaUsuario = op); }
    public RequestGenericEnvelope gerarTokenValidacaoConta(Map<String, ?> data) { return request(data, (body, op) -> body.gerarTokenValidacaoConta = op); }
    public RequestGenericEnvelope getAtendimentoCategoria(Map<String, ?> data) { return request(data, (body, op) -> body.getAtendimentoCategoria = op); }
    public RequestGenericEnvelope getAtendimentoPreferencia(Map<String, ?> data) { return request(data, (body, op) -> body.getAtendimentoPreferencia = op); }
    public RequestGenericEnvelope getCorridaDetalhe(Map<String, ?> data) { return request(data, (body, op) -> body.getCorridaDetalhe = op); }
    public RequestGenericEnvelope getCorridaEmAndamento(Map<String, ?> data) { return request(data, (body, op) -> body.getCorridaEmAndamento = op); }
    public RequestGenericEnvelope getDadosFaturamento(Map<String, ?> data) { return request(data, (body, op) -> body.getDadosFaturamento = op); }
    public RequestGenericEnvelope getDadosUsuario(Map<String, ?> data) { return request(data, (body, op) -> body.getDadosUsuario = op); }
    public RequestGenericEnvelope getEnderecosPontoInteresse(Map<String, ?> data) { return request(data, (body, op) -> body.getEnderecosPontoInteresse = op); }
    public RequestGenericEnvelope getEnquete(Map<String, ?> data) { return request(data, (body, op) -> body.getEnquete = op); }
    public RequestGenericEnvelope getFormaPagamento(Map<String, ?> data) { return request(data, (body, op) -> body.getFormaPagamento = op); }
    public RequestGenericEnvelope getGeocode(Map<String, ?> data) { return request(data, (body, op) -> body.getGeocode = op); }
    /**
     * Its answer's getGPDResult is what routeWsCallback reads: "lat,lng" pairs joined by ";". An
     * empty answer or "<data></data>" means there is no route, and routeWsCallback treats that as
     * a route error.
     */
    public RequestGenericEnvelope getGPD(Map<String, ?> data) { return request(data, (body, op) -> body.getGPD = op); }
    public RequestGenericEnvelope getItemAvaliacao(Map<String, ?> data) { return request(data, (body, op) -> body.getItemAvaliacao = op); }
    public RequestGenericEnvelope getMotoristaPorCodigo(Map<String, ?> data) { return request(data, (body, op) -> body.getMotoristaPorCodigo = op); }
    public RequestGenericEnvelope getMenu(Map<String, ?> data) { return request(data, (body, op) -> body.getMenu = op); }
    public RequestGenericEnvelope getParametrosIniciais(Map<String, ?> data) { return request(data, (body, op) -> body.getParametrosIniciais = op); }
    /**
     * Its answer is the JSON that EstimatedRate is read from with Gson; a null vlMedioFinal there
     * means no estimate.
     */
    public RequestGenericEnvelope getTaximetroValorEstimado(Map<String, ?> data) { return request(data, (body, op) -> body.getTaximetroValorEstimado = op); }
    public RequestGenericEnvelope getTipoCorridaCancelamento(Map<String, ?> data) { return request(data, (body, op) -> body.getTipoCorridaCancelamento = op); }
    public RequestGenericEnvelope getTipoEnderecoPontoInteresse(Map<String, ?> data) { return request(data, (body, op) -> body.getTipoEnderecoPontoInteresse = op); }
    public RequestGenericEnvelope getTokenApp(Map<String, ?> data) { return request(data, (body, op) -> body.getTokenApp = op); }
    public RequestGenericEnvelope getValidaContrato(Map<String, ?> data) { return request(data, (body, op) -> body.getValidaContrato = op); }
    public RequestGenericEnvelope getVoucher(Map<String, ?> data) { return request(data, (body, op) -> body.getVoucher = op); }
    /**
     * Its answer is the JSON that AutorizationsModel is read from, with keys equal to that class's
     * field names.
     */
    public RequestGenericEnvelope listaAutorizacao(Map<String, ?> data) { return request(data, (body, op) -> body.listaAutorizacao = op); }
    public RequestGenericEnvelope listaCartaoCredito(Map<String, ?> data) { return request(data, (body, op) -> body.listaCartaoCredito = op); }
    public RequestGenericEnvelope listaClassificadorCorrida(Map<String, ?> data) { return request(data, (body, op) -> body.listaClassificadorCorrida = op); }
    public RequestGenericEnvelope listaCorridaAguardando(Map<String, ?> data) { return request(data, (body, op) -> body.listaCorridaAguardando = op); }
    public RequestGenericEnvelope listaCorridaAgendada(Map<String, ?> data) { return request(data, (body, op) -> body.listaCorridaAgendada = op); }
    public RequestGenericEnvelope listaCorridaConcluida(Map<String, ?> data) { return request(data, (body, op) -> body.listaCorridaConcluida = op); }
    public RequestGenericEnvelope listaCorridaEmAndamento(Map<String, ?> data) { return request(data, (body, op) -> body.listaCorridaEmAndamento = op); }
    public RequestGenericEnvelope listaCorridaFavorito(Map<String, ?> data) { return request(data, (body, op) -> body.listaCorridaFavorito = op); }
    public RequestGenericEnvelope listaCorridaSubAgendada(Map<String, ?> data) { return request(data, (body, op) -> body.listaCorridaSubAgendada = op); }
    public RequestGenericEnvelope listaMensagem(Map<String, ?> data) { return request(data, (body, op) -> body.listaMensagem = op); }
    public RequestGenericEnvelope listaPais(Map<String, ?> data) { return request(data, (body, op) -> body.listaPais = op); }
    public RequestGenericEnvelope listaRedeCredenciada(Map<String, ?> data) { return request(data, (body, op) -> body.listaRedeCredenciada = op); }
    public RequestGenericEnvelope loadMsgChat(Map<String, ?> data) { return request(data, (body, op) -> body.loadMsgChat = op); }
    public RequestGenericEnvelope login(Map<String, ?> data) { return request(data, (body, op) -> body.login = op); }
    public RequestGenericEnvelope loginAnonimo(Map<String, ?> data) { return request(data, (body, op) -> body.loginAnonimo = op); }
    public RequestGenericEnvelope recuperarSenha(Map<String, ?> data) { return request(data, (body, op) -> body.recuperarSenha = op); }
    public RequestGenericEnvelope reenviarEmailConfirmacao(Map<String, ?> data) { return request(data, (body, op) -> body.reenviarEmailConfirmacao = op); }
    public RequestGenericEnvelope registraCorridaItemAvaliacao(Map<String, ?> data) { return request(data, (body, op) -> body.registraCorridaItemAvaliacao = op); }
    public RequestGenericEnvelope registraCorridaSubAgendada(Map<String, ?> data) { return request(data, (body, op) -> body.registraCorridaSubAgendada = op); }
    public RequestGenericEnvelope registraEnquete(Map<String, ?> data) { return request(data, (body, op) -> body.registraEnquete = op); }
    public RequestGenericEnvelope registraJabberId(Map<String, ?> data) { return request(data, (body, op) -> body.registraJabberId = op); }
    public RequestGenericEnvelope registraMsgApp(Map<String, ?> data) { return request(data, (body, op) -> body.registraMsgApp = op); }
    public RequestGenericEnvelope registrarCorrida(Map<String, ?> data) { return request(data, (body, op) -> body.registrarCorrida = op); }
    /**
     * The positions come back inline as text that MarkersHelper.slipPositions splits: rows by ";",
     * fields by ",", starting with cf, cp, lat and lng.
     */
    public RequestGenericEnvelope reqMotoPosicao(Map<String, ?> data) { return request(data, (body, op) -> body.reqMotoPosicao = op); }
    public RequestGenericEnvelope retornoPosicaoPassageiro(Map<String, ?> data) { return request(data, (body, op) -> body.retornoPosicaoPassageiro = op); }
    public RequestGenericEnvelope setGPD(Map<String, ?> data) { return request(data, (body, op) -> body.setGPD = op); }
    public RequestGenericEnvelope validateAccountToken(Map<String, ?> data) { return request(data, (body, op) -> body.validateAccountToken = op); }

    /**
     * Every value is sent as text (or null), whatever its type: numbers, flags and even the
     * Editable of a text field.
     */
    private static RequestGenericEnvelope request(Map<String, ?> data,
            BiConsumer<RequestGenericEnvelope.Body, RequestGenericEnvelope.Operation> operation) {
        // Gson's JsonObject keeps insertion order, so the properties appear in the order the map
        // iterates. A LinkedHashMap keeps the caller's order; a HashMap gives no particular order.
        JsonObject json = new JsonObject();
        for (Map.Entry<String, ?> entry : data.entrySet()) {
            Object value = entry.getValue();
            // toString makes every value text, so 3 becomes "3", true becomes "true" and an
            // Editable becomes its current characters. A null value becomes JSON null, so
            // {"a":3,"b":null} goes out as {"a":"3","b":null}.
            json.addProperty(entry.getKey(), value == null ? null : value.toString());
        }
        // A new envelope is made on each call, so two requests from the same builder share
        // nothing.
        RequestGenericEnvelope envelope = new RequestGenericEnvelope();
        // The JSON is turned into its string once, here, and the lambda stores that Operation on a
        // single Body field; every other Body field stays as a new envelope has it.
        operation.accept(envelope.body, new RequestGenericEnvelope.Operation(json.toString()));
        return envelope;
    }
}
