/*
 * Base class for socket-backed transports. It holds the connection parameters and a socket that
 * subclasses supply through open or setSocket, and it exposes the socket's streams and remote
 * identity. close releases the socket and clears it.
 */
package com.connection.connect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

abstract public class SocketConnection implements SocketTransport {
    public Socket socket;
    final public ConnectionParams params;

    public SocketConnection(ConnectionParams params) {
        this.params = params;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Requires a socket: unlike getInputStream, there is no null check here.
        return socket.getOutputStream();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return socket != null ? socket.getInputStream() : null;
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
            // Clearing the field makes later getters return null instead of touching a closed
            // socket.
            socket = null;
        }
    }

    @Override
    public String getRemoteHost() {
        if( socket == null )
            return null;
        if( params.getHost().equals( "10.0.2.2" ) )
            return "10.0.2.2";
        final InetAddress addr = socket.getInetAddress();
        return addr.getHostName();
    }

    @Override
    public String getRemoteAddress() {
        return socket != null ? socket.getInetAddress().getHostAddress() : null;
    }

    public ConnectionParams getParams() {
        return params;
    }

    public Socket getSocket() {
        return socket;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }
}
