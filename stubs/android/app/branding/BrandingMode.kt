// Stand-in for the Mastercard Sonic SDK's sonic type (not served by any registry).
package app.branding

enum class BrandingMode {
    SOUND_AND_ANIMATION, SOUND_ONLY, ANIMATION_ONLY
}
