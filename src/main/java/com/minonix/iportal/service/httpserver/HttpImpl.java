package com.minonix.iportal.service.httpserver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.minonix.iportal.util.SeuLogUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.Socket;

public class HttpImpl implements IService {
    private boolean cancel;
    private IOServer server;
    private Context context;
    @Override
    public void onCreate(final Context context) {
        this.context = context;
        new Thread(new Runnable() {
            @Override
            public void run() {



                while(true){
                    Log.i("HttpService", "HttpService startting.");


                    // The flag is checked only at the top of each round, so after onDestroy the
                    // thread can still finish its current five-minute sleep before returning.
                    if(cancel){
                        return;
                    }
                    if(pingService()){
                    }else{
                        server=new IOServer();
                        server.setContext(HttpImpl.this.context);
                        try {
                            server.start();
                        } catch (BindException e) {
                            e.printStackTrace();
                        } catch (Throwable e) {
                            e.printStackTrace();
                            SeuLogUtil.error(e);
                            server.stop();
                        }
                    }
                    try {
                        Thread.sleep(5 * 60 * 1000);
                    } catch (InterruptedException e) {
                        SeuLogUtil.error(e);
                    }

                }

            }
        }).start();

    }

    private boolean pingService(){
        Socket socket = null;
        PrintWriter writer = null;
        BufferedReader reader = null;
        try {
            socket = new Socket("127.0.0.1", 3388);
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            writer.println("test://ping");
            writer.flush();
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String status = reader.readLine();
            // A null reply from a closed connection throws here and is swallowed by the catch, so
            // every failure counts as not running.
            if (status.equals("ok")) {
                Log.e("pingService", "test ok");
                return true;
            }
        } catch (Exception e) {
            // the local server is not reachable
        } finally {
            close(reader);
            close(writer);
            closeSocket(socket);
        }
        return false;
    }

    private void closeSocket(Socket socket) {
        if (socket == null)
            return;
        try {
            socket.close();
        } catch (Throwable e) {
           SeuLogUtil.error(e);
        }
    }

    private void close(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (Throwable e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    @Override
    public void onDestroy() {
        Log.i("HttpService", "HttpService onDestroy.");
        cancel = true;
        if (server != null) {
            server.stop();
        }
        context = null;
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return 0;
    }
}
