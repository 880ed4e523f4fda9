// Replacement of the company's XMPP server (the app's push channel) for runs and tests: Apache Vysper on 127.0.0.1 with STARTTLS, letting in the replacement server's accounts and guests, and sending the pushes of its dispatch side.
package replacement.server;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.vysper.mina.XmppIoHandlerAdapter;
import org.apache.vysper.mina.codec.XMPPProtocolCodecFactory;
import org.apache.vysper.storage.OpenStorageProviderRegistry;
import org.apache.vysper.xml.fragment.XMLText;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AuthorizationResponses;
import org.apache.vysper.xmpp.authorization.SASLMechanism;
import org.apache.vysper.xmpp.authorization.UserAuthorization;
import org.apache.vysper.xmpp.delivery.StanzaRelayBroker;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringExternalInboundStanzaRelay;
import org.apache.vysper.xmpp.delivery.inbound.DeliveringInternalInboundStanzaRelay;
import org.apache.vysper.xmpp.modules.core.base.BaseStreamStanzaDictionary;
import org.apache.vysper.xmpp.modules.core.bind.BindResourceDictionary;
import org.apache.vysper.xmpp.modules.core.compatibility.jabber_iq_auth.JabberIQAuthDictionary;
import org.apache.vysper.xmpp.modules.core.sasl.SASLStanzaDictionary;
import org.apache.vysper.xmpp.modules.core.session.SessionStanzaDictionary;
import org.apache.vysper.xmpp.modules.core.starttls.StartTLSStanzaDictionary;
import org.apache.vysper.xmpp.modules.roster.RosterModule;
import org.apache.vysper.xmpp.modules.roster.persistence.MemoryRosterManager;
import org.apache.vysper.xmpp.modules.servicediscovery.ServiceDiscoveryModule;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.Endpoint;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.SessionState;
import org.apache.vysper.xmpp.server.ServerFeatures;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.state.resourcebinding.ResourceRegistry;
import org.apache.vysper.xmpp.stanza.MessageStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;

/**
 * The XMPP server that MyXMPP reaches through the branch's parameters servidor_xmpp, dominio_xmpp
 * and porta_xmpp: it serves the domain of dominio_xmpp on a free port of 127.0.0.1, which each
 * load of the state puts in porta_xmpp. Its certificate, for that domain, is made at the start by
 * the JDK's keytool; {@link #trustStore()} holds the certificate alone, for the run to trust.
 * <p>
 * Logins (SASL PLAIN, after STARTTLS): the name of an account ("u" + id, the login's aux) with the
 * account's id as password; any other name, a guest's, with an empty password.
 */
public final class XmppServer {

    private static final String PASSWORD = "replacement";

    private static DefaultServerRuntimeContext context;
    private static int port;
    private static String domain;
    private static Path trustStore;
    /** The state the logins are checked against, replaced by each reset. */
    private static volatile State state;

    private XmppServer() {
    }

