package com.inet.processbridge.handler;

import com.inet.error.ErrorCode;
import com.inet.error.ErrorCodeHelper;
import com.inet.lib.io.UTF8StreamReader;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.Json;
import com.inet.processbridge.jsonrpc.JsonRpcRequest;
import com.inet.processbridge.jsonrpc.JsonRpcResult;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Endpoint that exchanges JSON-RPC packets over a pair of streams and keeps track of the pending requests.
 */
public class StreamConnection implements BridgeConnection {

  private final Reader reader;

  private final Writer writer;

  private final RequestProcessor handler;

  private final Json json = new Json();

  /**
   * Guarded by the writer lock, the same lock that serializes output.
   */
  private final HashMap<Object, PendingRequest> pending = new HashMap<>();

  /**
   * Create an endpoint for responses through the reader and for requests through the writer.
   *
   * @param input reader from source
   * @param output writer to source
   */
  public StreamConnection(InputStream input, OutputStream output) {
    this.reader = new UTF8StreamReader(input);
    this.writer = new UTF8StreamWriter(output);
    handler = new RequestProcessor(this);
  }

  /**
   * Handle the incoming packets of this endpoint as long as the handler reports more data.
   *
   * @throws IOException reader exception
   */
  public void run() throws IOException {
    CURRENT.set(this);
    try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
      while (handler.process(reader)) {
        // loop until the handler returns false
      }
    } finally {
      // No response can arrive anymore, so the pending requests end with an error.
      synchronized (writer) {
        for (PendingRequest call : pending.values()) {
          call.error = "The connection was closed";
          synchronized (call) {
            call.done = true;
            call.notifyAll();
          }
        }
        pending.clear();
      }
    }
  }

  @Override
  public void send(@Nonnull JsonRpcResult result) throws IOException {
    // The writer lock keeps results and requests written from different threads from interleaving
    // in the stream.
    synchronized (writer) {
      json.toJson(result, writer);
      writer.flush();
    }
  }

  @Override
  public boolean hideStackTrace(@Nonnull Throwable e) {
    return ErrorCodeHelper.isHideStackTraceToUser(e, null);
  }

  @Override
  public Object request(JsonRpcRequest request, Type type) throws IOException {
    PendingRequest call = new PendingRequest();
    call.type = type;
    synchronized (writer) {
      // The request is registered before it is written, so a response read on another thread
      // always finds the entry.
      pending.put(request.getId(), call);
      json.toJson(request, writer);
      writer.flush();
    }
    // Blocks until the response handler, or the end of run, sets done. There is no timeout. The
    // loop also absorbs spurious wakeups.
    synchronized (call) {
      try {
        while (!call.done) {
          call.wait();
        }
      } catch (InterruptedException e) {
        ErrorCode.throwAny(e);
      }
      // Read under the call lock, which makes the result and error assigned before done visible.
      if (call.error != null) {
        throw new IOException(call.error);
      }
      return call.result;
    }
  }

  @Override
  public boolean handleResponse(JsonRpcRequest request) {
    PendingRequest call;
    synchronized (writer) {
      // Removal uses the writer lock like the put. A duplicate or unknown id therefore returns
      // false.
      call = pending.remove(request.getId());
    }
    if (call != null) {
      call.result = request.getResult();
      if (request.getError() != null) {
        call.error = "Error " + request.getErrorCode() + ": " + request.getError().get("message");
      }
      synchronized (call) {
        call.done = true;
        call.notifyAll();
      }
      return true;
    }
    return false;
  }

  @Override
  public Type getResultType(Object requestId) {
    synchronized (writer) {
      PendingRequest call = pending.get(requestId);
      // Unknown ids are decoded as Object.
      return call == null ? Object.class : call.type;
    }
  }

  private static class PendingRequest {

    private Type type;

    private Object result;

    private String error;

    private boolean done;
  }

}
