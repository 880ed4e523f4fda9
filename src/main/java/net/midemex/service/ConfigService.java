package net.midemex.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import net.midemex.model.GenericModel;
import net.midemex.model.ReturnModel;
import net.midemex.network.RetrofitGenerator;
import net.midemex.response.generic.GenericResponseEnvelope;
import net.midemex.util.Constants;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The branch's parameters, loaded once from the server at start-up. Screens wait for the
 * INIT_PARAMS_LOADED_RECEIVER broadcast (or INIT_PARAMS_LOADED_FAIL_RECEIVER) before reading them.
 */
public class ConfigService {
    private static final String TAG = "ConfigService";
    // The version this build reports to the server (nrVersaoApp)
    private static final String APP_VERSION = "8.50";

    private final Context context;
    /**
     * Replaced whole on each successful load, never merged. It is empty until the first load
     * succeeds.
     */
    private Map<String, String> configs = new HashMap<>();
    private boolean isReady = false;
    private boolean isLoading = false;

    public ConfigService(Context context) {
        this.context = context;
    }

    // null when the branch does not set the parameter.
    public String getConfigWithName(String name) {
        return configs.get(name);
    }

    public boolean isReady() {
        return isReady;
    }

    public boolean isLoading() {
        return isLoading;
    }

    // The app's code at the server, sent as cdApp.
    public String getCdApp() {
        String cdApp = configs.get("cd_app");
        // Gives "" rather than null, so the value can go straight into request maps.
        return cdApp != null ? cdApp : "";
    }

    // The branch this build belongs to, until the server names it.
    public String getCdFilial() {
        String cdFilial = configs.get("cd_filial");
        // Falls back to the same "449" that getInitialParameters sends, so every request names one
        // branch.
        return cdFilial != null ? cdFilial : "449";
    }

    // The splash screen's retry after a failure.
    public void reInit() {
        // Cleared so readers wait for the new load's broadcast. configs keeps the old values
        // meanwhile.
        isReady = false;
        getInitialParameters(null);
    }

    /**
     * Loads the parameters, then broadcasts INIT_PARAMS_LOADED_RECEIVER and runs the callback, or
     * broadcasts INIT_PARAMS_LOADED_FAIL_RECEIVER when they cannot be had.
     */
    public void getInitialParameters(Runnable callback) {
        // Stays true until either the success path or fail resets it.
        isLoading = true;

        Map<String, Object> data = new HashMap<>();
        data.put("cdFilial", "449");
        data.put("uiAPP", "YOUR_APP_ID");
        data.put("cdTipoOrigem", "6");
        data.put("cdTipoPlataforma", 2);
        data.put("nrVersaoApp", APP_VERSION);

        // This is also the first use of the web service, so it creates the client that other
        // screens later read from RetrofitGenerator.baseInterfaceApi.
        RetrofitGenerator.getBaseInterfaceApi()
                .requestWS(new GenericModel().getParametrosIniciais(data))
                .enqueue(new Callback<GenericResponseEnvelope>() {
                    @Override
                    public void onResponse(Call<GenericResponseEnvelope> call, Response<GenericResponseEnvelope> response) {
                        GenericResponseEnvelope envelope = response.body();
                        if (envelope == null || envelope.ResponseData == null) {
                            fail("empty answer");
                            return;
                        }
                        ReturnModel result = (ReturnModel) envelope.ResponseData;
                        // One object: parameter name to value
                        if (!result.getSuccess() || result.getDataList().isEmpty()) {
                            fail(result.getMensagem());
                            return;
                        }

                        Map<String, String> loaded = new HashMap<>();
                        // Values are kept as their toString text. Nulls are dropped, so
                        // getConfigWithName gives null for them, the same as for an absent name.
                        for (Map.Entry<?, ?> entry : ((Map<?, ?>) result.getDataList().get(0)).entrySet()) {
                            if (entry.getValue() != null) loaded.put(entry.getKey().toString(), entry.getValue().toString());
                        }
                        // Assigned before isReady and the broadcast, so receivers read the new
                        // values.
                        configs = loaded;
                        isLoading = false;
                        isReady = true;
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constants.INIT_PARAMS_LOADED_RECEIVER));
                        // The callback runs only on success. A failure sends only the fail
                        // broadcast.
                        if (callback != null) callback.run();
                    }

                    @Override
                    public void onFailure(Call<GenericResponseEnvelope> call, Throwable t) {
                        fail(t.getMessage());
                    }
                });
    }

    private void fail(String reason) {
        Log.e(TAG, "Initial parameters not loaded: " + reason);
        // isReady is left alone, so after reInit it stays false until a load succeeds.
        isLoading = false;
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(Constants.INIT_PARAMS_LOADED_FAIL_RECEIVER));
    }

    // True when the branch requires a newer version than this one ("versao_minima_app", e.g. "8.60").
    public boolean checkIsOldAppVersion() {
        String minimumVersion = configs.get("versao_minima_app");
        if (minimumVersion == null || minimumVersion.isEmpty()) return false;
        // Compared as decimals: "8.50" < "8.60" is true, and "8.5" equals "8.50". A non-numeric
        // value throws NumberFormatException.
        return Double.parseDouble(APP_VERSION) < Double.parseDouble(minimumVersion);
    }
}
