/*
 * Turns a throwable's stack trace, causes included, into one string.
 */
package provider

class UtilProvider {
    fun printStackTraceToString(e: Throwable): String = e.stackTraceToString()
}
