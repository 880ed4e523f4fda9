package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * The driver found by code for fast boarding; Serializable because it comes back in an intent.
 */
@Root(strict = false)
public class DriverByCodeModel implements Serializable {

    /**
     * All fields are String, so the object stays serializable in the intent.
     */
    @Element(required = false)
    public String msg;

    @Element(required = false)
    public String cdFilialMotorista;

    @Element(required = false)
    public String cdPessoaMotorista;
}
