/*
 * Sends log calls to a single background worker thread instead of writing them on the caller's
 * thread. Each logger method wraps its work in a LogTask, which records the calling thread name
 * and time when it is created. The worker later formats the text and writes it to several sinks
 * supplied by the subclass's abstract getters. The constructor installs three Logger facades in
 * static fields, and setInstance must then be called to publish the instance and start the worker.
 * flushNamed, flushSimple and rotateAll drain pending tasks before they touch the sinks, so queued
 * messages are written first.
 */
package utils;

import control.Control;
import text.Logger;

public abstract class AsyncLogger extends WorkerThreadBase {
  public static AsyncLogger instance;
  public static Logger primaryLogger;
  public static Logger secondaryLogger;
  public static Logger optionalLogger;

  /**
   * Inner, not static, so each facade enqueues onto the AsyncLogger that created it; writes to the
   * console and file sinks, and debug text goes out unformatted and without a timestamp.
   */
  public class TwoWayLogger extends LogAdapter {
    @Override
    public void debug(final String message) {
      enqueue(new LogTask() {
        @Override
        public void run() {
          getConsoleLogger().logInfo(message);
          getFileLogger().logInfo(message);
        }
      });
    }

    @Override
    public void err(final String message, final Throwable throwable) {
      enqueue(new LogTask() {
        @Override
        public void run() {
          // The message wins unless it is null and a throwable exists; e.g. err(null, e) where e's
          // message is "boom", on thread "main", becomes "ERR [main]: boom".
          String msg = throwable == null || message != null
              ? message : throwable.getMessage();
          String returnString = formatMessage("ERR ", msg, threadName);

          // Both sinks get the same formatted string and the task's creation time, not the time
          // the worker runs it.
          getConsoleLogger().logErrorWithTiming(returnString, throwable, timestamp);
          getFileLogger().logErrorWithTiming(returnString, throwable, timestamp);
        }
      });
    }

    @Override
    public void log(final String message, final boolean isDebugLog) {
      enqueue(new LogTask() {
        @Override
        public void run() {
          String returnString = formatMessage(null, message, threadName);

          getConsoleLogger().logWithFlagAndTiming(returnString, isDebugLog, timestamp);
          getFileLogger().logWithFlagAndTiming(returnString, isDebugLog, timestamp);
        }
      });
    }

    @Override
    public void warning(final String message) {
      enqueue(new LogTask() {
        @Override
        public void run() {
          String returnString = formatMessage("WARN ", message, threadName);

          getConsoleLogger().logTiming(returnString, timestamp);
          getFileLogger().logTiming(returnString, timestamp);
        }
      });
    }
  }

  /**
   * Same as TwoWayLogger but every call also goes to the extra sink, so one message is written
   * three times from one task.
   */
  public class ThreeWayLogger extends LogAdapter {
    @Override
    public void debug(final String message) {
      enqueue(new LogTask() {
        @Override
        public void run() {
          getConsoleLogger().logInfo(message);
          getFileLogger().logInfo(message);
          getExtraLogger().logInfo(message);
        }
      });
    }

    @Override
    public void err(final String message, final Throwable throwable) {
      enqueue(new LogTask() {
        @Override
        public void run() {
          String msg = throwable == null || message != null
              ? message : throwable.getMessage();
          String returnString = formatMessage("ERR ", msg, threadName);

          getConsoleLogger().logErrorWithTiming(returnString, throwable, timestamp);
          getFileLogger().logErrorWithTiming(returnString, throwable, timestamp);
          getExtraLogger().logErrorWithTiming(returnString, throwable, timestamp);
        }
      });
    }

    @Override
    public void log(final String message, final boolean isDebugLog) {
      enqueue(new LogTask() {
        @Override
        public void run() {
          String returnString = formatMessage(null, message, threadName);

          getConsoleLogger().logWithFlagAndTiming(returnString, isDebugLog, timestamp);
          getFileLogger().logWithFlagAndTiming(returnString, isDebugLog, timestamp);
          getExtraLogger().logWithFlagAndTiming(returnString, isDebugLog, timestamp);
        }
      });
    }

    @Override
    public void warning(final String message) {
      enqueue(new LogTask() {
        @Override
        public void run() {
          String returnString = formatMessage("WARN ", message, threadName);

          getConsoleLogger().logTiming(returnString, timestamp);
          getFileLogger().logTiming(returnString, timestamp);
          getExtraLogger().logTiming(returnString, timestamp);
        }
      });
    }
  }

  /**
   * Pairs the console with the debug sink, but errors go only to the debug sink and never reach
   * the console.
   */
  public class MixedLogger extends LogAdapter {
    @Override
    public void debug(final String message) {
      enqueue(new LogTask() {
        @Override
        public void run() {
          getConsoleLogger().logInfo(message);
          getDebugLogger().logInfo(message);
        }
      });
    }

    @Override
    public void err(final String message, final Throwable throwable) {
      enqueue(new LogTask() {
        @Override
        public void run() {
          String msg = throwable == null || message != null
              ? message : throwable.getMessage();
          String returnString = formatMessage("ERR ", msg, threadName);

          getDebugLogger().logErrorWithTiming(returnString, throwable, timestamp);
        }
      });
    }

