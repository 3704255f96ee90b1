/* Stand-in for Minecraft's client level: the players in it, with no simulation. */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_638 {

    public static final class_2561 field_61021 = class_2561.method_43471("menu.savingLevel");

    public final List<class_742> players = new ArrayList<>();

    public List<class_742> method_18456() {
        return players;
    }
}
