/*
 * Builds a text dump of all live JVM threads except the calling one, grouped into display states,
 * filtered by a thread-name regex and a set of states, and rendered through the "threadDump.st"
 * template resource. render takes one ThreadInfo snapshot per thread, classifies each with
 * getThreadState, sorts each group by stack similarity, then wraps the data in the ByState,
 * ThreadWebView and StackTraceLine views the template reads. Two static maps keyed by thread id
 * carry state between calls: operation start times come from registerOperationStart/End, and
 * earlier snapshots let later dumps show how long a thread has been blocked.
 */
package common.web;

import common.Common;
import common.express.Version;

import expressions.jarjar.com.medallia.tiny.Func;
import expressions.jarjar.com.medallia.tiny.Funcs;
import expressions.jarjar.com.medallia.tiny.string.StringTemplateBuilder;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import tiny.CollUtils;
import tiny.Compare;
import tiny.Empty;
import tiny.Pair;
import tiny.Strings;

public class ThreadDumpRenderer {
    static final ThreadMXBean THREAD_MX_BEAN = ManagementFactory.getThreadMXBean();
    /**
     * When the changeset is only a default, "trunk" is used as the revision in source links.
     */
    static final String CHANGESET = Version.CHANGESET.usingDefault() ? "trunk": Version.CHANGESET.toString();
    // Stack frames below a call to one of these methods are collapsed in the rendered dump
    static final List<Pair<String, String>> STACK_TRACE_HIDE_BELOW_METHODS = Empty.<Pair<String,String>>buildList()
            .add(Pair.cons("express.web.ExpressRequestProcessor", "process"))
            .add(Pair.cons("java.net.ServerSocket", "accept"))
            .get();

    /**
     * Display categories for a thread; the declaration order matters because ByState.compareTo
     * sorts groups by ordinal, so RUNNABLE is rendered first and WAITING last.
     */
    public enum ThreadState {
        RUNNABLE,
        BLOCKED,
        WEB_SOCKET_READ,
        DB_SOCKET_READ,
        TIMED_WAITING,
        WAITING;

        /**
         * Only RUNNABLE and BLOCKED groups are shown by default; the socket-read and waiting
         * groups start hidden.
         */
        public boolean isHiddenByDefault() {
            switch(this) {
                case RUNNABLE:
                case BLOCKED:
                    return false;
                default:
                    return true;
            }
        }
    }

    /**
     * String-valued view of one thread for the template; every value except the stack lines is
     * computed once when the view is built.
     */
    public interface ThreadWebView {
        String getName();
        String getId();
        String getOperationElapsedMs();
        boolean isBlocked();
        String getBlockedTime();
        String getLockName();
        String getLockOwner();
        String getLockOwnerId();
        List<StackTraceLine> getStackTraceLines();
    }

    /**
     * One rendered stack frame, including whether it falls in the collapsed part below a
     * STACK_TRACE_HIDE_BELOW_METHODS frame.
     */
    public interface StackTraceLine {
        String getClassName();
        String getMethodName();
        String getLineNumber();
        String getFullClassName();
        boolean isLinkable();
        String getLink();
        boolean isFirstHidden();
        boolean isHidden();
        int getHiddenLines();
    }

    /**
     * One group of threads sharing a ThreadState, ordered by that state's ordinal.
     */
    public interface ByState extends Comparable<ByState> {
        ThreadState getThreadState();
        String getState();
        String getCssClass();
        List<ThreadWebView> getThreads();
        boolean isHiddenByDefault();
    }

    /**
     * Last stored snapshot per thread id, kept across render calls; it is replaced only when the
     * thread's blocked count changes, so it marks the start of the current blocking episode.
     */
    static final ConcurrentMap<Long, ThreadInfo> THREAD_INFO_MAP = Empty.concurrentMap();
    /**
     * System.nanoTime at operation start, keyed by thread id; entries are added by
     * registerOperationStart and removed by registerOperationEnd.
     */
    static final ConcurrentMap<Long, Long> THREAD_OPERATION_START = Empty.concurrentMap();

    /**
     * Blocked times are only available while contention monitoring is enabled; otherwise
     * getBlockedTimeMs returns null for every thread.
     */
    public static void setThreadContentionMonitoring(boolean enable) {
        THREAD_MX_BEAN.setThreadContentionMonitoringEnabled(enable);
    }

    /**
     * Start and end must be paired on the same thread; a second start without an end throws and
     * putIfAbsent keeps the original start time.
     */
    public static void registerOperationStart() {
        if (THREAD_OPERATION_START.putIfAbsent(Thread.currentThread().getId(), System.nanoTime()) != null) {
            throw new IllegalStateException("Operation already in progress");
        }
    }

