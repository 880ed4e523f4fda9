/*
 * Maps the XML answer of every web-service operation onto one object tree read by Simple. Each
 * Body field stands for one operation's response element, and because the classes are non-strict
 * and every element is optional, only the field of the operation that was called gets filled; the
 * rest stay null. Callers go to that field and then to its Result child. Operations that answer
 * with the server's JSON land in ReturnModel fields built by ResponseDataConverter, and once
 * parsing ends the commit hook copies the filled one into ResponseData, so callers can read it
 * without naming the operation.
 */
package net.midemex.response.generic;

import net.midemex.model.CancelOptionsModel;
import net.midemex.model.Category;
import net.midemex.model.ChatModel;
import net.midemex.model.CouponVoucher;
import net.midemex.model.DriverByCodeModel;
import net.midemex.model.FavoritesModel;
import net.midemex.model.GenericModel;
import net.midemex.model.GeocodeModel;
import net.midemex.model.InProgressModel;
import net.midemex.model.ItemRatingModel;
import net.midemex.model.MenuModel;
import net.midemex.model.PointInterestAddressModel;
import net.midemex.model.PointInterestAddressTypeModel;
import net.midemex.model.ReturnModel;
import net.midemex.model.RideDetailModel;
import net.midemex.model.RidesModel;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Convert;
import org.simpleframework.xml.core.Commit;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The response of every web-service operation: Envelope / Body / {op}Response / {op}Result, as
 * docs/protocol.md describes. The Java names are the ones the callers read; where they differ
 * from the operation's, the XML name is given.
 */
@Root(name = "Envelope", strict = false)
public class GenericResponseEnvelope {

    /**
     * Optional, so that an Envelope with no Body still parses; body is then null and ResponseData
     * stays unset.
     */
    @Element(name = "Body", required = false)
    public Body body;

    /** The ReturnModel of an operation that answers with the server's JSON; null otherwise. */
    public Object ResponseData;

    // The JSON answers are the Body's ReturnModel fields; a response holds at most one.
    @Commit
    private void commit() throws IllegalAccessException {
        // Simple runs this commit method after the whole Envelope has been read, so every Body
        // field already holds its final value here.
        if (body == null) return;
        // getFields returns the public fields, which all Body members are. The match is on the
        // exact declared type ReturnModel, so the typed response fields are never picked up.
        for (Field field : Body.class.getFields()) {
            // The loop does not stop at a match, so if two ReturnModel fields were filled, the one
            // seen last would win. ResponseData is typed Object, so readers cast it back to
            // ReturnModel.
            if (field.getType() == ReturnModel.class && field.get(body) != null) ResponseData = field.get(body);
        }
    }

