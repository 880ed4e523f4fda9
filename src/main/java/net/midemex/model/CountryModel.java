package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A country the branch serves.
 */
@Root(strict = false)
public class CountryModel {

    /** ISO 3166 two-letter code, as the country picker wants it. */
    @Element(required = false)
    public String dsSigla;
}
