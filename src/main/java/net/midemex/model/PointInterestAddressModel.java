/*
 * Maps one point-of-interest address element of the getEnderecosPontoInteresse answer onto public
 * fields. Every element is optional and the class is non-strict, so unknown elements are skipped
 * and an absent one leaves its field at the Java default: 0 for codes and coordinates, null for
 * texts.
 */
package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * A point-of-interest address; Serializable because it is the result of the points-of-interest
 * screen.
 */
@Root(strict = false)
public class PointInterestAddressModel implements Serializable {

    /**
     * The XML element names are these capitalized field names, since no name is given in the
     * annotations.
     */
    @Element(required = false)
    public int CdEnderecoPontoInteresse;

    @Element(required = false)
    public String DsNome;

    @Element(required = false)
    public String DsLogradouro;

    @Element(required = false)
    public String DsNumero;

    @Element(required = false)
    public String DsBairro;

    @Element(required = false)
    public String DsCidade;

    @Element(required = false)
    public String DsEstado;

    @Element(required = false)
    public int CdPais;

    @Element(required = false)
    public String DsEnderecoCompleto;

    @Element(required = false)
    public String NrCep;

    @Element(required = false)
    public double NrLatitude;

    @Element(required = false)
    public double NrLongitude;
}
