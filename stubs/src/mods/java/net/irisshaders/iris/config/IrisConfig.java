/* Stand-in for Iris's config: the chosen shader pack and whether shaders are on, kept in iris.properties. */
package net.irisshaders.iris.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;

public class IrisConfig {

    private final Path file;
    private String shaderPackName;
    private boolean enableShaders;

    public IrisConfig(Path file) {
        this.file = file;
    }

    public Optional<String> getShaderPackName() {
        return Optional.ofNullable(shaderPackName);
    }

    public void setShaderPackName(String name) {
        shaderPackName = name == null || name.isEmpty() ? null : name;
    }

    public boolean areShadersEnabled() {
        return enableShaders;
    }

    public void setShadersEnabled(boolean enabled) {
        enableShaders = enabled;
    }

    public void load() {
        Properties p = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader in = Files.newBufferedReader(file)) {
                p.load(in);
            } catch (IOException e) {
                return;
            }
        }
        setShaderPackName(p.getProperty("shaderPack"));
        enableShaders = Boolean.parseBoolean(p.getProperty("enableShaders", "false"));
    }

    public void save() throws IOException {
        Properties p = new Properties();
        p.setProperty("shaderPack", shaderPackName == null ? "" : shaderPackName);
        p.setProperty("enableShaders", Boolean.toString(enableShaders));
        try (Writer out = Files.newBufferedWriter(file)) {
            p.store(out, null);
        }
    }
}
