package com.connection.connect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface SocketTransport {
    OutputStream getOutputStream() throws IOException;

    InputStream getInputStream() throws IOException;

    void open() throws IOException;

    void close() throws IOException;

    /**
     * @return Address returned by InetAddress.getHostName(). Note that it may be symbolic internet address
     */
    String getRemoteHost();

    /**
     * @return Address returned by InetAddress.getHostAddress(). Note that it may be numeric internet address
     */
    String getRemoteAddress();
}
