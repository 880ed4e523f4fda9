package net.midemex.model;

import org.simpleframework.xml.Root;

/**
 * A classificator field of shared rides; the code only lists them.
 */
@Root(strict = false)
public class RideFieldsClassModel {
}
