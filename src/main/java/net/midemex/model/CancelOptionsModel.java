/*
 * A ride cancellation reason, as a code and a text, read from XML; either element may be missing,
 * and unknown elements are ignored.
 */
package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class CancelOptionsModel {

    @Element(required = false)
    public int cdTipoCorridaCancelamento;

    @Element(required = false)
    public String dsTipoCorridaCancelamento;
}
