// Stand-in for NeoForge's net.neoforged.fml.config.IConfigSpec: a spec the config tracker loads from a file.
package net.neoforged.fml.config;

import java.util.Map;

public interface IConfigSpec {
    /** Takes the values read from the file, corrects what fails validation, and reports whether it corrected. */
    boolean load(Map<String, Object> values, Runnable save);

    void unload();

    boolean isLoaded();

    /** The values as they stand, by dotted path, with their comments, to write back. */
    Map<String, Object> values();

    Map<String, String> comments();
}
