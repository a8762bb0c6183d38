/*
 * Runs an HTTP listener on the loopback address, port 3388, that lets a local web page launch an
 * Android activity and get a JSONP reply. start() blocks accepting connections and hands each
 * socket to a Service task on a thread pool. Service reads the request line, answers a bare "ok"
 * to a ping line, and otherwise reads package, class and user parameters from the query string. It
 * posts the launch to the main thread and replies whether the target activity is exported.
 * setContext must be called before requests arrive, and stop() ends the accept loop by closing the
 * listening socket.
 */
package com.minonix.iportal.service.httpserver;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.js.JSUtil;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class IOServer {

  /**
   * A cached pool creates threads as needed, so one slow connection does not hold up the others.
   */
  private Executor executor = Executors.newCachedThreadPool();
  private ServerSocket serverSocket;


  /**
   * Blocks the caller forever and leaves only by throwing, for example when stop() closes the
   * socket and accept() fails.
   */
  public void start() throws IOException {
    serverSocket = new ServerSocket();
    SocketAddress sa = new InetSocketAddress("127.0.0.1", 3388);
    serverSocket.bind(sa);
    while (true) {
      Socket socket = serverSocket.accept();
      Service task = new Service(socket);
      executor.execute(task);
    }
  }

  public void stop() {
    if (serverSocket != null)
      try {
        serverSocket.close();
      } catch (Throwable e) {
        SeuLogUtil.error(e);
      }

  }


  /**
   * Worker threads read this for the export check and for startActivity, so it must be set before
   * the first request.
   */
  private Context context;

  public Context getContext() {
    return context;
  }

  public void setContext(Context context) {
    this.context = context;
  }

  class Service implements Runnable {
    private Socket socket;
    private InputStream input;
    private OutputStream output;
    public Service(Socket socket) {
      this.socket = socket;
    }

    @Override
    public void run() {
      try {
        input = socket.getInputStream();
        output = socket.getOutputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        // 读取HTTP请求的第一行(请求行)，得到请求站点，比如：POST / HTTP/1.0
        String requestLine = reader.readLine();
        // The finally block still closes the socket after this early return, and after the ping
        // return too.
        if (requestLine == null || requestLine.length() == 0)
          return;

        // 处理服务心跳监测请求
        if ("test://ping".equals(requestLine)) {
          PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"));
          writer.println("ok");
          writer.flush();
          return;
        }
        // 跳过所有HTTP头
        String header;
        // Headers are read and thrown away up to the blank line; any request body is never read.
        while ((header = reader.readLine()) != null && !"".equals(header))
          ;

        // For "GET /x?package=a&class=b HTTP/1.1", items[1] is "/x?package=a&class=b", and the
        // query is everything after the first '?'.
        String[] items = requestLine.split(" ", -1);
        int i = items[1].indexOf('?');
        String response = "jsonp(false);";
        if (i != -1) {
          String query = items[1].substring(i + 1);
          ParameterMap map = new ParameterMap("&");
          map.parseParameters(query);
          final String pkgName = map.getParameterValue("package");
          final String cls = map.getParameterValue("class");
          final String jsonpcallback = map.getParameterValue("jsonpcallback");
          final String userId = map.getParameterValue("userId");
          final String userName = map.getParameterValue("userName");
          // 启动应用
          final Intent intent = new Intent();
          // A new-task flag is needed when the context is not an Activity.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          intent.setComponent(new ComponentName(pkgName, cls));
          if (userId != null && userId.length() > 0) {
            // A non-numeric userId makes parseLong throw, and the outer catch logs it, so no
            // response is written.
            intent.putExtra("user", Long.parseLong(userId));
            intent.putExtra("userName", URLDecoder.decode(userName, "UTF-8"));
            intent.putExtra("fromType", "");
            intent.putExtra("fromActivity", "IOServer");
          }

          // Only what another app could start itself (an exported activity) is started.
          final boolean exported = JSUtil.isExported(context, intent);
          // The reply does not wait for this task, so it reports only the export check, not
          // whether the launch succeeded.
          AsyncUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
              try {
                if (exported) {
                  context.startActivity(intent);
                }
              } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
              }
            }
          });

          // With jsonpcallback=cb and an exported target the body is "cb(true);", and without a
          // callback it is "jsonp(true);".
          if (jsonpcallback != null && jsonpcallback.length() != 0) {
            response = jsonpcallback + "(" + exported + ");";
          } else {
            response = "jsonp(" + exported + ");";
          }
        }

        PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"));
        writer.append("HTTP/1.1 200 OK\r\n");
        writer.append("Connection: close\r\n");
        // The length is counted in bytes, which matches the UTF-8 writer because Android's default
        // charset is UTF-8.
        writer.append("Content-Length: " + response.getBytes().length + "\r\n");
        writer.append("\r\n");
        writer.append(response);
        writer.flush();
      } catch (Exception e) {
        e.printStackTrace();
        SeuLogUtil.error(e);
      } finally {
        close(output);
        close(input);
        closeSocket(socket);
      }
    }
  }

  private void closeSocket(Socket socket) {
    if (socket != null) {
      try {
        socket.close();
      } catch (Throwable e) {
        e.printStackTrace();
        SeuLogUtil.error(e);
      }
    }
  }

  /**
   * Close failures are logged and swallowed, so the remaining resources still get closed.
   */
  private void close(Closeable c) {
    if (c != null) {
      try {
        c.close();
      } catch (Throwable e) {
        e.printStackTrace();
        SeuLogUtil.error(e);
      }
    }
  }
}
