package net.lorletix.permissions.api.service;

import java.util.Set;

import net.lorletix.permissions.api.model.ContextSet;

import org.bukkit.entity.Player;

/**
 * Computes ambient contexts for online players and for offline players.
 */
public interface ContextManager {

    /**
     * Calculate the current context set for an online player.
     */
    ContextSet current(Player player);

    /**
     * Contexts for an offline player.
     */
    ContextSet offline();

    /** Register a calculator contributing keys for online players. */
    void register(ContextCalculator calculator);

    /**
     * Takes the same calculator instance that was passed to register.
     */
    void unregister(ContextCalculator calculator);

    /** All context keys this server knows about. */
    Set<String> knownKeys();

    /** Suggested values for a key, for tab-complete/validation. May be empty for free-form keys. */
    Set<String> suggestions(String key);

    /** Invalidate cached context for a player. */
    void refresh(Player player);

    /**
     * Calculators run per online player; offline players get their contexts from offline()
     * instead.
     */
    interface ContextCalculator {
        /** Feed key→value pairs for this player into the consumer. */
        void calculate(Player player, ContextConsumer consumer);

        /** Optional: suggested values for keys this calculator introduces. */
        default Set<String> suggestions(String key) { return Set.of(); }

        /** Keys this calculator is authoritative for. */
        default Set<String> keys() { return Set.of(); }
    }

    /**
     * Called once per key/value pair, so one key may be fed several values.
     */
    @FunctionalInterface
    interface ContextConsumer {
        void accept(String key, String value);
    }
}
