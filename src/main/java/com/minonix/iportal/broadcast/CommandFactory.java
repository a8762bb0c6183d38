package com.minonix.iportal.broadcast;

import com.minonix.iportal.lock.ForceOfflineActivity;
import com.minonix.iportal.util.SeuMobileUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the executor for a command the server sends, by the command's method.
 */
public class CommandFactory {

    /**
     * The account has signed in on another device: params "date" and "fromDeviceName".
     */
    public static final String FORCE_OFFLINE = "forceOffline";

    private static final CommandFactory instance = new CommandFactory();

    private final Map<String, CommandExecutor> executors = new HashMap<String, CommandExecutor>();

    private CommandFactory() {
        executors.put(FORCE_OFFLINE, new CommandExecutor() {
            @Override
            public void execute(Command command) {
                Map<String, Object> params = command.getParams();
                ForceOfflineActivity.startSelfActivity(SeuMobileUtil.getContext(),
                        param(params, "date"), param(params, "fromDeviceName"));
            }
        });
    }

    public static CommandFactory getInstance() {
        return instance;
    }

    /**
     * Null when no executor handles the command's method.
     */
    public CommandExecutor getCommandExecutor(Command command) {
        return executors.get(command.getMethod());
    }

    private static String param(Map<String, Object> params, String key) {
        Object value = params == null ? null : params.get(key);
        return value == null ? null : String.valueOf(value);
    }
}
