// The host example: stands in for the game around the mod. Starts the mod like Fabric Loader does,
// then runs script lines (players' commands, payloads, items, blocks, ticks, screen input) and
// collects what players and the console receive.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_437;
import net.minecraft.class_7923;
import net.minecraft.class_8710;
import net.minecraft.server.MinecraftServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.RecordComponent;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class Host {
    private static final Pattern COMMAND_LINE = Pattern.compile("^(\\w+):\\s*/(.*)$");

    private final MinecraftServer server;
    private final Path modRoot;
    private boolean stopped;
    private double mouseX = 240;
    private double mouseY = 135;

    private Host(MinecraftServer server, Path modRoot) {
        this.server = server;
        this.modRoot = modRoot;
    }

    /** Starts a fresh game in gameDir (config in gameDir/config) with the mod loaded and the server started. */
    public static Host start(Path gameDir) {
        return start(gameDir, false);
    }

    static Host start(Path gameDir, boolean echo) {
        Output.reset(echo);
        // Every stand-in registry and event is static, as in the game: start from a clean slate.
        Event.clearAll();
        PayloadTypes.resetAll();
        ServerPlayNetworking.resetAll();
        ClientPlayNetworking.resetAll();
        class_7923.resetToVanilla();
        class_310.method_1551().field_1755 = null;
        class_437.shiftHeld = false;
        FtbChunks.INSTANCE.clear();
        xaero.pac.common.server.api.OpenPACServerAPI.CLAIMS.clear();
        Loader.INSTANCE.reset(gameDir);
        Path modRoot;
        JsonObject mod;
        try {
            Files.createDirectories(FabricLoader.getInstance().getConfigDir());
            // fabric.mod.json sits at the top of the mod's own files (target/classes).
            modRoot = Path.of(Host.class.getResource("/fabric.mod.json").toURI()).getParent();
            mod = addMod(modRoot);
            // Other mods: each folder named in standin.modfolders (comma-separated) holds a fabric.mod.json
            // whose classes are on the classpath.
            for (String folder : System.getProperty("standin.modfolders", "").split(",")) {
                if (!folder.isEmpty()) addMod(Path.of(folder));
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot start the game in " + gameDir, e);
        }
        Host host = new Host(new MinecraftServer(gameDir), modRoot);
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        // Each entry must be a plain class name with a no-argument constructor, and a missing main
        // or client list throws here; Fabric Loader also accepts adapter objects and Class::member
        // references, and it treats a missing list as empty.
        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) instantiate(name.getAsString())).onInitialize();
        }
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) instantiate(name.getAsString())).onInitializeClient();
        }
        // Commands are registered once, before SERVER_STARTED, while Fabric fires this callback
        // each time the game builds a command manager.
        CommandRegistrationCallback.EVENT.invoker().register(host.server.method_3734().newDispatcher(),
                new net.minecraft.class_7157() { }, class_2170.class_5364.field_25421);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(host.server);
        Output.drain();
        return host;
    }

    public MinecraftServer server() {
        return server;
    }

    /** The named player, who joins first if not online; the local client plays as the first to join. */
    public class_3222 player(String name) {
        class_3222 online = server.method_3760().method_14566(name);
        if (online != null) return online;
        // A join here fires no connection event, unlike a real join, which fires Fabric's
        // ServerPlayConnectionEvents.JOIN.
        class_3222 player = server.join(name);
        player.method_5814(0.5, 64.0, 0.5);
        ClientPlayNetworking.bind(player);
        Output.line("[console] " + name + " joined the game");
        return player;
    }

    /** Fires SERVER_STOPPING (the mod saves its data), once. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        Output.line("[console] Stopping the server");
        // Only SERVER_STOPPING fires here, while the game follows it with SERVER_STOPPED.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }

    /** Runs one script line and returns the output lines produced since the previous line. */
    public List<String> run(String line) {
        try {
            runLine(line.strip());
            server.runTasks();
        } catch (ScriptError e) {
            Output.line("[console] ERROR " + e.getMessage());
        } catch (NumberFormatException e) {
            Output.line("[console] ERROR Not a number: " + e.getMessage());
        } catch (RuntimeException | IOException | ReflectiveOperationException e) {
            Output.line("[console] ERROR " + e);
            e.printStackTrace();
        }
        return Output.drain();
    }

    private void runLine(String line) throws IOException, ReflectiveOperationException {
        if (line.isEmpty() || line.startsWith("#")) return;
        Matcher m = COMMAND_LINE.matcher(line);
        if (m.matches()) {
            class_2168 source = m.group(1).equals("console") ? server.method_3739() : class_2168.of(player(m.group(1)));
            server.method_3734().method_44252(source, m.group(2));
            return;
        }
        List<String> a = split(line);
        String verb = a.get(0);
        switch (verb) {
            case "op" -> {
                need(a, 2, "op <Name>");
                player(a.get(1)).setPermissionLevel(4);
                Output.line("[console] Made " + a.get(1) + " a server operator");
            }
            case "give" -> {
                need(a, 4, "give <Name> <item> <count>");
                class_3222 p = player(a.get(1));
                class_1792 item = lookup(class_7923.field_41178, a.get(2), "item");
                int count = Integer.parseInt(a.get(3));
                class_1799 stack = new class_1799(item, count);
                // Items that do not fit stay in the stack and are only reported, while the game's
                // /give drops them as an item entity.
                p.method_31548().method_7394(stack);
                Output.line("[console] Gave " + (count - stack.method_7947()) + " " + item + " to " + a.get(1)
                        + (stack.method_7960() ? "" : " (" + stack.method_7947() + " did not fit)"));
            }
            case "hold" -> {
                need(a, 3, "hold <Name> <slot>");
                class_3222 p = player(a.get(1));
                int slot = Integer.parseInt(a.get(2));
                if (slot < 0 || slot > 8) throw new ScriptError("Hotbar slot must be 0-8");
                p.method_31548().field_7545 = slot;
                Output.line("[console] " + a.get(1) + " holds " + p.method_6047());
            }
            case "offhand" -> {
                need(a, 2, "offhand <Name>");
                class_1661 inv = player(a.get(1)).method_31548();
                class_1799 held = inv.method_7391();
                inv.field_7547.set(inv.field_7545, inv.field_7544.get(0));
                inv.field_7544.set(0, held);
                Output.line("[console] " + a.get(1) + " holds " + inv.method_7391() + ", and " + held + " in the offhand");
            }
            case "send" -> {
                need(a, 3, "send <Name> <PayloadRecordName> <args...>");
                class_3222 p = player(a.get(1));
                class_8710 payload = buildPayload(findPayloadClass(a.get(2)), a.subList(3, a.size()));
                class_8710 copy = PayloadTypes.C2S.roundTrip(payload);
                if (!ServerPlayNetworking.receive(p, copy)) Output.line("[console] ERROR No server receiver for " + a.get(2));
            }
            case "use" -> {
                if (a.size() == 2) {
                    // use <Name>: the held item is used (a right click at the air)
                    class_3222 p = player(a.get(1));
                    // Calls the item's use method directly, so Fabric's UseItemCallback does not
                    // fire as it would in the game.
                    class_1269 result = p.method_6047().method_7909().method_7836(p.method_37908(), p, class_1268.field_5808);
                    if (result == class_1269.field_5811) Output.line("[console] " + a.get(1) + " used " + p.method_6047() + ": nothing happened");
                    return;
                }
                need(a, 3, "use <Name> <entity uuid>");
                class_3222 p = player(a.get(1));
                class_1297 entity = entity(a.get(2));
                class_1269 result = UseEntityCallback.EVENT.invoker().interact(p, p.method_37908(), class_1268.field_5808, entity, new class_3966());
                // When every listener passes, nothing more happens here, while the game then lets
                // the entity handle the interaction itself.
                if (result == class_1269.field_5811) Output.line("[console] " + a.get(1) + " used " + entity.method_5477().getString() + ": nothing happened");
            }
            case "hurt" -> {
                need(a, 2, "hurt <entity uuid>");
                class_1297 entity = entity(a.get(1));
                if (!(entity instanceof class_1309 living)) throw new ScriptError("Not a living entity: " + a.get(1));
                // A hit takes exactly 1 health, with no armor, effects or death handling, unlike
                // the game's damage.
                if (ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(living, new class_1282(), 1.0F)) {
                    living.method_6033(living.method_6032() - 1.0F);
                    Output.line("[console] " + living.method_5477().getString() + " was hurt (health " + living.method_6032() + ")");
                } else {
                    Output.line("[console] " + living.method_5477().getString() + " took no damage");
                }
            }
            case "die" -> {
                need(a, 2, "die <Name>");
                class_3222 p = player(a.get(1));
                // Only AFTER_DEATH fires here, without ALLOW_DEATH, drops or a respawn, and health
                // goes back to 20 at once.
                p.method_6033(0.0F);
                Output.line("[console] " + a.get(1) + " died");
                ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(p, new class_1282());
                p.method_6033(20.0F);
            }
            case "place" -> {
                need(a, 6, "place <Name> <block> <x> <y> <z>");
                class_3222 p = player(a.get(1));
                class_2248 block = lookup(class_7923.field_41175, a.get(2), "block");
                class_2338 pos = pos(a, 3);
                class_2680 state = block.method_9564();
                class_3218 world = server.method_30002();
                world.method_8501(pos, state);
                class_1799 held = p.method_6047();
                // With an empty hand, a new stack of the block's item is passed to the placement
                // hook, so placing works without holding the block, unlike the game.
                block.method_9567(world, pos, state, p, held.method_7960() ? new class_1799(block.method_8389()) : held);
                Output.line("[console] " + a.get(1) + " placed " + a.get(2) + " at " + xyz(pos));
            }
            case "useblock" -> {
                need(a, 5, "useblock <Name> <x> <y> <z>");
                class_3222 p = player(a.get(1));
                class_2338 pos = pos(a, 2);
                class_3218 world = server.method_30002();
                class_2680 state = world.method_8320(pos);
                // Calls the block's use hook directly, without Fabric's UseBlockCallback or the
                // held item's use on the block.
                class_1269 result = state.method_26204().use(state, world, pos, p, new class_3965());
                if (result == class_1269.field_5811) Output.line("[console] " + a.get(1) + " used the block at " + xyz(pos) + ": nothing happened");
            }
            case "insert" -> {
                need(a, 6, "insert <x> <y> <z> <item> <count>");
                class_2338 pos = pos(a, 1);
                class_2586 be = server.method_30002().method_8321(pos);
                if (!(be instanceof class_1263 inventory)) throw new ScriptError("No inventory at " + xyz(pos));
                class_1792 item = lookup(class_7923.field_41178, a.get(4), "item");
                int count = Integer.parseInt(a.get(5));
                int left = class_1661.fill(inventory.method_5439(), inventory::method_5438, inventory::method_5447, new class_1799(item, count));
                inventory.method_5431();
                Output.line("[console] Inserted " + (count - left) + " " + item + " at " + xyz(pos)
                        + (left > 0 ? " (" + left + " did not fit)" : ""));
            }
            case "tick" -> {
                int n = a.size() > 1 ? Integer.parseInt(a.get(1)) : 1;
                for (int i = 0; i < n; i++) tick();
            }
            case "click", "shiftclick" -> {
                need(a, 3, verb + " <x> <y>");
                class_437 screen = screen();
                mouseX = Double.parseDouble(a.get(1));
                mouseY = Double.parseDouble(a.get(2));
                class_437.shiftHeld = verb.equals("shiftclick");
                try {
                    screen.method_25402(mouseX, mouseY, 0);
                } finally {
                    class_437.shiftHeld = false;
                }
            }
            case "key" -> {
                need(a, 2, "key <code>");
                screen().method_25404(Integer.parseInt(a.get(1)), 0, 0);
            }
            case "type" -> {
                String text = line.substring(line.indexOf(' ') + 1);
                class_437 screen = screen();
                for (char c : text.toCharArray()) screen.method_25400(c, 0);
            }
            case "scroll" -> {
                need(a, 2, "scroll <dy>");
                screen().method_25401(mouseX, mouseY, 0.0, Double.parseDouble(a.get(1)));
            }
            case "screen" -> {
                need(a, 2, "screen <file.png>");
                class_437 screen = screen();
                BufferedImage image = new BufferedImage(class_310.GUI_WIDTH, class_310.GUI_HEIGHT, BufferedImage.TYPE_INT_ARGB);
                class_332 context = new class_332(image);
                screen.method_25394(context, (int) mouseX, (int) mouseY, 0.0F);
                Path file = Path.of(a.get(1));
                if (file.toAbsolutePath().getParent() != null) Files.createDirectories(file.toAbsolutePath().getParent());
                ImageIO.write(image, "png", file.toFile());
                for (String text : context.drawnText()) Output.line("[screen] " + text);
            }
            case "wait" -> {
                need(a, 2, "wait <ms>");
                try {
                    Thread.sleep(Long.parseLong(a.get(1)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            case "claim" -> {
                // claim <ftb|opac> <Name> <chunks>: the player claims chunks in a stand-in claim mod
                need(a, 4, "claim <ftb|opac> <Name> <chunks>");
                UUID owner = player(a.get(2)).method_5667();
                int chunks = Integer.parseInt(a.get(3));
                if (a.get(1).equals("opac")) {
                    xaero.pac.common.server.api.OpenPACServerAPI.CLAIMS.merge(owner, chunks, Integer::sum);
                } else {
                    FtbChunks.INSTANCE.claim(new FtbChunks.FtbTeam(owner, owner, false, true), chunks);
                }
                Output.line("[console] " + a.get(2) + " claimed " + chunks + " chunk(s) in " + a.get(1));
            }
            case "stop" -> stop();
            default -> Output.line("[console] ERROR Unknown script line: " + line);
        }
    }

    /** A mistake in a script line: reported as one error line, without a stack trace. */
    private static final class ScriptError extends RuntimeException {
        ScriptError(String message) {
            super(message);
        }
    }

    /** One server tick: block entities tick, then END_SERVER_TICK fires. */
    private void tick() {
        // Tasks run before the world ticks, and START_SERVER_TICK is not fired here; only
        // END_SERVER_TICK is.
        server.runTasks();
        server.tickWorld();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    private class_437 screen() {
        class_437 screen = class_310.method_1551().field_1755;
        if (screen == null) throw new ScriptError("No screen is open");
        return screen;
    }

    // An entity by its uuid, or by its name (scripts cannot know the uuid of a freshly spawned one).
    private class_1297 entity(String uuidOrName) {
        for (class_1297 entity : server.method_30002().method_27909()) {
            if (entity.method_5667().toString().equals(uuidOrName) || entity.method_5477().getString().equals(uuidOrName)) return entity;
        }
        throw new ScriptError("No entity " + uuidOrName);
    }

    private static <T> T lookup(class_2378<T> registry, String id, String kind) {
        class_2960 key = class_2960.method_60654(id);
        if (!registry.method_10250(key)) throw new ScriptError("Unknown " + kind + " " + id);
        return registry.method_63535(key);
    }

    private static class_2338 pos(List<String> a, int from) {
        return new class_2338(Integer.parseInt(a.get(from)), Integer.parseInt(a.get(from + 1)), Integer.parseInt(a.get(from + 2)));
    }

    private static String xyz(class_2338 pos) {
        return pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();
    }

    private static void need(List<String> a, int n, String usage) {
        if (a.size() < n) throw new ScriptError("Usage: " + usage);
    }

    // Splits on spaces; "double quotes" keep spaces (and "" is an empty string).
    private static List<String> split(String line) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) out.add(m.group(1) != null ? m.group(1) : m.group(2));
        return out;
    }

    // ── client-to-server payloads built by record name ──

    // Looks through the mod's classes for a payload record of that simple name.
    private Class<?> findPayloadClass(String simpleName) throws IOException, ClassNotFoundException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(modRoot.resolve("com/elrezo"))) {
            String file = simpleName + ".class";
            files = walk.filter(f -> f.getFileName().toString().equals(file) || f.getFileName().toString().endsWith("$" + file)).toList();
        }
        for (Path f : files) {
            String name = modRoot.relativize(f).toString().replace(f.getFileSystem().getSeparator(), ".");
            Class<?> c = Class.forName(name.substring(0, name.length() - ".class".length()));
            if (c.isRecord() && class_8710.class.isAssignableFrom(c)) return c;
        }
        throw new ScriptError("No payload named " + simpleName);
    }

    private static class_8710 buildPayload(Class<?> type, List<String> args) throws ReflectiveOperationException {
        RecordComponent[] components = type.getRecordComponents();
        if (components.length != args.size()) {
            StringBuilder sig = new StringBuilder();
            for (RecordComponent c : components) sig.append(' ').append(c.getType().getSimpleName()).append(' ').append(c.getName());
            throw new ScriptError(type.getSimpleName() + " takes " + components.length + " arguments:" + sig);
        }
        Class<?>[] types = new Class<?>[components.length];
        Object[] values = new Object[components.length];
        for (int i = 0; i < components.length; i++) {
            types[i] = components[i].getType();
            values[i] = convert(args.get(i), types[i]);
        }
        return (class_8710) type.getDeclaredConstructor(types).newInstance(values);
    }

    private static Object convert(String arg, Class<?> type) {
        if (type == String.class) return arg;
        if (type == int.class) return Integer.parseInt(arg);
        if (type == long.class) return Long.parseLong(arg);
        if (type == boolean.class) return Boolean.parseBoolean(arg);
        if (type == class_2338.class) return pos(List.of(arg.split(",")), 0);
        throw new ScriptError("Cannot build a " + type.getSimpleName() + " from script text");
    }

    // Reads the mod's fabric.mod.json and adds the mod to the loader.
    private static JsonObject addMod(Path root) throws IOException {
        JsonObject mod = JsonParser.parseString(Files.readString(root.resolve("fabric.mod.json"))).getAsJsonObject();
        Loader.INSTANCE.addMod(mod.get("id").getAsString(), root);
        return mod;
    }

    private static Object instantiate(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create entrypoint " + className, e);
        }
    }

    /** Runs a script file (first argument) or standard input against a game in run/ and prints all output. */
    public static void main(String[] args) throws IOException {
        Host host = start(Path.of("run"), true);
        try (BufferedReader in = args.length > 0
                ? Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null && !host.stopped) {
                if (!line.isBlank() && !line.strip().startsWith("#")) System.out.println("> " + line.strip());
                host.run(line);
            }
        }
        host.stop();
        System.out.flush();
        // Background threads (for example an HTTP client) must not keep the game running after stop.
        System.exit(0);
    }
}
