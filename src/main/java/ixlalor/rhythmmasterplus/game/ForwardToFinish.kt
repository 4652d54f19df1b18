/*
 * Passes each file it receives straight to the wrapped finish callback, adding nothing.
 */
package ixlalor.rhythmmasterplus.game

import java.io.File

internal class ForwardToFinish(private val finish: (File) -> Unit) : (File) -> Unit {
    override fun invoke(file: File) {
        this@ForwardToFinish.finish.invoke(file)
    }
}
