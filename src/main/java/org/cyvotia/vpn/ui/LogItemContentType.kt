/*
 * Adapts a per-line content-type function to the lazy list's index-based form via items[index]; an
 * out-of-range index throws.
 */
package org.cyvotia.vpn.ui

class LogItemContentType(private val contentType: Function1<String?, Any?>, private val items: List<String>) : Function1<Int, Any?> {

    override fun invoke(index: Int) = contentType(items[index])
}
