/*
 * Binds to WriteNowService and exchanges what/arg1/arg2 messages with it through Messengers.
 * Callers set a handler, then call connect(), which starts the service if it is not running and
 * binds to it. send() delivers a message immediately once connected, or queues it until then. On
 * connection, the connector registers itself as a client, replays the queue, and notifies the
 * optional listener. disconnect() unbinds and clears the connection, the handler and both
 * messengers.
 */
package com.selrovia.writenow.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;

public class ServiceConnector {
    private Context context;
    private Handler handler;

    private ServiceConnection connection;
    /**
     * Decides in send() whether to deliver a message now or queue it.
     */
    private boolean connected;

    private Messenger sendMessenger;
    private Messenger receiveMessenger;

    /**
     * Queued copies hold only what, arg1 and arg2; replyTo is added when they are replayed through
     * send().
     */
    private ArrayList<Message> pendingMessages;

    public interface OnConnectedListener {
        public void onServiceConnected();
    }

    public ServiceConnector(Context mContext, final OnConnectedListener connectedListener) {
        context = mContext;
        pendingMessages = new ArrayList<Message>();
        connected = false;

        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                connected = true;
                ServiceConnector.this.sendMessenger = new Messenger(service);
                // Registering first lets the service record the reply messenger before any queued
                // message reaches it.
                send(ServiceMsg.REGISTER_CLIENT, 0, 0);

                // The pending list is emptied before replay; a message whose send fails is queued
                // again for a later connect.
                ArrayList<Message> replay = new ArrayList<Message>(pendingMessages);
                pendingMessages.clear();
                for (int i = 0; i < replay.size(); i++) {
                    Message message = replay.get(i);
                    send(message.what, message.arg1, message.arg2);
                }

                if (connectedListener != null) {
                    connectedListener.onServiceConnected();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                send(ServiceMsg.UNREGISTER_CLIENT, 0, 0);
                disconnect();
            }
        };
    }

    public void setHandler(Handler mHandler) {
        handler = mHandler;
    }

    public void setConnection(ServiceConnection connection) {
        this.connection = connection;
    }

    public void connect() {
        // With no handler set, nothing happens: the service is not started and nothing is bound.
        if (handler != null) {
            receiveMessenger = new Messenger(handler);

            if (!ServiceManager.isServiceRunning(context)) {
                ServiceManager.startService(context);
            }

            context.bindService(new Intent(context, WriteNowService.class), connection, Context.BIND_AUTO_CREATE);
        }
    }

    public void send(int what, int arg1, int arg2) {
        if (connected) {
            Message msg = Message.obtain(null, what, arg1, arg2);
            // The service stores this messenger on REGISTER_CLIENT and sends its replies and
            // broadcasts to it.
            msg.replyTo = receiveMessenger;

            try {
                sendMessenger.send(msg);
            } catch (Exception e) {
                // A failed send tears down the whole binding; the message itself is dropped, not
                // queued.
                disconnect();
            }
        } else {
            pendingMessages.add(Message.obtain(null, what, arg1, arg2));
        }
    }

    public void disconnect() {
        try {
            // unbindService throws if the connection is not currently bound, for example on a
            // second disconnect; the exception is ignored.
            context.unbindService(connection);
        } catch (Exception e) {

        }

        connection = null;
        handler = null;
        receiveMessenger = null;
        sendMessenger = null;

        connected = false;
    }
}
