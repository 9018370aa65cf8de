/*
 * Drives a bridge connection the way a calling process does. Each Peer writes newline-terminated
 * JSON-RPC requests into one pipe and reads the answers from a second pipe. A daemon thread serves
 * the other ends with a StreamConnection, or with a ResponseHandler for the other version.
 * registerExtension runs once before all tests and registers the APIs that later tests call by
 * name, so every test relies on it. The tests cover results, object references, callbacks from the
 * bridge to the peer, error codes and a separate host process. @Timeout bounds each test at 20
 * seconds, so a read that gets no answer fails the test instead of hanging it.
 */
package com.inet.processbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.inet.error.HasErrorCode;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ExampleHost;
import com.inet.plugin.ServerPluginManager;
import com.inet.processbridge.api.DefaultProcessBridgeApi;
import com.inet.processbridge.api.ProcessBridgeApi;
import com.inet.processbridge.handler.ResponseHandler;
import com.inet.processbridge.handler.StreamConnection;
import com.inet.processbridge.jsonrpc.JsonRpcRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the bridge, run as a calling process runs them: one request a line, the answers read back.
 */
@Timeout( 20 )
public class ProcessBridgeTest {

    /**
     * Method names are a fully qualified class name, a dot and the member name, so CORE +
     * "getStatus" names getStatus of BridgeCoreApi.
     */
    private static final String CORE = "com.inet.processbridge.handler.BridgeCoreApi.";

    /**
     * The server loads the plugin and its APIs once, and so does RequestProcessor.
     */
    @BeforeAll
    public static void registerExtension() throws ReflectiveOperationException {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // The status test reads these two values back as ApplicationName and Version.
        spm.register( ApplicationDescription.class, new ApplicationDescription( "Test", "1.0" ) );
        ProcessBridgeServerPlugin plugin = new ProcessBridgeServerPlugin();
        spm.load( plugin );
        plugin.registerExtension( spm );
        // an asynchronous API of another plugin
        DefaultProcessBridgeApi otherApi = new DefaultProcessBridgeApi( true );
        // Registers Properties.store(OutputStream, String) under the name "test.store", which the
        // callbacks test calls with a callback as its stream.
        otherApi.add( "test", "store", Properties.class.getMethod( "store", OutputStream.class, String.class ), true );
        // Registered from the method alone, so its name is this class's name plus ".failWithCode",
        // as the errors test calls it.
        otherApi.add( ProcessBridgeTest.class.getMethod( "failWithCode", int.class ) );
        spm.register( ProcessBridgeApi.class, otherApi );
    }

    @Test
    public void status() throws IOException {
        JsonObject status = new Peer( false ).call( CORE + "getStatus" ).getAsJsonObject( "result" );
        assertEquals( "1.0", status.get( "Version" ).getAsString() );
        assertEquals( "Test", status.get( "ApplicationName" ).getAsString() );
        assertEquals( "processbridge:26.10.216", status.get( "PluginVersions" ).getAsString() );
    }

    @Test
    public void references( @TempDir Path dir ) throws IOException {
        Peer peer = new Peer( false );
        // two requests in one write: the first is read without the second
        String getInstance = "{\"jsonrpc\":\"2.0\",\"method\":\"com.inet.config.ConfigurationManager.getInstance\",\"params\":[],\"id\":%d}";
        // Both requests go out in one write with nothing between them, so the connection must stop
        // reading at the end of the first value to answer each one separately.
        peer.send( String.format( getInstance, 1 ) + String.format( getInstance, 2 ) );
        JsonObject manager = peer.receive().getAsJsonObject( "result" );
        JsonObject again = peer.receive().getAsJsonObject( "result" );
        // The same uuid shows both answers refer to one object, while the differing id shows each
        // answer hands out a new reference.
        assertEquals( manager.get( "uuid" ), again.get( "uuid" ) );
        assertNotEquals( manager.get( "id" ), again.get( "id" ) );

        // The manager reference goes back as the first parameter, the receiver, followed by the
        // URL of the properties file.
        JsonObject configuration = peer.call( CORE + "setTemporaryPropertiesFromURL", manager, properties( dir ) ).getAsJsonObject( "result" );
        assertNotNull( configuration.get( "uuid" ) );
        JsonObject callback = peer.call( "com.inet.processbridge.callback.OutputStreamCallback.<init>" ).getAsJsonObject( "result" );
        // The callback created on this connection is expected to carry id 0, even though earlier
        // results on it already carried ids.
        assertEquals( 0, callback.get( "id" ).getAsInt() );
    }

