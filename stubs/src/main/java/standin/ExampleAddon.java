// An example of another mod's code, not part of MiguelEconomy: the addon that
// stubs/example-addon/fabric.mod.json declares under the "migueleconomy" entrypoint.
package standin;

import com.electronwill.nightconfig.toml.TomlParser;
import com.elrezo.economy.api.MiguelEconomyAddon;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class ExampleAddon implements MiguelEconomyAddon {

    @Override
    public String id() {
        return "exampleaddon";
    }

    @Override
    public String name() {
        return "Example Addon";
    }

    @Override
    public String version() {
        return "1.0.0";
    }

    /** Reads bonus from addons/exampleaddon.toml, writing the default first when the file is missing. */
    @Override
    public void loadConfig(Path configFile) throws IOException {
        if (Files.notExists(configFile)) Files.writeString(configFile, "bonus = 5\n");
        Object bonus = new TomlParser().parse(Files.readString(configFile)).get("bonus");
        Output.line("[console] Example Addon bonus: " + bonus);
    }
}
