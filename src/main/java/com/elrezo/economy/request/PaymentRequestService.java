/*
 * Keeps payment requests between players in an insertion-ordered map keyed by a counting id.
 * create stores a request, then sends its target a message with clickable accept and deny
 * commands. accept and deny find the request through waitingFor, so only its target can answer it.
 * Money moves only in accept, through EconomyService.pay from target to requester. expire, run
 * from the server tick, removes every request whose age in ticks has reached the configured limit
 * and tells both sides. Notices sent through tell are dropped for a player the server cannot find.
 */
package com.elrezo.economy.request;

import com.elrezo.economy.MiguelEconomy;
import com.elrezo.economy.compat.ChatCompat;
import com.elrezo.economy.economy.EconomyService;
import com.elrezo.economy.economy.MoneyText;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;
import net.minecraft.server.MinecraftServer;

/**
 * Payment requests between online players. They live in memory only, are answered by their
 * target with /request accept or deny, and expire after [requests] expire_seconds.
 */
public class PaymentRequestService {

    /**
     * Insertion order follows creation order, so expire meets the oldest requests first.
     */
    private final Map<String, PaymentRequest> requests = new LinkedHashMap<>();
    /**
     * The last id handed out. clear empties the map but leaves this counter, so ids are not reused
     * after a clear.
     */
    private int lastId;

    /**
     * Refuses only a self-request, matched by UUID. createdTick is the server's tick count at
     * creation, which expire measures age against.
     */
    public Result create(class_3222 requester, class_3222 target, long amount, String reason) {
        if (requester.method_5667().equals(target.method_5667())) {
            return Result.fail("You cannot request money from yourself.");
        }
        // Ids count up from 1 and are short enough to type; they only need to be unique while the
        // server runs, since requests are never saved.
        PaymentRequest request = new PaymentRequest(Integer.toString(++lastId), requester.method_5667(), requester.method_5477().getString(),
                target.method_5667(), target.method_5477().getString(), amount,
                requester.method_5682().method_3780());
        // Stored before the target is told, so the ids in the buttons already resolve when
        // clicked.
        requests.put(request.id(), request);

        EconomyService economy = MiguelEconomy.getEconomyService();
        // Produces a line like "Alice requests $300 from you: for the lamp [Accept] [Deny]". A
        // null reason drops the colon part.
        class_5250 message = class_2561.method_43470(request.requesterName() + " requests ")
                .method_10852(MoneyText.of(economy, amount))
                .method_10852(class_2561.method_43470(" from you" + (reason == null ? "" : ": " + reason) + " "));
        // Accept and deny are clickable; they run the same commands the target could type.
        message.method_10852(class_2561.method_43470("[Accept]").method_27692(class_124.field_1060)
                .method_27694(style -> style.method_10958(ChatCompat.runCommand("/request accept " + request.id()))));
        message.method_10852(class_2561.method_43470(" "));
        message.method_10852(class_2561.method_43470("[Deny]").method_27692(class_124.field_1061)
                .method_27694(style -> style.method_10958(ChatCompat.runCommand("/request deny " + request.id()))));
        // Sent directly rather than through tell, because the target is already in hand as a
        // player object.
        target.method_64398(message);

        // The "(request N)" part gives the requester the id, which the answer commands need.
        return Result.ok(class_2561.method_43470("Requested ")
                .method_10852(MoneyText.of(economy, amount))
                .method_10852(class_2561.method_43470(" from " + request.targetName() + " (request " + request.id() + ").")));
    }

