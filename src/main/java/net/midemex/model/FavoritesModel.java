package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A favourite address of the user.
 */
@Root(strict = false)
public class FavoritesModel {

    /**
     * An absent element leaves 0.
     */
    @Element(required = false)
    public int cdPessoaCorridaFavorito;

    @Element(required = false)
    public String dsLogradouroOrigem;

    @Element(required = false)
    public String dsNumeroOrigem;

    @Element(required = false)
    public String nrCepOrigem;

    /** Coordinates as text with a dot, e.g. "-25.4284". */
    @Element(required = false)
    public String nrLatitudeOrigem;

    /**
     * Double.parseDouble takes this dot format but not a comma.
     */
    @Element(required = false)
    public String nrLongitudeOrigem;
}
