/* Stand-in server (not Paper): the host part that loads and runs the plugin jar, no more. */
package net.lorletix.standin;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Everything the server prints: log lines, and what each receiver is sent as plain text. */
final class Out {
    private static final PrintStream OUT = new PrintStream(System.out, true, StandardCharsets.UTF_8);
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private Out() {
    }

    static synchronized void line(String text) {
        OUT.println(text);
    }

    static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** The plain text, then each click action in it so that it can be typed back. */
    static String render(Component component) {
        StringBuilder text = new StringBuilder(plain(component));
        List<ClickEvent> clicks = new ArrayList<>();
        collect(component, clicks);
        for (ClickEvent click : clicks) {
            String verb = switch (click.action()) {
                case RUN_COMMAND -> "run";
                case SUGGEST_COMMAND -> "suggest";
                case COPY_TO_CLIPBOARD -> "copy";
                default -> click.action().toString();
            };
            // Each click action is printed as bracketed text after the message. Paper's console
            // shows only the text and drops click events.
            text.append(" [").append(verb).append(": ").append(click.value()).append(']');
        }
        return text.toString();
    }

    private static void collect(Component component, List<ClickEvent> into) {
        if (component.clickEvent() != null) {
            into.add(component.clickEvent());
        }
        for (Component child : component.children()) {
            collect(child, into);
        }
    }

    static void message(String receiver, Component message) {
        for (String part : render(message).split("\n", -1)) {
            line("[" + receiver + "] " + part);
        }
    }

    static void installLogging() {
        LogManager.getLogManager().reset();
        Logger root = Logger.getLogger("");
        root.setLevel(Level.INFO);
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (isLoggable(record)) {
                    line(getFormatter().format(record).stripTrailing());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                String name = record.getLoggerName();
                String source = name == null || name.isEmpty() || name.contains(".") ? "" : "[" + name + "] ";
                StringBuilder text = new StringBuilder("[" + LocalTime.now().format(TIME) + " "
                        + record.getLevel().getName() + "]: " + source + formatMessage(record));
                if (record.getThrown() != null) {
                    java.io.StringWriter trace = new java.io.StringWriter();
                    record.getThrown().printStackTrace(new java.io.PrintWriter(trace));
                    text.append('\n').append(trace);
                }
                return text.toString();
            }
        });
        root.addHandler(handler);
    }
}
