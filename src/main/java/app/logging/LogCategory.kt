package app.logging

/**
 * The component an error came from. Its name is what the component-error log records.
 */
enum class LogCategory {
    VPN_CONNECTION, CONFIG_REQUEST, BOOTSTRAP_REQUEST, PROXY, ERROR_LOGGING
}

/** The upload's name for the category of its requests. */
typealias LoggingTarget = LogCategory