    @Override
    public void log(final String message, final boolean isDebugLog) {
      enqueue(new LogTask() {
        @Override
        public void run() {
          String returnString = formatMessage(null, message, threadName);

          getConsoleLogger().logWithFlagAndTiming(returnString, isDebugLog, timestamp);
          getDebugLogger().logWithFlagAndTiming(returnString, isDebugLog, timestamp);
        }
      });
    }

    @Override
    public void warning(final String message) {
      enqueue(new LogTask() {
        @Override
        public void run() {
          String returnString = formatMessage("WARN ", message, threadName);

          getConsoleLogger().logTiming(returnString, timestamp);
          getDebugLogger().logTiming(returnString, timestamp);
        }
      });
    }
  }

  /**
   * The one-argument forms forward to the abstract two-argument ones, so subclasses only implement
   * debug, err(message, throwable), log(message, flag) and warning.
   */
  public abstract class LogAdapter implements Logger {
    @Override
    public void err(String message) {
      err(message, null);
    }

    @Override
    public void err(Exception t) {
      // Passing a null message makes the err task fall back to the exception's own message.
      err(null, t);
    }

    @Override
    public boolean extLogEnabled() {
      return getConsoleLogger().isEnabled();
    }

    @Override
    public String getErrorDetails(Throwable throwable) {
      return describe(throwable);
    }

    @Override
    public void log(String message) {
      log(message, false);
    }

    @Override
    public boolean logAll() {
      return Control.isGlobalPaused();
    }
  }

  // Captures the calling thread and time when the task is created, not when it runs.
  public abstract static class LogTask implements Runnable {
    public final String threadName = Thread.currentThread().getName();
    public final long timestamp = System.currentTimeMillis();
  }

  public static String describe(Throwable throwable) {
    String message = throwable.getMessage();
    String clazz = throwable.getClass().getName();

    return StringHelper.concat3(message, ", class: ", clazz);
  }

  // Builds "<type>[<thread>]: <message>".
  public static String formatMessage(String messageType, String message, String threadName) {
    // E.g. ("WARN ", "disk low", "main") gives "WARN [main]: disk low"; a null type gives "[main]:
    // disk low", and a null message is appended as "null".
    String returnString = messageType != null ? new StringBuilder(messageType).toString() : "";
    returnString = returnString + '[' + threadName + "]: " + message;

    return returnString;
  }

  public static Logger getOptionalLogger() {
    return optionalLogger;
  }

  public static Logger getPrimaryLogger() {
    return primaryLogger;
  }

  public static Logger getSecondaryLogger() {
    return secondaryLogger;
  }

  /**
   * The worker thread is only created here; nothing is logged until setInstance starts it, though
   * tasks already queue up.
   */
  public AsyncLogger() {
    super(" LogThread");
    // These static fields are replaced each time an instance is built, so the last one constructed
    // wins.
    secondaryLogger = new TwoWayLogger();
    primaryLogger = new ThreeWayLogger();
    // isDebugMode runs during construction, so a subclass override sees its own fields not yet
    // initialized.
    optionalLogger = isDebugMode() ? new MixedLogger() : null;
  }

  public static AsyncLogger getInstance() {
    return instance;
  }

  public static void setInstance(AsyncLogger instance) {
    AsyncLogger.instance = instance;
    instance.start();
  }

  /**
   * Takes the queue lock, then the worker lock, the same order as flushSimple and rotateAll, so
   * the worker cannot run a batch while pending tasks are drained and the thread name is written.
   */
  public void flushNamed() {
    String currentThread = Thread.currentThread().getName();

    synchronized (getQueueLock()) {
      synchronized (getLockObject()) {
        flush();
        // The calling thread's name is written as a warning to the extra sink and, if present, the
        // debug sink, after every earlier task has run.
        getExtraLogger().logWarning(currentThread);
        LogSink debugLog = getDebugLogger();

        if (debugLog != null) {
          debugLog.logWarning(currentThread);
        }
      }
    }
  }

  public void flushSimple() {
    String currentThread = Thread.currentThread().getName();

    synchronized (getQueueLock()) {
      synchronized (getLockObject()) {
        flush();
        getFileLogger().logWarning(currentThread);
      }
    }
  }

  /**
   * Only interrupts the worker; queued tasks are not drained first, and calling it while instance
   * is null throws.
   */
  public static void shutdown() {
    instance.interruptThread();
    instance = null;
  }

  public abstract boolean shouldLog(TarWriter activity);

  /**
   * Calls start on every sink; the debug sink is optional because it may be absent.
   */
  public void closeAll() {
    getConsoleLogger().start();
    getFileLogger().start();
    getExtraLogger().start();
    LogSink debugLog = getDebugLogger();

    if (debugLog != null) {
      debugLog.start();
    }
  }

  /**
   * Drains the queue, then stops the file, extra and debug sinks; the console sink stays as it is.
   */
  public void rotateAll() {
    synchronized (getQueueLock()) {
      synchronized (getLockObject()) {
        flush();
        getFileLogger().stop();
        getExtraLogger().stop();
        LogSink debugLog = getDebugLogger();

        if (debugLog != null) {
          debugLog.stop();
        }
      }
    }
  }

  public abstract LogSink getExtraLogger();

  public abstract LogSink getDebugLogger();
  public abstract LogSink getConsoleLogger();
  public abstract LogSink getFileLogger();
  public abstract boolean isDebugMode();
}
