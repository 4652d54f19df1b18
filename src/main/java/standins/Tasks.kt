// Stand-in for branch maker's tasks.DialogTask (see Acts.kt); delete when it is in the build.
package tasks

class DialogTask(val mode: Int, val owner: Any, val uri: android.net.Uri) : Runnable {
    override fun run() {}
}
