/*
 * Serves the bundled www/cordova.js asset over plain HTTP on Urls.HTTPPORT, with one background
 * thread per server instance. startServer creates and runs a new instance when none exists or the
 * last one was stopped, and stopServer marks it closed and closes its socket. run keeps a
 * ServerSocket open in an outer retry loop and passes each accepted connection to a Service task
 * on the AsyncUtil pool. Each task reads the request line, skips the headers, and answers either
 * with the script bytes or with an empty 200 reply.
 */
package com.minonix.iportal.service.httpserver;

import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

public class SimpleServer implements Runnable {

  public static void startServer() {
    // Since stop sets isClose, a call after stopServer builds a fresh instance instead of reusing
    // the stopped one.
    if (INSTANCE == null || INSTANCE.isClose) {
      INSTANCE = new SimpleServer();
      new Thread(INSTANCE).start();
    }
  }

  public static void stopServer() {
      if (INSTANCE != null) {
      INSTANCE.stop();
    }
  }

  private SimpleServer() {
  }

  private static SimpleServer INSTANCE = null;
  private boolean isClose = false;
  private ServerSocket serverSocket;

  public void stop() {
      isClose = true;
      // Closing the socket unblocks accept, so run sees isClose and leaves both loops.
      closeSocket();
  }

  private void closeSocket() {
    if (serverSocket != null) {
      try {
        serverSocket.close();
      } catch (Throwable e) {
          e.printStackTrace();
          SeuLogUtil.error(e);
      }
    }
  }

  @Override
  public void run() {
    while (!isClose) {
        try {
        // The ServerSocket(int) constructor binds the wildcard address, so unlike IOServer this
        // port is not limited to loopback.
        serverSocket = new ServerSocket(Urls.HTTPPORT);
        while (!isClose) {
          Socket socket = serverSocket.accept();
          Service task = new Service(socket);
          AsyncUtil.execute(task);
        }
      } catch (Throwable e) {
          e.printStackTrace();
          SeuLogUtil.error(e);
      } finally {
          closeSocket();
      }

        try {
          // 暂停3秒
          Thread.sleep(3000);
      } catch (InterruptedException e) {
          SeuLogUtil.error(e);
      }
    }
  }

  private byte[] jsFile;

  public byte[] getBytes() throws IOException {
      // The asset is read once per instance and kept in jsFile for later requests; a read error
      // throws IOException and leaves jsFile null, so the next call tries again.
      if (jsFile != null)
          return jsFile;

      InputStream is = null;
    try {
        is = SeuMobileUtil.getContext().getAssets().open("www/cordova.js");
        is = new BufferedInputStream(is);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(10 * 1024);
        byte[] buff = new byte[1024];
        int i;
        while ((i = is.read(buff)) != -1) {
          byteArrayOutputStream.write(buff, 0, i);
        }
          jsFile = byteArrayOutputStream.toByteArray();
          return jsFile;
      } finally {
        if (is != null)
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
      }
  }

  private class Service implements Runnable {
    private Socket socket;
    private InputStream input;
    private OutputStream output;

    public Service(Socket socket) {
      this.socket = socket;
    }

    @Override
    public void run() {
      try {
        // A client that sends nothing for 3 seconds makes readLine throw, which doService logs
        // before the task closes the connection.
        socket.setSoTimeout(3 * 1000);
        input = socket.getInputStream();
        output = socket.getOutputStream();
        doService();
      } catch (Throwable e) {
          e.printStackTrace();
          SeuLogUtil.error(e);
      } finally {
          close();
      }
    }

    void doService() {
      try {
          BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
        // 读取HTTP请求的第一行(请求行)，得到请求站点，比如：POST / HTTP/1.0
        String requestLine = reader.readLine();
        if (requestLine == null || requestLine.length() == 0)
          return;

        // 跳过所有HTTP头
        String headerLine;
        while ((headerLine = reader.readLine()) != null && !"".equals(headerLine))
          ;
          // The match is exact, so a query string, HTTP/1.0 or different spacing falls through to
          // the empty reply.
          if ("GET /www/cordova.js HTTP/1.1".equals(requestLine)) {
              PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"), true);
              writer.append("HTTP/1.1 200 OK\r\n");
              writer.append("Connection: close\r\n");
              byte[] bytes = getBytes();
              writer.append("Content-Length: " + bytes.length + "\r\n");
              writer.append("\r\n");
              // The headers are flushed through the writer before the raw bytes go straight to the
              // socket stream, which keeps them ahead of the body.
              writer.flush();
            output.write(bytes);
          } else {
              PrintWriter writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"), true);
              writer.append("HTTP/1.1 200 OK\r\n");
              writer.append("Connection: close\r\n");
              writer.append("Content-Length: 0\r\n");
              writer.append("\r\n");
            writer.flush();
          }
      } catch (Exception e) {
          e.printStackTrace();
          SeuLogUtil.error(e);
      }
    }

    void close() {
        if (input != null) {
          try {
              input.close();
          } catch (Throwable e) {
              SeuLogUtil.error(e);
          }
        }
        if (output != null) {
          try {
              output.close();
          } catch (Throwable e) {
              SeuLogUtil.error(e);
          }
        }
        if (socket != null) {
          try {
              socket.close();
          } catch (Throwable e) {
              SeuLogUtil.error(e);
          }
        }
    }

  }

}