    /** Starts once, on a free port, for the domain of the current state's dominio_xmpp. */
    public static synchronized void start() throws Exception {
        if (context != null) return;
        domain = state.parameters.get("dominio_xmpp");
        Path dir = Files.createTempDirectory("xmpp-server");
        dir.toFile().deleteOnExit();
        Path keys = dir.resolve("server.p12");
        trustStore = dir.resolve("trust.jks");
        keys.toFile().deleteOnExit();
        trustStore.toFile().deleteOnExit();
        certificate(keys);

        OpenStorageProviderRegistry storage = new OpenStorageProviderRegistry();
        storage.add(new Logins());
        storage.add(new MemoryRosterManager());
        // Put together as Vysper's XMPPServer.start() does, with the PLAIN below in place of Vysper's
        Entity server = new EntityImpl(null, domain, null);
        ResourceRegistry resources = new ResourceRegistry();
        DeliveringInternalInboundStanzaRelay internal = new DeliveringInternalInboundStanzaRelay(server, resources, storage);
        DeliveringExternalInboundStanzaRelay external = new DeliveringExternalInboundStanzaRelay();
        StanzaRelayBroker relay = new StanzaRelayBroker();
        relay.setInternalRelay(internal);
        relay.setExternalRelay(external);
        ServerFeatures features = new ServerFeatures();
        features.setAuthenticationMethods(List.of(new Plain()));
        List<HandlerDictionary> dictionaries = List.of(new BaseStreamStanzaDictionary(), new StartTLSStanzaDictionary(),
                new SASLStanzaDictionary(), new BindResourceDictionary(), new SessionStanzaDictionary(), new JabberIQAuthDictionary());
        DefaultServerRuntimeContext created = new DefaultServerRuntimeContext(server, relay, features, dictionaries, resources);
        created.setStorageProviderRegistry(storage);
        SSLContext tls = tls12(keys);
        // The JDK's TLS initialises itself on its first engine, which fails once Robolectric has
        // put Conscrypt before the JDK's providers: it is done now, before that.
        tls.createSSLEngine();
        created.setTlsContextFactory(() -> tls);
        created.addModule(new ServiceDiscoveryModule());
        created.addModule(new RosterModule());
        relay.setServerRuntimeContext(created);
        internal.setServerRuntimeContext(created);
        external.setServerRuntimeContext(created);
        Loopback endpoint = new Loopback();
        endpoint.setServerRuntimeContext(created);
        endpoint.start();
        context = created;
        serve(state);
    }

    /** The certificate of the server alone, in a JKS file that opens without a password. */
    public static String trustStore() {
        return trustStore.toString();
    }

    /** Called by each load of the state: the logins check it, and the app finds this server through it. */
    static void serve(State loaded) {
        state = loaded;
        if (context != null) loaded.parameters.put("porta_xmpp", String.valueOf(port));
    }

    /** Whether a session of jid's user is logged in. */
    public static boolean online(String jid) {
        return context != null && !context.getResourceRegistry().getSessions(user(jid)).isEmpty();
    }

    /** The address the server pushes a user's events to: the one the app registered last (registraJabberId). */
    public static String address(String user) {
        State current = state;
        synchronized (current) {
            State.Account account = current.account(user);
            return account == null ? null : account.jabberId;
        }
    }

    /** Sends body to every session of jid's user, as a chat message from the server. */
    static void push(String jid, String body) {
        if (context == null || jid == null || jid.isEmpty()) return;
        Entity to = user(jid);
        Stanza message = StanzaBuilder.createMessageStanza(context.getServerEnitity(), to, MessageStanzaType.CHAT, null, body).build();
        for (SessionContext session : context.getResourceRegistry().getSessions(to)) session.getResponseWriter().write(message);
    }

    /**
     * The app names this server by the domain written in its code (xmpp.example, or
     * xmpp.service.example after a phone sign-in) and asks for the resource "8.50", which Vysper
     * replaces by its own; its session is the local part's on this domain.
     */
    private static Entity user(String jid) {
        return EntityImpl.parseUnchecked(jid.split("[@/]")[0] + "@" + domain);
    }

