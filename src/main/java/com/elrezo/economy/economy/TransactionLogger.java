/*
 * Appends each TransactionRecord as one JSON line to a file per local date (yyyy-MM-dd.jsonl) in
 * the transactions directory. The writer opens lazily on the first log call and is reopened
 * whenever the date changes. log and close are synchronized because both touch the shared writer
 * and openDate.
 */
package com.elrezo.economy.economy;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class TransactionLogger {
    private Path transactionsDir;
    private BufferedWriter writer;
    private String openDate;

    public void setTransactionsDir(Path transactionsDir) {
        // Closing first means the next log opens a file in the new directory instead of writing
        // through the old writer.
        close();
        this.transactionsDir = transactionsDir;
    }

    /** The day the logger writes to right now — one file a day. */
    private static String todayFileDate() {
        return LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }

    public synchronized void log(TransactionRecord record) throws IOException {
        // Before a directory is set, records are dropped without an error.
        if (transactionsDir == null) {
            return;
        }
        String today = todayFileDate();
        // Rotate to a new file when the date changes.
        if (writer == null || !today.equals(openDate)) {
            close();
            Files.createDirectories(transactionsDir);
            Path logFile = transactionsDir.resolve(today + ".jsonl");
            writer = Files.newBufferedWriter(
                logFile,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            );
            openDate = today;
        }
        writer.write(record.toJsonObject() + "\n");
        // Flushing each line puts the record in the file before log returns.
        writer.flush();
    }

    public synchronized void close() {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            // Closing is best-effort; the ledger must not crash during stop.
            System.err.println("[MiguelEconomy] Failed to close the transaction log: " + e.getMessage());
        }
        // Cleared even if close threw, so the next log reopens the file.
        writer = null;
        openDate = null;
    }
}
