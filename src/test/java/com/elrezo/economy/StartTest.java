package com.elrezo.economy;

import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StartTest {

    // The start command's example script: the mod loads through its entrypoints, commands answer
    // the console and a player, an unknown command is an error, and stop saves the balances.
    @Test
    void startScriptRunsAndSavesOnStop(@TempDir Path gameDir) throws Exception {
        Host host = Host.start(gameDir);

        // The test setup has no addons, so this is the only line.
        assertEquals(List.of("[console] No addons detected."), host.run("console: /eco addons"));

        List<String> balance = host.run("Alice: /balance");
        // The first command from a name joins that player, so the join line comes in the same
        // output.
        assertTrue(balance.contains("[console] Alice joined the game"), balance::toString);
        assertTrue(balance.stream().anyMatch(l -> l.startsWith("[Alice] Your balance: ")), balance::toString);

        List<String> unknown = host.run("Alice: /nosuchcommand");
        assertTrue(unknown.stream().anyMatch(l -> l.startsWith("[Alice] ERROR Unknown or incomplete command")), unknown::toString);

        class_3222 alice = host.player("Alice");
        host.run("stop");
        Path balances = gameDir.resolve("config/migueleconomymax/data/balances.json");
        assertTrue(Files.exists(balances), "balances are saved on stop");
        // The file must name her id, so it holds the balance she got on joining and is not just an
        // empty file.
        assertTrue(Files.readString(balances).contains(alice.method_5667().toString()));
    }
}
