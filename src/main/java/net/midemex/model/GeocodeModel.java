package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The address found for a point by getGeocode.
 */
@Root(strict = false)
public class GeocodeModel {

    /** 1 found, 0 not found, 2 outside the service area. */
    @Element(required = false)
    public int status;

    /**
     * Each address part stays null when its element is absent, so any of them may be null.
     */
    @Element(required = false)
    public String dsLogradouro;

    @Element(required = false)
    public String dsNumero;

    @Element(required = false)
    public String dsBairro;

    @Element(required = false)
    public String dsCidade;

    @Element(required = false)
    public String dsEstado;

    @Element(required = false)
    public String nrCep;
}
