// Stand-in for Minecraft's CustomPayload: a mod packet with an id.
package net.minecraft;

public interface class_8710 {
    /** getId */
    class_9154<? extends class_8710> method_56479();

    /** CustomPayload.Id */
    record class_9154<T extends class_8710>(class_2960 comp_2242) {
    }

    /** CustomPayload.Type: what registering a payload's codec gives back (the stand-in keeps only the id) */
    record class_9155<B extends class_2540, T extends class_8710>(class_9154<T> comp_2243) {
    }
}
