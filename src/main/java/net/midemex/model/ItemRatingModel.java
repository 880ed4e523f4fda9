package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One rating option. Rows come sorted by tpAvaliacao, then by level.
 */
@Root(strict = false)
public class ItemRatingModel {

    /** "C" ride, "M" driver, "V" vehicle. */
    @Element(required = false)
    public String tpAvaliacao;

    /** Star level, from 1. */
    @Element(required = false)
    public int cdTipoAvaliacaoNivel;

    /**
     * Text fields stay null and codes stay 0 when their elements are absent.
     */
    @Element(required = false)
    public String dsTipoAvaliacaoNivel;

    @Element(required = false)
    public String dsPergunta;

    /**
     * Option code, paired with dsTipoAvaliacaoItem.
     */
    @Element(required = false)
    public int cdTipoAvaliacaoItem;

    /** Empty when the level has no options. */
    @Element(required = false)
    public String dsTipoAvaliacaoItem;

    @Element(required = false)
    public String stComentarioAvaliacao;

    @Element(required = false)
    public String dsMotoristaFotoURL;
}
