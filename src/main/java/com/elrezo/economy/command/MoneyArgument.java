package com.elrezo.economy.command;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.economy.MoneyFormat;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;

/** A money amount typed as one word in MoneyFormat's syntax (500, 1.5k, 2M). */
public final class MoneyArgument {

    private MoneyArgument() {}

    public static RequiredArgumentBuilder<class_2168, String> arg(String name) {
        return class_2170.method_9244(name, StringArgumentType.word());
    }

    /** The amount within [min, max]; anything else fails the command with MoneyFormat's message. */
    public static long get(CommandContext<class_2168> context, String name, long min, long max)
        throws CommandSyntaxException {
        String input = StringArgumentType.getString(context, name);
        MoneyFormat.ParseResult parsed = MoneyFormat.parse(input, min, max);
        if (parsed instanceof MoneyFormat.ParseResult.Ok ok) {
            return ok.value();
        }
        MoneyFormat.ParseResult.Err err = (MoneyFormat.ParseResult.Err) parsed;
        String message = MoneyFormat.errorMessage(err.error(), err.input(),
            MiguelEconomy.getEconomyService().getConfig().getCurrencyName());
        throw new SimpleCommandExceptionType(class_2561.method_43470(message)).create();
    }
}
