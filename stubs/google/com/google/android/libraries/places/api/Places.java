// Stand-in for Google Places' Places: makes an offline Places client; there is no Google server to sign in to, so the key is not used.
package com.google.android.libraries.places.api;

import android.content.Context;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private Places() {
    }

    public static void initialize(Context context, String apiKey) {
    }

    // Every lookup fails as it does on a device without network.
    public static PlacesClient createClient(Context context) {
        return request -> Tasks.forException(
                new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, "Google Places cannot be reached")));
    }
}
