/*
 * Error detail, with a status code defaulting to 0 and an optional message.
 */
package tw.valtavo.ip.serverSide

data class  APIError(val code: Int = 0, val message: String? = null)
