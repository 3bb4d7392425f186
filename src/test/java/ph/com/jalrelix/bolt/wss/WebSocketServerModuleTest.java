/*
 * Runs the real WebSocketServerModule against the JDK's HttpClient WebSocket on the loopback
 * address. Before each test the app is launched, the module is fetched by name and a server is
 * created on a free port for the path /pos, with one callback that collects the first argument of
 * every answer. What the server sees arrives as events in the launched app's event log,
 * asynchronously, so tests poll for them. After each test the activity is taken down if it is
 * still alive, which also ends any server left running.
 */
package ph.com.jalrelix.bolt.wss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.facebook.react.bridge.Callback;

import ph.com.jalrelix.bolt.pos.android.LaunchedApp;

@RunWith(RobolectricTestRunner.class)
public class WebSocketServerModuleTest {

  private static final HttpClient HTTP = HttpClient.newHttpClient();

  private LaunchedApp app;
  private WebSocketServerModule module;
  private int port;
  private final List<Object> answers = new ArrayList<>();
  /**
   * Keeps only args[0] of each call, so answers holds the error texts in call order; tests expect
   * no entry after a call that succeeds.
   */
  private final Callback callback = args -> answers.add(args[0]);

  /** A real WebSocket client; the JDK's answers pings with pongs. */
  private static class Client implements WebSocket.Listener {
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    final CompletableFuture<Integer> closed = new CompletableFuture<>();
    WebSocket socket;

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
      received.add(data.toString());
      // The JDK client delivers the next message only after request; without this, no text after
      // the first would reach received.
      webSocket.request(1);
      return null;
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
      // Completes with the close status code the server sent; closeEndsTheClient waits on it.
      closed.complete(statusCode);
      return null;
    }
  }

  private static int freePort() throws Exception {
    // Port 0 lets the operating system choose a free port, which is released again when the socket
    // closes on return.
    try (ServerSocket free = new ServerSocket(0)) {
      return free.getLocalPort();
    }
  }

  @Before
  public void launch() throws Exception {
    app = new LaunchedApp();
    module = app.module("WebSocketServerAndroid");
    port = freePort();
    module.create(port, "/pos", callback);
  }

  @After
  public void destroy() {
    // Skips a second teardown when a test already destroyed the activity, as
    // stopAndTheHostsDestroyEndTheServers does.
    if (!app.activity.get().isDestroyed()) {
      app.activity.pause().stop().destroy();
    }
  }

  private Client connect(WebSocket.Builder builder) throws Exception {
    // The event count taken first makes only a connection event for this client count, not one
    // left by an earlier connect.
    int from = app.events.size();
    Client client = new Client();
    // Waits up to 10 seconds for the handshake; a refused connection or a rejected upgrade
    // surfaces as ExecutionException, which assertStopped and the sub-protocol test rely on.
    client.socket = builder.buildAsync(URI.create("ws://127.0.0.1:" + port + "/pos"), client).get(10, TimeUnit.SECONDS);
    awaitEvent("connection", from);
    return client;
  }

  /** The data of the first event of that name that the JS app heard, from the given index on. */
  private String awaitEvent(String name, int from) throws InterruptedException {
    // 200 tries at 50 ms each give about 10 seconds, rescanning from index from on every try.
    for (int tries = 0; tries < 200; tries++) {
      for (Map.Entry<String, Object> event : app.events.subList(from, app.events.size())) {
        if (event.getKey().equals(name)) {
          return event.getValue().toString();
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("no " + name + " event in " + app.events);
  }

  @Test
  public void createAcceptsAWebSocketOnItsPath() throws Exception {
    connect(HTTP.newWebSocketBuilder());

    // The first client gets id 0; readyState 1 is the WebSocket OPEN state and 3 is CLOSED.
    assertEquals("{id=0, readyState=1}", awaitEvent("connection", 0));
  }

  @Test
  public void clientTrafficReachesTheJsApp() throws Exception {
    Client client = connect(HTTP.newWebSocketBuilder());

    client.socket.sendText("hello", true);
    assertEquals("{id=0, message=hello}", awaitEvent("message", 0));
    // The JDK client answers the ping with a pong carrying the same payload, which the module
    // reports as a pong event.
    module.ping(0, "are you there", callback);
    assertEquals("{id=0, message=are you there}", awaitEvent("pong", 0));
    client.socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
    assertEquals("{id=0, readyState=3}", awaitEvent("close", 0));

    // After the close, id 0 no longer exists, so sending to it answers the callback with the error
    // text.
    module.sendToSocket(0, "gone", callback);
    assertEquals(List.of("WebSocket client does not exist"), answers);
  }

  @Test
  public void sendToAllReachesEveryClientAndSendToSocketOne() throws Exception {
    Client first = connect(HTTP.newWebSocketBuilder());
    Client second = connect(HTTP.newWebSocketBuilder());

    // sendToAll is keyed by server port, while sendToSocket takes a client id; ids count up per
    // connection, so the second client is 1.
    module.sendToAll(port, "to all");
    module.sendToSocket(1, "to second", callback);
    module.sendToAll(port, "again");

    // Checks order per client: first must not see the message sent only to second, and second gets
    // all three in sending order.
    for (String expected : List.of("to all", "again")) {
      assertEquals(expected, first.received.poll(10, TimeUnit.SECONDS));
    }
    for (String expected : List.of("to all", "to second", "again")) {
      assertEquals(expected, second.received.poll(10, TimeUnit.SECONDS));
    }
  }

  @Test
  public void closeEndsTheClient() throws Exception {
    Client client = connect(HTTP.newWebSocketBuilder());

    module.close(0, callback);

    client.closed.get(10, TimeUnit.SECONDS);
    assertEquals("{id=0, readyState=3}", awaitEvent("close", 0));
  }

  @Test
  public void stopAndTheHostsDestroyEndTheServers() throws Exception {
    int second = freePort();
    module.create(second, "/pos", callback);
    connect(HTTP.newWebSocketBuilder());

    // Stopping the first server closes its client, id 0, without answering the callback.
    module.stop(port, callback);
    assertTrue(answers.isEmpty());
    assertEquals("{id=0, readyState=3}", awaitEvent("close", 0));
    assertStopped(port);
    port = second;
    connect(HTTP.newWebSocketBuilder());
    int connected = app.events.size();
    // Destroying the activity alone must close the second server's client and stop that server.
    app.activity.pause().stop().destroy();
    // The second server's client is id 1, so ids keep counting across servers of one module.
    assertEquals("{id=1, readyState=3}", awaitEvent("close", connected));
    assertStopped(second);
  }

  private void assertStopped(int stopped) throws Exception {
    // Reuses connect by pointing port at the stopped server; a refused connect throws
    // ExecutionException, the expected outcome.
    port = stopped;
    try {
      connect(HTTP.newWebSocketBuilder());
      fail("connected to a stopped server");
    } catch (ExecutionException expected) {
    }
  }

  @Test
  public void unknownPortsAndClientsAnswerTheCallback() throws Exception {
    // A port this module already serves answers Port taken even for another path, and so, below,
    // does a port held by a plain ServerSocket.
    module.create(port, "/other", callback);
    try (ServerSocket taken = new ServerSocket(0)) {
      module.create(taken.getLocalPort(), "/pos", callback);
    }
    module.sendToSocket(7, "x", callback);
    module.ping(7, "x", callback);
    module.close(7, callback);
    // port + 1 has no server created by this module, whatever else may listen there.
    module.stop(port + 1, callback);

    assertEquals(List.of("Port taken", "Port taken", "WebSocket client does not exist", "WebSocket client does not exist",
        "WebSocket client does not exist", "WebSocket server does not exist"), answers);
  }

  @Test
  public void onlyAWebSocketUpgradeWithoutSubProtocolIsAccepted() throws Exception {
    HttpResponse<String> plain = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/pos")).build(),
        HttpResponse.BodyHandlers.ofString());
    // A plain HTTP request on the path is not an upgrade and gets 404.
    assertEquals(404, plain.statusCode());

    try {
      connect(HTTP.newWebSocketBuilder().subprotocols("chat"));
      fail("accepted a sub-protocol");
    } catch (ExecutionException expected) {
      // A client offering a sub-protocol is refused with 404 as well.
      assertEquals(404, ((WebSocketHandshakeException) expected.getCause()).getResponse().statusCode());
    }
    // Neither rejected request may reach the JS app as a connection.
    assertTrue(app.events.stream().noneMatch(event -> event.getKey().equals("connection")));
  }
}
