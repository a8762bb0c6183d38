/*
 * Callback that CommandFactory maps a method name to; execute receives the whole Command, params
 * included.
 */
package com.minonix.iportal.broadcast;

/**
 * Carries out one kind of command the server sends.
 */
public interface CommandExecutor {

    void execute(Command command);
}
