/*
 * Retrofit turns each method into a POST of a RequestGenericEnvelope whose answer is read as a
 * GenericResponseEnvelope. The same envelope types serve all five endpoints, so only the method
 * chosen decides which endpoint gets an operation.
 */
package net.midemex.network;

import net.midemex.request.generic.RequestGenericEnvelope;
import net.midemex.response.generic.GenericResponseEnvelope;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The SOAP-like web service; each method posts to its own service path under BASE_URL or
 * REPO_URL (docs/protocol.md).
 */
public interface BaseInterfaceApi {

    /**
     * The paths have no leading slash, so Retrofit resolves them against whichever base URL the
     * client was built with.
     */
    @POST("WsService.asmx")
    Call<GenericResponseEnvelope> requestWS(@Body RequestGenericEnvelope envelope);

    @POST("WsRepositorio.asmx")
    Call<GenericResponseEnvelope> requestWsRepositorio(@Body RequestGenericEnvelope envelope);

    @POST("WsApp.asmx")
    Call<GenericResponseEnvelope> requestWsApp(@Body RequestGenericEnvelope envelope);

    @POST("WsAppMensagem.asmx")
    Call<GenericResponseEnvelope> requestWsAppMensagem(@Body RequestGenericEnvelope envelope);

    @POST("WsTerminal.asmx")
    Call<GenericResponseEnvelope> requestWsTerminal(@Body RequestGenericEnvelope envelope);
}
