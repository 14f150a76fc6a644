/*
 * Groups a username, password and DnsServer into one value.
 */
package br.com.oblarel.tv.data

data class Session(
    val username: String,
    val password: String,
    val dns: DnsServer
)
