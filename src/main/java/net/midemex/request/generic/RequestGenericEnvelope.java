/*
 * Describes the XML posted for every web-service call, written by Simple: an Envelope root in the
 * SOAP 1.1 namespace, holding a Body whose children are the operations. A caller creates the
 * envelope, sets one Body field to an Operation holding the parameters as JSON, and posts it
 * through one of the BaseInterfaceApi methods.
 */
package net.midemex.request.generic;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * A SOAP-like request: the Body holds one element named after the operation, whose data
 * attribute carries the parameters as JSON. Built by GenericModel.
 */
@Root(name = "Envelope")
@Namespace(prefix = "soap", reference = RequestGenericEnvelope.SOAP)
public class RequestGenericEnvelope {

    static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

    @Element(name = "Body")
    @Namespace(prefix = "soap", reference = SOAP)
    public Body body = new Body();

    /** One field per operation; only the one that is set is written. */
    public static class Body {
        /**
         * Each field name is written as the element name, so it must equal the operation name
         * exactly, case included. A new operation needs a new field here named after it, and a
         * matching response field in GenericResponseEnvelope.
         */
        @Element(required = false) public Operation alteraAutorizacao;
        @Element(required = false) public Operation alteraDadosUsuario;
        @Element(required = false) public Operation corridaTrocaStatus;
        @Element(required = false) public Operation criaUsuario;
        @Element(required = false) public Operation gerarTokenValidacaoConta;
        @Element(required = false) public Operation getAtendimentoCategoria;
        @Element(required = false) public Operation getAtendimentoPreferencia;
        @Element(required = false) public Operation getCorridaDetalhe;
        @Element(required = false) public Operation getCorridaEmAndamento;
        @Element(required = false) public Operation getDadosFaturamento;
        @Element(required = false) public Operation getDadosUsuario;
        @Element(required = false) public Operation getEnderecosPontoInteresse;
        @Element(required = false) public Operation getEnquete;
        @Element(required = false) public Operation getFormaPagamento;
        @Element(required = false) public Operation getGeocode;
        @Element(required = false) public Operation getGPD;
        @Element(required = false) public Operation getItemAvaliacao;
        @Element(required = false) public Operation getMotoristaPorCodigo;
        @Element(required = false) public Operation getMenu;
        @Element(required = false) public Operation getParametrosIniciais;
        @Element(required = false) public Operation getTaximetroValorEstimado;
        @Element(required = false) public Operation getTipoCorridaCancelamento;
        @Element(required = false) public Operation getTipoEnderecoPontoInteresse;
        @Element(required = false) public Operation getTokenApp;
        @Element(required = false) public Operation getValidaContrato;
        @Element(required = false) public Operation getVoucher;
        @Element(required = false) public Operation listaAutorizacao;
        @Element(required = false) public Operation listaCartaoCredito;
        @Element(required = false) public Operation listaClassificadorCorrida;
        @Element(required = false) public Operation listaCorridaAguardando;
        @Element(required = false) public Operation listaCorridaAgendada;
        @Element(required = false) public Operation listaCorridaConcluida;
        @Element(required = false) public Operation listaCorridaEmAndamento;
        @Element(required = false) public Operation listaCorridaFavorito;
        @Element(required = false) public Operation listaCorridaSubAgendada;
        @Element(required = false) public Operation listaMensagem;
        @Element(required = false) public Operation listaPais;
        @Element(required = false) public Operation listaRedeCredenciada;
        @Element(required = false) public Operation loadMsgChat;
        @Element(required = false) public Operation login;
        @Element(required = false) public Operation loginAnonimo;
        @Element(required = false) public Operation recuperarSenha;
        @Element(required = false) public Operation reenviarEmailConfirmacao;
        @Element(required = false) public Operation registraCorridaItemAvaliacao;
        @Element(required = false) public Operation registraCorridaSubAgendada;
        @Element(required = false) public Operation registraEnquete;
        @Element(required = false) public Operation registraJabberId;
        @Element(required = false) public Operation registraMsgApp;
        @Element(required = false) public Operation registrarCorrida;
        @Element(required = false) public Operation reqMotoPosicao;
        @Element(required = false) public Operation retornoPosicaoPassageiro;
        @Element(required = false) public Operation setGPD;
        /**
         * The fields are in alphabetical order only to make them easy to find; the order does not
         * matter while a single operation is set.
         */
        @Element(required = false) public Operation validateAccountToken;
    }

    /**
     * The operation element has no child elements; its parameters travel as one serialized JSON
     * string in the data attribute.
     */
    public static class Operation {
        /**
         * Written as the attribute named data, whatever the Java field is called.
         */
        @Attribute(name = "data")
        public String dataAttribute;

        /**
         * Takes the parameters already encoded as JSON, as a single string.
         */
        public Operation(String dataAttribute) {
            this.dataAttribute = dataAttribute;
        }
    }
}
