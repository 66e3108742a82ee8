// Stand-in for the old Google ads SDK's Ad type (the library is not served by any registry).
// Only a parameter type for the listener; the ads themselves are not rebuilt.
package com.google.ads;

/**
 * An ad that the listener reports about.
 */
public interface Ad {
}
