package net.midemex.model;

import android.os.Handler;

import com.google.android.gms.maps.model.Marker;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

/**
 * A vehicle on the map. Java so that marker takes the nullable result of addMarker and is still
 * read without checks.
 */
public class CarMarkerModel {

    public Double lat;
    public Double lng;
    /** Driver person code. */
    public String cp;
    /** Heading in degrees. */
    public String cs;
    /** Vehicle type: "1" car, "2" motorcycle, "3" tow truck. */
    public String tv;
    /** "279" while the vehicle is in dispute. */
    public String statusType;
    /** Driver branch and person codes, "cf_cp". */
    public String id;

    public Marker marker;
    public boolean isAnimating;
    public Date time;
    public Handler blinkInterval;

    /**
     * The values come from the web service (text) and from XMPP (numbers), so all but the
     * coordinates are kept as text.
     */
    public CarMarkerModel(Map<String, ?> values) {
        // Cast, not converted: a value of another number type throws ClassCastException, and an
        // absent one stays null.
        lat = (Double) values.get("lat");
        lng = (Double) values.get("lng");
        cp = Objects.toString(values.get("cp"), "");
        cs = Objects.toString(values.get("cs"), "");
        tv = Objects.toString(values.get("tv"), "");
        statusType = Objects.toString(values.get("statusType"), "");
        // E.g. cf "12" and cp "345" give "12_345"; a missing cf gives "_345".
        id = Objects.toString(values.get("cf"), "") + "_" + cp;
    }
}
