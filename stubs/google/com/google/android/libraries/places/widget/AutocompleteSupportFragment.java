// Stand-in for Google Places' AutocompleteSupportFragment: a search button and input field with the app's ids; the typed text lists the places of places.json that hold it, and the one tapped is handed to the listener.
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.OfflinePlaces;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import java.util.ArrayList;
import java.util.List;
import net.midemex.R;
import org.json.JSONObject;

/**
 * Matches typed text offline against places.json instead of Google's service: each edit lists
 * matching places as rows under the field, and a tap clears them and passes the listener a Place
 * holding only the asked-for fields; unlike the real widget, it never reports onError.
 */
public class AutocompleteSupportFragment extends Fragment {
    private PlaceSelectionListener listener;
    private List<Place.Field> placeFields = new ArrayList<>();
    private LatLng near;
    private LinearLayout predictions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(inflater.getContext());
        ImageButton button = new ImageButton(inflater.getContext());
        button.setId(R.id.places_autocomplete_search_button);
        button.setImageResource(android.R.drawable.ic_menu_search);
        EditText input = new EditText(inflater.getContext());
        input.setId(R.id.places_autocomplete_search_input);
        input.setSingleLine(true);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showPredictions(s.toString());
            }
        });
        bar.addView(button);
        bar.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        predictions = new LinearLayout(inflater.getContext());
        predictions.setOrientation(LinearLayout.VERTICAL);
        layout.addView(bar);
        layout.addView(predictions);
        return layout;
    }

    // One row a place found; no place found leaves the list empty.
    private void showPredictions(String text) {
        predictions.removeAllViews();
        for (JSONObject place : OfflinePlaces.search(text, near)) {
            TextView row = new TextView(predictions.getContext());
            row.setText(place.optString("name") + "\n" + place.optString("address"));
            row.setPadding(24, 16, 24, 16);
            row.setOnClickListener(v -> {
                predictions.removeAllViews();
                if (listener != null) listener.onPlaceSelected(OfflinePlaces.place(place, placeFields));
            });
            predictions.addView(row);
        }
    }

    /**
     * The real bias steers server predictions; here only the centre is kept, for sorting matches
     * nearest first.
     */
    public AutocompleteSupportFragment setLocationBias(RectangularBounds bounds) {
        near = new LatLng((bounds.getSouthwest().latitude + bounds.getNortheast().latitude) / 2,
                (bounds.getSouthwest().longitude + bounds.getNortheast().longitude) / 2);
        return this;
    }

    public AutocompleteSupportFragment setPlaceFields(List<Place.Field> placeFields) {
        this.placeFields = placeFields;
        return this;
    }

    public AutocompleteSupportFragment setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
        return this;
    }
}
