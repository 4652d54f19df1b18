package ixlalor.rhythmmasterplus.util

/** The song dialog's session: which song it shows and whether it is open and in front. */
class SongDialogSession {
    var token = 0
    var currentPath = ""
    var isOpen = false
    var isForeground = false
}