    /**
     * A field's XML name is the annotation's name when one is given, and the field name otherwise.
     * The name must match the operation name plus Response as the server spells it, case included.
     */
    @Root(strict = false)
    public static class Body {
        /**
         * loginResponse and the other unnamed fields take their XML name from the Java name, so
         * renaming such a field changes which element it reads.
         */
        @Element(required = false) public LoginResponse loginResponse;
        /**
         * Here the Java name differs, so the explicit name keeps the element loginAnonimoResponse
         * while callers use the English name.
         */
        @Element(name = "loginAnonimoResponse", required = false) public LoginAnonymousResponse loginAnonymousResponse;
        @Element(name = "getMenuResponse", required = false) public MenuResponse menuResponse;
        /**
         * The in-progress, scheduled and completed lists share the RidesModel row type, each under
         * its own operation's Result element.
         */
        @Element(name = "listaCorridaEmAndamentoResponse", required = false) public RidesResponse ridesResponse;
        @Element(name = "listaCorridaAgendadaResponse", required = false) public ScheduledRidesResponse scheduledRidesResponse;
        @Element(name = "listaCorridaConcluidaResponse", required = false) public CompletedResponse completedResponse;
        @Element(name = "getTipoCorridaCancelamentoResponse", required = false) public CancelOptionsResponse cancelOptionsResponse;
        @Element(name = "getCorridaDetalheResponse", required = false) public RideDetailsResponse rideDetailsResponse;
        /**
         * The vehicle position request answers with a GenericModel rather than a list.
         */
        @Element(name = "reqMotoPosicaoResponse", required = false) public VehicleResponse vehicleResponse;
        @Element(name = "getAtendimentoCategoriaResponse", required = false) public CategoryResponse categoryResponse;
        @Element(name = "loadMsgChatResponse", required = false) public MsgChatResponse msgChatResponse;
        @Element(name = "getItemAvaliacaoResponse", required = false) public GetItemRatingResponse getItemRatingResponse;
        @Element(name = "registraCorridaItemAvaliacaoResponse", required = false) public RegisterRatingResponse registerRatingResponse;
        /**
         * getGPDResponse and the two point-of-interest fields below use the operation's own
         * spelling as the Java name.
         */
        @Element(required = false) public GetGPDResponse getGPDResponse;
        @Element(required = false) public GetEnderecosPontoInteresseResponse getEnderecosPontoInteresseResponse;
        @Element(required = false) public GetTipoEnderecoPontoInteresseResponse getTipoEnderecoPontoInteresseResponse;

        // Read by the callbacks of the services and screens.
        @Element(required = false) public GetCorridaEmAndamentoResponse getCorridaEmAndamentoResponse;
        /**
         * From here to reenviarEmailConfirmacao, each Result is read as a GenericModel; the
         * voucher, geocode and driver lookups that follow have models of their own.
         */
        @Element(required = false) public RegistrarCorridaResponse registrarCorridaResponse;
        @Element(required = false) public GetValidaContratoResponse getValidaContratoResponse;
        @Element(required = false) public GerarTokenValidacaoContaResponse gerarTokenValidacaoContaResponse;
        @Element(required = false) public ValidateAccountTokenResponse validateAccountTokenResponse;
        @Element(required = false) public RetornoPosicaoPassageiroResponse retornoPosicaoPassageiroResponse;
        @Element(required = false) public CorridaTrocaStatusResponse corridaTrocaStatusResponse;
        @Element(required = false) public RegistraMsgAppResponse registraMsgAppResponse;
        @Element(required = false) public RegistraCorridaSubAgendadaResponse registraCorridaSubAgendadaResponse;
        @Element(required = false) public CriaUsuarioResponse criaUsuarioResponse;
        @Element(required = false) public ReenviarEmailConfirmacaoResponse reenviarEmailConfirmacaoResponse;
        @Element(required = false) public GetVoucherResponse getVoucherResponse;
        @Element(required = false) public GetGeocodeResponse getGeocodeResponse;
        @Element(required = false) public GetMotoristaPorCodigoResponse getMotoristaPorCodigoResponse;
        @Element(name = "listaCorridaFavoritoResponse", required = false) public FavoritesResponse favoritesResponse;

        // Answered with the server's JSON; one of them becomes ResponseData.
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel alteraAutorizacaoResponse;
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel alteraDadosUsuarioResponse;
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel getAtendimentoPreferenciaResponse;
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel getDadosFaturamentoResponse;
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel getDadosUsuarioResponse;
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel getEnqueteResponse;
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel getFormaPagamentoResponse;
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel getParametrosIniciaisResponse;
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel getTaximetroValorEstimadoResponse;
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel getTokenAppResponse;
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel listaAutorizacaoResponse;
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel listaCartaoCreditoResponse;
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel listaClassificadorCorridaResponse;
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel listaCorridaAguardandoResponse;
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel listaCorridaSubAgendadaResponse;
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel listaMensagemResponse;
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel listaPaisResponse;
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel recuperarSenhaResponse;
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel listaRedeCredenciadaResponse;
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel registraEnqueteResponse;
        @Element(required = false) @Convert(ResponseDataConverter.class) public ReturnModel registraJabberIdResponse;
    }

