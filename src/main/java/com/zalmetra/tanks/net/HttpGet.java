/*
 * Result of an HTTP GET request as callers see it: its status code, its body as text, and close to
 * release it, each of which may throw IOException. The constants give the status values 200 and
 * 404.
 */
package com.zalmetra.tanks.net;

import java.io.IOException;

//-----------------------------------------------------------------------------|
// HttpGet
//-----------------------------------------------------------------------------|
public interface HttpGet {
	public static final int HTPP_OK				= 200;
	public static final int HTTP_NOT_FOUND		= 404;
	
    public int getResponseCode() throws IOException;
	
	public String getResponse() throws IOException;	
	
	public void close() throws IOException;
}
