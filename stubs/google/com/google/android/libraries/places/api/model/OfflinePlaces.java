// Part of the Google Places stand-in, not a class of the real library: the places of the service area that the offline client and autocomplete widget know, read from places.json beside them.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no counterpart in the real Places SDK: it reads places.json once on first use, under a lock,
 * and backs the offline client and widget with a case-ignoring substring search sorted by plain
 * latitude-longitude distance, a lookup by id, and Place views that, as in the real API, return
 * null for fields not requested.
 */
public final class OfflinePlaces {
    private static JSONArray places;

    private OfflinePlaces() {
    }

    private static synchronized JSONArray places() {
        if (places == null) {
            try (InputStream in = OfflinePlaces.class.getResourceAsStream("/com/google/android/libraries/places/places.json")) {
                places = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("places");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("places.json cannot be read", e);
            }
        }
        return places;
    }

    /** The places whose name or address holds the text (case ignored), nearest first when a point is given. */
    public static List<JSONObject> search(String text, LatLng near) {
        String term = text.trim().toLowerCase(Locale.ROOT);
        List<JSONObject> found = new ArrayList<>();
        if (term.isEmpty()) return found;
        JSONArray all = places();
        for (int i = 0; i < all.length(); i++) {
            JSONObject place = all.optJSONObject(i);
            if (place.optString("name").toLowerCase(Locale.ROOT).contains(term) || place.optString("address").toLowerCase(Locale.ROOT).contains(term)) {
                found.add(place);
            }
        }
        if (near != null) {
            found.sort(Comparator.comparingDouble(place -> Math.hypot(place.optDouble("lat") - near.latitude, place.optDouble("lng") - near.longitude)));
        }
        return found;
    }

    /** The place with this id, or null. */
    public static JSONObject find(String id) {
        JSONArray all = places();
        for (int i = 0; i < all.length(); i++) {
            if (all.optJSONObject(i).optString("id").equals(id)) return all.optJSONObject(i);
        }
        return null;
    }

    /** The place as Places hands it: the fields not asked for are null. */
    public static Place place(JSONObject json, List<Place.Field> fields) {
        return new Place() {
            @Override
            public String getId() {
                return fields.contains(Field.ID) ? json.optString("id") : null;
            }

            @Override
            public String getAddress() {
                return fields.contains(Field.ADDRESS) ? json.optString("address") : null;
            }

            @Override
            public LatLng getLatLng() {
                return fields.contains(Field.LAT_LNG) ? new LatLng(json.optDouble("lat"), json.optDouble("lng")) : null;
            }

            @Override
            public AddressComponents getAddressComponents() {
                if (!fields.contains(Field.ADDRESS_COMPONENTS)) return null;
                List<AddressComponent> components = new ArrayList<>();
                JSONArray array = json.optJSONArray("components");
                for (int i = 0; i < array.length(); i++) components.add(component(array.optJSONObject(i)));
                return new AddressComponents() {
                    @Override
                    public List<AddressComponent> asList() {
                        return components;
                    }
                };
            }
        };
    }

    private static AddressComponent component(JSONObject json) {
        List<String> types = new ArrayList<>();
        JSONArray array = json.optJSONArray("types");
        for (int i = 0; i < array.length(); i++) types.add(array.optString(i));
        return new AddressComponent() {
            @Override
            public String getName() {
                return json.optString("name");
            }

            @Override
            public String getShortName() {
                return json.optString("shortName");
            }

            @Override
            public List<String> getTypes() {
                return types;
            }
        };
    }
}
