package net.midemex.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.midemex.model.Category;
import net.midemex.model.LoginModel;

/**
 * The app's persistent store, on SharedPreferences, so the login, the permission and terms answers,
 * the last map position and the address history survive a restart. Objects are kept as JSON.
 */
public class DataManager {
    private static final String PREFERENCES_NAME = "net.midemex.data";

    private static final String DATA_LOGIN = "data_login";
    private static final String DATA_FORM_LOGIN = "data_form_login";
    private static final String LOGGED_IN_MODE = "logged_in_mode";
    private static final String PENDING_PAYMENT_RIDE_ID = "pending_payment_ride_id";
    private static final String PENDING_PAYMENT_RIDE_URL = "pending_payment_ride_url";
    private static final String JABBER_ID = "jabber_id";
    private static final String LAST_LAT = "last_lat";
    private static final String LAST_LNG = "last_lng";
    private static final String HISTORIC_ADDRESS = "historic_address";
    private static final String VERSION_CACHE = "version_cache";
    private static final String REQUESTED_LOCATION = "requested_location";
    private static final String REQUESTED_PHONE = "requested_phone";
    private static final String REQUESTED_LOCATION_BACKGROUND = "requested_location_background";
    private static final String REQUESTED_NOTIFICATION = "requested_notification";
    private static final String SEE_TERMS_OF_USE = "see_terms_of_use";
    private static final String DONT_CONFIRM_INVOICE_DATA_AGAIN = "dont_confirm_invoice_data_again";

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    // Fast boarding belongs to one ride request on the main screen, so it is not kept on disk.
    private boolean isFastBoarding = false;

    // The categories last loaded for the ride request, which the category list shows.
    private ArrayList<Category> categories = new ArrayList<>();

