package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.List;

/**
 * The places found in the repository: the XML text of getGPDResult for opt "getPlaces".
 */
@Root(name = "data", strict = false)
public class GetGPDPlaceModel {

    /** "1" when places were found. */
    @Element(required = false)
    public String status;

    /**
     * Stays null when the data has no rows, so check it before iterating.
     */
    @ElementList(entry = "GetGPDPlaceRowModel", required = false)
    public List<GetGPDPlaceRowModel> listPlaces;
}
