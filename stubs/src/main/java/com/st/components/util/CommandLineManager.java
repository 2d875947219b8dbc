package com.st.components.util;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's command line: registered commands and the running of a typed line.
 */
public final class CommandLineManager {

    private static final Map<String, Command> commands = new ConcurrentHashMap<>();

    private record Command(String usage, int argCount, CommandLineListener listener) {
    }

    private CommandLineManager() {
    }

    public static void addCommand(String name, String usage, int argCount, CommandLineListener listener) {
        commands.put(name, new Command(usage, argCount, listener));
    }

    /**
     * Runs a typed line: its first word names the command, the rest are its arguments.
     *
     * @return what the command's listener returned, or false when the line was refused
     */
    public static boolean runCommand(String line) {
        String[] words = line.trim().split("\\s+");
        Command command = commands.get(words[0]);
        if (command == null) {
            System.out.println(words[0] + ": unknown command");
            return false;
        }
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (args.length != command.argCount()) {
            System.out.println("usage: " + command.usage());
            return false;
        }
        return command.listener().onCommandEntered(args);
    }
}
