/*
 * Keeps one process-wide XMPP connection that requires TLS: init stores credentials and builds the
 * Smack connection, connect logs in, sendMessage sends chat text and disconnect closes the link.
 * Every network step runs as a task on one single-thread executor, so tasks run one at a time in
 * the order submitted, and the lock also guards connection setup. A failed connect, or an error
 * that closes the link, schedules a retry after three seconds until disconnect is called. Incoming
 * chat bodies go to the listener set with setOnMessageListener.
 */
package net.midemex.service;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

public class MyXMPP {
    private static final String TAG = "MyXMPP";
    /**
     * This stays null until init runs; a sendMessage before then fails inside its try and is only
     * logged, and disconnect skips the null.
     */
    private XMPPTCPConnection connection;
    private static MyXMPP instance;

    private String username, password, host, domain;
    private int port = 5222;

    private volatile boolean isInitialized = false;
    private volatile boolean isConnecting = false;
    // Set by disconnect() so that retries already queued stop; connect() clears it.
    private volatile boolean isStopped = false;

    /**
     * With one worker thread, the three-second sleep in reconnect also delays any send or
     * disconnect queued behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Object lock = new Object();

    private ConnectionListener connectionListener;
    private ChatMessageListener messageListener;

    private MyXMPP() {}

    public static synchronized MyXMPP getInstance() {
        if (instance == null) instance = new MyXMPP();
        return instance;
    }

    /**
     * This must run before connect, which otherwise throws IllegalStateException.
     */
    public void init(String username, String password, String domain, String host, int port) {
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.host = host;
        this.port = port;
        isInitialized = true;
        buildConnection();
    }

    private void buildConnection() {
        synchronized (lock) {
            XMPPTCPConnectionConfiguration.Builder b = XMPPTCPConnectionConfiguration.builder();
            // An empty password leaves credentials out of the configuration, but connect still
            // calls login with it.
            if (!password.equals("")) b.setUsernameAndPassword(username.split("@")[0], password);

            b.setServiceName(domain)
                    .setHost(host)
                    .setPort(port)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required) // TLS obrigatório
                    .setResource("8.50")
                    .setDebuggerEnabled(false);

            connection = new XMPPTCPConnection(b.build());
            // Only connectionClosedOnError starts a retry; the other callbacks only log or do
            // nothing.
            connection.addConnectionListener(new ConnectionListener() {
                @Override public void connected(XMPPConnection c) { Log.i(TAG, "Connected"); }
                @Override public void authenticated(XMPPConnection c, boolean r) { Log.i(TAG, "Authenticated"); }
                @Override public void connectionClosed() { Log.w(TAG, "Connection closed"); }
                @Override public void connectionClosedOnError(Exception e) {
                    Log.e(TAG, "Connection closed on error: " + e.getMessage());
                    reconnect();
                }
                @Override public void reconnectionSuccessful() { Log.i(TAG, "Reconnected"); }
                @Override public void reconnectingIn(int s) {}
                @Override public void reconnectionFailed(Exception e) {}
            });

            setupIncomingMessages();
        }
    }

    private void setupIncomingMessages() {
        ChatManager chatManager = ChatManager.getInstanceFor(connection);
        chatManager.addChatListener((chat, createdLocally) ->
                chat.addMessageListener((Chat c, Message message) -> {
                    // Copying the field to a local means that a listener cleared between the null
                    // check and the call cannot cause a NullPointerException.
                    ChatMessageListener listener = messageListener;
                    if (listener != null) {
                        listener.onMessageReceived(message.getFrom(), message.getBody());
                    }
                }));
    }

    public void connect() {
        if (!isInitialized)
            throw new IllegalStateException("MyXMPP not initialized. Call init() first.");

        // The flag is cleared at once, so retries still queued from before an earlier disconnect
        // will call connect again; the connected-or-connecting check below keeps them from opening
        // a second session.
        isStopped = false;
        executor.execute(() -> {
            synchronized (lock) {
                // A queued duplicate connect, such as a retry racing a manual call, returns here
                // without touching the live session.
                if (connection.isConnected() || isConnecting) {
                    Log.i(TAG, "Already connected or connecting");
                    return;
                }
                try {
                    isConnecting = true;
                    Log.i(TAG, "Connecting to XMPP...");
                    connection.connect();
                    Log.i(TAG, "Logging in...");
                    // The login name is the part before '@', as buildConnection passes it.
                    connection.login(username.split("@")[0], password);
                    Log.i(TAG, "XMPP CONNECTED + AUTHENTICATED");
                    isConnecting = false;
                } catch (Exception e) {
                    isConnecting = false;
                    Log.e(TAG, "Connection error: " + e.getMessage());
                    // A login that fails leaves the socket open; the retry connects afresh
                    if (connection.isConnected()) connection.disconnect();
                    // Each failure schedules another attempt, so retries go on every three seconds
                    // or more until one succeeds or disconnect sets isStopped.
                    reconnect();
                }
            }
        });
    }

    private void reconnect() {
        executor.execute(() -> {
            try {
                Log.i(TAG, "Reconnecting in 3 seconds...");
                // The sleep runs on the executor thread; an interrupt cuts it short and the retry
                // goes ahead at once.
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {}
            // connect queues a fresh task rather than running inline, so the attempt comes after
            // any tasks already waiting.
            if (!isStopped) connect();
        });
    }

    public void sendMessage(String to, String body) {
        executor.execute(() -> {
            try {
                // While the session is not authenticated, messages are dropped with a log line
                // rather than queued.
                if (!connection.isAuthenticated()) {
                    Log.e(TAG, "Cannot send message: not authenticated");
                    return;
                }
                ChatManager chatManager = ChatManager.getInstanceFor(connection);
                // A new Chat is opened for each message and closed once it is sent.
                Chat chat = chatManager.createChat(to, null);
                chat.sendMessage(body);
                chat.close();
            } catch (Exception e) {
                Log.e(TAG, "sendMessage() error: " + e.getMessage());
            }
        });
    }

    public void disconnect() {
        // The flag is set before queueing, so a retry that wakes while the disconnect task waits
        // its turn already sees it and stops.
        isStopped = true;
        executor.execute(() -> {
            synchronized (lock) {
                try {
                    if (connection != null && connection.isConnected())
                        connection.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "disconnect() error: " + e.getMessage());
                }
            }
        });
    }

    public void setOnMessageListener(ChatMessageListener listener) {
        this.messageListener = listener;
    }

    public interface ChatMessageListener {
        void onMessageReceived(String from, String body);
    }
}
