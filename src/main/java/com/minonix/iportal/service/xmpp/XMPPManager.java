/*
 * Keeps one XMPP connection alive for the logged-in user, sends commands and chat messages through
 * it, and routes incoming packets to reply handlers or app broadcasts. The shared singleton holds
 * the connection, a network-change receiver and a retry thread. start0 clears old state, registers
 * the receiver and starts SpyThread, which runs Connection.init with growing pauses until
 * connected or stopped. Outgoing packets get a random packet id that is registered with IQResolver
 * first, so that a reply or error carrying the same id finds its IQResponseHandler. Incoming
 * packets pass through a sender-suffix filter; type 3 replies complete handlers, and other types
 * are parsed and broadcast.
 */
package com.minonix.iportal.service.xmpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.minonix.iportal.broadcast.Command;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.js.EventListenerCall;
import com.minonix.iportal.util.ParameterMap;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.io.File;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * <p>
 * Title: XMPPManager
 * </p>
 * <p>
 * Description: xmpp的业务逻辑相关
 * </p>
 */
public class XMPPManager {

    /**
     * Eagerly built single instance; inner classes also reach its fields through INSTANCE, so all
     * connection state lives on this object.
     */
    private static final XMPPManager INSTANCE = new XMPPManager();


    /**
     * Suffix appended to the encoded parameter string to form each outgoing recipient; incoming
     * packets are accepted only when their sender ends with it.
     */
    private static final String SUDY_SERVICE = "@chat.im.portal.example";

    /**
     * Live connection, published by Connection.init and set to null by disconnect; isConnected
     * reads it from the sender, listener and retry threads.
     */
    private XMPPConnection connection;

    /**
     * Null means no receiver is registered; set in start0 and cleared in disconnect.
     */
    private ConnecitonState netReceiver;

    private Context context;

    /**
     * The thread sets this back to null when its loop ends, so the next beginSpy creates a new
     * thread instead of waking a finished one.
     */
    private volatile SpyThread spyThread;

    /**
     * The retry loop exits once this is true; disconnect sets it, as do the receiver on losing
     * network and Connection.init when no user is logged in.
     */
    private volatile boolean stoped;

    /**
     * Set while a Connection.init is building a connection, so that another caller returns instead
     * of building a second one at the same time.
     */
    private volatile boolean isConnecting;


    // 类似 单例模式吧。
    public static XMPPManager getInstance() {
        return INSTANCE;
    }

    // 仅仅是获得当前上下文
    public void init(Context context) {
        this.context = context;
    }

    /**
     * Android 8.0 (API 26) and later block plain background service starts, so
     * startForegroundService is used there.
     */
    public void start() {
            Intent serviceIntent= new Intent(context, PersistentService.class);
            if(Build.VERSION.SDK_INT>=26){
                context.startForegroundService(serviceIntent);
            }else{
                context.startService(serviceIntent);
            }
    }

