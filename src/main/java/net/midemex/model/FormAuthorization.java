package net.midemex.model;

/**
 * One classificator field of a ride authorization. Java so that fields can be null-checked and
 * then used as map keys.
 */
public class FormAuthorization {

    /** Key under which the value is sent. */
    public String dsTipoCampo;

    /** Key under which the chosen list item is sent, when the field is a list. */
    public String dsIDTipoCampo;

    /**
     * Gson fills fields by name; a missing key leaves a String null and cdTipoCampoFormato 0.
     */
    public String dsPessoaCampoLista;

    public String cdPessoaCampoLista;

    /** One of the ClassificatorFormat types. */
    public int cdTipoCampoFormato;

    /** Extra text the format adds: address complement or the phone number. */
    public String metadata;
}
