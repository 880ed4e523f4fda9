package net.midemex.model;

/**
 * The fare estimate, read with Gson from the JSON of getTaximetroValorEstimado. Java so that
 * vlMedioFinal can be null-checked and then used as a String.
 */
public class EstimatedRate {

    /** Average fare as text; null when the server could not estimate. */
    public String vlMedioFinal;
    /**
     * Gson fills fields by name; a key missing from the JSON leaves the field null.
     */
    public String nrDistancia;
    public String cdTaximetroValorEstimado;
    /** Route as "lat,lng;lat,lng…". */
    public String dsTrajetoLatLng;
}
