package com.talbevel.ims.tews6.servletfilter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Keeps the body of a web service request, so that it can be read for its signature and still
 * be read again by the service.
 */
public class TewsRequestWrapper extends HttpServletRequestWrapper
{
    private final byte[] m_body;

    public TewsRequestWrapper(HttpServletRequest request) throws IOException
    {
        super(request);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = request.getInputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        m_body = out.toByteArray();
    }

    /**
     * The body as it was received, decoded with the request's character encoding (UTF-8 when
     * it has none).
     */
    public String getOriginalBody() throws IOException
    {
        return new String(m_body, getEncoding());
    }

    public ServletInputStream getInputStream()
    {
        final ByteArrayInputStream in = new ByteArrayInputStream(m_body);
        return new ServletInputStream()
        {
            public int read()
            {
                return in.read();
            }

            public boolean isFinished()
            {
                return in.available() == 0;
            }

            public boolean isReady()
            {
                return true;
            }

            public void setReadListener(ReadListener listener)
            {
                throw new IllegalStateException("Asynchronous reads are not supported");
            }
        };
    }

    public BufferedReader getReader() throws IOException
    {
        return new BufferedReader(new InputStreamReader(getInputStream(), getEncoding()));
    }

    private String getEncoding()
    {
        String enc = getCharacterEncoding();
        return enc == null ? "UTF-8" : enc;
    }
}
