/*
 * Callback through which the JavaScript bridge asks for a page reload.
 */
package com.tordetor.goldenwallet

interface RefreshListener {
    fun onRefresh()
}
