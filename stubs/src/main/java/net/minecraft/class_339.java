// Stand-in for Minecraft's ClickableWidget: position, size, focus and a left-click hit test.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364, class_6379 {

    private int field_22760;
    private int field_22761;
    protected int field_22758;
    protected int field_22759;
    private boolean field_22756;
    public boolean field_22763 = true;
    public boolean field_22764 = true;

    /**
     * The message argument is dropped here, while Minecraft's widget keeps it as its message.
     */
    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.field_22760 = x;
        this.field_22761 = y;
        this.field_22758 = width;
        this.field_22759 = height;
    }

    public int method_46426() {
        return field_22760;
    }

    public int method_46427() {
        return field_22761;
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (field_22763 && field_22764 && button == 0 && method_25361(mouseX, mouseY)) {
            // No click sound plays here, unlike Minecraft, which plays the button press sound.
            method_25348(mouseX, mouseY);
            return true;
        }
        return false;
    }

    protected boolean method_25361(double mouseX, double mouseY) {
        return mouseX >= field_22760 && mouseY >= field_22761
                && mouseX < field_22760 + field_22758 && mouseY < field_22761 + field_22759;
    }

    public void method_25348(double mouseX, double mouseY) {
    }

    @Override
    public void method_25365(boolean focused) {
        this.field_22756 = focused;
    }

    @Override
    public boolean method_25370() {
        return field_22756;
    }
}