    @Test
    public void configuration( @TempDir Path dir ) throws IOException {
        Peer peer = new Peer( false );
        JsonElement manager = peer.call( "com.inet.config.ConfigurationManager.getInstance" ).get( "result" );
        JsonElement configuration = peer.call( CORE + "setTemporaryPropertiesFromURL", manager, properties( dir ) ).get( "result" );
        // "one" comes from the a=one line that properties() wrote.
        assertEquals( "one", peer.call( "com.inet.config.Configuration.get", configuration, "a" ).get( "result" ).getAsString() );
        // put returns nothing, which arrives as a JSON null result.
        assertTrue( peer.call( "com.inet.config.Configuration.put", configuration, "a", "two" ).get( "result" ).isJsonNull() );
        assertEquals( "two", peer.call( "com.inet.config.Configuration.get", configuration, "a" ).get( "result" ).getAsString() );
    }

    @Test
    public void releasedReferencesAnswerErrors( @TempDir Path dir ) throws IOException {
        Peer peer = new Peer( false );
        JsonElement manager = peer.call( "com.inet.config.ConfigurationManager.getInstance" ).get( "result" );
        // finalize releases the reference, so the next call with it must answer an error object
        // and not a result.
        assertTrue( peer.call( CORE + "finalize", manager ).get( "result" ).isJsonNull() );
        assertNotNull( peer.call( CORE + "setTemporaryPropertiesFromURL", manager, properties( dir ) ).get( "error" ) );

        // a callback's reference is valid for one call only
        JsonElement callback = peer.call( "com.inet.processbridge.callback.OutputStreamCallback.<init>" ).get( "result" );
        // The first use of the callback reference succeeds and the second, with the same
        // reference, fails.
        assertTrue( peer.call( "java.lang.Object.hashCode", callback ).get( "result" ).isJsonPrimitive() );
        assertNotNull( peer.call( "java.lang.Object.hashCode", callback ).get( "error" ) );
    }

    @Test
    public void callbacks() throws IOException {
        Peer peer = new Peer( false );
        JsonElement callback = peer.call( "com.inet.processbridge.callback.OutputStreamCallback.<init>" ).get( "result" );
        JsonObject properties = new JsonObject();
        properties.addProperty( "b", "2" );
        // Sent without reading the answer, because the bridge first calls back into the peer for
        // each write and answers store only afterwards.
        peer.send( peer.request( "test.store", properties, callback, "comment" ) );
        // request() has just incremented ids, so this is the id of the store request.
        int id = peer.ids;
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        JsonObject packet;
        // Packets that carry a method are requests from the bridge to the peer; the first packet
        // without one is the answer to store, which ends the loop.
        while( (packet = peer.receive()).has( "method" ) ) {
            assertEquals( "OutputStreamCallback.Write", packet.get( "method" ).getAsString() );
            assertEquals( callback, packet.getAsJsonArray( "params" ).get( 0 ) );
            // The second parameter is a JSON array of byte values, which are collected in order.
            packet.getAsJsonArray( "params" ).get( 1 ).getAsJsonArray().forEach( b -> written.write( b.getAsByte() ) );
            // Each write gets a null result, so store continues with its next write.
            peer.send( "{\"jsonrpc\":\"2.0\",\"id\":" + packet.get( "id" ) + ",\"result\":null}" );
        }
        assertEquals( id, packet.get( "id" ).getAsInt() );
        assertTrue( packet.get( "result" ).isJsonNull() );
        // Properties.store writes ISO 8859-1, and the comment argument appears as a line starting
        // with #.
        assertTrue( written.toString( StandardCharsets.ISO_8859_1 ).contains( "#comment" ) );
        assertTrue( written.toString( StandardCharsets.ISO_8859_1 ).contains( "b=2" ) );

        // No call is waiting for id 12345, so the packet is not taken as a response and is
        // answered like a request without a method (-32600).
        peer.send( "{\"jsonrpc\":\"2.0\",\"id\":12345,\"result\":null}" );
        assertError( peer.receive(), -32600, "No method was set" );

        // an error answer fails the write, and so the call
        callback = peer.call( "com.inet.processbridge.callback.OutputStreamCallback.<init>" ).get( "result" );
        // Here call returns the bridge's first write request, not the store answer; its id is used
        // to answer that write with an error.
        packet = peer.call( "test.store", properties, callback, "comment" );
        peer.send( "{\"jsonrpc\":\"2.0\",\"id\":" + packet.get( "id" ) + ",\"error\":{\"code\":-32000,\"message\":\"disk full\"}}" );
        // The waiting write throws an IOException with the text "Error -32000: disk full", which
        // fails store with code 0.
        assertError( peer.receive(), 0, "Error -32000: disk full" );

        // the end of the input fails a write that waits for its answer
        callback = peer.call( "com.inet.processbridge.callback.OutputStreamCallback.<init>" ).get( "result" );
        // The write request is read but never answered, so the bridge keeps waiting for that
        // answer.
        peer.call( "test.store", properties, callback, "comment" );
        // Closing the request pipe ends the connection's input; every call still waiting then
        // fails with "The connection was closed", and that error is still written as the store
        // answer.
        peer.requests.close();
        assertError( peer.receive(), 0, "The connection was closed" );
    }

