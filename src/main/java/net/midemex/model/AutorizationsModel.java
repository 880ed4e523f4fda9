package net.midemex.model;

/**
 * An authorization of the user: a client company and the user's profile there, read from
 * listaAutorizacao's JSON (keys = field names).
 */
public class AutorizationsModel {

    /**
     * Field names must match the JSON keys exactly; a renamed field stays null.
     */
    public String cdPessoaCliente;

    public String nomeCliente;

    public String cdPessoaAutorizado;

    public String cdPerfil;

    public String nomePerfil;
}
