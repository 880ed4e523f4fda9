package net.midemex.model;

/**
 * A country the branch serves.
 */
public class CountryModel {

    /** ISO 3166 two-letter code, as the country picker wants it. */
    public String dsSigla;
}