    @Test
    public void errors( @TempDir Path dir ) throws IOException {
        Peer peer = new Peer( false );
        // An unregistered name gives -32601.
        assertError( peer.call( "java.lang.Nothing.at" ), -32601, "Unknown method java.lang.Nothing.at" );
        // The unknown key "other" makes the request's parameters invalid, which gives -32602.
        peer.send( "{\"jsonrpc\":\"2.0\",\"method\":\"" + CORE + "getStatus\",\"params\":[],\"other\":1,\"id\":1}" );
        assertError( peer.receive(), -32602, "Invalid Params in call of " + CORE + "getStatus" );
        // An exception that implements HasErrorCode passes its code (42) and its message into the
        // error object.
        assertError( peer.call( ProcessBridgeTest.class.getName() + ".failWithCode", 42 ), 42, "coded" );

        JsonElement manager = peer.call( "com.inet.config.ConfigurationManager.getInstance" ).get( "result" );
        // The missing file makes the configuration call fail; the error has code 0, and its data
        // carries the exception text, including the exception class.
        JsonObject error = peer.call( CORE + "setTemporaryPropertiesFromURL", manager, dir.resolve( "missing" ).toUri().toString() ).getAsJsonObject( "error" );
        assertEquals( 0, error.get( "code" ).getAsInt() );
        assertTrue( error.get( "message" ).getAsString().contains( "missing" ) );
        assertTrue( error.get( "data" ).getAsString().contains( "java.io.FileNotFoundException" ) );

        // Object.wait is overloaded; called without parameters it fails with code 0.
        assertError( peer.call( "java.lang.Object.wait" ), 0, "Overloaded API can not be used" );
        // a parameter of an overloaded name can not be typed while it is read
        assertError( peer.call( "java.lang.Object.wait", 1 ), -32603, "Overloaded API can not be used" );
    }

    @Test
    public void startedProgramAnswersAndExitsAtTheEndOfItsInput() throws Exception {
        // Starts ExampleHost in a separate JVM with the test's class path and discards its error
        // output, so only answers arrive on its standard output.
        Process host = new ProcessBuilder( Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString(), "-cp",
                        System.getProperty( "java.class.path" ), ExampleHost.class.getName() ).redirectError( ProcessBuilder.Redirect.DISCARD ).start();
        // Closing the host's input after the write is what lets it see the end of its input and
        // exit.
        try( OutputStream input = host.getOutputStream() ) {
            // Two lines: a valid getStatus request with id 7 and a line that is not JSON.
            input.write( ("{\"jsonrpc\":\"2.0\",\"method\":\"" + CORE + "getStatus\",\"params\":[],\"id\":7}\nno json\n").getBytes( StandardCharsets.UTF_8 ) );
        }
        // This peer only reads, so its request stream is null and send must not be called on it.
        Peer answers = new Peer( null, host.getInputStream() );
        assertEquals( "processbridge:26.10.216", answers.receive().getAsJsonObject( "result" ).get( "PluginVersions" ).getAsString() );
        // The line that is not JSON gets an invalid-request error (-32600).
        assertEquals( -32600, answers.receive().getAsJsonObject( "error" ).get( "code" ).getAsInt() );
        // The host must exit on its own within 10 seconds and with exit code 0.
        assertTrue( host.waitFor( 10, TimeUnit.SECONDS ) );
        assertEquals( 0, host.exitValue() );
    }

    @Test
    public void otherVersionConnection() throws IOException {
        // This peer is served by a ResponseHandler instead of a StreamConnection.
        Peer peer = new Peer( true );
        JsonObject status = peer.call( CORE + "getStatus" ).getAsJsonObject( "result" );
        assertEquals( "processbridge:26.10.216", status.get( "PluginVersions" ).getAsString() );

        // a call to the calling process fails on an error answer, and at the end of the input
        FutureTask<Object> call = peer.callBack();
        // receive() reads the Test.call request that callBack started, and the peer answers its id
        // with an error.
        peer.send( "{\"jsonrpc\":\"2.0\",\"id\":" + peer.receive().get( "id" ) + ",\"error\":{\"code\":-32000,\"message\":\"refused\"}}" );
        // FutureTask wraps the failure in an ExecutionException, so the message is checked on its
        // cause.
        assertEquals( "Error -32000: refused", assertThrows( ExecutionException.class, call::get ).getCause().getMessage() );
        call = peer.callBack();
        // The request is read but left unanswered, so closing the input is what ends the call.
        peer.receive();
        peer.requests.close();
        assertEquals( "The connection was closed", assertThrows( ExecutionException.class, call::get ).getCause().getMessage() );
    }

