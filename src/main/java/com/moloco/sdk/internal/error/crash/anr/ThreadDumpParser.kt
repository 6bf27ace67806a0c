/*
 * Turns the text of an ANR thread dump into ThreadInfo records in one pass over its lines. A
 * header line closes the previous thread and opens a new one, and indented at lines add frames to
 * the open thread. Local state tracks whether the first main thread is kept and how many other
 * threads count toward the limit, so the walk can stop early. parse only wraps a BufferedReader
 * for parseSequence.
 */
package com.moloco.sdk.internal.error.crash.anr

import java.io.BufferedReader
import java.io.IOException
import kotlin.text.MatchResult

/**
 * Parses Android ANR thread dumps, with lines like:
 * ```
 * "main" prio=5 tid=1 Native
 *   | group="main" sCount=1 dsCount=0 ...
 *     at android.os.MessageQueue.nativePollOnce(Native method)
 *     at android.os.MessageQueue.next(MessageQueue.java:335)
 *     ...
 * ```
 *
 * For each thread the name, id and state from the header line are kept, and for each
 * `at` frame the class name, method name, file name and line number.
 */
internal class ThreadDumpParser {

    /**
     * Parses a thread dump read from [reader].
     *
     * @param maxThreads maximum number of non-main threads (with at least one frame) kept;
     *   the first `main` thread is always kept.
     * @param maxFramesPerThread maximum frames kept per thread.
     * @param isInteresting checked against the class name of the frames of the first `main`
     *   thread; the first match flags that thread as [ThreadInfo.daemon].
     * @param onError receives a read failure; the threads parsed before it are still returned.
     */
    fun parse(
        reader: BufferedReader,
        maxThreads: Int,
        maxFramesPerThread: Int,
        isInteresting: (String) -> Boolean = { false },
        onError: (IOException) -> Unit = {},
    ): List<ThreadInfo> = parseSequence(
        lines = reader.lineSequence(),
        maxThreads = maxThreads,
        maxFramesPerThread = maxFramesPerThread,
        isInteresting = isInteresting,
        onError = onError,
    )

