/*
 * Runs WebSocket servers inside the app, one per port, controlled from JavaScript as
 * "WebSocketServerAndroid". create registers an upgrade-only handler on a path and starts
 * listening. Each accepted socket gets a process-wide integer id and is stored in clients and in
 * its port's list in serverClients. Sockets are announced through "connection", "message", "pong"
 * and "close" events on the shared device event emitter. JavaScript then addresses sockets by id
 * or by port; stop, or host destruction, stops the server, closes its clients and drops both port
 * entries. Errors are reported through the callback, and success invokes none.
 */
package ph.com.jalrelix.bolt.wss;

import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.WebSocketImpl;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class WebSocketServerModule extends ReactContextBaseJavaModule {

  public static final String LOGTAG = "BOLT";

  /**
   * servers and serverClients use the same port keys and are filled and cleared together; clients
   * maps socket ids to sockets.
   */
  private ConcurrentMap<Integer, AsyncHttpServer> servers = new ConcurrentHashMap<>();
  private ConcurrentMap<Integer, WebSocket> clients = new ConcurrentHashMap<>();
  private ConcurrentMap<Integer, List<Integer>> serverClients = new ConcurrentHashMap<>();
  /**
   * These follow the standard WebSocket readyState numbering; only OPEN and CLOSED are sent in
   * events.
   */
  private int READY_STATE_CONNECTING = 0;
  private int READY_STATE_OPEN = 1;
  private int READY_STATE_CLOSING = 2;
  private int READY_STATE_CLOSED = 3;
  private ReactContext rc;
  private DeviceEventManagerModule.RCTDeviceEventEmitter emitter;
  /**
   * Shared by all servers, so ids are unique across ports: the first connection gets 0, the next
   * 1, and so on.
   */
  private AtomicInteger currSocketId = new AtomicInteger(0);

  public WebSocketServerModule(ReactApplicationContext reactContext) {
    super(reactContext);

    rc = reactContext;
    // Registers the listener whose onHostDestroy shuts every server down.
    rc.addLifecycleEventListener(listener);
  }

  @Override
  public String getName() {
    return "WebSocketServerAndroid";
  }

  @ReactMethod
  public void create(final int port, final String path, final Callback callback) {
    // A port already in servers is rejected before any server is built.
    AsyncHttpServer server = servers.get(port);

    if (server != null) {
      callback.invoke("Port taken");
      return;
    }

    // initialize emitter
    if (emitter == null) {
      // Fetched on the first create and then shared by all servers and socket callbacks, which
      // emit through it.
      emitter = rc.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    }

    server = new AsyncHttpServer();

    // Passing protocol as null means only requests without a Sec-WebSocket-Protocol header are
    // accepted.
    this.setupWebsocket(server, null, path, this.createConnectionCallback(port));

    // A null return from listen is treated as the port being unavailable, and the server is not
    // stored.
    if (server.listen(port) == null) {
      callback.invoke("Port taken");
      return;
    }

    this.servers.put(port, server);
    // CopyOnWriteArrayList iterates over a snapshot, so ids removed by close callbacks during
    // sendToAll or closeClients do not disturb the loop.
    this.serverClients.put(port, new CopyOnWriteArrayList<Integer>());

    Log.d(LOGTAG, "Started at port " + port);
  }

  @ReactMethod
  public void stop(final int port, final Callback callback) {

    AsyncHttpServer server = this.servers.get(port);

    if (server == null) {
      callback.invoke("WebSocket server does not exist");
      return;
    }

    // Stops accepting connections, then closes each client; their closed callbacks emit "close"
    // and remove their ids.
    server.stop();
    this.closeClients(port);

    this.servers.remove(port);
    this.serverClients.remove(port);
  }

  @ReactMethod
  public void sendToAll(final int port, final String message) {
    List<Integer> ids = this.serverClients.get(port);
    // An unknown port sends nothing and reports nothing.
    if (ids == null) return;
    for (Integer clientId : ids) {
      WebSocket socket = this.clients.get(clientId);
      // Ids whose socket is no longer in clients are skipped.
      if (socket != null) {
        socket.send(message);
      }
    }
  }

  private void closeClients(final int port) {
    // Expects the port to be present in serverClients; both callers run it before removing the
    // port.
    for (Integer clientId : this.serverClients.get(port)) {
      WebSocket socket = this.clients.get(clientId);
      if (socket != null) {
        socket.close();
      }
    }
  }

  @ReactMethod
  public void sendToSocket(Integer id, String message, Callback callback) {
    // Ids come from "connection" events; once a socket's close event has fired, its id is gone and
    // the callback reports the error.
    WebSocket socket = this.clients.get(id);

    if (socket == null) {
      callback.invoke("WebSocket client does not exist");
    } else {
      socket.send(message);
    }
  }

  @ReactMethod
  public void close(Integer id, Callback callback) {

    WebSocket socket = this.clients.get(id);

    if (socket == null) {
      callback.invoke("WebSocket client does not exist");
    } else {
      socket.close();
    }
  }

  @ReactMethod
  public void ping(Integer id, String message, Callback callback) {

    WebSocket socket = this.clients.get(id);

    if (socket == null) {
      callback.invoke("WebSocket client does not exist");
    } else {
      socket.ping(message);
      Log.d(LOGTAG, "ping sent with message: " + message);
    }
  }

  /**
   * Creates the callback that sets up each WebSocket connection accepted by a server.
   *
   * @param  port of WebSocket server for which this connection callback is created for
   * @return The callback used establish WebSocket connections
   */
  private AsyncHttpServer.WebSocketRequestCallback createConnectionCallback(final int port) {
    return new AsyncHttpServer.WebSocketRequestCallback() {

      @Override
      public void onConnected(final WebSocket websocket, AsyncHttpServerRequest request) {
        Log.d(LOGTAG, "Connected");

        // Taken before any callback is attached, so every event for this socket carries the same
        // id.
        final Integer id = currSocketId.getAndIncrement();

        websocket.setClosedCallback(new CompletedCallback() {
          @Override
          public void onCompleted(Exception ex) {
            Log.d(LOGTAG, "Closing");

            // The finally block emits "close" and removes the references even if logging the error
            // throws.
            try {
              if (ex != null) Log.e(LOGTAG, "Error", ex);
            } finally {
              WritableMap eventData = Arguments.createMap();
              eventData.putInt("id", id);
              eventData.putInt("readyState", READY_STATE_CLOSED);
              emitter.emit("close", eventData);

              // remove references
              clients.remove(id);
              List<Integer> ids = serverClients.get(port);
              // The port's list may already be removed by stop, so null is tolerated.
              if (ids != null) ids.remove(id);
            }
          }
        });

        websocket.setStringCallback(new WebSocket.StringCallback() {
          public void onStringAvailable(String message) {
            Log.d(LOGTAG, "Message received: " + message);

            WritableMap eventData = Arguments.createMap();
            eventData.putInt("id", id);
            eventData.putString("message", message);
            emitter.emit("message", eventData);
          }
        });

        websocket.setPingCallback(new WebSocket.PingCallback() {
          @Override
          public void onPingReceived(String s) {
            Log.d(LOGTAG, "ping received with message: " + s);
          }
        });

        websocket.setPongCallback(new WebSocket.PongCallback() {
          @Override
          public void onPongReceived(String message) {
            Log.d(LOGTAG, "pong received with message: " + message);

            WritableMap eventData = Arguments.createMap();
            eventData.putInt("id", id);
            eventData.putString("message", message);
            emitter.emit("pong", eventData);
          }
        });

        // send connection event
        clients.put(id, websocket);
        // The socket is recorded only after all callbacks are attached, and is then announced with
        // readyState OPEN.
        serverClients.get(port).add(id);

        WritableMap eventData = Arguments.createMap();
        eventData.putInt("id", id);
        eventData.putInt("readyState", READY_STATE_OPEN);
        emitter.emit("connection", eventData);
      }
    };
  }

  /**
   * Sets up a socket in the AsyncHttpServer server.
   * @param server AsyncHttpServer instance where this WebSocket will live on.
   * @param protocol WebSocket sub-protocol that a request must ask for to be accepted.
   * @param path String that will be used to match the WebSocket's handler to a pattern.
   * @param callback WebSocketRequestCallback which you will use to create connections for your socket.
   */
  private void setupWebsocket(final AsyncHttpServer server, final String protocol, final String path, final AsyncHttpServer.WebSocketRequestCallback callback) {
    server.get(path, new HttpServerRequestCallback() {
      @Override
      public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        // Connection may hold several comma-separated tokens; for "keep-alive, Upgrade" the
        // trimmed second token matches.
        String connection = request.getHeaders().get("Connection");
        boolean hasUpgrade = false;

        if (connection != null) {
          for (String token : connection.split(",")) {
            if ("Upgrade".equalsIgnoreCase(token.trim())) {
              hasUpgrade = true;
              break;
            }
          }
        }

        // Both headers must ask for the upgrade; plain HTTP requests to the path get 404.
        if (!"websocket".equalsIgnoreCase(request.getHeaders().get("Upgrade")) || !hasUpgrade) {
          response.code(404);
          response.end();
          return;
        }

        String requestedProtocol = request.getHeaders().get("Sec-WebSocket-Protocol");

        // TextUtils.equals treats two nulls as equal, so with a null protocol only requests
        // without the header pass, and any requested subprotocol gets 404.
        if (!TextUtils.equals(protocol, requestedProtocol)) {
          response.code(404);
          response.end();
          return;
        }

        // Transfer-Encoding is blanked before the request and response are handed to WebSocketImpl
        // for the handshake.
        response.getHeaders().set("Transfer-Encoding", "");
        callback.onConnected(new WebSocketImpl(request, response), request);
      }
    });
  }

  private final LifecycleEventListener listener = new LifecycleEventListener() {

    @Override
    public void onHostResume() {
      Log.d(LOGTAG, "Host activity resumed");
    }

    @Override
    public void onHostPause() {
      Log.d(LOGTAG, "Host activity paused");
    }

    @Override
    public void onHostDestroy() {
      Log.d(LOGTAG, "Host activity destroyed");

      // Stops the library's default AsyncServer, then each server and its clients; removing
      // entries while iterating a ConcurrentHashMap key set is allowed.
      AsyncServer.getDefault().stop();

      for (Integer port : servers.keySet()) {
        AsyncHttpServer server = servers.get(port);
        server.stop();
        closeClients(port);

        servers.remove(port);
        serverClients.remove(port);
      }
    }
  };

}
