/*
 * Turns the {op}Result text of a response element into a ReturnModel. read takes the operation
 * name from the element's own name and parses the child's text as JSON. It copies Erro and
 * Mensagem, keeps Retorno as untyped maps, then has Gson build each oObjeto item as the class
 * MODELS gives that operation. Writing is not supported.
 */
package net.midemex.response.generic;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import net.midemex.model.AutorizationsModel;
import net.midemex.model.CountryModel;
import net.midemex.model.EstimatedRate;
import net.midemex.model.LoginModel;
import net.midemex.model.PaymentMethod;
import net.midemex.model.PreferenceModel;
import net.midemex.model.ReturnModel;
import net.midemex.model.RideFieldsClassModel;
import net.midemex.model.RidesModel;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an {op}Response whose {op}Result carries the server's JSON,
 * {"Erro": "false", "Mensagem": "", "Retorno": {"oObjeto": [...]}}, into a ReturnModel. Retorno
 * keeps Gson's untyped form (lists, maps); dataList holds oObjeto (a list or one value) as the
 * operation's model, or untyped for the operations without one.
 */
public class ResponseDataConverter implements Converter<ReturnModel> {

    /**
     * Maps an operation name, which is the element name without "Response", to the class Gson
     * builds each oObjeto item as; operations not listed fall back to Object.class.
     */
    private static final Map<String, Class<?>> MODELS = new HashMap<>();

    static {
        MODELS.put("getAtendimentoPreferencia", PreferenceModel.class);
        MODELS.put("getFormaPagamento", PaymentMethod.class);
        MODELS.put("getTaximetroValorEstimado", EstimatedRate.class);
        MODELS.put("getDadosUsuario", LoginModel.class);
        MODELS.put("listaAutorizacao", AutorizationsModel.class);
        MODELS.put("listaClassificadorCorrida", RideFieldsClassModel.class);
        MODELS.put("listaCorridaAguardando", RidesModel.class);
        MODELS.put("listaPais", CountryModel.class);
    }

    private final Gson gson = new Gson();

    @Override
    public ReturnModel read(InputNode node) throws Exception {
        // Only a trailing "Response" is removed: "listaPaisResponse" reads child "listaPaisResult"
        // and builds CountryModel items.
        String operation = node.getName().replaceFirst("Response$", "");
        InputNode resultNode = node.getNext(operation + "Result");
        JsonObject json = JsonParser.parseString(resultNode.getValue()).getAsJsonObject();

        ReturnModel result = new ReturnModel();
        result.setErro(text(json, "Erro"));
        result.setMensagem(text(json, "Mensagem"));
        // message mirrors Mensagem but is never null, so it is "" when Mensagem is absent or JSON
        // null.
        result.setMessage(result.getMensagem() == null ? "" : result.getMensagem());

        JsonElement retorno = json.get("Retorno");
        // A missing or non-object Retorno returns with only Erro, Mensagem and message set.
        if (retorno == null || !retorno.isJsonObject()) return result;
        result.setRetorno(gson.fromJson(retorno, new TypeToken<HashMap<String, Object>>() {}.getType()));

        JsonElement objeto = retorno.getAsJsonObject().get("oObjeto");
        if (objeto == null || objeto.isJsonNull()) return result;
        // With Object.class, Gson yields maps, lists, strings and Doubles for numbers.
        Class<?> model = MODELS.containsKey(operation) ? MODELS.get(operation) : Object.class;
        // A lone object or string is wrapped, so it becomes a one-element dataList.
        Iterable<JsonElement> items = objeto.isJsonArray() ? objeto.getAsJsonArray() : Collections.singletonList(objeto);
        for (JsonElement item : items) result.getDataList().add(gson.fromJson(item, model));
        return result;
    }

    @Override
    public void write(OutputNode node, ReturnModel value) {
        // This converter only reads, so writing a ReturnModel always throws.
        throw new UnsupportedOperationException("ResponseData is only read");
    }

    private static String text(JsonObject json, String name) {
        JsonElement value = json.get(name);
        // Absent and JSON-null fields both give null; numbers and booleans come back as text.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
