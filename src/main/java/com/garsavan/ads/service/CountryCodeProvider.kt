package com.garsavan.ads.service

/**
 * Calls the supplied lambda again on every invocation to get a country code.
 */
internal class CountryCodeProvider(private val countryCodeSupplier: () -> String) {
    operator fun invoke(): String {
        return countryCodeSupplier()
    }
}
