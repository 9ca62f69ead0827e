package git.chexson.chexsonsaeutils.crafting.graphplan.diag;

import com.mojang.logging.LogUtils;

import git.chexson.chexsonsaeutils.config.ChexsonsaeutilsCompatibilityConfig;

import org.slf4j.Logger;

/**
 * Per-thread debug log for the GraphPlan subsystem. Diagnostics are buffered for the planning
 * attempt and only written when {@link #dumpAndClear(String)} is called. This keeps the happy
 * path quiet and produces one self-contained block per dump.
 */
public final class GraphDiagnostics {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * One session per thread, so concurrent planning attempts on different threads never mix their
     * lines.
     */
    private static final ThreadLocal<Session> SESSION = new ThreadLocal<>();

    /** Hard cap for the dump block size (chars). */
    private static final int MAX_DUMP_CHARS = 512_000;

    /** Buffer cap (chars). Further lines are dropped and counted. */
    private static final int MAX_BUFFER_CHARS = 512_000;

    private static final class Session {
        private final StringBuilder buffer = new StringBuilder(4096);
        private final boolean trace;
        private long droppedLines;

        private Session(boolean trace) {
            this.trace = trace;
        }
    }

    private GraphDiagnostics() {
    }

    /** Begins buffering for the current thread. Honours the GraphPlan trace config. */
    public static void begin() {
        begin(ChexsonsaeutilsCompatibilityConfig.graphPlanningTraceEnabled());
    }

    /** Begins buffering for the current thread. */
    public static void begin(boolean trace) {
        // Replaces any session already on this thread, and its buffered lines are discarded
        // without being logged.
        SESSION.set(new Session(trace));
    }

    /** Ends the session without dumping (e.g. on success). */
    public static void end() {
        SESSION.remove();
    }

    /** {@code true} if a buffering session is active on the current thread. */
    public static boolean active() {
        return SESSION.get() != null;
    }

    /** {@code true} if verbose trace logging is enabled for the current thread session. */
    public static boolean traceActive() {
        Session session = SESSION.get();
        return session != null && session.trace;
    }

    /** Appends a single diagnostic line. No-op when no session is active. */
    public static void log(String format, Object... args) {
        append(SESSION.get(), format, args);
    }

    /** Appends a verbose trace line. Requires the GraphPlan trace config. */
    public static void trace(String format, Object... args) {
        Session session = SESSION.get();
        // Trace lines are skipped unless the session was started with trace enabled, even though a
        // session is active.
        if (session == null || !session.trace) {
            return;
        }
        append(session, format, args);
    }

    private static void append(Session session, String format, Object[] args) {
        if (session == null) {
            return;
        }
        // The cap is checked before appending, so the last accepted line can push the buffer past
        // the cap. Once it is reached, every later line is only counted.
        if (session.buffer.length() >= MAX_BUFFER_CHARS) {
            session.droppedLines++;
            return;
        }
        StringBuilder buffer = session.buffer;
        buffer.append('[').append(Thread.currentThread().getName()).append("] ");
        // With no arguments the text is appended verbatim, so a literal '%' is never read as a
        // format specifier.
        if (args.length == 0) {
            buffer.append(format);
        } else {
            buffer.append(String.format(format, args));
        }
        buffer.append('\n');
    }

    /**
     * Dumps the buffered diagnostics at INFO level under the supplied header, then ends the
     * session. Truncates oversized payloads.
     */
    public static void dumpAndClear(String header) {
        Session session = SESSION.get();
        if (session == null) {
            return;
        }
        StringBuilder buffer = session.buffer;
        String text;
        // This also catches a buffer that went past the cap on its final line. For example,
        // 512_100 buffered chars keep the first 512_000, and the block ends with "100 chars
        // dropped".
        if (buffer.length() > MAX_DUMP_CHARS) {
            text = buffer.substring(0, MAX_DUMP_CHARS)
                    + "\n... truncated (" + (buffer.length() - MAX_DUMP_CHARS) + " chars dropped)";
        } else {
            text = buffer.toString();
        }
        if (session.droppedLines > 0) {
            text += "\n... " + session.droppedLines
                    + " further lines dropped at the " + MAX_BUFFER_CHARS + " char buffer cap";
        }
        LOGGER.info("{}\n{}", header, text);
        // The session is removed only after logging. end() also removes it, but writes nothing.
        SESSION.remove();
    }
}
