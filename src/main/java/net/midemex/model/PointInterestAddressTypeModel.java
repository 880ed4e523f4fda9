package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * A kind of point of interest; Serializable because it is a fragment argument.
 */
@Root(strict = false)
public class PointInterestAddressTypeModel implements Serializable {

    /** 1 shopping, 2 restaurants, 3 services, 4 airports; other types show their description. */
    @Element(required = false)
    public int CdTipoEnderecoPontoInteresse;

    /**
     * Shown as the name for codes outside 1 to 4; the field name is the XML element name.
     */
    @Element(required = false)
    public String DsTipoEnderecoPontoInteresse;
}
