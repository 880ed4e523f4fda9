package net.midemex.model;

/**
 * A classificator field of shared rides; the code only lists them.
 */
public class RideFieldsClassModel {
}
