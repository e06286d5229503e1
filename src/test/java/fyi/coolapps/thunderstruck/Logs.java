/*
 * Collects the raw message of each record sent to its own anonymous logger, in order, so tests can
 * pass that logger in and search all().
 */
package fyi.coolapps.thunderstruck;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Test helper: a logger that keeps its messages. */
final class Logs extends Handler {
    final List<String> lines = new ArrayList<>();
    final Logger log = Logger.getAnonymousLogger();

    Logs() {
        // Keeps records off the root logger's console handler.
        log.setUseParentHandlers(false);
        log.addHandler(this);
    }

    String all() {
        return String.join("\n", lines);
    }

    @Override
    public void publish(LogRecord record) {
        lines.add(record.getMessage());
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