    /**
     * Parses a thread dump from [lines]: the core of [parse].
     *
     * With a null [maxThreads] every thread and every frame is kept. Otherwise the parse stops
     * once the `main` thread has been seen and [maxThreads] other threads have been kept.
     */
    fun parseSequence(
        lines: Sequence<String>,
        maxThreads: Int?,
        maxFramesPerThread: Int,
        isInteresting: (String) -> Boolean,
        onError: (IOException) -> Unit = {},
    ): List<ThreadInfo> {
        val result = ArrayList<ThreadInfo>()
        var threadHeader: MatchResult? = null
        var frames = ArrayList<StackFrame>()
        var mainSeen = false
        var counted = 0
        var daemonFlagged = false
        var currentIsMain = false
        var frameBudget = Int.MAX_VALUE

        // Turns the open header and its collected frames into a ThreadInfo and decides whether to
        // keep it, then resets the per-thread state. With no open header it only resets.
        fun flushHeader() {
            val header = threadHeader
            if (header != null) {
                // tid is all digits, so toLongOrNull fails only on overflow, giving -1.
                val info = ThreadInfo(
                    threadName = header.groupValues[1],
                    threadId = header.groupValues[2].toLongOrNull() ?: -1L,
                    state = header.groupValues[3],
                    frames = frames,
                    daemon = daemonFlagged,
                )
                // Branch order matters. A second thread named main fails the second branch because
                // mainSeen is set, so it competes for the limit like any other thread. A non-main
                // thread with no frames is dropped without using a slot.
                when {
                    // No limit: keep every parsed thread.
                    maxThreads == null -> result += info
                    // Only the first main thread is kept, outside the thread limit.
                    info.threadName == "main" && !mainSeen -> {
                        mainSeen = true
                        result += info
                    }
                    info.frames.isNotEmpty() && counted < maxThreads -> {
                        counted++
                        result += info
                    }
                }
            }
            threadHeader = null
            // This uses a fresh list instead of clear(), because the stored ThreadInfo still
            // references the previous list.
            frames = ArrayList()
            daemonFlagged = false
            currentIsMain = false
        }

        fun exhausted(): Boolean =
            maxThreads != null && mainSeen && counted >= maxThreads

        // Frames to keep for the thread just started: none once the limit of other threads is reached.
        fun frameLimit(): Int = when {
            maxThreads == null -> Int.MAX_VALUE
            // If main has not appeared yet and maxThreads others are already kept, later threads
            // get budget 0. Their frame list stays empty and flushHeader drops them, while the
            // walk keeps looking for main.
            currentIsMain || counted < maxThreads -> maxFramesPerThread
            else -> 0
        }

        // An IOException from the reader ends the loop early. The thread in progress is still
        // flushed below with the frames read so far.
        try {
            for (line in lines) {
                val headerMatch = threadHeaderPattern.find(line)
                if (headerMatch != null) {
                    flushHeader()
                    // This is checked after flushing so the thread just finished counts. Returning
                    // drops the new header, which no longer could be kept. Example with maxThreads
                    // = 2: once main and two threads with frames are kept, the next header ends
                    // the parse.
                    if (exhausted()) return result

                    threadHeader = headerMatch
                    // This relies on mainSeen as just updated by flushHeader, so only the first
                    // main header qualifies when a limit is set. With a null limit, mainSeen never
                    // becomes true, so every main thread qualifies.
                    currentIsMain = headerMatch.groupValues[1] == "main" && !mainSeen
                    frameBudget = frameLimit()
                    continue
                }
                // Lines before the first thread header are skipped.
                if (threadHeader == null) continue

                val withinBudget = frames.size < frameBudget
                // The main thread is scanned past its frame limit for interesting frames.
                if (!withinBudget && !currentIsMain) continue
                // The greedy class group backtracks to the last dot before the parenthesis. For
                // example, at android.os.MessageQueue.next(MessageQueue.java:335) gives class
                // android.os.MessageQueue and method next.
                val frame = stackFramePattern.find(line) ?: continue
                if (currentIsMain && !daemonFlagged &&
                    isInteresting(frame.groupValues[1])
                ) {
                    daemonFlagged = true
                }
                // Frames past the budget reach this point only for the main thread, after the
                // interest check, and are not stored.
                if (!withinBudget) continue
                val locationOrMarker = frame.groupValues[3]
                val lineMatch = fileLinePattern.find(locationOrMarker)
                frames += StackFrame(
                    className = frame.groupValues[1],
                    methodName = frame.groupValues[2],
                    fileName = lineMatch?.groupValues?.get(1)
                        ?: locationOrMarker.takeIf {
                            it.isNotBlank() && !it.equals("Native Method", ignoreCase = true) && it != "Unknown Source"
                        },
                    lineNumber = lineMatch?.groupValues?.get(2)?.toIntOrNull()?.takeIf { it >= 0 },
                )
            }
        } catch (e: IOException) {
            // A read failure must not discard the threads parsed before it.
            onError(e)
        }
        flushHeader()
        return result
    }

    /**
     * Returns the `main` thread, or `null` if absent.
     */
    fun findMainThread(threads: List<ThreadInfo>): ThreadInfo? =
        threads.firstOrNull { it.threadName == "main" }

    class ThreadInfo(
        val threadName: String,
        val threadId: Long,
        /** Thread state token from the header line (e.g. `Native`, `Blocked`). */
        val state: String,
        val frames: List<StackFrame>,
        /**
         * `true` when a frame of this (first `main`) thread matched the
         * [ThreadDumpParser.parse] `isInteresting` hook.
         */
        val daemon: Boolean,
    )

    /**
     * One `at` frame from a thread stack.
     *
     * @property className  Fully qualified class name of the frame.
     * @property fileName   Source file name, or null when blank, native or unknown.
     * @property lineNumber Line number, or null when absent or negative.
     */
    class StackFrame(
        val className: String,
        val methodName: String,
        val fileName: String?,
        val lineNumber: Int?,
    )

    /**
     * A header's daemon keyword is matched but not captured, so ThreadInfo.daemon comes only from
     * isInteresting, never from the dump text.
     */
    companion object {
        /** `"main" prio=5 tid=1 ...` / `"binder:2068_2" daemon prio=5 tid=7 ...`. */
        private val threadHeaderPattern = Regex(
            """^"(.+)"(?: daemon)? prio=\d+ tid=(\d+) (\S+)"""
        )

        /** `  at com.example.Foo.method(Foo.java:123)`; `[\w$<>-]+` also matches names like `<init>`. */
        private val stackFramePattern =
            Regex("""^\s+at\s+([\w.$]+)\.([\w$<>-]+)\((.*)\)\s*$""")

        /** `MyClass.java:42` inside a frame's parentheses. */
        private val fileLinePattern = Regex("""^(.+):(-?\d+)$""")
    }
}
