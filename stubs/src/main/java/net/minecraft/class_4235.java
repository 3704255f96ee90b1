/*
 * Stand-in for Minecraft's sound channel: it creates sources (played through OpenAL when the sound
 * library has a context), keeps the handles it gave out, and runs work on them.
 */
package net.minecraft;

import com.mojang.blaze3d.audio.Library;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class class_4235 {

    /** The handles created so far, oldest first. */
    public final List<class_4236> created = new CopyOnWriteArrayList<>();
    private final Library library;

    public class_4235(Library library) {
        this.library = library;
    }

    /** Creates a streaming source. */
    public CompletableFuture<class_4236> method_19723(boolean streaming) {
        // The flag is ignored and the future is already complete; the game's channel builds the
        // source on its executor and completes with null when no source is free.
        class_4236 handle = new class_4236(new class_4224(library.hasContext()));
        created.add(handle);
        return CompletableFuture.completedFuture(handle);
    }

    public static class class_4236 {
        private final class_4224 source;

        class_4236(class_4224 source) {
            this.source = source;
        }

        public void method_19735(Consumer<class_4224> action) {
            if (!source.method_19656()) action.accept(source);
        }

        public boolean method_19732() {
            return source.method_19656();
        }

        public class_4224 source() {
            return source;
        }
    }
}
