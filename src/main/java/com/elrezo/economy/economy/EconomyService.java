/*
 * Keeps player wallet balances and runs every money operation on them. Each mutator checks the
 * amount and reads the current value through getBalance, which seeds a new player with the
 * configured starting balance. It then changes the in-memory BalanceStore and saves it, putting
 * the old value back if the save throws. Only after a successful save does it append an audit
 * record through logTransaction, which honours the config switch and swallows write errors.
 * initialize must run before the rest so the store, logger and config know their files, and
 * EconomyResult carries success or a failure message back to callers.
 */
package com.elrezo.economy.economy;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class EconomyService {
    /**
     * One instance of each collaborator lives as long as the service; initialize and reload
     * repoint and reload them instead of replacing them, so objects handed out by the getters stay
     * current.
     */
    private final EconomyConfig config = new EconomyConfig();
    private final BalanceStore balanceStore = new BalanceStore();
    private final TransactionLogger transactionLogger = new TransactionLogger();
    private final TransactionStore transactionStore = new TransactionStore();
    /**
     * Null until initialize runs; reload checks it before reloading the config.
     */
    private Path configFile;

    public EconomyConfig getConfig() {
        return config;
    }

    public BalanceStore getBalanceStore() {
        return balanceStore;
    }

    /**
     * Loads the config file from {@code modConfigDir} and the balances from the data
     * directory next to it. Transaction logs live there too and are opened lazily
     * on the first write.
     */
    public void initialize(Path modConfigDir) throws IOException {
        // All paths hang off modConfigDir: config.toml sits beside a data folder holding
        // balances.json and the transactions folder shared by the logger and the store.
        configFile = modConfigDir.resolve("config.toml");
        Path dataDir = modConfigDir.resolve("data");
        Path balancesFile = dataDir.resolve("balances.json");
        Path transactionsDir = dataDir.resolve("transactions");

        // Files are assigned before anything is loaded, and the config loads before the balances
        // because balanceStore.load takes the config.
        balanceStore.setBalancesFile(balancesFile);
        transactionLogger.setTransactionsDir(transactionsDir);
        transactionStore.setTransactionsDir(transactionsDir);

        config.load(configFile);
        balanceStore.load(config);
    }

    public long getBalance(UUID playerId) {
        // A zero from the store may be a real zero or an absent entry, so hasBalance is consulted
        // only then. For a never-stored player with starting balance 100, this returns 100 and
        // records it in memory; nothing is saved here, so the entry reaches disk only with the
        // next save.
        long balance = balanceStore.getBalance(playerId);
        if (balance == 0 && !balanceStore.hasBalance(playerId)) {
            long starting = config.getStartingBalance();
            balanceStore.setBalance(playerId, starting);
            balance = starting;
        }
        return balance;
    }

    /**
     * The balance as the player sees it: a player with no stored balance is shown
     * the starting balance without it being stored.
     */
    public long getDisplayBalance(UUID playerId) {
        // Unlike getBalance, this never writes to the store, so looking at a balance does not
        // create an entry.
        if (!balanceStore.hasBalance(playerId)) {
            return config.getStartingBalance();
        }
        return balanceStore.getBalance(playerId);
    }

    public String formatRawBalance(long amount) {
        // Digits only, with no grouping or symbol: -1500 gives "-1500".
        return Long.toString(amount);
    }

    /** The active {@code [display]} settings, ready to hand to {@link MoneyFormat}. */
    public MoneyFormat.Style moneyStyle() {
        // Built fresh on each call, so a reloaded config takes effect at once.
        return new MoneyFormat.Style(
            config.isMoneyDisplayCompact(),
            config.getMoneyCompactThreshold(),
            config.getMoneyCompactDecimals());
    }

    /**
     * An amount with the configured currency symbol, shown the way
     * {@link MoneyFormat#display(long, MoneyFormat.Style)} says to: every digit
     * below the configured threshold, a K/M/B/T form at or above it.
     */
    public String formatCurrencyBalance(long amount) {
        // With compact display on, a threshold of 1,000,000 and 2 decimals, 1,250,000 becomes the
        // symbol plus "1.25M", while 999,999 becomes the symbol plus "999,999".
        return config.getCurrencySymbol() + MoneyFormat.display(amount, moneyStyle());
    }

    // === Wallet operations ===

    public EconomyResult transfer(UUID from, String fromName, UUID to, String toName, long amount) {
        if (amount < 0) {
            return EconomyResult.fail("Amount cannot be negative.");
        }
        // Zero amounts and self-transfers succeed without reading, changing or saving any balance;
        // pay rejects both before calling here.
        if (amount == 0 || from.equals(to)) {
            return EconomyResult.success();
        }

        // Both reads go through getBalance, so either side without a stored balance is seeded with
        // the starting balance before the funds check.
        long fromBalance = getBalance(from);
        long toBalance = getBalance(to);

        if (fromBalance < amount) {
            return EconomyResult.fail("You do not have enough " + config.getCurrencyName() + ".");
        }

        long newToBalance;
        try {
            // Overflow is tested before anything is written, so this failure leaves both balances
            // untouched; the debit cannot go negative because fromBalance >= amount was checked
            // above.
            newToBalance = Math.addExact(toBalance, amount);
        } catch (ArithmeticException e) {
            return EconomyResult.fail("Target balance would overflow.");
        }
        long newFromBalance = fromBalance - amount;

        // Both sides are set and then written by one save; if it throws, both go back to the
        // values read above, which for a newly seeded player is the starting balance rather than
        // no entry.
        balanceStore.setBalance(from, newFromBalance);
        balanceStore.setBalance(to, newToBalance);
        try {
            balanceStore.save();
        } catch (IOException e) {
            balanceStore.setBalance(from, fromBalance);
            balanceStore.setBalance(to, toBalance);
            return EconomyResult.fail("Failed to save balances.");
        }

        return EconomyResult.success();
    }

    public EconomyResult pay(UUID from, String fromName, UUID to, String toName, long amount) {
        // Stricter than transfer, which treats zero as a successful no-op.
        if (amount < 1) {
            return EconomyResult.fail("Amount must be at least 1.");
        }

        // Intent ("pay yourself"), not a ledger-shape check, so it lives here
        // rather than in transfer(), which silently succeeds for a
        // self-transfer.
        if (from.equals(to)) {
            return EconomyResult.fail("You cannot pay yourself.");
        }

        // Transfer's failure message (insufficient funds, overflow or save failure) is passed
        // through unchanged, and nothing is logged.
        EconomyResult result = transfer(from, fromName, to, toName, amount);
        if (!result.isSuccess()) {
            return result;
        }

        // One id and timestamp are shared by two records, one per side: the payer's carries
        // -amount and the payee's +amount, each with that player's balance after the move. Paying
        // 50 out of 200 logs -50 and 150 for the payer.
        String transactionId = UUID.randomUUID().toString();
        Instant timestamp = Instant.now();
        logTransaction(new TransactionRecord(
            transactionId,
            timestamp,
            TransactionType.PAY,
            from,
            fromName,
            to,
            toName,
            -amount,
            getBalance(from),
            null,
            null,
            0,
            null,
            Map.of()
        ));
        logTransaction(new TransactionRecord(
            transactionId,
            timestamp,
            TransactionType.PAY,
            to,
            toName,
            from,
            fromName,
            amount,
            getBalance(to),
            null,
            null,
            0,
            null,
            Map.of()
        ));

        return EconomyResult.success();
    }

    public EconomyResult give(UUID adminId, String adminName, UUID targetId, String targetName, long amount) {
        if (amount < 1) {
            return EconomyResult.fail("Amount must be at least 1.");
        }

        // Seeds the target first, so giving 10 to a new player with starting balance 100 leaves
        // 110.
        long current = getBalance(targetId);
        long newBalance;
        try {
            // addExact throws instead of wrapping, so Long.MAX_VALUE plus 1 is refused with
            // nothing changed.
            newBalance = Math.addExact(current, amount);
        } catch (ArithmeticException e) {
            return EconomyResult.fail("Balance would overflow. Amount is too large.");
        }
        balanceStore.setBalance(targetId, newBalance);
        try {
            balanceStore.save();
        } catch (IOException e) {
            balanceStore.setBalance(targetId, current);
            return EconomyResult.fail("Failed to save balances.");
        }

        // Written only after the save succeeded, with the admin as the counterparty and the new
        // balance.
        logTransaction(new TransactionRecord(
            null,
            Instant.now(),
            TransactionType.ADMIN_GIVE,
            targetId,
            targetName,
            adminId,
            adminName,
            amount,
            newBalance,
            null,
            null,
            0,
            null,
            Map.of()
        ));
        return EconomyResult.success();
    }

    public EconomyResult take(UUID adminId, String adminName, UUID targetId, String targetName, long amount) {
        if (amount < 1) {
            return EconomyResult.fail("Amount must be at least 1.");
        }

        long current = getBalance(targetId);
        // No partial takes: taking 150 from a balance of 100 fails and leaves 100.
        if (current < amount) {
            return EconomyResult.fail(targetName + " does not have enough " + config.getCurrencyName() + ".");
        }
        long newBalance = current - amount;
        balanceStore.setBalance(targetId, newBalance);
        try {
            balanceStore.save();
        } catch (IOException e) {
            balanceStore.setBalance(targetId, current);
            return EconomyResult.fail("Failed to save balances.");
        }

        logTransaction(new TransactionRecord(
            null,
            Instant.now(),
            TransactionType.ADMIN_TAKE,
            targetId,
            targetName,
            adminId,
            adminName,
            -amount,
            newBalance,
            null,
            null,
            0,
            null,
            Map.of()
        ));
        return EconomyResult.success();
    }

    public EconomyResult set(UUID adminId, String adminName, UUID targetId, String targetName, long amount) {
        // Saves immediately; with save false the change stays in memory until a later save, such
        // as save() or another mutator's save.
        return set(adminId, adminName, targetId, targetName, amount, true);
    }

    public EconomyResult set(UUID adminId, String adminName, UUID targetId, String targetName, long amount, boolean save) {
        // Zero is accepted here, unlike give and take.
        if (amount < 0) {
            return EconomyResult.fail("Balance cannot be negative.");
        }

        // Reads the store directly rather than through getBalance so that setting does not seed an
        // entry first. With starting balance 100 and no entry, setting 250 logs an amount of 150
        // and previous_balance "100".
        boolean hadPreviousBalance = balanceStore.hasBalance(targetId);
        long previousBalance = balanceStore.getBalance(targetId);
        long previousDisplayBalance = hadPreviousBalance ? previousBalance : config.getStartingBalance();
        balanceStore.setBalance(targetId, amount);
        try {
            if (save) {
                balanceStore.save();
            }
        } catch (IOException e) {
            // restoreBalance removes the entry again when there was none, so a failed save leaves
            // the player unstored rather than at 0.
            restoreBalance(targetId, hadPreviousBalance, previousBalance);
            return EconomyResult.fail("Failed to save balances.");
        }

        logTransaction(new TransactionRecord(
            null,
            Instant.now(),
            TransactionType.ADMIN_SET,
            targetId,
            targetName,
            adminId,
            adminName,
            amount - previousDisplayBalance,
            amount,
            null,
            null,
            0,
            null,
            metadata("previous_balance", Long.toString(previousDisplayBalance))
        ));
        return EconomyResult.success();
    }

    public EconomyResult reset(UUID adminId, String adminName, UUID targetId, String targetName) {
        // Same bookkeeping as set with the starting balance as the target; resetting a player with
        // no entry logs an amount of 0 but still stores the starting balance.
        long starting = config.getStartingBalance();
        boolean hadPreviousBalance = balanceStore.hasBalance(targetId);
        long previousBalance = balanceStore.getBalance(targetId);
        long previousDisplayBalance = hadPreviousBalance ? previousBalance : starting;
        balanceStore.setBalance(targetId, starting);
        try {
            balanceStore.save();
        } catch (IOException e) {
            restoreBalance(targetId, hadPreviousBalance, previousBalance);
            return EconomyResult.fail("Failed to save balances.");
        }

        logTransaction(new TransactionRecord(
            null,
            Instant.now(),
            TransactionType.ADMIN_RESET,
            targetId,
            targetName,
            adminId,
            adminName,
            starting - previousDisplayBalance,
            starting,
            null,
            null,
            0,
            null,
            metadata("previous_balance", Long.toString(previousDisplayBalance))
        ));
        return EconomyResult.success();
    }

    public EconomyResult withdraw(UUID playerId, String playerName, long amount) {
        // Zero passes both checks and still triggers a save, with the balance unchanged.
        if (amount < 0) {
            return EconomyResult.fail("Amount cannot be negative.");
        }

        long current = getBalance(playerId);
        // The balance is never driven below zero here: withdrawing 30 from 30 leaves 0, and
        // withdrawing 31 fails.
        if (amount > 0 && current < amount) {
            return EconomyResult.fail("Insufficient " + config.getCurrencyName() + ".");
        }
        long newBalance = current - amount;
        balanceStore.setBalance(playerId, newBalance);
        try {
            balanceStore.save();
        } catch (IOException e) {
            balanceStore.setBalance(playerId, current);
            return EconomyResult.fail("Failed to save balances.");
        }

        // No log call here: withdraw/deposit are generic balance moves that callers
        // log for themselves (shop trades via logShopTransaction, for instance).
        // Logging directly would double-record every caller.
        return EconomyResult.success();
    }

    public EconomyResult deposit(UUID playerId, String playerName, long amount) {
        if (amount < 0) {
            return EconomyResult.fail("Amount cannot be negative.");
        }

        long current = getBalance(playerId);
        long newBalance;
        try {
            // Overflow is checked before the store is touched, as in give.
            newBalance = Math.addExact(current, amount);
        } catch (ArithmeticException e) {
            return EconomyResult.fail("Balance would overflow. Amount is too large.");
        }
        balanceStore.setBalance(playerId, newBalance);
        try {
            balanceStore.save();
        } catch (IOException e) {
            balanceStore.setBalance(playerId, current);
            return EconomyResult.fail("Failed to save balances.");
        }

        // No log call here, for the same reason withdraw() has none.
        return EconomyResult.success();
    }

    /** Records one completed shop trade; the caller has already moved the money. */
    public void logShopTransaction(UUID playerId, String playerName,
                                   String categoryId, String itemId, String itemName,
                                   int quantity, long priceAmount, TransactionType type) {
        // SHOP_BUY is recorded as money leaving the wallet (-price) and every other type as money
        // arriving (+price); the balance field is read now, after the caller's move, and a blank
        // category is dropped from the metadata.
        long amount = type == TransactionType.SHOP_BUY ? -priceAmount : priceAmount;
        logTransaction(new TransactionRecord(
            null, Instant.now(), type,
            playerId, playerName,
            null, null,
            amount,
            getBalance(playerId),
            itemId, itemName, quantity,
            null,
            metadata(
                "category", categoryId,
                "price", Long.toString(priceAmount)
            )
        ));
    }

    /** Records the tax taken when an order is created; the caller has already moved the money. */
    public void logOrderCreationTax(UUID playerId, String playerName,
                                    String orderId, String itemId, String itemName,
                                    int quantity, long pricePerItem, int taxPercent,
                                    long taxAmount) {
        // The tax is always recorded as a debit; quantity and order id have their own fields,
        // while price per item and percent go into metadata as strings.
        logTransaction(new TransactionRecord(
            null, Instant.now(), TransactionType.ORDER_CREATION_TAX,
            playerId, playerName,
            null, null,
            -taxAmount,
            getBalance(playerId),
            itemId, itemName, quantity,
            orderId,
            metadata(
                "price_per_item", Long.toString(pricePerItem),
                "percent", Integer.toString(taxPercent)
            )
        ));
    }

    /** Deposits a money item's value into the player's wallet. */
    public EconomyResult redeemMoneyItem(UUID playerId, String playerName, long value) {
        // Zero is accepted and is still saved and logged.
        if (value < 0) {
            return EconomyResult.fail("Amount cannot be negative.");
        }
        long current = getBalance(playerId);
        long newBalance;
        try {
            newBalance = Math.addExact(current, value);
        } catch (ArithmeticException e) {
            return EconomyResult.fail("Balance would overflow. Amount is too large.");
        }
        balanceStore.setBalance(playerId, newBalance);
        try {
            balanceStore.save();
        } catch (IOException e) {
            balanceStore.setBalance(playerId, current);
            return EconomyResult.fail("Failed to save balances.");
        }
        // Logged only after the save succeeds; a failed log write leaves the deposit in place.
        logTransaction(new TransactionRecord(
            null, Instant.now(), TransactionType.MONEY_REDEEM,
            playerId, playerName,
            null, null,
            value,
            newBalance,
            null, null, 0,
            null,
            Map.of()
        ), "[MiguelEconomy] Failed to log money item redeem: ");
        // Write failures are printed under a prefix of their own.
        return EconomyResult.success();
    }

    /**
     * Confiscates a fraction of the player's balance on death, using the
     * configured {@code death_penalty} percentage. Returns the amount taken, or
     * 0 if the penalty is disabled, comes to nothing, or could not be withdrawn.
     */
    public long applyDeathPenalty(UUID playerId, String playerName) {
        int percent = config.getDeathPenalty();
        // Zero or a negative percent turns the penalty off.
        if (percent <= 0) {
            return 0;
        }
        long current = getBalance(playerId);
        // Splits the balance into hundreds and a remainder so the whole balance is never
        // multiplied by the percent at once; the result matches current*percent/100 truncated.
        // With 1,234 at 10 percent: 12*10 + 34*10/100 = 120 + 3 = 123.
        long penalty = (current / 100L) * percent + (current % 100L) * percent / 100L;
        // Small balances can round to nothing: 9 at 10 percent gives 0*10 + 90/100 = 0, so nothing
        // is taken.
        if (penalty <= 0) {
            return 0;
        }
        // withdraw saves but does not log, so the DEATH_PENALTY record below is the only ledger
        // entry; a failed withdraw, such as a save error, reports 0.
        EconomyResult result = withdraw(playerId, playerName, penalty);
        if (!result.isSuccess()) {
            return 0;
        }
        logTransaction(new TransactionRecord(
            null, Instant.now(), TransactionType.DEATH_PENALTY,
            playerId, playerName,
            null, null,
            -penalty,
            getBalance(playerId),
            null, null, 0, null,
            metadata("percent", Integer.toString(percent))
        ));
        return penalty;
    }

    // === Multi-step orchestration support ===

    public TransactionLogger getTransactionLogger() {
        return transactionLogger;
    }

    public TransactionStore getTransactionStore() {
        return transactionStore;
    }

    /**
     * Compensating counter-operation for multi-step operations: undoes one step
     * of a sequence that has already moved money. A failure here means the
     * ledger is inconsistent and a staff {@code /eco set} is needed, so it logs
     * loudly and returns false rather than throwing.
     *
     * @param giveBack true to re-deposit (undoing a debit), false to re-withdraw
     *                 (undoing a credit).
     */
    public boolean compensate(UUID playerId, String playerName, long amount, boolean giveBack, String reason) {
        // Reuses deposit and withdraw, so the counter-move is saved at once and, like them, adds
        // no ledger record; reclaiming more than the player now holds fails withdraw's funds check
        // and takes the error path.
        EconomyResult result = giveBack
            ? deposit(playerId, playerName, amount)
            : withdraw(playerId, playerName, amount);
        if (result.isSuccess()) {
            return true;
        }
        System.err.println("[MiguelEconomy] BALANCE INCONSISTENCY: failed to "
            + (giveBack ? "refund " : "reclaim ") + amount + " " + config.getCurrencyName()
            + (giveBack ? " to " : " from ") + playerName + " (" + playerId
            + ") while undoing " + reason + ": " + result.getMessage()
            + ". This balance needs a manual /eco set.");
        return false;
    }

    // === Logging ===

    /** Audit logging for balance changes; never rolls back an already-saved change. */
    public void logTransaction(TransactionRecord record) {
        // The default prefix is non-null, so failures through this overload are always printed.
        logTransaction(record, "[MiguelEconomy] Failed to log transaction: ");
    }

    private void logTransaction(TransactionRecord record, String errorPrefix) {
        // With logging off the record is dropped before the logger is touched, so no file is
        // opened.
        if (!config.isTransactionLoggingEnabled()) {
            return;
        }
        try {
            transactionLogger.log(record);
        } catch (IOException e) {
            if (errorPrefix != null) {
                System.err.println(errorPrefix + e.getMessage());
            }
        }
    }

    // === Lifecycle ===

    /** Reloads the config and the balance store. */
    public void reload() throws IOException {
        // Before initialize has set configFile, only the balances are reloaded, using the current
        // config.
        if (configFile != null) {
            config.load(configFile);
        }
        balanceStore.load(config);
    }

    public void shutdown() {
        // save reports its own errors instead of throwing, so the logger is closed even when the
        // balance save fails.
        save();
        transactionLogger.close();
    }

    /** Best-effort save; shutdown and recoverable failures must not crash the server. */
    public void save() {
        try {
            balanceStore.save();
        } catch (IOException e) {
            System.err.println("[MiguelEconomy] Failed to save balances: " + e.getMessage());
        }
    }

    private void restoreBalance(UUID playerId, boolean hadPreviousBalance, long previousBalance) {
        // Removing the entry, rather than writing 0, keeps a player who was never stored at the
        // starting balance on the next read.
        if (hadPreviousBalance) {
            balanceStore.setBalance(playerId, previousBalance);
        } else {
            balanceStore.removeBalance(playerId);
        }
    }

    private static Map<String, String> metadata(String... values) {
        // Arguments are key/value pairs: a pair with a null or blank side is dropped and an odd
        // trailing key is ignored, so metadata("category", null, "price", "5") gives {price=5}. No
        // arguments returns Map.of(); otherwise the LinkedHashMap keeps insertion order.
        if (values.length == 0) {
            return Map.of();
        }
        Map<String, String> metadata = new LinkedHashMap<>();
        for (int i = 0; i + 1 < values.length; i += 2) {
            if (values[i] != null && !values[i].isBlank()
                && values[i + 1] != null && !values[i + 1].isBlank()) {
                metadata.put(values[i], values[i + 1]);
            }
        }
        return metadata;
    }

    /**
     * Immutable outcome of a mutator; the message is null on success and a chat-ready sentence on
     * failure.
     */
    public static class EconomyResult {
        private final boolean success;
        private final String message;

        private EconomyResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }

        public static EconomyResult success() {
            return new EconomyResult(true, null);
        }

        public static EconomyResult fail(String message) {
            return new EconomyResult(false, message);
        }

        public boolean isSuccess() {
            return success;
        }

        public String getMessage() {
            return message;
        }
    }
}