    /**
     * Called over the bridge: fails with an exception that carries an error code.
     *
     * @param code the error code
     */
    public static void failWithCode( int code ) {
        // The local class captures the code argument and reports it through getErrorCode.
        class CodedException extends RuntimeException implements HasErrorCode {
            CodedException() {
                super( "coded" );
            }

            @Override
            public int getErrorCode() {
                return code;
            }
        }
        throw new CodedException();
    }

    /**
     * Writes a=one to test.properties in the temporary folder and returns the file's URI as a
     * string, which the bridge receives as the URL parameter.
     */
    private static String properties( Path dir ) throws IOException {
        return Files.writeString( dir.resolve( "test.properties" ), "a=one\n" ).toUri().toString();
    }

    /**
     * The code must match exactly, while the message only has to start with messageStart; the
     * whole error object is shown if the check fails.
     */
    private static void assertError( JsonObject answer, int code, String messageStart ) {
        JsonObject error = answer.getAsJsonObject( "error" );
        assertEquals( code, error.get( "code" ).getAsInt() );
        assertTrue( error.get( "message" ).getAsString().startsWith( messageStart ), error.toString() );
    }

    /**
     * The calling process: writes request lines to a connection and reads its answers.
     */
    private static class Peer {

        /**
         * Null for a peer that only reads answers.
         */
        private final OutputStream requests;

        /**
         * Lenient, so the one reader takes one top-level value after another from the same stream.
         */
        private final JsonReader answers;

        /**
         * Incremented before each request, so the first request of a peer has id 1.
         */
        private int ids;

        /**
         * Null unless the peer was started for the other version; callBack needs it.
         */
        private ResponseHandler otherVersion;

        Peer( OutputStream requests, InputStream answers ) {
            this.requests = requests;
            this.answers = new JsonReader( new InputStreamReader( answers, StandardCharsets.UTF_8 ) );
            this.answers.setLenient( true );
        }

        /**
         * Start a connection of this version, or of the other version, over a pair of pipes.
         */
        Peer( boolean otherVersion ) throws IOException {
            // One pipe carries requests to the connection and the other carries its answers back.
            this( Pipe.open(), Pipe.open(), otherVersion );
        }

        private Peer( Pipe requests, Pipe answers, boolean otherVersion ) {
            this( Channels.newOutputStream( requests.sink() ), Channels.newInputStream( answers.source() ) );
            InputStream input = Channels.newInputStream( requests.source() );
            OutputStream output = Channels.newOutputStream( answers.sink() );
            // The ResponseHandler is kept in a field because callBack uses it to call the peer.
            this.otherVersion = otherVersion ? new ResponseHandler( input, output ) : null;
            Thread connection = new Thread( () -> {
                try {
                    if( otherVersion ) {
                        this.otherVersion.run();
                    } else {
                        new StreamConnection( input, output ).run();
                    }
                } catch( IOException e ) {
                    // the pipe was closed
                }
            } );
            // A daemon thread, so a connection that is still blocked on its pipe does not keep the
            // JVM alive after the tests.
            connection.setDaemon( true );
            connection.start();
        }

        String request( String method, Object... params ) {
            JsonObject request = new JsonObject();
            request.addProperty( "jsonrpc", "2.0" );
            request.addProperty( "method", method );
            // Gson turns the parameters into a JSON array; JsonElement arguments such as
            // references are copied into it as they are.
            request.add( "params", new Gson().toJsonTree( params ) );
            request.addProperty( "id", ++ids );
            return request.toString();
        }

        void send( String line ) throws IOException {
            // Each request ends with a newline, as one request a line.
            requests.write( (line + '\n').getBytes( StandardCharsets.UTF_8 ) );
            requests.flush();
        }

        JsonObject receive() {
            // Blocks until the next complete JSON value arrives on the answer pipe.
            return JsonParser.parseReader( answers ).getAsJsonObject();
        }

        JsonObject call( String method, Object... params ) throws IOException {
            send( request( method, params ) );
            return receive();
        }

        /**
         * Start a call from the other version's connection to this calling process.
         */
        FutureTask<Object> callBack() {
            // The call runs on its own thread because it blocks until the peer answers it or the
            // input ends; get() then returns its result or throws its failure.
            FutureTask<Object> call = new FutureTask<>( () -> otherVersion.callRequest( new JsonRpcRequest( "Test.call", new ArrayList<>() ), Object.class ) );
            new Thread( call ).start();
            return call;
        }
    }
}
