package com.elsanor.mobifitnessdemo.ui.widgets.phone

/** A country's phone prefix and the format of the number after it, one '#' a digit. */
data class PhoneMask(val prefix: String, val format: String)

data class Country(val isoCode: String, val name: String, val phoneMask: PhoneMask) {

    companion object {
        val ALL = listOf(
            Country("RU", "Russia", PhoneMask("+7", "(###) ###-##-##")),
            Country("BY", "Belarus", PhoneMask("+375", "(##) ###-##-##")),
            Country("US", "United States", PhoneMask("+1", "(###) ###-####")),
        )

        fun byIsoCode(isoCode: String) = ALL.firstOrNull { it.isoCode == isoCode } ?: ALL[0]
    }
}
