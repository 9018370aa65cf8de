/*
 * Checks the keys under which DefaultProcessBridgeApi registers members: class name plus ".<init>"
 * for constructors and plus the method name for methods. It also checks the parameter order, in
 * which an instance method's receiver comes first, and that overloaded names fail when they are
 * used, not when they are added.
 */
package com.inet.processbridge.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The API registry that other plugins use.
 */
public class DefaultProcessBridgeApiTest {

    @Test
    public void keysOfAddedMembers() throws ReflectiveOperationException {
        DefaultProcessBridgeApi api = new DefaultProcessBridgeApi();
        api.add( Object.class );
        api.add( String.class.getMethod( "charAt", int.class ) );
        api.add( Integer.class.getMethod( "parseInt", String.class ) );
        // The same method is added twice; the entry still works.
        api.add( Integer.class.getMethod( "parseInt", String.class ) );

        // Calling the constructor entry with no parameters creates a new Object.
        assertEquals( Object.class, api.get( "java.lang.Object.<init>" ).call( List.of() ).getClass() );
        // an instance method takes its receiver first, a static method does not
        assertEquals( String.class, api.get( "java.lang.String.charAt" ).getParamType( 0 ) );
        assertEquals( int.class, api.get( "java.lang.String.charAt" ).getParamType( 1 ) );
        // The receiver "abc" comes first and then the index 1, which gives 'b'.
        assertEquals( 'b', api.get( "java.lang.String.charAt" ).call( new ArrayList<>( List.of( "abc", 1 ) ) ) );
        assertEquals( 7, api.get( "java.lang.Integer.parseInt" ).call( List.of( "7" ) ) );
        // parseInt is static and has only one parameter, so index 1 throws
        // IllegalArgumentException.
        assertThrows( IllegalArgumentException.class, () -> api.get( "java.lang.Integer.parseInt" ).getParamType( 1 ) );
        // A name that was never added gives null.
        assertNull( api.get( "java.lang.Integer.valueOf" ) );
    }

    @Test
    public void overloadsAreRefused() {
        DefaultProcessBridgeApi api = new DefaultProcessBridgeApi();
        // Adding the whole class registers its overloaded constructors and its overloaded remove
        // methods as well.
        api.add( ArrayList.class );
        assertThrows( IllegalStateException.class, () -> api.get( "java.util.ArrayList.<init>" ).call( List.of() ) );
        assertThrows( IllegalStateException.class, () -> api.get( "java.util.ArrayList.remove" ).getParamType( 0 ) );
        // size has only one form, so its entry works and reports int as its return type.
        assertEquals( int.class, api.get( "java.util.ArrayList.size" ).getReturnType() );
    }
}
