/*
 * Enumerates course types, each holding a string code that toString returns and fromString matches
 * regardless of case.
 */
package com.elretor.admin

import com.google.gson.annotations.SerializedName

enum class CourseType(val type: String) {
    NEET("NEET"),
    NEET_2021("NEET_2021"),
    EAMCET_MPC("EAMCET_MPC"),
    CUSTOM("CUSTOM"),
    JEEMAIN_2021("JEEMAIN_2021"),
    JEEMAIN_2022("JEEMAIN_2022"),
    JEEMAIN_2025("JEEMAIN_2025"),
    BIOP("BIOP"),
    @SerializedName("JEE ADVANCED") ADVANCE("JEE ADVANCED");

    override fun toString() = type

    companion object {
        /**
         * Returns null when no code matches; for example, "neet" yields NEET.
         */
        fun fromString(value: String): CourseType? {
            return values().find { it.type.equals(value, ignoreCase = true) }
        }
    }
}
