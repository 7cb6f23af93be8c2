/*
 * Plain holder for a language's name, code and flag name.
 */
package tw.valtavo.ip.model

data class LanguageModel(val name: String, val code: String, val flagName: String)
