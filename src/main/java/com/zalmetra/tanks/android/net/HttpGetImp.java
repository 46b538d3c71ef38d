/*
 * Wraps one HttpURLConnection. The constructor opens it, getResponse or getResponseCode performs
 * the request when first used, and close disconnects and drops it. The other methods must not be
 * called after close.
 */
package com.zalmetra.tanks.android.net;

import com.zalmetra.tanks.net.HttpGet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpGetImp implements HttpGet
{
	HttpURLConnection m_HttpCon;
	
	public HttpGetImp(String url) throws IOException
	{
		URL u = new URL(url);
		m_HttpCon = (HttpURLConnection) u.openConnection();
	}

	public void close() throws IOException
	{
		if (m_HttpCon != null)
		{
			m_HttpCon.disconnect();
			m_HttpCon = null;
		}
	}

	public String getResponse() throws IOException
	{
		InputStream is = m_HttpCon.getInputStream();

		// Decodes with the platform default charset. readLine strips line endings and each line
		// gets '\n' back, so a non-empty body always ends in a newline.
		BufferedReader rd = new BufferedReader(new InputStreamReader(is));
	      
		StringBuffer sb = new StringBuffer(512);
		
		for (;;)
		{
			String line = rd.readLine();
	        if (line == null)
	            	break;
	        
	        sb.append(line);
	        sb.append('\n');
	    }
		rd.close();
	    
	 	return sb.toString();
	}

	public int getResponseCode() throws IOException
	{
		return m_HttpCon.getResponseCode();
	}

}
