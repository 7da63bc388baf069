package com.ixdavex.mobilingua.server;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixdavex.mobilingua.R;
import com.ixdavex.mobilingua.utils.PreferenceHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Base for server calls: retries on timeout and carries session cookies from one request to the
 * next on the same instance.
 */
public abstract class ServerRequest
{
    protected static final String LOG_TAG = "ServerRequest";
    
    protected static final String LOGIN_URL = "https://dictionary.example/en/Account/APILogin";
    protected static final String LOGIN_EXTERNAL_URL = "https://dictionary.example/en/Account/APIExternalLogin";
    
    // header with cookies
    protected static final String COOKIES_HEADER = "Set-Cookie";
    /**
     * Set only while null, from the first response that has cookies; authenticate methods reset it
     * so the login response supplies the session.
     */
    protected List<String> cookiesHeader;
    
    // request config
    private final static int REQUEST_TIMEOUT = 60000;
    /**
     * Only timeouts are retried. Worst case is 5 × (60 s connect + 60 s read) = 600 s before
     * giving up.
     */
    private final static int REQUEST_TRY_COUNT = 5;
    
    public ServerRequest(Context context)
    {
        this.context = context;
    }
    
    // context
    protected Context context;
    public void setContext(Context context)
    {
        this.context = context;
    }
    
    // request statuses
    public enum Status
    {
        Ok, Error, Conflict
    }
    
    /**
     * sending request to the server and receiving response
     *
     * @param sURL                 request URL
     * @param method               request method (POST, GET, etc.)
     * @param isJson               is request contain JSON (in Android, inData of type String)
     * @param inData               request inData
     * @param outData              response data
     * @param expectedResponseCode server response expected response code
     * @return server response response code
     * @throws Exception
     */
    protected int request(String sURL, String method, boolean isJson, String inData, StringBuilder outData, int expectedResponseCode) throws Exception
    {
        // A refused connection fails at once with a localized message, and any other error is
        // rethrown unchanged. Only SocketTimeoutException is retried.
        int tries = 0;
        while (tries < REQUEST_TRY_COUNT)
        {
            try
            {
                // try send request and exit
                return tryRequest(sURL, method, isJson, inData, outData, expectedResponseCode);
            }
            
            catch (SocketTimeoutException timeout)
            {
                // else try reconnect
                Log.e(LOG_TAG, "Reconnecting: try " + (tries + 1) + " ...");
                tries++;
            }
            
            catch (ConnectException ex)
            {
                throw new Exception(context.getString(R.string.sync_error_connection));
            }
            
            catch (Exception ex)
            {
                throw ex;
            }
        }
        
        // Reached only after every attempt timed out.
        throw new SocketTimeoutException();
    }
    