    /**
     * Ending with no registered start throws, so an extra end call is detected rather than
     * ignored.
     */
    public static void registerOperationEnd() {
        if (THREAD_OPERATION_START.remove(Thread.currentThread().getId()) == null) {
            throw new IllegalStateException("No operation in progress");
        }
    }

    /**
     * search is a regex that may match anywhere in the thread name, and null disables name
     * filtering; a null threadStates accepts every state.
     */
    public static String render(String search, EnumSet<ThreadState> threadStates) {
        Map<ThreadState, List<ThreadInfo>> byStateMap = Empty.hashMap();
        Pattern pattern = search != null ? Pattern.compile(search): null;
        long currentThreadId = Thread.currentThread().getId();
        // Monitors and synchronizers are not requested; lock name and owner still come from each
        // ThreadInfo.
        for (ThreadInfo tI: THREAD_MX_BEAN.dumpAllThreads(false, false)) {
            if (tI.getThreadId() != currentThreadId) {
                ThreadState threadState = getThreadState(tI);
                // A null state means an empty stack or a terminated thread, and such threads are
                // left out entirely.
                if (threadState != null &&
                        (threadStates == null || threadStates.contains(threadState)) &&
                        (pattern == null || pattern.matcher(tI.getThreadName()).find())) {
                    CollUtils.addToMapList(byStateMap, threadState, tI);
                }
            }
        }
        // Threads are ordered by comparing frames from the top of the stack, class then method, so
        // threads in the same code sit together; line numbers are ignored, and when one stack is a
        // prefix of the other the thread name decides.
        for (List<ThreadInfo> list: byStateMap.values()) {
            CollUtils.sorted(list, new Comparator<ThreadInfo>() {
                public int compare(ThreadInfo o1, ThreadInfo o2) {
                    StackTraceElement[] st1 = o1.getStackTrace();
                    StackTraceElement[] st2 = o2.getStackTrace();
                    int n = Math.min(st1.length, st2.length);
                    for (int i = 0; i < n; i++) {
                        int k = st1[i].getClassName().compareTo(st2[i].getClassName());
                        if (k == 0) {
                            k = st1[i].getMethodName().compareTo(st2[i].getMethodName());
                        }
                        if (k != 0) {
                            return k;
                        }
                    }
                    return o1.getThreadName().compareTo(o2.getThreadName());
                }
            });
        }
        // Captured once so every elapsed time in this dump is measured against the same instant.
        final long now = System.nanoTime();
        // Each map entry becomes a ByState whose getThreads builds new thread views on every call,
        // re-running getBlockedTimeMs and so possibly updating THREAD_INFO_MAP each time.
        List<ByState> byState = Funcs.map(byStateMap.entrySet(), new Func<Map.Entry<ThreadState, List<ThreadInfo>>, ByState>() {
            public ByState call(final Map.Entry<ThreadState, List<ThreadInfo>> me) {
                return new ByState() {
                    public ThreadState getThreadState() {
                        return me.getKey();
                    }
                    public String getState() {
                        return Strings.formatEnum(getThreadState());
                    }
                    public List<ThreadWebView> getThreads() {
                        return Funcs.map(me.getValue(), new Func<ThreadInfo, ThreadWebView>() {
                            public ThreadWebView call(final ThreadInfo threadInfo) {
                                final Long operationStart = THREAD_OPERATION_START.get(threadInfo.getThreadId());
                                // Null when the thread has no registered operation; otherwise the
                                // time since registerOperationStart, converted from nanoseconds to
                                // milliseconds.
                                final String operationElapsed = operationStart != null ? String.valueOf(Common.nanoToMs(now - operationStart)): null;
                                final Long blockedTimeMs = getBlockedTimeMs(threadInfo);
                                final String lockName = threadInfo.getLockName();
                                final String lockOwner = threadInfo.getLockOwnerName();
                                // ThreadInfo reports -1 when there is no lock owner, so
                                // getLockOwnerId then yields "-1".
                                final long lockOwnerId = threadInfo.getLockOwnerId();
                                final List<StackTraceLine> stackTraceLines = makeStackTraceLines(threadInfo);
                                return new ThreadWebView() {
                                    public String getName() {
                                        return threadInfo.getThreadName();
                                    }
                                    public String getId() {
                                        return String.valueOf(threadInfo.getThreadId());
                                    }
                                    public String getOperationElapsedMs() {
                                        return operationElapsed;
                                    }
                                    public boolean isBlocked() {
                                        // Uses the group's display state, not the raw JVM state of
                                        // this ThreadInfo.
                                        return getThreadState() == ThreadState.BLOCKED;
                                    }
                                    public String getBlockedTime() {
                                        return blockedTimeMs == null ? null: blockedTimeMs + " ms";
                                    }
                                    public String getLockName() {
                                        return lockName;
                                    }
                                    public String getLockOwner() {
                                        return lockOwner;
                                    }
                                    public String getLockOwnerId() {
                                        return String.valueOf(lockOwnerId);
                                    }
                                    public List<StackTraceLine> getStackTraceLines() {
                                        return stackTraceLines;
                                    }
                                };
                            }
                            // Each frame gets its position from a counter incremented on every
                            // call to the Func, and firstHidden is computed once per stack for all
                            // its frames.
                            private List<StackTraceLine> makeStackTraceLines(final ThreadInfo threadInfo) {
                                List<StackTraceElement> stackTraceElements = Arrays.asList(threadInfo.getStackTrace());
                                final int numLines = stackTraceElements.size();
                                final Integer firstHidden = findFirstHiddenStackTrace(stackTraceElements);
                                return Funcs.map(stackTraceElements, new Func<StackTraceElement, StackTraceLine>() {
                                    private int _idx = 0;
                                    public StackTraceLine call(final StackTraceElement ste) {
                                        final int idx = _idx++;
                                        return new StackTraceLine() {
                                            public String getClassName() {
                                                // Keeps the part after the last dot, e.g.
                                                // "java.lang.Thread" gives "Thread"; a name with no
                                                // dot is returned whole.
                                                String full = getFullClassName();
                                                int k = full.lastIndexOf('.');
                                                return full.substring(k < 0 ? 0: k + 1, full.length());
                                            }
                                            public String getMethodName() {
                                                return ste.getMethodName();
                                            }
                                            public String getLineNumber() {
                                                return ste.isNativeMethod() ? "-": String.valueOf(ste.getLineNumber());
                                            }
                                            public String getFullClassName() {
                                                return ste.getClassName();
                                            }
                                            // Cuts the name at its last '$' so nested classes link
                                            // to the enclosing source file, e.g. "a.B$C" gives
                                            // "a/B.java"; java/ classes link to JDK sources, all
                                            // others to the project source at CHANGESET with the
                                            // line number as anchor ("-" for native frames).
                                            public String getLink() {
                                                String fullClassName = getFullClassName();
                                                int dollar = fullClassName.lastIndexOf('$');
                                                if (dollar >= 0) {
                                                    fullClassName = fullClassName.substring(0, dollar);
                                                }
                                                String srcPath = fullClassName.replace('.', '/') + ".java";
                                                if (srcPath.startsWith("java/")) {
                                                    return String.format("http://hg.openjdk.java.net/jdk7/jdk7/jdk/file/default/src/share/classes/%s", srcPath);
                                                } else {
                                                    return String.format("http://source-browser.example/file?r=%s&path=src/%s#%s", CHANGESET, srcPath, getLineNumber());
                                                }
                                            }
                                            // Native frames and classes under the sun., com., net.
                                            // and org. packages are not linkable.
                                            public boolean isLinkable() {
                                                return !(ste.isNativeMethod() || 
                                                        getFullClassName().startsWith("sun.") ||
                                                        getFullClassName().startsWith("com.") ||
                                                        getFullClassName().startsWith("net.") ||
                                                        getFullClassName().startsWith("org."));
                                            }
                                            // firstHidden is one past the matching frame, so the
                                            // matching frame stays visible and only its callers
                                            // collapse; with 10 frames and a match at index 3,
                                            // frames 4 to 9 are hidden and getHiddenLines gives 10
                                            // - 4 = 6.
                                            public boolean isFirstHidden() {
                                                return firstHidden != null && idx == firstHidden;
                                            }
                                            public boolean isHidden() {
                                                return firstHidden != null && idx >= firstHidden;
                                            }
                                            public int getHiddenLines() {
                                                return numLines - firstHidden;
                                            }
                                        };
                                    }
                                });
                            }
                            // Scans from the top of the stack and stops at the first frame
                            // matching any listed class and method; a match on the last frame
                            // returns the stack size, so no frame is hidden.
                            private Integer findFirstHiddenStackTrace(List<StackTraceElement> stackTraceLines) {
                                for(int i = 0; i < stackTraceLines.size(); i++) {
                                    StackTraceElement ste = stackTraceLines.get(i);
                                    for(Pair<String,String> p: STACK_TRACE_HIDE_BELOW_METHODS) {
                                        if (ste.getClassName().equals(p.first) && ste.getMethodName().equals(p.second)) {
                                            return i + 1;
                                        }
                                    }
                                }
                                return null;
                            }
                            // Compares the ThreadInfo cumulative blocked time with the snapshot
                            // stored when the current blocking episode was first seen; with no
                            // snapshot or a changed blocked count it stores the new one and
                            // returns null.
                            private Long getBlockedTimeMs(ThreadInfo threadInfo) {
                                if (!THREAD_MX_BEAN.isThreadContentionMonitoringEnabled()) {
                                    return null;
                                }
                                ThreadInfo prevThreadInfo = THREAD_INFO_MAP.get(threadInfo.getThreadId()); 
                                if (prevThreadInfo == null || prevThreadInfo.getBlockedCount() != threadInfo.getBlockedCount()) {
                                    THREAD_INFO_MAP.put(threadInfo.getThreadId(), threadInfo);
                                    return null;
                                } else {
                                    // E.g. a stored blocked time of 100 and a current 350 with
                                    // equal blocked counts gives 250 ms blocked since the episode
                                    // was first seen.
                                    return threadInfo.getBlockedTime() - prevThreadInfo.getBlockedTime();
                                }
                            }
                        });
                    }
                    public int compareTo(ByState o) {
                        return Compare.compareInt(getThreadState().ordinal(), o.getThreadState().ordinal());
                    }
                    // The lower-cased enum name, e.g. WEB_SOCKET_READ gives "web_socket_read".
                    public String getCssClass() {
                        return getThreadState().name().toLowerCase();
                    }
                    public boolean isHiddenByDefault() {
                        return getThreadState().isHiddenByDefault();
                    }
                };
            }
        });
        // Groups are ordered by compareTo, i.e. ThreadState ordinal, before being handed to the
        // template as "byState".
        CollUtils.sorted(byState);
        // The template resource is read again on every render call.
        String template = Common.readResourceToString(ThreadDumpRenderer.class, "threadDump.st");
        return StringTemplateBuilder.t()
                .attr("byState", byState)
                .go(template)
                .toString();
    }

