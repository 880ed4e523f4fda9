package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The details of one ride, with the ratings already given. Numbers arrive as text.
 */
@Root(strict = false)
public class RideDetailModel {

    @Element(required = false)
    public String dsEnderecoOrigem;

    /**
     * Coordinates are text to be parsed, and may be null or empty when the element is absent or
     * blank.
     */
    @Element(required = false)
    public String nrLatitudeOrigem;

    @Element(required = false)
    public String nrLongitudeOrigem;

    /** Null or empty for a ride without destination. */
    @Element(required = false)
    public String dsEnderecoDestino;

    @Element(required = false)
    public String nrLatitudeDestino;

    @Element(required = false)
    public String nrLongitudeDestino;

    /** Stars given to the ride, the driver (M) and the vehicle (V); "0" when not rated. */
    @Element(required = false)
    public String nrAvaliacao;

    @Element(required = false)
    public String nrAvaliacaoM;

    @Element(required = false)
    public String nrAvaliacaoV;

    /**
     * These pair with the star counts above: the ride, then M for the driver, then V for the
     * vehicle.
     */
    @Element(required = false)
    public String dsAvaliacao;

    @Element(required = false)
    public String dsAvaliacaoM;

    @Element(required = false)
    public String dsAvaliacaoV;

    /** Names of the options chosen, in one text. */
    @Element(required = false)
    public String dsAvaliacaoResposta;

    /**
     * As dsAvaliacaoResposta, for the driver (M) and the vehicle (V).
     */
    @Element(required = false)
    public String dsAvaliacaoRespostaM;

    @Element(required = false)
    public String dsAvaliacaoRespostaV;
}
