// Stand-in for Minecraft's ActionResult (1.21.2+ shape: Pass and Success results).
package net.minecraft;

public interface class_1269 {
    /** SUCCESS */
    class_9860 field_5812 = new class_9860();
    /** PASS */
    class_9859 field_5811 = new class_9859();
    /** FAIL */
    class_9857 field_5814 = new class_9857();

    /** ActionResult.Pass */
    final class class_9859 implements class_1269 {
    }

    /** ActionResult.Success */
    final class class_9860 implements class_1269 {
    }

    /** ActionResult.Fail */
    final class class_9857 implements class_1269 {
    }
}
