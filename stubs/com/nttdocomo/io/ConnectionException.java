/*
 * Stand-in for the phone runtime's ConnectionException (com.nttdocomo.io).
 */
package com.nttdocomo.io;

import java.io.IOException;

public class ConnectionException extends IOException {
}
