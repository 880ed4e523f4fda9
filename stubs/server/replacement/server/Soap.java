// Replacement of the company's web service for runs and tests: the XML envelopes of docs/protocol.md, read and written.
package replacement.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A request is Envelope/Body/{op} with the parameters as a JSON object in the attribute data; an
 * answer is Envelope/Body/{op}Response/{op}Result holding a row, a list, a text or the server's JSON.
 */
final class Soap {

    private static final Gson GSON = new Gson();

    record Request(String operation, Map<String, String> data) {
    }

    static Request read(InputStream body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(body).getDocumentElement();
        Element operation = firstChild(firstChild(envelope, "Body"), null);

        Map<String, String> data = new LinkedHashMap<>();
        JsonObject json = JsonParser.parseString(operation.getAttribute("data")).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            data.put(entry.getKey(), entry.getValue().isJsonNull() ? null : entry.getValue().getAsString());
        }
        return new Request(operation.getLocalName(), data);
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && (localName == null || localName.equals(element.getLocalName()))) return element;
        }
        throw new IllegalArgumentException("no " + (localName == null ? "operation" : localName) + " element in " + parent.getLocalName());
    }

    /** The answer of op; result is the content of {op}Result, or null to leave the result out (the app reads "failed"). */
    static String answer(String operation, String result) {
        String inner = result == null ? "" : "<" + operation + "Result>" + result + "</" + operation + "Result>";
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + operation + "Response>" + inner + "</" + operation + "Response>"
                + "</soap:Body></soap:Envelope>";
    }

    /** One model: an element per field; null fields are left out. */
    static String row(Map<String, ?> fields) {
        StringBuilder xml = new StringBuilder();
        for (Map.Entry<String, ?> field : fields.entrySet()) {
            if (field.getValue() == null) continue;
            xml.append('<').append(field.getKey()).append('>').append(text(String.valueOf(field.getValue())))
                    .append("</").append(field.getKey()).append('>');
        }
        return xml.toString();
    }

    /** A list: one element per item, named after the model class. */
    static String list(String model, List<? extends Map<String, ?>> rows) {
        StringBuilder xml = new StringBuilder();
        for (Map<String, ?> fields : rows) xml.append('<').append(model).append('>').append(row(fields)).append("</").append(model).append('>');
        return xml.toString();
    }

    /** The server's JSON answer, {"Erro", "Mensagem", "Retorno": {"oObjeto"}}, as the result's text. */
    static String json(boolean error, String message, Object object) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("Erro", String.valueOf(error));
        answer.put("Mensagem", message == null ? "" : message);
        if (!error) answer.put("Retorno", Map.of("oObjeto", object == null ? List.of() : object));
        return text(GSON.toJson(answer));
    }

    static String json(Object object) {
        return json(false, "", object);
    }

    static String jsonError(String message) {
        return json(true, message, null);
    }

    static String text(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
