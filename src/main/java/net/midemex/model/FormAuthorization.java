package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One classificator field of a ride authorization. Java so that fields can be null-checked and
 * then used as map keys.
 */
@Root(strict = false)
public class FormAuthorization {

    /** Key under which the value is sent. */
    @Element(required = false)
    public String dsTipoCampo;

    /** Key under which the chosen list item is sent, when the field is a list. */
    @Element(required = false)
    public String dsIDTipoCampo;

    @Element(required = false)
    public String dsPessoaCampoLista;

    @Element(required = false)
    public String cdPessoaCampoLista;

    /** One of the ClassificatorFormat types. */
    @Element(required = false)
    public int cdTipoCampoFormato;

    /** Extra text the format adds: address complement or the phone number. */
    @Element(required = false)
    public String metadata;
}
