package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.util.UUID;

/**
 * The logged-in user, kept by DataManager as JSON. Java so that its fields are platform types:
 * callers both null-check them and put them in non-null maps.
 */
@Root(strict = false)
public class LoginModel {

    @Element(required = false)
    public String id;

    /** Id of the user on the phone sign-in service. */
    public UUID uuid;

    @Element(required = false)
    public String nome;

    @Element(required = false)
    public String email;

    @Element(required = false)
    public String celular;

    @Element(required = false)
    public String pais;

    @Element(required = false)
    public String recibo;

    @Element(required = false)
    public String perfil;

    @Element(required = false)
    public String perfil_padrao;

    @Element(required = false)
    public String nomePerfil;

    @Element(required = false)
    public String pessoaCliente;

    @Element(required = false)
    public String nomeCliente;

    @Element(required = false)
    public String pessoaAutorizado;

    /** "comum" or "anonimo". */
    @Element(required = false)
    public String tipoLogin;

    @Element(required = false)
    public String emailAutorizacao;

    @Element(required = false)
    public boolean emailAutorizacaoConfirmado;

    @Element(required = false)
    public String urlFotoPerfil = "";
}
