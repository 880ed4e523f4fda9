package net.midemex.network;

import java.util.Map;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The JSON service of the phone sign-in and registration, under WS_APP_PASSAGEIRO_URL
 * (docs/protocol.md). Every answer is HTTP 200 with a Result; failures are told by its status.
 */
public interface BaseInterfaceWsAppPassageiroApi {

    /** "ok" when an account has this phone, "not_found" when none has. */
    @GET("contas/{ddi}/{phone}")
    Call<Result> validateAccount(@Path("ddi") int ddi, @Path("phone") String phone);

    /**
     * Body: ddi, phone, password. "ok" with id, idTemp and jabberId; "not_found" for a wrong phone
     * or password; "sms-pendente" with id while the phone is not validated.
     */
    @POST("login")
    Call<Result> login(@Body Map<String, Object> body);

    /** Body: nrIMEI. "ok" with id, idTemp and jabberId. */
    @POST("login/anonimo")
    Call<Result> loginAnonymous(@Body Map<String, Object> body);

    /**
     * Body: name, ddi, phone, email, password. "ok" with id, then the phone is validated by SMS;
     * "usuario-existente" when the phone or e-mail is taken.
     */
    @POST("usuarios")
    Call<Result> register(@Body Map<String, Object> body);

    /** Sends a validation code by SMS to the account's phone. "ok" when sent. */
    @POST("contas/{id}/sms")
    Call<Result> sendSmsToken(@Path("id") UUID id);

    /** Body: token. "ok" when it is the code sent, and the phone is then validated. */
    @POST("contas/{id}/sms/validacao")
    Call<Result> validateSmsToken(@Path("id") UUID id, @Body Map<String, Object> body);

    /** Sends a new password by SMS to the account of this phone; "not_found" when none has it. */
    @POST("contas/{ddi}/{phone}/senha")
    Call<Result> recoverPassword(@Path("ddi") int ddi, @Path("phone") String phone);

    /**
     * Fields absent from an answer stay null; idTemp is an Integer, so a missing number reads as
     * null, not 0.
     */
    class Result {
        /**
         * Compared as text: "ok", "not_found", "sms-pendente" or "usuario-existente", as the
         * methods above list.
         */
        public String status;
        public String message;
        /**
         * Account id. It is the path of sendSmsToken and validateSmsToken, so it must be kept
         * after login or register.
         */
        public UUID id;
        /** Number of the user on the other services; also the XMPP password. */
        public Integer idTemp;
        /** Local part of the user's XMPP address. */
        public String jabberId;
    }
}
