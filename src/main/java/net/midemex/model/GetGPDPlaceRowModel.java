package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One entry of GetGPDPlaceModel.listPlaces; either field is null when its element is absent.
 */
@Root(strict = false)
public class GetGPDPlaceRowModel {

    /** "Name - Address". */
    @Element(required = false)
    public String dsPlace;

    /** Reference for the getDetails request. */
    @Element(required = false)
    public String cdReferencia;
}