    /**
     * Maps a JVM thread state to a display state, or null for threads with no stack frames or
     * already terminated.
     */
    private static ThreadState getThreadState(ThreadInfo threadInfo) {
        StackTraceElement[] stackTrace = threadInfo.getStackTrace();
        if (stackTrace.length  == 0) {
            return null;       
        }
        switch(threadInfo.getThreadState()) {
            case NEW:
                // NEW threads are shown among the runnable ones.
                return ThreadState.RUNNABLE;
            case RUNNABLE:
                // A RUNNABLE thread whose top frame is a socket read is split by which library is
                // reading: the first frame from the top that is in Jetty's HTTP parser or the
                // PostgreSQL query executor decides; a socket read in neither stays RUNNABLE.
                StackTraceElement current = stackTrace[0];
                if (inMethod(current, "java.net.SocketInputStream", "socketRead0")) {
                    for (StackTraceElement ste: stackTrace) {
                        if (inMethod(ste, "org.mortbay.jetty.HttpParser", "parseNext")) {
                            return ThreadState.WEB_SOCKET_READ;
                        }
                        if (inMethod(ste, "org.postgresql.core.v3.QueryExecutorImpl", "execute")) {
                            return ThreadState.DB_SOCKET_READ;
                        }
                    }
                }
                // Threads parked in native selector waits (kqueue or epoll) are reported as
                // WAITING even though the JVM calls them RUNNABLE.
                if (inMethod(current, "sun.nio.ch.KQueueArrayWrapper", "kevent0")) {
                    return ThreadState.WAITING;
                }
                if (inMethod(current, "sun.nio.ch.EPollArrayWrapper", "epollWait")) {
                    return ThreadState.WAITING;
                }
                return ThreadState.RUNNABLE;
            case BLOCKED:
                return ThreadState.BLOCKED;
            case WAITING:
                return ThreadState.WAITING;
            case TIMED_WAITING:
                return ThreadState.TIMED_WAITING;
            case TERMINATED:
                return null;
            default:
                // Thrown only for a thread state beyond the six handled cases.
                throw new AssertionError();
        }
    }

    /**
     * Exact match on both class and method name; the line number is not checked.
     */
    private static boolean inMethod(StackTraceElement current, String className, String methodName) {
        return current.getClassName().equals(className) && current.getMethodName().equals(methodName);
    }
}
