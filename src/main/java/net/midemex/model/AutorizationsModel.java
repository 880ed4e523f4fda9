package net.midemex.model;

import org.simpleframework.xml.Root;

/**
 * An authorization of the user: a client company and the user's profile there, read from
 * listaAutorizacao's JSON (keys = field names).
 */
@Root(strict = false)
public class AutorizationsModel {

    public String cdPessoaCliente;

    public String nomeCliente;

    public String cdPessoaAutorizado;

    public String cdPerfil;

    public String nomePerfil;
}
