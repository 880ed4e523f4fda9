package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The details of one repository place: the XML text of getGPDResult for opt "getDetails".
 */
@Root(name = "data", strict = false)
public class GetGPDModel {

    /**
     * Text fields stay null when their elements are absent.
     */
    @Element(required = false)
    public String dsNome;

    @Element(required = false)
    public String dsEndereco;

    @Element(required = false)
    public String dsNumero;

    @Element(required = false)
    public String dsBairro;

    @Element(required = false)
    public String dsCidade;

    @Element(required = false)
    public String nrCep;

    /**
     * An absent coordinate stays 0.0, which reads the same as a real zero.
     */
    @Element(required = false)
    public double nrLatitude;

    @Element(required = false)
    public double nrLongitude;
}
