// Stand-in for Google Places' Places: makes a Places client that looks places up offline, in the service area's places of places.json; there is no Google server to sign in to, so the key is not used.
package com.google.android.libraries.places.api;

import android.content.Context;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.OfflinePlaces;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import org.json.JSONObject;

public final class Places {
    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
    }

    // A lookup answers the place of the id with the fields asked for; an unknown id fails with a status.
    public static PlacesClient createClient(Context context) {
        // Needs no initialize call, unlike Google Places, which throws IllegalStateException until
        // one is made.
        return request -> {
            JSONObject json = OfflinePlaces.find(request.getPlaceId());
            if (json == null) {
                return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "NOT_FOUND: no place has the id " + request.getPlaceId())));
            }
            Place place = OfflinePlaces.place(json, request.getPlaceFields());
            return Tasks.forResult(new FetchPlaceResponse() {
                @Override
                public Place getPlace() {
                    return place;
                }
            });
        };
    }
}
