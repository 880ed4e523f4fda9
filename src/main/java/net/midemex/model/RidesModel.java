package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A row of the ride lists; passed to the details screen as JSON.
 */
@Root(strict = false)
public class RidesModel {

    /**
     * Ride id; stays 0 when the element is absent.
     */
    @Element(required = false)
    public int cdCorrida;

    /** Date and time as shown, e.g. "03/05/2024 14:30". */
    @Element(required = false)
    public String dtCorrida;

    /**
     * Text fields stay null when their elements are absent, apart from the empty values noted.
     */
    @Element(required = false)
    public String dsStatus;

    @Element(required = false)
    public String dsEnderecoOrigem;

    /** Empty for a ride without destination. */
    @Element(required = false)
    public String dsEnderecoDestino;

    /** Fare as text, e.g. "12,50"; empty while unknown. */
    @Element(required = false)
    public String vlCorrida;
}
