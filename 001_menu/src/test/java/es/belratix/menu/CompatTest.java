package es.belratix.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_5250;

import org.junit.jupiter.api.Test;

class CompatTest {

    @Test
    void translatableResolvesThroughTheLanguageFilesWithItsArguments() {
        assertEquals("Open the suite", Compat.translatable("key.espectral.client").getString());
        assertEquals("FOV: 70", Compat.translatable("options.fov.value", 70).getString());
        assertEquals("FOV: Zoom", Compat.translatable("options.fov.value", Compat.tr("key.espectral.zoom")).getString());
        assertEquals("espectral.no.such.key", Compat.tr("espectral.no.such.key").getString());
    }

    @Test
    void appendAndStyledLeaveTheOriginalAlone() {
        class_2561 base = Compat.literal("Steve");
        class_2561 joined = Compat.append(Compat.literal("* "), base);
        class_2561 gold = Compat.styled(base, class_124.field_1065);

        assertEquals("* Steve", joined.getString());
        assertEquals("Steve", base.getString());
        assertEquals(java.util.Set.of(class_124.field_1065), ((class_5250) gold).formats());
        assertEquals(java.util.Set.of(), ((class_5250) base).formats());
    }

    @Test
    void widthsComeFromTheFont() {
        class_327 font = new class_327();
        assertEquals(30, Compat.textWidth(font, Compat.literal("hello")));
        assertEquals("hel", Compat.substrByWidth(font, "hello", 20));
    }
}