    public DataManager(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The record written by setDataLogin. Never null: with nobody logged in it is an empty
     * LoginModel.
     */
    public LoginModel getDataLogin_2() {
        String json = preferences.getString(DATA_LOGIN, null);
        if (json == null) return new LoginModel();
        return gson.fromJson(json, LoginModel.class);
    }

    public void setDataLogin(LoginModel dataLogin) {
        preferences.edit().putString(DATA_LOGIN, gson.toJson(dataLogin)).apply();
    }

    // The user id is known before the profile arrives; it goes into the same record.
    public void saveId(String id) {
        LoginModel dataLogin = getDataLogin_2();
        dataLogin.id = id;
        setDataLogin(dataLogin);
    }

    // The fields sent to log in; their keys tell the e-mail login ("dsLogin") from the phone one ("ddi").
    public Map<String, Object> getDataFormLogin() {
        String json = preferences.getString(DATA_FORM_LOGIN, null);
        if (json == null) return null;
        return gson.fromJson(json, new TypeToken<HashMap<String, Object>>() {}.getType());
    }

    public void setDataFormLogin(Map<String, ?> dataFormLogin) {
        preferences.edit().putString(DATA_FORM_LOGIN, gson.toJson(dataFormLogin)).apply();
    }

    public Boolean getLoggedInMode() {
        return preferences.getBoolean(LOGGED_IN_MODE, false);
    }

    public void setLoggedIn() {
        preferences.edit().putBoolean(LOGGED_IN_MODE, true).apply();
    }

    // Logging out forgets the user and what belongs to the session.
    public void clearLoginData() {
        preferences.edit()
                .remove(DATA_LOGIN)
                .remove(DATA_FORM_LOGIN)
                .putBoolean(LOGGED_IN_MODE, false)
                .remove(JABBER_ID)
                .remove(PENDING_PAYMENT_RIDE_ID)
                .remove(PENDING_PAYMENT_RIDE_URL)
                .apply();
    }

    public boolean getIsFastBoarding() {
        return isFastBoarding;
    }

    public void setIsFastBoarding(boolean isFastBoarding) {
        this.isFastBoarding = isFastBoarding;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public void setCategories(ArrayList<Category> categories) {
        this.categories = categories;
    }

    // null (or "") when no ride waits for its payment.
    public String getPendingPaymentRideId() {
        return preferences.getString(PENDING_PAYMENT_RIDE_ID, null);
    }

    public void setPendingPaymentRideId(String pendingPaymentRideId) {
        preferences.edit().putString(PENDING_PAYMENT_RIDE_ID, pendingPaymentRideId).apply();
    }

    // The page where the passenger approves the pending payment.
    public String getPendingPaymentRideUrl() {
        return preferences.getString(PENDING_PAYMENT_RIDE_URL, null);
    }

    public void setPendingPaymentRideUrl(String pendingPaymentRideUrl) {
        preferences.edit().putString(PENDING_PAYMENT_RIDE_URL, pendingPaymentRideUrl).apply();
    }

    public void clearPedingPaymentData() {
        preferences.edit().remove(PENDING_PAYMENT_RIDE_ID).remove(PENDING_PAYMENT_RIDE_URL).apply();
    }

    // The XMPP address the server pushes to; "" until the connection has one.
    public String getJabberId() {
        return preferences.getString(JABBER_ID, "");
    }

    public void setJabberId(String jabberId) {
        preferences.edit().putString(JABBER_ID, jabberId).apply();
    }

    // null until a position has been saved.
    public Double getLastLat() {
        return getDouble(LAST_LAT);
    }

    public void setLastLat(Double lastLat) {
        preferences.edit().putString(LAST_LAT, String.valueOf(lastLat)).apply();
    }

    public Double getLastLng() {
        return getDouble(LAST_LNG);
    }

    public void setLastLng(Double lastLng) {
        preferences.edit().putString(LAST_LNG, String.valueOf(lastLng)).apply();
    }

    private Double getDouble(String key) {
        String value = preferences.getString(key, null);
        if (value == null) return null;
        return Double.valueOf(value);
    }

    // Addresses of earlier rides, each the JSON of an AddressModel.
    public ArrayList<String> getHistoricAddress() {
        String json = preferences.getString(HISTORIC_ADDRESS, null);
        if (json == null) return new ArrayList<>();
        return gson.fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
    }

    public void setHistoricAddress(ArrayList<String> historicAddress) {
        preferences.edit().putString(HISTORIC_ADDRESS, gson.toJson(historicAddress)).apply();
    }

    // Version of the stored address history's format; 0 before any was recorded.
    public int getVersionCache() {
        return preferences.getInt(VERSION_CACHE, 0);
    }

    public void setVersionCache(int versionCache) {
        preferences.edit().putInt(VERSION_CACHE, versionCache).apply();
    }

    // Each permission is asked once; these record that it was.
    public Boolean getRequestedLocation() {
        return preferences.getBoolean(REQUESTED_LOCATION, false);
    }

    public void setRequestedLocation(Boolean requestedLocation) {
        preferences.edit().putBoolean(REQUESTED_LOCATION, requestedLocation).apply();
    }

    public Boolean getRequestedPhone() {
        return preferences.getBoolean(REQUESTED_PHONE, false);
    }

    public void setRequestedPhone(Boolean requestedPhone) {
        preferences.edit().putBoolean(REQUESTED_PHONE, requestedPhone).apply();
    }

    public Boolean getRequestedLocationBackground() {
        return preferences.getBoolean(REQUESTED_LOCATION_BACKGROUND, false);
    }

    public void setRequestedLocationBackground(Boolean requestedLocationBackground) {
        preferences.edit().putBoolean(REQUESTED_LOCATION_BACKGROUND, requestedLocationBackground).apply();
    }

    public Boolean getRequestedNotification() {
        return preferences.getBoolean(REQUESTED_NOTIFICATION, false);
    }

    public void setRequestedNotification(Boolean requestedNotification) {
        preferences.edit().putBoolean(REQUESTED_NOTIFICATION, requestedNotification).apply();
    }

    // True until the terms of use are accepted, so they are shown on the first start.
    public Boolean getSeeTermsOfUse() {
        return preferences.getBoolean(SEE_TERMS_OF_USE, true);
    }

    public void setSeeTermsOfUse(Boolean seeTermsOfUse) {
        preferences.edit().putBoolean(SEE_TERMS_OF_USE, seeTermsOfUse).apply();
    }

    public boolean getDontConfirmInvoiceDataAgain() {
        return preferences.getBoolean(DONT_CONFIRM_INVOICE_DATA_AGAIN, false);
    }
}
