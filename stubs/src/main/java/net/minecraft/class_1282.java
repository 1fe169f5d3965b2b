// Stand-in for Minecraft's DamageSource.
package net.minecraft;

/**
 * Empty here, unlike Minecraft's DamageSource, which carries a damage type and attacker.
 */
public class class_1282 {
}
