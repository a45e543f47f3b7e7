// Stand-in for the Mastercard Sonic SDK's environment (not served by any registry).
package app.branding

enum class BrandingEnvironment {
    SANDBOX, PRODUCTION
}