    public Result accept(class_3222 player, String requestId) {
        PaymentRequest request = waitingFor(player, requestId);
        if (request == null) {
            return Result.fail("No payment request " + requestId + " is waiting for you.");
        }
        EconomyService economy = MiguelEconomy.getEconomyService();
        EconomyService.EconomyResult result = economy.pay(request.targetId(), request.targetName(),
                request.requesterId(), request.requesterName(), request.amount());
        // A refused payment leaves the request open, so the target can accept once they can pay.
        if (!result.isSuccess()) {
            return Result.fail(result.getMessage());
        }
        // Removed only after pay succeeds, so a second accept of the same id finds nothing and
        // fails.
        requests.remove(requestId);
        // The requester is told only if the server still finds them.
        tell(player.method_5682(), request.requesterId(), class_2561.method_43470(request.targetName() + " paid your request of ")
                .method_10852(MoneyText.of(economy, request.amount()))
                .method_10852(class_2561.method_43470(".")));
        return Result.ok(class_2561.method_43470("Paid ")
                .method_10852(MoneyText.of(economy, request.amount()))
                .method_10852(class_2561.method_43470(" to " + request.requesterName() + ".")));
    }

    public Result deny(class_3222 player, String requestId) {
        PaymentRequest request = waitingFor(player, requestId);
        if (request == null) {
            return Result.fail("No payment request " + requestId + " is waiting for you.");
        }
        // Denying moves no money. The request is removed before anyone is told, so it cannot be
        // answered twice.
        requests.remove(requestId);
        EconomyService economy = MiguelEconomy.getEconomyService();
        tell(player.method_5682(), request.requesterId(), class_2561.method_43470(request.targetName() + " denied your request of ")
                .method_10852(MoneyText.of(economy, request.amount()))
                .method_10852(class_2561.method_43470(".")));
        return Result.ok(class_2561.method_43470("Denied the payment request from " + request.requesterName() + "."));
    }

    /** Drops every request older than [requests] expire_seconds and tells both sides. */
    public void expire(MinecraftServer server) {
        // Read from config on every call, so a reload also changes the limit for requests already
        // open. Example: expire_seconds = 2 gives 40 ticks, and a request made at tick 1000 is
        // dropped on the first call at tick 1040 or later.
        long maxAgeTicks = MiguelEconomy.getEconomyService().getConfig().getRequestExpireSeconds() * 20L;
        EconomyService economy = MiguelEconomy.getEconomyService();
        Iterator<PaymentRequest> it = requests.values().iterator();
        while (it.hasNext()) {
            PaymentRequest request = it.next();
            // The comparison is strict, so a request exactly maxAgeTicks old is dropped.
            if (server.method_3780() - request.createdTick() < maxAgeTicks) {
                continue;
            }
            // Removing through the iterator avoids the ConcurrentModificationException that
            // removing from the map during the loop would cause.
            it.remove();
            tell(server, request.requesterId(), class_2561.method_43470("Your payment request to " + request.targetName() + " for ")
                    .method_10852(MoneyText.of(economy, request.amount()))
                    .method_10852(class_2561.method_43470(" expired.")));
            tell(server, request.targetId(), class_2561.method_43470("The payment request " + request.id() + " from "
                    + request.requesterName() + " expired."));
        }
    }

    /**
     * Drops every request without telling anyone.
     */
    public void clear() {
        requests.clear();
    }

    /** Only the target of a request can answer it; for anyone else it does not exist. */
    private PaymentRequest waitingFor(class_3222 player, String requestId) {
        PaymentRequest request = requests.get(requestId);
        return request != null && request.targetId().equals(player.method_5667()) ? request : null;
    }

    /**
     * Looks the UUID up on the server. When no player is found, the message is silently dropped.
     */
    private static void tell(MinecraftServer server, UUID playerId, class_2561 message) {
        class_3222 player = server.method_3760().method_14602(playerId);
        if (player != null) {
            player.method_64398(message);
        }
    }

    /**
     * Names are copied at creation and reused in every later message.
     */
    private record PaymentRequest(String id, UUID requesterId, String requesterName, UUID targetId,
                                  String targetName, long amount, long createdTick) {}

    /**
     * ok carries text that is already built, while fail wraps a plain string.
     */
    public record Result(boolean success, class_2561 message) {

        static Result ok(class_2561 message) {
            return new Result(true, message);
        }

        static Result fail(String message) {
            return new Result(false, class_2561.method_43470(message));
        }
    }
}