    /**
     * send request and receive server response
     *
     * @param sURL                 request URL
     * @param method               request method (POST, GET, etc.)
     * @param isJson               is request contain JSON (in Android, inData of type String)
     * @param inData               request inData
     * @param outData              response data
     * @param expectedResponseCode server response expected response code
     * @return server response response code
     * @throws Exception
     */
    private int tryRequest(String sURL, String method, boolean isJson, String inData, StringBuilder outData, int expectedResponseCode) throws Exception
    {
        // The system property mobilingua.server (e.g. "http://127.0.0.1:8080") replaces the scheme and host.
        String server = System.getProperty("mobilingua.server");
        URL url = new URL(server == null ? sURL : sURL.replaceFirst("^[a-z]+://[^/]+", server));
        
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        
        urlConnection.setRequestMethod(method);
        // Redirects are not followed, so a 3xx comes back as the response code and fails against
        // an expected 200.
        urlConnection.setInstanceFollowRedirects(false);
        urlConnection.setConnectTimeout(REQUEST_TIMEOUT);
        urlConnection.setReadTimeout(REQUEST_TIMEOUT);
        
        // cookies
        if (cookiesHeader != null)
            urlConnection.setRequestProperty("Cookie", TextUtils.join(";", cookiesHeader));
        
        try
        {
            urlConnection.setDefaultUseCaches(false);
            urlConnection.setDoInput(true);
            
            // sent data if exist
            if (inData != null)
            {
                if (isJson)
                    urlConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                urlConnection.setDoOutput(true);
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                writer.write(inData);
                writer.flush();
                writer.close();
                out.close();
            }
            
            // read response data
            if (outData != null)
            {
                // An error status has no body stream, so its read error is logged and the
                // response-code check below decides the outcome. A body cut short under any other
                // status fails the attempt, and a timeout is retried from an empty outData.
                try
                {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    // readLine drops line breaks, so "a\nb" is appended as "ab"; fine for JSON but
                    // not for text that needs its newlines.
                    while ((line = reader.readLine()) != null)
                        outData.append(line);
                    in.close();
                    reader.close();
                }
                
                catch (Exception ex)
                {
                    Log.e(LOG_TAG, ex.toString());
                    if (urlConnection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST)
                    {
                        outData.setLength(0);
                        throw ex;
                    }
                }
            }
            
            // cookies
            if (cookiesHeader == null)
                cookiesHeader = urlConnection.getHeaderFields().get(COOKIES_HEADER);
            
            // check response
            int responseCode = urlConnection.getResponseCode();
            Log.d(LOG_TAG, sURL + " : ResponseCode = " + responseCode);
            // check response code
            if (expectedResponseCode != -1 && expectedResponseCode != urlConnection.getResponseCode())
                throw new Exception(context.getString(R.string.sync_error_response_code, urlConnection.getResponseCode()));
            // return response code
            return responseCode;
        }
        
        catch (Exception ex)
        {
            Log.e(LOG_TAG, ex.toString());
            throw ex;
        }
        
        finally
        {
            // Runs on every path, including the retried timeouts.
            urlConnection.disconnect();
        }
    }
    
    /**
     * parse a list of parameters to create a string with Http GET-request
     *
     * @param params parameters
     * @return list of encode parameters
     * @throws UnsupportedEncodingException
     */
    protected static String getQuery(Hashtable<String, String> params) throws UnsupportedEncodingException
    {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> pair : params.entrySet())
        {
            if (first)
                first = false;
            else result.append("&");
            result.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return result.toString();
    }
    
    public void authenticate() throws Exception
    {
        // authorization in the system
        CookieHandler.setDefault(new CookieManager());
        
        // Hashtable rejects null values, so a null login or password throws here, before the try,
        // and is not turned into sync_forbidden.
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("Email", PreferenceHelper.getSyncLogin());
        params.put("Password", PreferenceHelper.getSyncPassword());
        
        // clear cookies
        cookiesHeader = null;
        
        // Any failure, including timeouts and connection errors, is reported to the user as
        // sync_forbidden.
        try
        {
            // outData is null, so the response body is not read; only the status and cookies
            // matter.
            request(LOGIN_URL, "POST", false, getQuery(params), null, HttpsURLConnection.HTTP_OK);
        }
        catch (Exception ex)
        {
            throw new Exception(context.getString(R.string.sync_forbidden));
        }
    }
    
    public void authenticateExternal(String provider, String token) throws Exception
    {
        // authorization in the system
        CookieHandler.setDefault(new CookieManager());
        
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("Token", token);
        params.put("Provider", provider);
        
        // clear cookies
        cookiesHeader = null;
        
        try
        {
            StringBuilder sb = new StringBuilder();
            request(LOGIN_EXTERNAL_URL, "POST", false, getQuery(params), sb, HttpsURLConnection.HTTP_OK);

            // The whole response body is stored as the sync password.
            PreferenceHelper.setSyncPassword(sb.toString());
        }
        catch (Exception ex)
        {
            throw new Exception(context.getString(R.string.sync_forbidden));
        }
    }
}
