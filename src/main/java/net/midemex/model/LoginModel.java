package net.midemex.model;

import java.util.UUID;

/**
 * The logged-in user, kept by DataManager as JSON. Java so that its fields are platform types:
 * callers both null-check them and put them in non-null maps.
 */
public class LoginModel {

    public String id;

    /** Id of the user on the phone sign-in service. */
    public UUID uuid;

    public String nome;

    public String email;

    public String celular;

    public String pais;

    public String recibo;

    public String perfil;

    public String perfil_padrao;

    public String nomePerfil;

    public String pessoaCliente;

    public String nomeCliente;

    public String pessoaAutorizado;

    /** "comum" or "anonimo". */
    public String tipoLogin;

    public String emailAutorizacao;

    /**
     * False when the stored JSON lacks it, so such a user reads as unconfirmed.
     */
    public boolean emailAutorizacaoConfirmado;

    /**
     * Starts empty rather than null, so a user stored without a photo still has text here.
     */
    public String urlFotoPerfil = "";
}
