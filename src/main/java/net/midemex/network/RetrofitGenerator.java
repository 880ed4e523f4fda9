/*
 * Builds Retrofit service proxies for three base URLs and caches one per URL in public static
 * fields, so the first getter call decides the client that every later caller gets. The
 * XML-and-JSON builder serves the two BaseInterfaceApi clients, while the JSON-only builder, with
 * per-client header interceptors, serves the passenger client.
 */
package net.midemex.network;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.midemex.service.ConfigService;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

/**
 * Builds Retrofit clients that share one OkHttpClient.Builder, so timeouts set here leak into
 * every client built afterwards.
 */
public class RetrofitGenerator {

    /**
     * These URLs are public and non-final, so changing one affects only clients that are not yet
     * cached.
     */
    public static String BASE_URL = "https://apiapp.service.example/WsService/";
    public static String REPO_URL = "https://repositorio.service.example/WsService/";
    public static String WS_APP_PASSAGEIRO_URL = "https://apiapp.service.example/WsAppPassageiro/";

    /**
     * Cached proxies stay null until the matching getter first builds them.
     */
    public static BaseInterfaceApi baseInterfaceApi, repoInterfaceApi;
    public static BaseInterfaceWsAppPassageiroApi wsAppPassageiroInterfaceApi;

    private static final Strategy strategy = new AnnotationStrategy();
    private static final Serializer serializer = new Persister(strategy);
    private static final OkHttpClient.Builder okHttpClient = new OkHttpClient.Builder();
    /**
     * Retrofit offers each type to the converter factories in the order they were added, so on
     * this builder the XML converter is tried before Gson.
     */
    private static final Retrofit.Builder retrofitBuilder = new Retrofit.Builder().addConverterFactory(SimpleXmlConverterFactory.create(serializer)).addConverterFactory(GsonConverterFactory.create());
    private static final Retrofit.Builder retrofitBuilderJson = new Retrofit.Builder().addConverterFactory(GsonConverterFactory.create());

    /**
     * The timeout defaults to 120 seconds for connect, read and write.
     */
    public static <S> S createService(Class<S> serviceClass, String baseUrl) {
        return createService(serviceClass, baseUrl, 120);
    }

    public static <S> S createService(Class<S> serviceClass, String baseUrl, int timeout) {
        OkHttpClient client = okHttpClient.connectTimeout(timeout, TimeUnit.SECONDS).writeTimeout(timeout, TimeUnit.SECONDS).readTimeout(timeout,TimeUnit.SECONDS).connectTimeout(timeout,TimeUnit.SECONDS).build();
        // baseUrl mutates the shared Retrofit builder, so each call sets the URL afresh before
        // building.
        Retrofit retrofit = retrofitBuilder.baseUrl(baseUrl).client(client).build();
        return retrofit.create(serviceClass);
    }

    /**
     * The interceptors go on a copy of the shared builder, so they reach this client alone.
     */
    public static <S> S createService(Class<S> serviceClass, String baseUrl, List<Interceptor> interceptors) {
        // The copy still carries whatever timeouts the shared builder last received; for example,
        // it has 120 seconds if getBaseInterfaceApi() ran first.
        OkHttpClient.Builder builder = okHttpClient.build().newBuilder();
        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                builder.addInterceptor(interceptor);
            }
        }

        OkHttpClient client = builder.build();
        // This uses the Gson-only builder, so this client's responses never go through the XML
        // converter.
        Retrofit retrofit = retrofitBuilderJson.baseUrl(baseUrl).client(client).build();
        return retrofit.create(serviceClass);
    }

    public static BaseInterfaceApi getBaseInterfaceApi() {
        if (baseInterfaceApi == null)
            baseInterfaceApi = RetrofitGenerator.createService(BaseInterfaceApi.class, BASE_URL);
        return baseInterfaceApi;
    }

    /**
     * The timeout counts only when this call creates the client; once the client is cached, the
     * same proxy is returned whatever timeout is passed.
     */
    public static BaseInterfaceApi getBaseInterfaceApi(int timeout) {
        if (baseInterfaceApi == null)
            baseInterfaceApi = RetrofitGenerator.createService(BaseInterfaceApi.class, BASE_URL, timeout);
        return baseInterfaceApi;
    }

    public static BaseInterfaceApi getRepoInterfaceApi() {
        if (repoInterfaceApi == null)
            repoInterfaceApi = RetrofitGenerator.createService(BaseInterfaceApi.class, REPO_URL);
        return repoInterfaceApi;
    }

    /**
     * As with the base client, the timeout applies only when the client is first created.
     */
    public static BaseInterfaceApi getRepoInterfaceApi(int timeout) {
        if (repoInterfaceApi == null)
            repoInterfaceApi = RetrofitGenerator.createService(BaseInterfaceApi.class, REPO_URL, timeout);
        return repoInterfaceApi;
    }

    /**
     * The interceptor list is rebuilt on each call but reaches a client only on the first call;
     * later calls return the cached proxy and drop the new list. If the key is null or empty at
     * that first call, the client is built without interceptors and keeps none.
     */
    public static BaseInterfaceWsAppPassageiroApi getWsAppPassageiroInterfaceApi(ConfigService configService) {
        String chaveApiWsAppPassageiro;
        Interceptor inInterceptor, inFilial, inApp;
        List<Interceptor> interceptors;
        interceptors = new ArrayList<>();

        chaveApiWsAppPassageiro = configService.getConfigWithName("chave_api_ws_app_passageiro");
        if (chaveApiWsAppPassageiro != null && !chaveApiWsAppPassageiro.isEmpty()) {
            inInterceptor = chain -> {
                Request request = chain.request();
                // header() replaces any existing X-API-KEY value instead of adding a second one.
                Request newRequest = request.newBuilder()
                        .header("X-API-KEY", chaveApiWsAppPassageiro)
                        .build();
                return chain.proceed(newRequest);
            };
            interceptors.add(inInterceptor);

            // The branch code is read from configService on every request, not once here, so a
            // changed branch shows up on the next request.
            inFilial = chain -> {
                Request request = chain.request();
                Request newRequest = request.newBuilder()
                        .header("X-FILIAL", configService.getCdFilial())
                        .build();
                return chain.proceed(newRequest);
            };
            interceptors.add(inFilial);

            inApp = chain -> {
                Request request = chain.request();
                Request newRequest = request.newBuilder()
                        .header("X-APP", "YOUR_APP_ID")
                        .build();
                return chain.proceed(newRequest);
            };
            interceptors.add(inApp);
        }

        if (wsAppPassageiroInterfaceApi == null)
            wsAppPassageiroInterfaceApi = RetrofitGenerator.createService(BaseInterfaceWsAppPassageiroApi.class, WS_APP_PASSAGEIRO_URL, interceptors);
        return wsAppPassageiroInterfaceApi;
    }
}
