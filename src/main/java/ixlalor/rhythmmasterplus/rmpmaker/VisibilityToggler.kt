package ixlalor.rhythmmasterplus.rmpmaker

class VisibilityToggler {
    val kind: Int
    val dispatcher: String
    val queue: String
    val mainQueue: String
    var enabled: Boolean = false
    var state: Boolean = false

    /**
     * This constructor fixes kind at 0, so setState goes to scheduleHide.
     */
    constructor(enabled: Boolean, state: Boolean, from: String, to: String, step: String) {
        kind = 0
        this.enabled = enabled
        this.state = state
        this.dispatcher = from
        this.queue = to
        this.mainQueue = step
    }
}
