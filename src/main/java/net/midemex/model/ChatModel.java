package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

/**
 * One chat message; Serializable because it travels in the chat broadcasts.
 */
@Root(strict = false)
public class ChatModel implements Serializable {

    /** 17 for a message from the driver. */
    @Element(required = false)
    public int cdStatus;

    /**
     * Absent elements leave the texts null and cdStatus 0.
     */
    @Element(required = false)
    public String dsMsg;

    @Element(required = false)
    public String dsUsuario;

    @Element(required = false)
    public String hrMsg;
}
