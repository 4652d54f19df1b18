/*
 * Keeps a boolean state and, when the state changes while enabled, posts an update to a handler
 * built on the given looper. The kind picks the number passed to t_2 at construction and whether
 * setState takes the show or the hide path. The two paths differ only in the last argument to the
 * update task and the number given to MakerDialogTask. Off the immediate path, one AtomicBoolean
 * links a delayed main-looper task to the guarded update.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.content.Context
import android.os.Looper
import scheduling.GuardedStateUpdateTask
import scheduling.HandlerFactory
import scheduling.HandlerWrapper
import scheduling.StateUpdateTask
import tasks.MakerDialogTask
import java.util.concurrent.atomic.AtomicBoolean

// VisibilityToggler's first constructor and scheduling members (scheduling.*, t_2(ctx, n),
// MakerDialogTask 19/21): foreign code the maker needs none of. Moved here unchanged; this file stays
// out of the build.
class VisibilityToggler {
    constructor(context: Context, looper: Looper, handlerFactory: HandlerFactory, kind: Int) {
        this.kind = kind
        // Kind 2 passes 24 and any other kind passes 23. Every kind builds queue on the given
        // looper and mainQueue on the main looper.
        when (kind) {
            2 -> {
                dispatcher = androidx.appcompat.app.t_2(context.applicationContext, 24)
                queue = handlerFactory.createHandler(looper, null)
                mainQueue = handlerFactory.createHandler(Looper.getMainLooper(), null)
            }
            else -> {
                dispatcher = androidx.appcompat.app.t_2(context.applicationContext, 23)
                queue = handlerFactory.createHandler(looper, null)
                mainQueue = handlerFactory.createHandler(Looper.getMainLooper(), null)
            }
        }
    }

    fun setState(newState: Boolean) {
        when (kind) {
            // Kind 1 takes the show path and every other kind takes the hide path, so kind 2
            // hides.
            1 -> {
                // Setting the same value again does nothing. While enabled is false, the new state
                // is stored but nothing is posted.
                if (state != newState) {
                    state = newState
                    if (enabled) {
                        scheduleShow(true, newState)
                    }
                }
            }
            else -> {
                if (state != newState) {
                    state = newState
                    if (enabled) {
                        scheduleHide(true, newState)
                    }
                }
            }
        }
    }

    /**
     * Posts the update right away when both flags are set; otherwise posts it
     * guarded by a flag that a delayed task on the main queue can act on.
     */
    fun scheduleShow(enable: Boolean, newState: Boolean) {
        // The result is 1 only when both flags are true. For example, setState(false) calls this
        // with (true, false), giving 0, so the guarded path runs.
        val immediate = if (enable) {
            if (newState) 1 else 0
        } else {
            0
        }

        val handler = queue as HandlerWrapper
        if (immediate != 0) {
            handler.post(StateUpdateTask(this, enable, newState, 0))
        } else {
            // The flag starts true, and the same instance goes to both the task delayed by 1000 ms
            // and the guarded update.
            val pending = AtomicBoolean(true)
            val delayedTask = MakerDialogTask(19, this, pending)
            (mainQueue as HandlerWrapper).handler.postDelayed(delayedTask, 1000L)
            handler.post(GuardedStateUpdateTask(this, pending, enable, newState, 0))
        }
    }

    fun scheduleHide(enable: Boolean, newState: Boolean) {
        // Same as scheduleShow, except the update tasks get 1 as their last argument and
        // MakerDialogTask gets 21.
        val immediate = if (enable) {
            if (newState) 1 else 0
        } else {
            0
        }

        val handler = queue as HandlerWrapper
        if (immediate != 0) {
            handler.post(StateUpdateTask(this, enable, newState, 1))
        } else {
            val pending = AtomicBoolean(true)
            val delayedTask = MakerDialogTask(21, this, pending)
            (mainQueue as HandlerWrapper).handler.postDelayed(delayedTask, 1000L)
            handler.post(GuardedStateUpdateTask(this, pending, enable, newState, 1))
        }
    }
}
