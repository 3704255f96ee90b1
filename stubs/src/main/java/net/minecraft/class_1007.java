/* Stand-in for Minecraft's player renderer: both constructor forms, the model pose and the arm renders. */
package net.minecraft;

public class class_1007 extends class_922<class_742, class_591<class_742>> {

    public class_1007(class_898 dispatcher, boolean slim) {
        super(dispatcher, new class_591<>(slim), 0.5f);
    }

    public class_1007(class_5617.class_5618 context, boolean slim) {
        super(context, new class_591<>(slim), 0.5f);
    }

    /** Sets which model parts show for the player. */
    protected void method_4218(class_742 player) {
        class_591<class_742> model = method_4038();
        model.field_3394.field_3665 = player.method_7348(class_1664.field_7563);
        model.field_3483.field_3665 = player.method_7348(class_1664.field_7564);
        model.field_3484.field_3665 = player.method_7348(class_1664.field_7568);
        model.field_3486.field_3665 = player.method_7348(class_1664.field_7570);
        model.field_3482.field_3665 = player.method_7348(class_1664.field_7566);
        model.field_3479.field_3665 = player.method_7348(class_1664.field_7565);
    }

    /** The older render form. */
    public void method_4215(class_742 player, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {}

    /**
     * Empty here, so no arm is drawn or queued, whereas Minecraft's player renderer draws the arm
     * with the given skin.
     */
    public void method_4220(class_4587 matrices, class_11659 queue, int light, class_2960 skin, boolean sleeveVisible) {}

    public void method_4221(class_4587 matrices, class_11659 queue, int light, class_2960 skin, boolean sleeveVisible) {}
}