    private static void certificate(Path keys) throws Exception {
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keystore", keys.toString(), "-storepass", PASSWORD, "-alias", "xmpp", "-keyalg", "EC", "-validity", "30",
                "-dname", "CN=" + domain, "-ext", "SAN=dns:" + domain).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool: " + output);
        KeyStore trusted = KeyStore.getInstance("JKS");
        trusted.load(null, null);
        trusted.setCertificateEntry(domain, keyStore(keys).getCertificate("xmpp"));
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trusted.store(out, PASSWORD.toCharArray());
        }
    }

    private static KeyStore keyStore(Path keys) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    /** Vysper 0.7's TLS layer (MINA 2.0.2) stalls on TLS 1.3, so its sessions are held to TLS 1.2. */
    private static SSLContext tls12(Path keys) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(keyStore(keys), PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), null, null);
        return new SSLContext(new SSLContextSpi() {
            @Override
            protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) {
            }

            @Override
            protected SSLSocketFactory engineGetSocketFactory() {
                return tls.getSocketFactory();
            }

            @Override
            protected SSLServerSocketFactory engineGetServerSocketFactory() {
                return tls.getServerSocketFactory();
            }

            @Override
            protected SSLEngine engineCreateSSLEngine() {
                return tls12(tls.createSSLEngine());
            }

            @Override
            protected SSLEngine engineCreateSSLEngine(String host, int port) {
                return tls12(tls.createSSLEngine(host, port));
            }

            @Override
            protected SSLSessionContext engineGetServerSessionContext() {
                return tls.getServerSessionContext();
            }

            @Override
            protected SSLSessionContext engineGetClientSessionContext() {
                return tls.getClientSessionContext();
            }
        }, tls.getProvider(), tls.getProtocol()) {
        };
    }

    private static SSLEngine tls12(SSLEngine engine) {
        engine.setEnabledProtocols(new String[]{"TLSv1.2"});
        return engine;
    }

    /** Vysper's TCPEndpoint listens on every interface at a fixed port; this one on 127.0.0.1 at a free one. */
    private static final class Loopback implements Endpoint {
        private ServerRuntimeContext runtime;
        private NioSocketAcceptor acceptor;

        @Override
        public void setServerRuntimeContext(ServerRuntimeContext runtime) {
            this.runtime = runtime;
        }

        @Override
        public void start() throws IOException {
            acceptor = new NioSocketAcceptor();
            DefaultIoFilterChainBuilder filters = new DefaultIoFilterChainBuilder();
            filters.addLast("xmppCodec", new ProtocolCodecFilter(new XMPPProtocolCodecFactory()));
            acceptor.setFilterChainBuilder(filters);
            XmppIoHandlerAdapter handler = new XmppIoHandlerAdapter();
            handler.setServerRuntimeContext(runtime);
            acceptor.setHandler(handler);
            acceptor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            port = acceptor.getLocalAddress().getPort();
        }

        @Override
        public void stop() {
            acceptor.unbind();
            acceptor.dispose();
        }
    }

    /** The logins, from the replacement server's accounts. */
    private static final class Logins implements UserAuthorization {
        @Override
        public boolean verifyCredentials(Entity jid, String password, Object credentials) {
            return verifyCredentials(jid.getNode(), password, credentials);
        }

        @Override
        public boolean verifyCredentials(String name, String password, Object credentials) {
            State current = state;
            synchronized (current) {
                for (State.Account account : current.accounts) {
                    if (account.jabberLocal().equals(name)) return account.id.equals(password);
                }
            }
            return password.isEmpty();
        }
    }

    /** SASL PLAIN as Vysper's, which refuses an empty password, with which the guests log in. */
    private static final class Plain implements SASLMechanism {
        private static final AuthorizationResponses RESPONSES = new AuthorizationResponses();

        @Override
        public String getName() {
            return "PLAIN";
        }

        @Override
        public Stanza started(SessionContext session, SessionStateHolder holder, Stanza auth) {
            List<XMLText> texts = auth.getInnerTexts();
            String[] parts;
            try {
                // The -1 limit keeps the trailing empty password, so a guest's "\0guest\0" splits
                // into three parts ("", "guest", "") and reaches the check. Without it the split
                // gives two parts, and the request is refused as malformed, unlike the guest login
                // this class exists to let in. The first part, the authorization identity, is
                // never read.
                parts = texts.isEmpty() ? new String[0] : new String(Base64.getDecoder().decode(texts.get(0).getText().trim()), StandardCharsets.UTF_8).split("\0", -1);
            } catch (IllegalArgumentException e) {
                parts = new String[0];
            }
            if (parts.length != 3) return RESPONSES.getFailureMalformedRequest();
            // The authentication identity is a bare name, never a JID
            if (!parts[1].matches("[^@/\\s]+")) return RESPONSES.getFailureNotAuthorized();
            Entity user = EntityImpl.parseUnchecked(parts[1] + "@" + session.getServerJID().getDomain());
            if (!session.getServerRuntimeContext().getUserAuthorization().verifyCredentials(user, parts[2], null)) {
                return RESPONSES.getFailureNotAuthorized();
            }
            session.setInitiatingEntity(user);
            holder.setState(SessionState.AUTHENTICATED);
            return RESPONSES.getSuccess();
        }
    }
}
