// Stand-in for Minecraft's PlayerEntity: profile, inventory and permission level.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_1657 extends class_1309 {
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661(this);

    protected class_1657(class_1937 world, GameProfile profile) {
        super(class_7923.field_41177.method_63535(class_2960.method_60655("minecraft", "player")), world);
        this.profile = profile;
        method_5826(profile.getId());
    }

    /** getGameProfile */
    public GameProfile method_7334() { return profile; }

    /** getInventory */
    public class_1661 method_31548() { return inventory; }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(profile.getName());
    }

    @Override
    public class_1799 method_6047() {
        return inventory.method_7391();
    }

    /** getStackInHand (the off hand is always empty here) */
    public class_1799 method_5998(class_1268 hand) {
        return hand == class_1268.field_5808 ? inventory.method_7391() : class_1799.field_8037;
    }

    /** setStackInHand */
    public void method_6122(class_1268 hand, class_1799 stack) {
        // Setting the off hand does nothing in this stub, unlike Minecraft, which stores the stack
        // in the off-hand slot.
        if (hand == class_1268.field_5808) inventory.field_7547.set(inventory.field_7545, stack);
    }

    /** hasPermissionLevel */
    public abstract boolean method_64475(int level);

    /** dropItem(stack, retainOwnership): the stack lands in the world at the player's feet */
    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) {
        if (stack.method_7960()) return null;
        class_1542 item = new class_1542(world, method_23317(), method_23318(), method_23321(), stack.method_7972());
        if (world instanceof class_3218 sw) sw.method_8649(item);
        stack.method_7939(0);
        return item;
    }
}
