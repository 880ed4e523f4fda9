package net.midemex.model;

import android.location.Location;

import net.midemex.adapter.AddressType;

import java.io.Serializable;

/**
 * Java so that lat and lng are platform Doubles: callers null-check them in some places and pass
 * them straight to LatLng in others. Stored as JSON in the address history and passed in intents.
 */
public class AddressModel implements Serializable {

    /** "init", "destiny" or "favorite"; also the title of the map marker. */
    public String type;

    /**
     * Null until a position is set. calcDistance unboxes them, so both must be set before it runs.
     */
    public Double lat;
    public Double lng;
    /**
     * True once a geocode found an address for the position.
     */
    public boolean isSet;

    public String completeAddress;
    public String completeInfo;
    public String formatedAddress;
    public String place;
    public String number;
    public String neighborhood;
    public String city;
    public String state;
    public String stateCod;
    public String zipCode;
    public String country;
    public String countryCod;

    /** An empty reference means none was asked for yet. */
    public String reference = "";

    /** Google place id or repository reference. */
    public String referenceId;

    /** Repository, point of interest or favourite id. */
    public Integer id;

    /** "G" Google, "R" repository, "H" history, "F" favourite, "N" typed, "M" map. */
    public String source;

    public AddressType addressType;
    public String nickname;
    public int favorite;

    /** Metres from the point given to calcDistance. */
    public double distance;

    public AddressModel(String type) {
        this.type = type;
    }

    /**
     * Only the coordinates change; the address fields keep their values.
     */
    public void setLatLng(Location location) {
        lat = location.getLatitude();
        lng = location.getLongitude();
    }

    public void calcDistance(double fromLat, double fromLng) {
        float[] results = new float[1];
        // results[0] is the distance in metres on the WGS84 ellipsoid.
        Location.distanceBetween(fromLat, fromLng, lat, lng, results);
        distance = results[0];
    }

    /** Takes the street, number and district of a reverse geocode; an empty one clears them. */
    public void setAddress(GeocodeModel geocode, String source) {
        // Lat, lng and the country fields are left as they were.
        place = geocode.dsLogradouro;
        number = geocode.dsNumero;
        neighborhood = geocode.dsBairro;
        city = geocode.dsCidade;
        state = geocode.dsEstado;
        zipCode = geocode.nrCep;
        // E.g. "Rua A" and "100" give "Rua A, 100"; an empty number gives just "Rua A".
        completeAddress = number == null || number.isEmpty() ? place : place + ", " + number;
        completeInfo = checkCompleteInfo();
        this.source = source;
    }

    /** The line shown under the street: district, city and state, e.g. "Centro - Curitiba - PR". */
    public String checkCompleteInfo() {
        StringBuilder info = new StringBuilder();
        for (String part : new String[]{neighborhood, city, state}) {
            // Empty parts are skipped so no separator dangles: only a city and a state give
            // "Curitiba - PR".
            if (part == null || part.isEmpty()) continue;
            if (info.length() > 0) info.append(" - ");
            info.append(part);
        }
        return info.toString();
    }
}
