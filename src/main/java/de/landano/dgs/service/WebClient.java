/*
 * Sends one HTTP request per Execute call and keeps its outcome. A caller builds the client with a
 * URL, adds parameters and headers, calls Execute with a method code, then reads getResponseCode,
 * getErrorMessage and getResponse. Parameters and headers accumulate across calls: ClearParam
 * empties only the parameters, and headers are never removed. GET and DELETE put the parameters
 * into the query string, while POST sends them as a UTF-8 form body. The HTTP client comes from
 * ServerUtilities.getSecuredSSLHttpClient, and a DefaultHttpClient is used when that call throws
 * one of its checked exceptions.
 */
package de.landano.dgs.service;

import de.landano.dgs.ServerUtilities;
import de.landano.dgs.utils.Constants;
import de.landano.dgs.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class WebClient {

    private static final int CONNECTION_TIME_OUT = 120;

    private ArrayList<NameValuePair> params;
    private ArrayList<NameValuePair> headers;

    private String url;
    /**
     * Set only when a response has an entity, so a later response without a body leaves the body
     * of an earlier call in place.
     */
    private String response;
    private String message;
    /**
     * Stays 0 until the first response arrives and then holds the status of the latest response.
     */
    private int responseCode;
    private final int timeOut = 60 * 1000;

    public String getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return message;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Order is kept and duplicate names are sent twice; for GET and DELETE the value must not be
     * null, since it goes through URLEncoder.encode, while names are sent unencoded.
     */
    public void AddParam(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
    }

    /**
     * Headers are added after the default Accept header, so a caller-supplied Accept becomes a
     * second Accept header rather than a replacement.
     */
    public void AddHeader(String name, String value) {
        headers.add(new BasicNameValuePair(name, value));
    }

    /**
     * Headers are not cleared, so a reused client sends its earlier headers again.
     */
    public void ClearParam() {
        params.clear();
    }

    public WebClient(String url) {
        this.url = url;
        params = new ArrayList<NameValuePair>();
        headers = new ArrayList<NameValuePair>();
    }

    /**
     * Codes other than Constants.GET, Constants.POST and 3 (DELETE) send nothing and leave the
     * fields from any earlier call.
     */
    public void Execute(int method) throws Exception {
        switch (method) {
            case Constants.GET: {
                //add parameters
                String combinedParams = "";
                // Example: params a=1 and b="x y" give "?a=1&b=x+y"; the "?" alone has length 1,
                // so the first pair is appended without "&" and every later pair with one.
                if (!params.isEmpty()) {
                    combinedParams += "?";
                    for (NameValuePair p : params) {
                        String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8.name());
                        if (combinedParams.length() > 1) {
                            combinedParams += "&" + paramString;
                        } else {
                            combinedParams += paramString;
                        }
                    }
                }

                Utils.showLog(url + combinedParams);
                HttpGet request = new HttpGet(url + combinedParams);

                //add headers
                request.setHeader("Accept", "application/json");
                for (NameValuePair h : headers) {
                    request.addHeader(h.getName(), h.getValue());
                }

                executeRequest(request, url);
                break;
            }

            case Constants.POST: {
                HttpPost request = new HttpPost(url);

                request.setHeader("Accept", "application/json");

                //add headers
                for (NameValuePair h : headers) {
                    request.addHeader(h.getName(), h.getValue());
                }

                if (!params.isEmpty()) {
                    // A POST without parameters is sent with no body.
                    request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
                }
                Utils.showLog(url + params);
                executeRequest(request, url);
                break;
            }
            // Builds the query string the same way as GET, then sends a DELETE.
            case 3: {
                //add parameters
                String combinedParams = "";
                if (!params.isEmpty()) {
                    combinedParams += "?";
                    for (NameValuePair p : params) {
                        String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8.name());
                        if (combinedParams.length() > 1) {
                            combinedParams += "&" + paramString;
                        } else {
                            combinedParams += paramString;
                        }
                    }
                }

                HttpDelete request = new HttpDelete(url + combinedParams);

                request.setHeader("Accept", "application/json");

                //add headers
                for (NameValuePair h : headers) {
                    request.addHeader(h.getName(), h.getValue());
                }

                Utils.showLog(url + params);
                executeRequest(request, url);
                break;
            }
        }
    }

    private void executeRequest(HttpUriRequest request, String url) throws IOException {
        HttpClient client;
        HttpParams httpParameters = new BasicHttpParams();

        try {
            // Each of the five checked exceptions is logged and replaced by a DefaultHttpClient
            // built on httpParameters.
            client = ServerUtilities.getSecuredSSLHttpClient();
        } catch (KeyStoreException e) {
            Utils.showLog(e.getLocalizedMessage());
            client = new DefaultHttpClient(httpParameters);
        } catch (NoSuchAlgorithmException e) {
            Utils.showLog(e.getLocalizedMessage());
            client = new DefaultHttpClient(httpParameters);
        } catch (KeyManagementException e) {
            Utils.showLog(e.getLocalizedMessage());
            client = new DefaultHttpClient(httpParameters);
        } catch (CertificateException e) {
            Utils.showLog(e.getLocalizedMessage());
            client = new DefaultHttpClient(httpParameters);
        } catch (IOException e) {
            Utils.showLog(e.getLocalizedMessage());
            client = new DefaultHttpClient(httpParameters);
        }

        // Only the fallback client was built with this params object; the client from
        // ServerUtilities does not receive it here.
        HttpClientParams.setCookiePolicy(httpParameters, CookiePolicy.BROWSER_COMPATIBILITY);
        HttpProtocolParams.setContentCharset(httpParameters, StandardCharsets.UTF_8.name());
        HttpProtocolParams.setHttpElementCharset(httpParameters, StandardCharsets.UTF_8.name());
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIME_OUT);


        HttpResponse httpResponse;

        try {
            // The fields are only updated when a response arrives. An I/O error shuts the
            // connection manager down and is thrown on to the caller of Execute.
            httpResponse = client.execute(request);
            // Status code and reason phrase are stored before the body is read, so they are
            // current even if reading the body fails.
            responseCode = httpResponse.getStatusLine().getStatusCode();
            message = httpResponse.getStatusLine().getReasonPhrase();

            HttpEntity entity = httpResponse.getEntity();

            if (entity != null) {
                InputStream instream = entity.getContent();
                // convertStreamToString closes the stream itself in its finally block, before this
                // close call runs.
                response = convertStreamToString(instream);
                Utils.showLog(response);
                instream.close();
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException and is caught first; both paths
            // shut the connection manager down and rethrow.
            client.getConnectionManager().shutdown();
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            client.getConnectionManager().shutdown();
            e.printStackTrace();
            throw e;
        }
    }

    private HttpClient getUnsecuredSSLHttpClient() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        SSLContext context = SSLContext.getInstance("SSL");
        // default trust managers, so server certificates are still verified
        context.init(null, null, null);

        final HttpClientBuilder builder = HttpClientBuilder.create();

        SSLConnectionSocketFactory sslConnectionSocketFactory =
                new SSLConnectionSocketFactory(context);

        builder.setSSLSocketFactory(sslConnectionSocketFactory);

        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("https", sslConnectionSocketFactory)
                .register("http", new PlainConnectionSocketFactory())
                .build();

        PoolingHttpClientConnectionManager ccm = new PoolingHttpClientConnectionManager(registry);

        ccm.setMaxTotal(50);
        ccm.setDefaultMaxPerRoute(50);
        builder.setConnectionManager(ccm);
        builder.disableRedirectHandling();

        return builder.build();

    }

    /**
     * Reads line by line with the platform default charset and appends "\n" after every line, so
     * "a\r\nb" becomes "a\nb\n" and an empty stream gives "". An IOException mid-read is printed
     * and the text read so far is returned; the stream is closed in every case.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
