// Stand-in for Minecraft's net.minecraft.client.Options: the vanilla key mappings the mods use, two
// video options, and options.txt in the working folder (key bindings, particles, entity distance).
package net.minecraft.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.main.Main;
import net.minecraft.server.level.ParticleStatus;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, 87, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", InputConstants.Type.KEYSYM, 65, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", InputConstants.Type.KEYSYM, 83, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", InputConstants.Type.KEYSYM, 68, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, 32, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, 340, KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", InputConstants.Type.KEYSYM, 69, KeyMapping.Category.INVENTORY);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, 0, KeyMapping.Category.GAMEPLAY);

    /** The game's own mappings followed by the mods' ones; what options.txt saves. */
    public KeyMapping[] keyMappings;

    private final OptionInstance<ParticleStatus> particles = new OptionInstance<>("options.particles", ParticleStatus.ALL);
    private final OptionInstance<Double> entityDistanceScaling = new OptionInstance<>("options.entityDistanceScaling", 1.0);
    private final Path optionsFile;

    /** Creates the options with every mapping registered so far, then loads options.txt from the folder if present. */
    public Options(Minecraft minecraft, Path workingDirectory) {
        this.optionsFile = workingDirectory.resolve("options.txt");
        // Only these eight vanilla mappings exist here, where the game's Options has many more;
        // the mods' mappings follow them in the array.
        List<KeyMapping> all = new ArrayList<>(List.of(keyAttack, keyUp, keyLeft, keyDown, keyRight, keyJump, keyShift, keyInventory));
        all.addAll(KeyMappingHelper.registeredMappings());
        this.keyMappings = all.toArray(new KeyMapping[0]);
        load();
    }

    public OptionInstance<ParticleStatus> particles() {
        return particles;
    }

    public OptionInstance<Double> entityDistanceScaling() {
        return entityDistanceScaling;
    }

    /** Binds the mapping to the key, then saves. */
    public void setKey(KeyMapping mapping, InputConstants.Key key) {
        mapping.setKey(key);
        save();
    }

    /** Reads options.txt (if present) and applies the saved keys and values. */
    public synchronized void load() {
        if (!Files.isRegularFile(optionsFile)) {
            return;
        }
        try {
            // Only key_ lines, particles and entityDistanceScaling are read here; every other
            // option that the game keeps in options.txt is skipped.
            for (String line : Files.readAllLines(optionsFile, StandardCharsets.UTF_8)) {
                int colon = line.lastIndexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String name = line.substring(0, colon);
                String value = line.substring(colon + 1).trim();
                if (name.startsWith("key_")) {
                    String mappingName = name.substring(4);
                    for (KeyMapping m : keyMappings) {
                        if (m.getName().equals(mappingName)) {
                            m.setKey(InputConstants.getKey(value));
                        }
                    }
                } else if (name.equals("particles")) {
                    particles.set(ParticleStatus.byId(Integer.parseInt(value)));
                } else if (name.equals("entityDistanceScaling")) {
                    entityDistanceScaling.set(Double.parseDouble(value));
                }
            }
        } catch (IOException | RuntimeException e) {
            Main.out("[host] could not read " + optionsFile.getFileName() + ": " + e);
        }
        KeyMapping.resetMapping();
    }

    /** Writes options.txt: particles, entity distance, then key_<mapping name>:<key name> per mapping. */
    public synchronized void save() {
        // Only these two values and the key lines are written, while the game saves all of its
        // options.
        List<String> lines = new ArrayList<>();
        lines.add("particles:" + particles.get().getId());
        lines.add("entityDistanceScaling:" + entityDistanceScaling.get());
        for (KeyMapping m : keyMappings) {
            lines.add("key_" + m.getName() + ":" + m.saveString());
        }
        try {
            Files.write(optionsFile, lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Main.out("[host] could not write " + optionsFile.getFileName() + ": " + e);
        }
    }
}
