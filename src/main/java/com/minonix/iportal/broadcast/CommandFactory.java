/*
 * Keeps one process-wide registry from method name to executor. register fills it, and
 * getCommandExecutor looks up a command by its method.
 */
package com.minonix.iportal.broadcast;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the executor for a command the server sends, by the command's method. Executors are
 * registered at start (service.pushcmd.RegisterPushCmd).
 */
public class CommandFactory {

    private static final CommandFactory instance = new CommandFactory();

    /**
     * This is a plain unsynchronized HashMap, so nothing here orders registration against lookups
     * made from other threads.
     */
    private final Map<String, CommandExecutor> executors = new HashMap<String, CommandExecutor>();

    private CommandFactory() {
    }

    public static CommandFactory getInstance() {
        return instance;
    }

    public void register(String method, CommandExecutor executor) {
        // Registering a method a second time replaces the earlier executor, and null is accepted
        // as a key.
        executors.put(method, executor);
    }

    /**
     * Null when no executor handles the command's method.
     */
    public CommandExecutor getCommandExecutor(Command command) {
        // A null command throws NullPointerException here.
        return executors.get(command.getMethod());
    }
}
