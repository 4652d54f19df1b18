/*
 * Runs checkMp4Download with no file and returns true, unlike Mp4CheckAfterFile.
 */
package ixlalor.rhythmmasterplus

internal class Mp4CheckNoFile(checkMp4Download: () -> Any) : () -> Boolean {
   private val checkMp4Download = checkMp4Download
   override fun invoke(): Boolean {
      checkMp4Download.invoke()
      return true
   }
}
