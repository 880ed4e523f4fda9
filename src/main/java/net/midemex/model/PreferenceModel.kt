package net.midemex.model

/**
 * A ride preference, read with Gson from the JSON of getAtendimentoPreferencia. Equality is by
 * instance: preferences kept from an earlier load are matched by id instead.
 */
class PreferenceModel {
    /**
     * The id preferences are matched by across loads; 0 when the JSON lacks it.
     */
    var cdAtendimentoPreferencia: Int = 0
    var dsAtendimentoPreferencia: String = ""
}
