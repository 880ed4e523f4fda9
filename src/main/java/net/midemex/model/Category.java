package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * An attendance category with its estimate. Money values are text in the server's format
 * ("12,50"); "0,00" means no estimate.
 */
@Root(strict = false)
public class Category {

    /**
     * An absent element leaves 0.
     */
    @Element(required = false)
    public int CdAtendimentoCategoria;

    @Element(required = false)
    public String name;

    @Element(required = false)
    public String DsImagemNome;

    @Element(required = false)
    public String DsCategoriaDescritivo;

    /** "1" for a fixed price. */
    @Element(required = false)
    public String StPrecoFechado;

    @Element(required = false)
    public String DsPrecoFechadoTermo;

    /** Number of preferences the category offers, as text. */
    @Element(required = false)
    public String NrPreferencia;

    /** 1 when the category needs a destination. */
    @Element(required = false)
    public Integer StObrigaDestino;

    /** Survey to answer before requesting; absent when there is none. */
    @Element(required = false)
    public Integer CdEnquete;

    @Element(required = false)
    public String VlEstimado;

    // An empty element reads as the default, so a category without an estimate gives "" as the
    // ride request expects
    @Element(required = false)
    public String VlDistancia = "";

    /**
     * Same "" default as VlDistancia.
     */
    @Element(required = false)
    public String CdTaximetroValorEstimado = "";

    /** "1" shows the price. */
    @Element(required = false)
    public String StMostraValor;

    /** "1" to "5": how many coins mark the price level. */
    @Element(required = false)
    public String CdTipoValorNivel;

    @Element(required = false)
    public Integer NrEmbarqueMinuto;

    /** Route as "lat,lng;lat,lng…". */
    @Element(required = false)
    public String DsTrajetoLatLng;

    /** Promotional price; empty or "0,00" when there is no promotion. */
    @Element(required = false)
    public String VlPromocional;

    /**
     * "12,50" is a price; null, "" and "0,00" are not. The match is exact, so "0" or " 0,00" count
     * as prices.
     */
    public boolean isSetEstimate() {
        return isPrice(VlEstimado);
    }

    public boolean hasPromotion() {
        return isPrice(VlPromocional);
    }

    /** The promotional price without the blanks around it. */
    public String clearPromotionPrice() {
        // Call only when hasPromotion is true: a null VlPromocional throws here.
        return VlPromocional.trim();
    }

    private static boolean isPrice(String value) {
        return value != null && !value.isEmpty() && !value.equals("0,00");
    }
}
