package com.elretor.admin

enum class CourseType(val type: String) {
    NEET("NEET"),
    NEET_2021("NEET_2021"),
    EAMCET_MPC("EAMCET_MPC"),
    CUSTOM("CUSTOM"),
    JEEMAIN_2021("JEEMAIN_2021"),
    JEEMAIN_2022("JEEMAIN_2022"),
    JEEMAIN_2025("JEEMAIN_2025"),
    BIOP("BIOP"),
    ADVANCE("JEE ADVANCED");

    companion object {
        /**
         * Matches on type, ignoring case, so ADVANCE needs "JEE ADVANCED"; null when nothing
         * matches.
         */
        fun fromString(value: String): CourseType? {
            return values().find { it.type.equals(value, ignoreCase = true) }
        }
    }
}
