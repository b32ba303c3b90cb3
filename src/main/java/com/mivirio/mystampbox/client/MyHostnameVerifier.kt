/*
 * Accepts a TLS session only for two fixed host names. A CN in the first peer certificate's
 * subject must equal the host, or be a wildcard covering the part of the host after its first dot.
 * Any other host, or an SSLException while reading the certificates, gives false.
 */
package com.mivirio.mystampbox.client

import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSession

class MyHostnameVerifier : HostnameVerifier {

    override fun verify(hostname: String?, session: SSLSession?): Boolean {
        try {
            val certs = session!!.peerCertificates
            if (hostname == "www.partner.example" || hostname == "api.vendor.example") {
                val subject = (certs[0] as X509Certificate).subjectX500Principal.toString()
                val attrs: Array<String> =
                    subject.split(",").toTypedArray()
                for (attr in attrs) {
                    val index = attr.indexOf("CN=")
                    if (index >= 0) {
                        val cn = attr.substring(index + "CN=".length)
                        // With no '*', the suffix is the whole CN, so only an exact match passes.
                        // For host api.vendor.example and CN *.vendor.example, the suffix is
                        // ".vendor.example", which equals "." plus the host after its first dot.
                        val suffix = cn.substring(cn.lastIndexOf('*') + 1)
                        if (hostname == cn || cn == "*$suffix" && "." + hostname.substringAfter('.') == suffix) {
                            return true
                        }
                    }
                }
            }
        } catch (e: SSLException) {
        }
        return false
    }
}
