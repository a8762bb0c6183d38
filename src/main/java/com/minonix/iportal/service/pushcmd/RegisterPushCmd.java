/*
 * Registers with CommandFactory the executor for the forceOffline command. The executor opens
 * ForceOfflineActivity with the date and device name taken from the command's parameters. init has
 * to run before such a command arrives for this executor to handle it.
 */
package com.minonix.iportal.service.pushcmd;

import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.broadcast.CommandExecutor;
import com.minonix.iportal.broadcast.CommandFactory;
import com.minonix.iportal.lock.ForceOfflineActivity;
import com.minonix.iportal.util.SeuMobileUtil;

import java.util.Map;

/**
 * 注册服务端推送命令（xmpptype 2，经XMPP或推送到达）的执行器。
 */
public class RegisterPushCmd {

    /** 账号在另一台设备登录，本机被强制下线；参数 date、fromDeviceName */
    public static final String FORCE_OFFLINE = "forceOffline";

    public static void init() {
        CommandFactory.getInstance().register(FORCE_OFFLINE, new CommandExecutor() {
            @Override
            public void execute(Command command) {
                // A late command for a user who has already logged out is ignored.
                if (SeuMobileUtil.getCurrentUser() == null) {
                    return;
                }
                Map<String, Object> params = command.getParams();
                ForceOfflineActivity.startSelfActivity(SeuMobileUtil.getContext(),
                        valueOf(params, "date"), valueOf(params, "fromDeviceName"));
            }
        });
    }

    /**
     * Converts a parameter to text with String.valueOf, so a number becomes its decimal form. A
     * null map, a missing key or a null value gives null.
     */
    private static String valueOf(Map<String, Object> params, String key) {
        Object value = params == null ? null : params.get(key);
        return value == null ? null : String.valueOf(value);
    }
}
