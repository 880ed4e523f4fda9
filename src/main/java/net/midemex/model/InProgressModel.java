/*
 * Holds one record parsed by the Simple XML framework: each public field is filled from the child
 * element that its annotation names, covering status, payment, vehicle, driver, origin,
 * destination and cancellation text. No logic runs here, so callers read the fields directly once
 * deserialization finishes.
 */
package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * With strict set to false, elements in the XML that match no field are skipped rather than
 * failing the parse, so extra elements from the server do not break reading.
 */
@Root(strict = false)
public class InProgressModel {

    /**
     * Every element is optional: an absent int element leaves its field at 0 and an absent text
     * element leaves it null, so a real 0 cannot be told apart from a missing value.
     */
    @Element(name = "CdStatus", required = false)
    public int cdStatus;

    @Element(name = "DsStatus", required = false)
    public String dsStatus;

    @Element(name = "DsFormaPagamento", required = false)
    public String dsFormaPagamento;

    @Element(name = "CdFormaPagamento", required = false)
    public int cdFormaPagamento;

    @Element(name = "DsFormaPagamentoIcone", required = false)
    public String dsFormaPagamentoIcone;

    @Element(name = "CdTipoVeiculo", required = false)
    public String cdTipoVeiculo;

    @Element(name = "NrPrevisaoCooperado", required = false)
    public int nrPrevisaoCooperado;

    @Element(name = "NrTempoAguardandoVeiculo", required = false)
    public String nrTempoAguardandoVeiculo;

    /**
     * The estimate arrives as text and is kept unparsed, so any conversion to a number is left to
     * the reader.
     */
    @Element(name = "VlEstimado", required = false)
    public String vlEstimado;

    @Element(name = "StMostraValorCategoria", required = false)
    public String stMostraValorCategoria;

    @Element(name = "NrTempoPosPrevisao", required = false)
    public int nrTempoPosPrevisao;

    @Element(name = "CdTipoCorridaInfoPrevisao", required = false)
    public String cdTipoCorridaInfoPrevisao;

    @Element(name = "CdFilial", required = false)
    public int cdFilial;

    @Element(name = "CdFilialMotorista", required = false)
    public int cdFilialMotorista;

    @Element(name = "StEmAndamento", required = false)
    public int stEmAndamento;

    @Element(name = "DsMotoristaNome", required = false)
    public String dsMotoristaNome;

    @Element(name = "DsMotoristaFotoURL", required = false)
    public String dsMotoristaFotoURL;

    @Element(name = "DsVeiculoMarca", required = false)
    public String dsVeiculoMarca;

    @Element(name = "DsVeiculoModelo", required = false)
    public String dsVeiculoModelo;

    @Element(name = "DsVeiculoCor", required = false)
    public String dsVeiculoCor;

    @Element(name = "DsVeiculoPlaca", required = false)
    public String dsVeiculoPlaca;

    @Element(name = "NrPrefixo", required = false)
    public String nrPrefixo;

    @Element(name = "CdPessoaMotorista", required = false)
    public int cdPessoaMotorista;

    /**
     * Coordinates are kept as strings, so callers must parse them, and an absent element gives
     * null rather than a number.
     */
    @Element(name = "NrLatitudeOrigem", required = false)
    public String nrLatitudeOrigem;

    @Element(name = "NrLongitudeOrigem", required = false)
    public String nrLongitudeOrigem;

    @Element(name = "DsEnderecoOrigem", required = false)
    public String dsEnderecoOrigem;

    @Element(name = "NrLatitudeDestino", required = false)
    public String nrLatitudeDestino;

    @Element(name = "NrLongitudeDestino", required = false)
    public String nrLongitudeDestino;

    @Element(name = "DsEnderecoDestino", required = false)
    public String dsEnderecoDestino;

    @Element(name = "NrTelefone", required = false)
    public String nrTelefone;

    @Element(name = "DsCompartilharLinkDiretoEmAndamento", required = false)
    public String dsCompartilharLinkDiretoEmAndamento;

    @Element(name = "StTaxaCancelamento", required = false)
    public String stTaxaCancelamento;

    @Element(name = "DsMsgConfirmaCancelamento", required = false)
    public String dsMsgConfirmaCancelamento;
}
