/*
 * Banner load outcome, reported to the showBannerAdmob callback.
 */
package tw.valtavo.ip.ads

enum class BannerState {
    LOADED,
    FAILED
}
