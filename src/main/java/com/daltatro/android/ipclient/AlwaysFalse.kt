/*
 * A shared, stateless () -> Boolean that takes no input and returns false on every call, for use
 * wherever such a predicate is required.
 */
package com.daltatro.android.ipclient

//--------------------------------------------------------------------------------------------------
// function object that always returns false
//--------------------------------------------------------------------------------------------------
object AlwaysFalse: ()->Boolean{
    override fun invoke(): Boolean {
        return false
    }
}
