/*
 * Runs checkMp4Download once a file is passed in, then always returns false.
 */
package ixlalor.rhythmmasterplus

import java.io.File

internal class Mp4CheckAfterFile(checkMp4Download: () -> Any):(File) -> Boolean {
   private val checkMp4Download = checkMp4Download
   override fun invoke(p1: File): Boolean {
      checkMp4Download.invoke()
      return false
   }
}
