/* Stand-in for Minecraft's camera submersion types; each answers as the fluid state it stands for. */
package net.minecraft;

/**
 * Unlike Minecraft's plain enum, this one also answers fluid tag checks.
 */
public enum class_5636 implements class_3610 {
    field_27885, field_27886, field_27887, field_27888;

    @Override
    public boolean method_15767(class_3486.Tag tag) {
        return (this == field_27886 && tag == class_3486.field_15517) || (this == field_27885 && tag == class_3486.field_15518);
    }
}
