package net.midemex.model;

import org.simpleframework.xml.Root;

/**
 * An authorization of the user (company or profile); the code only creates empty ones.
 */
@Root(strict = false)
public class AutorizationsModel {
}
