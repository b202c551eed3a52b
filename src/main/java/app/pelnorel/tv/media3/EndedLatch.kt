/*
 * Turns a repeated ended flag into one true per transition: only the first ended call after a
 * non-ended call or reset returns true.
 */
package app.pelnorel.tv.media3

/**
 * Emits a single finished event per ended transition.
 */
class EndedLatch {
    private var sent = false

    fun onState(ended: Boolean): Boolean {
        if (!ended) {
            sent = false
            return false
        }
        if (sent) return false
        sent = true
        return true
    }

    fun reset() {
        sent = false
    }
}
