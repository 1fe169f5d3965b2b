package com.elrezo.economy.economy;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

/** The read side of the ledger: the daily yyyy-MM-dd.jsonl files TransactionLogger writes. */
public class TransactionStore {
    /**
     * Must be set before getRecent is called.
     */
    private Path transactionsDir;

    public void setTransactionsDir(Path transactionsDir) {
        this.transactionsDir = transactionsDir;
    }

    /**
     * The player's newest records, newest first, at most {@code limit}. Days are read from the
     * newest file back and stop once enough are found; a line that does not parse is skipped.
     */
    public List<TransactionRecord> getRecent(UUID playerId, int limit) throws IOException {
        // A limit of 0 or less returns an empty list, after reading only the newest file.
        List<TransactionRecord> result = new ArrayList<>();
        if (!Files.isDirectory(transactionsDir)) {
            return result;
        }
        List<Path> files;
        try (Stream<Path> stream = Files.list(transactionsDir)) {
            // The file names are dates, so sorting by name sorts by day.
            files = stream.filter(path -> path.getFileName().toString().endsWith(".jsonl"))
                .sorted(Comparator.comparing((Path path) -> path.getFileName().toString()).reversed())
                .toList();
        }
        for (Path file : files) {
            // Each day file is read whole into memory, even when only a few lines are needed from
            // it.
            List<String> lines = Files.readAllLines(file);
            // Lines are appended in time order, so the file is read from its end.
            for (int i = lines.size() - 1; i >= 0 && result.size() < limit; i--) {
                try {
                    TransactionRecord record = TransactionRecord.fromJsonObject(JsonParser.parseString(lines.get(i)).getAsJsonObject());
                    if (playerId.equals(record.playerId())) {
                        result.add(record);
                    }
                } catch (RuntimeException e) {
                    // A torn or hand-edited line is left out rather than hiding the rest.
                }
            }
            // Checked after each file, so older days are never opened once the limit is reached.
            if (result.size() >= limit) {
                break;
            }
        }
        return result;
    }
}