    /**
     * Each response class wraps the one Result element of its operation, so callers read two
     * levels down, for example body.loginResponse.loginResult.
     */
    @Root(strict = false)
    public static class LoginResponse {
        @Element(required = false) public GenericModel loginResult;
    }

    @Root(strict = false)
    public static class LoginAnonymousResponse {
        @Element(required = false) public GenericModel loginAnonimoResult;
    }

    @Root(strict = false)
    public static class MenuResponse {
        /**
         * getMenuResult is the list's wrapper element and each MenuModel child is one row. Since
         * it is not required, an absent wrapper leaves the list null rather than empty.
         */
        @ElementList(name = "getMenuResult", entry = "MenuModel", required = false) public ArrayList<MenuModel> menuResult;
    }

    @Root(strict = false)
    public static class RidesResponse {
        /**
         * Same wrapper-and-row layout as the menu, with RidesModel rows; the two lists below
         * follow it too.
         */
        @ElementList(name = "listaCorridaEmAndamentoResult", entry = "RidesModel", required = false) public ArrayList<RidesModel> ridesResult;
    }

    @Root(strict = false)
    public static class ScheduledRidesResponse {
        @ElementList(name = "listaCorridaAgendadaResult", entry = "RidesModel", required = false) public ArrayList<RidesModel> scheduledRidesResult;
    }

    @Root(strict = false)
    public static class CompletedResponse {
        @ElementList(name = "listaCorridaConcluidaResult", entry = "RidesModel", required = false) public ArrayList<RidesModel> completedResult;
    }

    @Root(strict = false)
    public static class CancelOptionsResponse {
        /**
         * Cancellation reasons, one CancelOptionsModel per row.
         */
        @ElementList(name = "getTipoCorridaCancelamentoResult", entry = "CancelOptionsModel", required = false) public ArrayList<CancelOptionsModel> cancelOptionsResult;
    }

    @Root(strict = false)
    public static class RideDetailsResponse {
        /**
         * The ride detail is a single element, not a list, so it maps to one RideDetailModel, or
         * null when absent.
         */
        @Element(name = "getCorridaDetalheResult", required = false) public RideDetailModel rideDetailsResult;
    }

    @Root(strict = false)
    public static class VehicleResponse {
        /**
         * The capitalized field name is what callers read; the XML name comes from the annotation.
         */
        @Element(name = "reqMotoPosicaoResult", required = false) public GenericModel ReqMotoPosicaoResult;
    }

    @Root(strict = false)
    public static class CategoryResponse {
        /**
         * With no name given, Simple takes the wrapper element's name from the field,
         * getAtendimentoCategoriaResult, and reads each Category child as a row.
         */
        @ElementList(entry = "Category", required = false) public ArrayList<Category> getAtendimentoCategoriaResult;
    }

    @Root(strict = false)
    public static class MsgChatResponse {
        /**
         * Chat history, one ChatModel per message element.
         */
        @ElementList(name = "loadMsgChatResult", entry = "ChatModel", required = false) public ArrayList<ChatModel> chatMsgResult;
    }

    @Root(strict = false)
    public static class GetItemRatingResponse {
        /**
         * Rating options of every type and level arrive in one flat list of ItemRatingModel rows.
         */
        @ElementList(name = "getItemAvaliacaoResult", entry = "ItemRatingModel", required = false) public ArrayList<ItemRatingModel> getItemRatingResult;
    }

    @Root(strict = false)
    public static class RegisterRatingResponse {
        /**
         * Saving a rating answers with a GenericModel.
         */
        @Element(name = "registraCorridaItemAvaliacaoResult", required = false) public GenericModel registerRatingResult;
    }