    void start0() { // 服务开启时调用，用于保持用户长链接
        // disconnect also sets stoped and unregisters the receiver, so both must be restored below
        // for the retry thread and network listening to work.
        disconnect(); // 先切断连接，先前的连接肯定是不可用的。
        stoped = false; // 清除服务停止标识
        if (isConnected()) { // 当前已经连接了则不进行任何操作
            return;
        }
        // disconnect has just cleared the receiver, so a fresh one is registered here for
        // connectivity changes.
        if (netReceiver == null) { // 注册网络变化广播。标准广播。
            IntentFilter filter =
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION); // 过滤条件网络变化
            netReceiver = new ConnecitonState(); // 开启监听网络信号服务
            context.registerReceiver(netReceiver, filter);
        }
        beginSpy();
    }

    /**
     * Synchronized so the receiver and the connection listener cannot both create a thread; an
     * existing thread is only woken, which resets its backoff.
     */
    public synchronized void beginSpy() {
        if (spyThread == null) {
            spyThread = new SpyThread(); // 开启监听线程
            spyThread.start();
        } else {
            spyThread.wakeUp();
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /**
     * 发送指令 作用于用户的操作类型。Command 封装成特定类型。
     * 
     * @param command 封装了用户的信息，以及访问路径。
     * @param iqResponseHandler 用户的处理细节。
     */
    public void sendCommand(final Command command, final IQResponseHandler iqResponseHandler) {
        // Network I/O runs on AsyncUtil's executor, so the caller is not blocked by the reconnect
        // or the send.
        AsyncUtil.execute(new Runnable() { // 支持异步的发送命令

            @Override
            public void run() {
                String packetId = UUID.randomUUID().toString(); // 获取特定标识
                try {
                    // Registering before sending means even a very fast reply finds its handler
                    // under this packet id.
                    if (iqResponseHandler != null) {
                        // 将该操作注册的同时loadCallBack
                        IQResolver.getInstance().register(packetId, iqResponseHandler);
                    }
                    sendMessage(packetId); // 根据特炳标识发送具体消息
                } catch (Exception e) {
                    SeuLogUtil.error(e);
                    // On any failure the registration is removed so it does not linger, and the
                    // handler gets code 100 with the exception text.
                    if (iqResponseHandler != null) {
                        IQResolver.getInstance().unregister(packetId); // 解除标识
                        iqResponseHandler.doFailure(100, e.toString()); // 执行用户操作失败
                    }
                }
            }

            private void sendMessage(String packetId) {
                // One synchronous reconnect attempt; if it fails or another init is in progress,
                // the next check throws and run reports code 100.
                if (!isConnected()) { // 如果在这个时间点已经断开
                    new Connection().init(); // 重新进行连接
                }
                if (!isConnected()) {
                    throw new RuntimeException("连接网络服务器失败");
                }
                User currentUser = SeuMobileUtil.getCurrentUser();
                Address from = new Address("u", String.valueOf(currentUser.getId()));
		        // 发送命令的用户标识
                ParameterMap fromParam = new ParameterMap();
                fromParam.appendParameter("from", from.toString());
                fromParam.appendParameter("fromname", currentUser.getUserName());
                // A command reply comes back with xmpptype 3 and the same packet id, and the
                // packet listener's callBack hands its body to the handler registered above.
                fromParam.appendParameter("xmpptype", String.valueOf(2)); // 2: 命令消息
                Message message = new Message(); // 封装xmpp 信息
                message.setTo(fromParam.toString() + SUDY_SERVICE);
                message.setPacketID(packetId);
                message.setBody(command.toString());
                connection.sendPacket(message);

            }
        });

    }

    /**
     * 
     * 发送数据到服务端
     * 
     * @param message 消息数据
     * @param iqResponseHandler 发送结果回调
     */
    public void sendMessage(final com.minonix.iportal.db.msg.Message message,
            final IQResponseHandler iqResponseHandler) {
        AsyncUtil.execute(new Runnable() {

            @Override
            public void run() {
                String packetId = UUID.randomUUID().toString();
                try {
                    if (iqResponseHandler != null) {
                        IQResolver.getInstance().register(packetId, iqResponseHandler);
                    }
                    sendMessage(packetId);
                } catch (Exception e) {
                    SeuLogUtil.error(e);
                    if (iqResponseHandler != null) {
                        IQResolver.getInstance().unregister(packetId);
                        iqResponseHandler.doFailure(100, e.toString());
                    }
                }
            }

            // Same flow as the command path, but sender id and name come from the message itself,
            // the type is 0 and the body is the message's JSON.
            private void sendMessage(String packetId) {
                if (!isConnected()) {
                    new Connection().init();
                }
                if (!isConnected()) {
                    throw new RuntimeException("连接网络服务器失败");
                }
                Message iq = new Message();
                iq.setPacketID(packetId);
                ParameterMap fromParam = new ParameterMap();
                fromParam.appendParameter("from", message.getFrom());
                fromParam.appendParameter("fromname", message.getFromName());
                fromParam.appendParameter("xmpptype", String.valueOf(0)); // 0: 普通消息
                iq.setTo(fromParam.toString() + SUDY_SERVICE);
                iq.setBody(message.toJson());
                connection.sendPacket(iq);

            }
        });

    }

    /**
     * 
     * parse an int value from a string, returning def if it is missing or invalid
     */
    private int getInt(String key, int def) {
        // A null string returns def; a string that does not parse, such as "abc", is logged and
        // also returns def, while "3" returns 3.
        if (key == null) {
            return def;
        }
        try {
            return Integer.valueOf(key).intValue();
        } catch (Exception e) {
            SeuLogUtil.error(e);
        }
        return def;
    }

    /**
     * 
     * parse a long value from a string, returning def if it is missing or invalid
     */
    private long getLong(String key, long def) {
        // Same rules as getInt, using Long parsing.
        if (key == null) {
            return def;
        }
        try {
            return Long.valueOf(key).longValue();
        } catch (Exception e) {
            SeuLogUtil.error(e);
        }
        return def;
    }

    /**
     * 
     * 关闭连接
     */
    public void disconnect() {
        // Setting stoped first makes a running retry loop exit after its current pass.
        stoped = true;
        if (connection != null) {
            XMPPConnection t = connection; // 备份该链接
            // The field is cleared before closing so other threads' isConnected checks see no
            // connection while the old one shuts down.
            connection = null;
            t.disconnect(); // 断开该链接
        }
        if (netReceiver != null) {
            // unregisterReceiver throws if the receiver is not registered; the error is logged and
            // the field still cleared.
            try {
                context.unregisterReceiver(netReceiver); // 接触该广播监听服务
            } catch (Exception e) {
                SeuLogUtil.error(e);
            }
            netReceiver = null;
        }
    }

    /**
     * <p>
     * Title: ConnecitonState
     * </p>
     * <p>
     * Description: 监听网络连接状态广播
     * </p>
     */
    private class ConnecitonState extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                //获得网络连接服务
                ConnectivityManager connManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                // 获取活动网络连接信息
            NetworkInfo info = connManager.getActiveNetworkInfo();
                if (info != null && info.isAvailable()) {
                    stoped = false; // 开始监听网络
                    info.getTypeName(); // 网络名称
                    beginSpy(); // 唤醒监听线程
                } else {
                    stoped = true; // 停止连接服务。
                }
            }
        }

    }

    /**
     * <p>
     * Title: Connection
     * </p>
     * <p>
     * Description: 内部类共享外部类当前的属性。
     * </p>
     */
    private class Connection {

        private XMPPConnection xmppConnection;
        /**
         * Returns quietly when no user is logged in (also setting stoped), when already connected,
         * or when another init is under way; callers test isConnected afterwards to learn the
         * result.
         */
        public void init() {
            try {
               // 判断当前处于用户登录状态
                if (SeuMobileUtil.getCurrentUser() == null) {
                    stoped = true; // 停止服务
                    return;
                }
                // 如果当前已经处于连接状态则不处理
                if (isConnected()) {
                    return;
                }

                if (!isConnecting) { // 如果当前不处在连接状态则进行连接相关操作。
                    isConnecting = true;
                    config();
                    connectAndlogin(); // 开启连接
                    // 比对新连接和旧连接。判断完成后切断连接
                    XMPPConnection tempConnection = INSTANCE.connection;
                    INSTANCE.connection = xmppConnection;
                    if (tempConnection != null) {
                        tempConnection.disconnect();
                    }
                }
            } catch (Exception e) {
                // Any failure closes only the half-built connection; the previously published
                // connection is left as it was.
                if (xmppConnection != null) {
                    xmppConnection.disconnect();
                }
            } finally {
                isConnecting = false;
            }
        }
        
        private void connectAndlogin() throws XMPPException {
            // Connect, then add the listener, then log in, then announce presence; the listener
            // cannot be added before connect in this library version.
            xmppConnection.connect();
            // Smack 3.2 takes connection listeners only once connected.
            addConnectionListener();
            // The device value is the login name and the current time in milliseconds is the
            // password argument.
            xmppConnection.login(SeuMobileUtil.getCurrentUser().getDevice(),
                    String.valueOf(System.currentTimeMillis()));
            Presence presence = new Presence(Presence.Type.available);
            presence.setStatus("online");
            xmppConnection.sendPacket(presence);
        }

        /**
         * Builds the TLS configuration and the connection object; the packet listener is attached
         * here, before connect, so no packet arriving during login is missed.
         */
        private void config() {
            XMPPConnection.DEBUG_ENABLED = true; // 打开调试标识
            ConnectionConfiguration config =
                    new ConnectionConfiguration(Urls.URL_IM_XMPP_IP,
                            Urls.URL_IM_XMPP_PORT, "im.portal.example"); // 返回配置信息

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {// 4.0+
                // From Android 4.0 the system CA store is used by type name alone, which needs no
                // file path or password.
                config.setTruststoreType("AndroidCAStore");
                config.setTruststorePassword(null);
                config.setTruststorePath(null);
            } else {
                // Older devices read a BKS trust store from the javax.net.ssl.trustStore property,
                // or from java.home/etc/security/cacerts.bks when that property is unset.
                config.setTruststoreType("BKS");
                String path =
                        System.getProperty("javax.net.ssl.trustStore"); // 获取证书
                if (path == null) {
                    path =
                            System.getProperty("java.home") + File.separator + "etc"
                                    + File.separator + "security" + File.separator + "cacerts.bks"; // 获取
                }
                config.setTruststorePath(path);
            }
            config.setKeystoreType(null);
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled); // 设置安全模式，启用TLS加密
            // The library's own reconnection is off; recovery comes only from the retry thread,
            // woken by connectionClosedOnError.
            config.setReconnectionAllowed(false); // 是否在断开连接后自动重连
            config.setSASLAuthenticationEnabled(false); // 是否启用安全验证
            config.setCompressionEnabled(false); // 是否启用数据压缩

            xmppConnection = new XMPPConnection(config); // 添加进配置信息
            sudyPacketListener();
        }

        private void addConnectionListener() {
            // Only a close on error wakes the retry thread; a normal close, such as one caused by
            // disconnect, starts no reconnect.
            xmppConnection.addConnectionListener(new ConnectionListener() {

                @Override
                public void connectionClosed() {
                }

                @Override
                public void connectionClosedOnError(Exception e) {
                    beginSpy();
                }

                @Override
                public void reconnectingIn(int seconds) {
                }

                @Override
                public void reconnectionFailed(Exception e) {

                }

                @Override
                public void reconnectionSuccessful() {

                }
            });
        }

        private void sudyPacketListener() {
            // 设置过滤器
            PacketFilter filter = new PacketFilter() {

                @Override
                public boolean accept(Packet packet) {
                    // Holds the sender address despite its name; packets with no sender are
                    // rejected.
                    String to = packet.getFrom();
                    return to != null && to.endsWith(SUDY_SERVICE);
                }
            };
            PacketListener packetListener = new PacketListener() {

                @Override
                public void processPacket(final Packet packet) {
                    // Packets arriving after logout are dropped without touching pending handlers.
                    if (SeuMobileUtil.getCurrentUser() == null) { // 判断用户不再登录状态
                        return;
                    }
                    XMPPError xmppError = packet.getError();
                    // An error packet fails the handler waiting on its packet id with code 102 and
                    // the server's error code; if no handler is waiting, it is dropped.
                    if (xmppError != null) {
                        String id = packet.getPacketID();
                        IQResponseHandler iqResponseHandler =
                                IQResolver.getInstance().getIQResponseHandler(id);
                        if (iqResponseHandler != null) {
                            IQResolver.getInstance().unregister(id);
                            iqResponseHandler.doFailure(102,
                                    "XMPP Server Error code:" + xmppError.getCode());
                            SeuLogUtil.error("xmmpmessage", packet.toXML());
                        }
                        return;
                    }
                    SeuLogUtil.debug("xmppMsg", packet.toXML());
                    try {
                        Log.e("dev", "dev xmpp start");
                        // Packets that are not Message objects throw here and are only logged by
                        // the catch below.
                        Message message = (Message) packet;
                        ParameterMap paramMap = new ParameterMap();
                        String from = message.getFrom();
                        // The part before '@' is the parameter string the server encoded; a
                        // missing or unparsable xmpptype counts as 0.
                        paramMap.parseParameters(from.substring(0, from.indexOf("@")));
                        int xmppType = getInt(paramMap.getParameterValue("xmpptype"), 0);
                        boolean isCommandMessage = 3 == xmppType; // 3: 命令回执
                        if (isCommandMessage) {
                            callBack(message.getPacketID(), message.getBody());
                        } else {
                            // For other types the body is first stored as content; for type 0 the
                            // body is JSON and the parsed message replaces that object.
                            com.minonix.iportal.db.msg.Message m = new com.minonix.iportal.db.msg.Message();
                            m.setContent(message.getBody()); // 设置消息内容
                            if (xmppType == 0) {// 消息是个正常类型的消息
                                m = com.minonix.iportal.db.msg.Message.fromJson(message.getBody());
                            }
                            m.setXmppType(xmppType);
                            MessageExplainer.getInstance().explainMessage(m, context);

                            // Once MessageExplainer has handled the message, it is sent app-wide
                            // as JSON in the "data" extra.
                            Intent intent = new Intent(EventListenerCall.FLAG_RECEIVER_XMPP);
                            intent.putExtra("data", JSON.toJSONString(m));
                            context.sendBroadcast(intent);
                        }

                    } catch (Exception e) {
                        SeuLogUtil.error(e);
                    }
                }

                // An unknown or already answered id is ignored; unregistering before doSuccess
                // means a repeated reply cannot call the handler twice.
                private void callBack(String packetId, String body) {
                    IQResponseHandler iqResponseHandler =
                            IQResolver.getInstance().getIQResponseHandler(packetId);
                    if (iqResponseHandler != null) {
                        IQResolver.getInstance().unregister(packetId);
                        iqResponseHandler.doSuccess(body);
                    }
                }

            };
            // 当监听到接受到消息时调用
            xmppConnection.addPacketListener(packetListener, filter);
        }

    }

    /**
     * Retry loop that calls Connection.init until connected or stopped, pausing longer as attempts
     * mount.
     */
    class SpyThread extends Thread {

        private volatile boolean isSleep;

        private int sleepTime;

        int retries = 0;

        @Override
        public void run() {
            try {
                Thread.currentThread().setName("XMPPSpyThread");
                // The loop also ends as soon as a connection is up, and the finally block lets
                // beginSpy start a new thread later.
                while (!stoped && !isConnected()) { // 当线程没有停止并连接没有连接成功时
                    // The counter is raised before the check, so tries 1 to 4 wait 5 s, tries 5 to
                    // 19 wait 15 s and try 20 onward waits 5 minutes.
                    retries++;
                    if (retries < 5) {
                        sleepTime = 5000;// 1-5 尝试
                    } else if (retries < 20) {
                        sleepTime = 15000;// 5-20 尝试
                    } else {
                        sleepTime = 300000;// 5分钟尝试
                    }

                    new Connection().init(); // 开启一次任务
                    try {
                        // isSleep marks the only window in which wakeUp interrupts; an interrupt
                        // ends the pause early and the loop retries at once.
                        isSleep = true; // 请求进入sleep状态
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        isSleep = false; // 退出sleep状态
                    }
                }
            } finally {
                spyThread = null;

            }
        }

        /**
         * Resets the backoff so the next pauses are 5 s again, and cuts a current pause short.
         */
        void wakeUp() {
            Log.e("spyThread", "wake up spy thread");
            retries = 0;
            if (isSleep) {
                Log.e("spyThread", "wake up spy thread");
                this.interrupt();
            }

        }

    }

}
