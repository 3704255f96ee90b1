/*
 * Stand-in for Minecraft's player render state: the flags and values the mod's layers read (spectator,
 * invisible, sleeping, hat and cape shown, the age used for animated textures, the outline colour), and
 * the player's id and skin.
 */
package net.minecraft;

public class class_10055 extends class_10034 {

    public boolean field_53461;
    public boolean field_53542;
    public boolean field_53543 = true;
    public boolean field_53532 = true;
    public float field_53328;
    public int field_61821;
    public int field_53528;
    public class_2960 skin;
    public boolean slim;
}
