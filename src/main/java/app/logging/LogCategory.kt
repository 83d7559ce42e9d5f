package app.logging

/**
 * The component an error came from. Its name is what the component-error log records.
 */
enum class LogCategory {
    VPN_CONNECTION, CONFIG_REQUEST, BOOTSTRAP_REQUEST, PROXY, ERROR_LOGGING
}