    /**
     * The Result is text that holds a further XML document, the GetGPDModel or GetGPDPlaceModel
     * data element, so it is kept as a String and parsed by the caller in a second step.
     */
    @Root(strict = false)
    public static class GetGPDResponse {
        // An empty element stays "", which the callers read as "nothing found".
        @Element(required = false) public String getGPDResult = "";
    }

    @Root(strict = false)
    public static class GetEnderecosPontoInteresseResponse {
        /**
         * A field-named wrapper like the category list; each PointInterestAddressModel child is
         * one address.
         */
        @ElementList(entry = "PointInterestAddressModel", required = false) public ArrayList<PointInterestAddressModel> getEnderecosPontoInteresseResult;
    }

    @Root(strict = false)
    public static class GetTipoEnderecoPontoInteresseResponse {
        /**
         * Point-of-interest types, in the same layout.
         */
        @ElementList(entry = "PointInterestAddressTypeModel", required = false) public ArrayList<PointInterestAddressTypeModel> getTipoEnderecoPontoInteresseResult;
    }

    @Root(strict = false)
    public static class GetCorridaEmAndamentoResponse {
        /**
         * The ride in progress maps to one InProgressModel, or null when the element is absent.
         */
        @Element(required = false) public InProgressModel getCorridaEmAndamentoResult;
    }

    @Root(strict = false)
    public static class RegistrarCorridaResponse {
        /**
         * registrarCorrida is sent with the parameters that SolicitationModel joins; its answer is
         * a GenericModel.
         */
        @Element(required = false) public GenericModel registrarCorridaResult;
    }

    @Root(strict = false)
    public static class GetValidaContratoResponse {
        @Element(required = false) public GenericModel getValidaContratoResult;
    }

    @Root(strict = false)
    public static class GerarTokenValidacaoContaResponse {
        @Element(required = false) public GenericModel gerarTokenValidacaoContaResult;
    }

    @Root(strict = false)
    public static class ValidateAccountTokenResponse {
        @Element(required = false) public GenericModel validateAccountTokenResult;
    }

    @Root(strict = false)
    public static class RetornoPosicaoPassageiroResponse {
        @Element(required = false) public GenericModel retornoPosicaoPassageiroResult;
    }

    @Root(strict = false)
    public static class CorridaTrocaStatusResponse {
        @Element(required = false) public GenericModel corridaTrocaStatusResult;
    }

    @Root(strict = false)
    public static class RegistraMsgAppResponse {
        @Element(required = false) public GenericModel registraMsgAppResult;
    }

    @Root(strict = false)
    public static class RegistraCorridaSubAgendadaResponse {
        @Element(required = false) public GenericModel registraCorridaSubAgendadaResult;
    }

    @Root(strict = false)
    public static class CriaUsuarioResponse {
        @Element(required = false) public GenericModel criaUsuarioResult;
    }

    @Root(strict = false)
    public static class ReenviarEmailConfirmacaoResponse {
        @Element(required = false) public GenericModel reenviarEmailConfirmacaoResult;
    }

    @Root(strict = false)
    public static class GetVoucherResponse {
        /**
         * A voucher lookup answers with one CouponVoucher.
         */
        @Element(required = false) public CouponVoucher getVoucherResult;
    }

    @Root(strict = false)
    public static class GetGeocodeResponse {
        @Element(required = false) public GeocodeModel getGeocodeResult;
    }

    @Root(strict = false)
    public static class GetMotoristaPorCodigoResponse {
        /**
         * Looking up a driver by code gives one DriverByCodeModel, or null when the element is
         * missing.
         */
        @Element(required = false) public DriverByCodeModel getMotoristaPorCodigoResult;
    }

    @Root(strict = false)
    public static class FavoritesResponse {
        /**
         * Favorite rides use the same wrapper-and-row layout as the other lists.
         */
        @ElementList(name = "listaCorridaFavoritoResult", entry = "FavoritesModel", required = false) public ArrayList<FavoritesModel> favoritesResult;
    }
}
