/*
 * Content-type function for log lines that returns null for every line, so all lines share one
 * type.
 */
package org.cyvotia.vpn.ui

object LogContentType : Function1<String?, Nothing?> {

    override fun invoke(it: String?) = null
}
