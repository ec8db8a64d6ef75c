package com.altatix.notification

import com.altatix.ai.AiFailure
import com.altatix.workspace.WorkspaceException

/** Announces background work (AI runs) to the person; the [Running] it returns tells how it ended. */
fun interface Notifier {
    fun begin(work: Work): Running

    companion object {
        /** Announces nothing. */
        val NONE: Notifier = Notifier {
            object : Running {
                override fun done(message: String) = Unit
                override fun failed(message: String) = Unit
                override fun cancelled() = Unit
                override fun end() = Unit
            }
        }
    }
}

/**
 * One piece of work: its [kind] (`codemap-explain`, `codemap-summary`, ...), the [title] shown,
 * the project [root] it runs on and where opening it leads.
 */
data class Work(val kind: String, val title: String, val root: String, val link: Link? = null)

/** A place in the app a notification opens. */
class Link private constructor(val view: String) {
    companion object {
        /** The Codebase map view. */
        fun map(): Link = Link("codemap")
    }
}

/**
 * One announced piece of work. [done], [failed] and [cancelled] say how it ended ([done] with a
 * message, or "" for none); [end] closes it whatever happened and does nothing once it has ended.
 * They are called from `catch` blocks of cancelled coroutines, so none of them suspends.
 */
interface Running {
    fun done(message: String)
    fun failed(message: String)
    fun cancelled()
    fun end()
}

/** The person-facing reason of a failure. */
object FailureReason {
    private const val MAX = 200

    /** An [AiFailure]'s or [WorkspaceException]'s message as it is; else the message, or the error's kind, kept short. */
    fun of(error: Throwable): String = when (error) {
        is AiFailure, is WorkspaceException -> error.message.orEmpty()
        else -> (error.message?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName).lineSequence().first().take(MAX)
    }
}
