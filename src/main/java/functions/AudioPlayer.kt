package functions

/**
 * A callback taking and returning nothing (GameSession's restart hook).
 */
typealias AudioPlayer = () -> Unit
