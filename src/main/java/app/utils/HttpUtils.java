/*
 * Sends blocking GET, POST and PUT requests over HttpURLConnection and returns the response body
 * as one string. Each call opens a fresh connection and adds Authorization and Content-Type only
 * when they are non-empty; POST and PUT also add up to three caller headers. Bodies are read line
 * by line and joined with no separator, so line breaks in the response are lost. Failures come
 * back as return values instead of exceptions, either "Error" or "Error 00n" strings or an empty
 * string, so callers must check for these before parsing.
 */
package app.utils;

import app.core.logging.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * <h1>HTTP utilities</h1>
 */
public class HttpUtils {

    /**
     * Only a 200 status returns the body; any other status returns "Error" without reading the
     * error stream, and any exception is logged and produces an empty string.
     */
    public static String doGetRequest(String urlPath, String headerAuth, String headerContentType,
                                      String data)  {

        try {
            URL urlForGetRequest = new URL(urlPath);
            String readLine = null;
            HttpURLConnection conection = (HttpURLConnection) urlForGetRequest.openConnection();
            conection.setRequestMethod("GET");
            if (headerAuth != null && !headerAuth.isEmpty()) {
                conection.setRequestProperty("Authorization", headerAuth);
            }
            if (headerContentType != null && !headerContentType.isEmpty()) {
                conection.setRequestProperty("Content-Type", headerContentType);
            }
            conection.setRequestProperty("User-Agent", "TouchPortal");
            // getResponseCode sends the request and waits for the status line, so every header
            // must be set before this call.
            int responseCode = conection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) { // success
                // Decodes the body with the platform default charset, unlike doGetRequestUtf8.
                BufferedReader in = new BufferedReader(new InputStreamReader(conection.getInputStream()));
                StringBuffer response = new StringBuffer();
                while ((readLine = in.readLine()) != null) {
                    response.append(readLine);
                }
                in.close();
                return response.toString();
            } else {
                return "Error";
            }
        } catch (ProtocolException e) {
            Logger.get().logError("HTTP Request", "Error GET request, protocol exception: " + e.getLocalizedMessage());
        } catch (MalformedURLException e) {
            Logger.get().logError("HTTP Request", "Error GET request, malformed URL: " + e.getLocalizedMessage());
        } catch (IOException e) {
            Logger.get().logError("HTTP Request", "Error GET request, IO: " + e.getLocalizedMessage());
        } catch (Exception e) {
            // The general catch also covers runtime failures, such as the ClassCastException
            // raised when a non-HTTP URL yields a connection that is not an HttpURLConnection.
            Logger.get().logError("HTTP Request", "Error GET request: " + e.getLocalizedMessage());
        }
        return "";
    }

    /**
     * Empty strings make both header checks skip, so only the fixed User-Agent is sent.
     */
    public static String doGetRequest(String url) {

        return doGetRequest(url, "", "", "");
    }

    /**
     * Headers are set in the order Authorization, Content-Type, then custom pairs 1 to 3, and a
     * later setRequestProperty replaces an earlier value of the same name, so a custom
     * "Content-Type" pair overrides headerContentType. A custom pair is sent only when both its
     * name and its value are non-empty. Returns the body on 200 or 201, "Error 001" on any other
     * status, and "Error 002", "Error 003" or "Error 004" for a malformed URL, a protocol
     * exception or another I/O exception.
     */
    public static String doPostRequest(String urlPath, String headerAuth, String headerContentType,
                                       String data, String customHeaderDesc1, String customHeaderValue1,
                                       String customHeaderDesc2, String customHeaderValue2,
                                       String customHeaderDesc3, String customHeaderValue3) {

        try {
            System.out.println("Post to: " + urlPath);
            URL obj = new URL(urlPath);
            HttpURLConnection postConnection = (HttpURLConnection) obj.openConnection();
            postConnection.setRequestMethod("POST");
            if (headerAuth != null && !headerAuth.isEmpty()) {
                postConnection.setRequestProperty("Authorization", headerAuth);
            }
            if (headerContentType != null && !headerContentType.isEmpty()) {
                postConnection.setRequestProperty("Content-Type", headerContentType);
            }
            if (customHeaderDesc1 != null && !customHeaderDesc1.isEmpty() &&
                    customHeaderValue1 != null && !customHeaderValue1.isEmpty()) {
                postConnection.setRequestProperty(customHeaderDesc1, customHeaderValue1);
            }
            if (customHeaderDesc2 != null && !customHeaderDesc2.isEmpty() &&
                    customHeaderValue2 != null && !customHeaderValue2.isEmpty()) {
                postConnection.setRequestProperty(customHeaderDesc2, customHeaderValue2);
            }
            if (customHeaderDesc3 != null && !customHeaderDesc3.isEmpty() &&
                    customHeaderValue3 != null && !customHeaderValue3.isEmpty()) {
                postConnection.setRequestProperty(customHeaderDesc3, customHeaderValue3);
            }
            // The fixed User-Agent is skipped whenever a custom name matches it
            // case-insensitively, even if that pair's value was empty and so was never set.
            if (!"user-agent".equalsIgnoreCase(customHeaderDesc1) &&
                    !"user-agent".equalsIgnoreCase(customHeaderDesc2) &&
                    !"user-agent".equalsIgnoreCase(customHeaderDesc3)) {
                postConnection.setRequestProperty("User-Agent", "TouchPortal");
            }

            // Output must be enabled before getOutputStream, or the connection will not supply a
            // stream for the body.
            postConnection.setDoOutput(true);
            OutputStream os = postConnection.getOutputStream();

            // getBytes uses the platform default charset, so non-ASCII data depends on the host; a
            // null data throws NullPointerException, which none of the catch blocks handles.
            os.write(data.getBytes());
            os.flush();
            os.close();

            // The body is fully written and the stream closed before the status is requested, so
            // the server receives the whole payload first.
            int responseCode = postConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_CREATED || (responseCode == HttpURLConnection.HTTP_OK)) { //success
                BufferedReader in = new BufferedReader(new InputStreamReader(postConnection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();
                Logger.get().log("HTTP Request", response.toString());
                return response.toString();
            } else {
                // Read server error message...
                if (postConnection.getErrorStream() != null) {
                    // The server's message for a failed status is read from the error stream,
                    // keeping its line breaks, and logged before the generic failure entry; when
                    // there is no error stream, only the generic entry is logged.
                    BufferedReader errorReader =
                            new BufferedReader(new InputStreamReader(postConnection.getErrorStream()));
                    StringBuilder stringBuilder = new StringBuilder();
                    String errorLine;
                    while ((errorLine = errorReader.readLine()) != null) {
                        stringBuilder.append(errorLine + "\n");
                    }
                    errorReader.close();
                    Logger.get().logError("HTTP Request", stringBuilder.toString());
                }
                Logger.get().logError("HTTP Request", "POST Failed...");
                return "Error 001";
            }
        } catch (MalformedURLException e) {
            Logger.get().logError("HTTP Request", "Error POST request, malformed URL: " + e.getLocalizedMessage());
            e.printStackTrace();
            return "Error 002";
        } catch (ProtocolException e) {
            Logger.get().logError("HTTP Request", "Error POST request, protocol exception: " + e.getLocalizedMessage());
            e.printStackTrace();
            return "Error 003";
        } catch (IOException e) {
            Logger.get().logError("HTTP Request", "Error POST request: " + e.getLocalizedMessage());
            e.printStackTrace();
            return "Error 004";
        }
    }

    /**
     * Every optional argument is an empty string, so each conditional header is skipped and only
     * the fixed User-Agent is sent.
     */
    public static String doPostRequest(String url, String data) {

        return doPostRequest(url, "", "", data, "", "", "", "", "", "");
    }

    /**
     * Passes empty strings for every optional header to the full PUT overload.
     */
    public static String doPutRequest(String urlPath, String data)  {

        return doPutRequest(urlPath, "", "", data, "", "", "", "", "", "");
    }

    /**
     * Follows the full POST in header rules and body writing, but also logs the status code and
     * message. Any status other than 200 or 201 returns "Error" without reading the error stream,
     * and a logged malformed URL, protocol or I/O exception produces an empty string.
     */
    public static String doPutRequest(String urlPath, String headerAuth, String headerContentType,
                                      String data, String customHeaderDesc1, String customHeaderValue1,
                                      String customHeaderDesc2, String customHeaderValue2,
                                      String customHeaderDesc3, String customHeaderValue3)  {

        try {
            URL urlForGetRequest = new URL(urlPath);
            String readLine = null;
            HttpURLConnection conection = (HttpURLConnection) urlForGetRequest.openConnection();
            conection.setRequestMethod("PUT");
            if (headerAuth != null && !headerAuth.isEmpty()) {
                conection.setRequestProperty("Authorization", headerAuth);
            }
            if (headerContentType != null && !headerContentType.isEmpty()) {
                conection.setRequestProperty("Content-Type", headerContentType);
            }
            if (customHeaderDesc1 != null && !customHeaderDesc1.isEmpty() &&
                    customHeaderValue1 != null && !customHeaderValue1.isEmpty()) {
                conection.setRequestProperty(customHeaderDesc1, customHeaderValue1);
            }
            if (customHeaderDesc2 != null && !customHeaderDesc2.isEmpty() &&
                    customHeaderValue2 != null && !customHeaderValue2.isEmpty()) {
                conection.setRequestProperty(customHeaderDesc2, customHeaderValue2);
            }
            if (customHeaderDesc3 != null && !customHeaderDesc3.isEmpty() &&
                    customHeaderValue3 != null && !customHeaderValue3.isEmpty()) {
                conection.setRequestProperty(customHeaderDesc3, customHeaderValue3);
            }
            if (!"user-agent".equalsIgnoreCase(customHeaderDesc1) &&
                    !"user-agent".equalsIgnoreCase(customHeaderDesc2) &&
                    !"user-agent".equalsIgnoreCase(customHeaderDesc3)) {
                conection.setRequestProperty("User-Agent", "TouchPortal");
            }

            conection.setDoOutput(true);
            OutputStream os = conection.getOutputStream();

            os.write(data.getBytes());
            os.flush();
            os.close();

            int responseCode = conection.getResponseCode();
            // Logging happens before the success check, so every status code and message reaches
            // the log, failed ones included.
            Logger.get().log("HTTP Request", "PUT Response Code :  " + responseCode);
            Logger.get().log("HTTP Request", "PUT Response Message : " + conection.getResponseMessage());

            if (responseCode == HttpURLConnection.HTTP_CREATED || (responseCode == HttpURLConnection.HTTP_OK)) { //success
                BufferedReader in = new BufferedReader(new InputStreamReader(conection.getInputStream()));
                StringBuffer response = new StringBuffer();
                while ((readLine = in.readLine()) != null) {
                    response.append(readLine);
                }
                in.close();
                Logger.get().log("HTTP Request","JSON String Result PUT " + response.toString());
                return response.toString();
            } else {
                Logger.get().logError("HTTP Request",  "PUT request failed: ");
                return "Error";
            }
        } catch (ProtocolException e) {
            Logger.get().logError("HTTP Request", "Error PUT request, protocol exception: " + e.getLocalizedMessage());
        } catch (MalformedURLException e) {
            Logger.get().logError("HTTP Request", "Error PUT request, malformed URL: " + e.getLocalizedMessage());
        } catch (IOException e) {
            Logger.get().logError("HTTP Request", "Error PUT request: " + e.getLocalizedMessage());
        }
        return "";
    }

    /**
     * A plain GET with no auth or content-type header that decodes the body as UTF-8, so non-ASCII
     * text survives whatever the host charset is. It returns "Error" for a status other than 200
     * and an empty string on any exception, and logs nothing.
     */
    public static String doGetRequestUtf8(String urlPath) {

        try {
            URL urlForGetRequest = new URL(urlPath);
            String readLine = null;
            HttpURLConnection conection = (HttpURLConnection) urlForGetRequest.openConnection();
            conection.setRequestMethod("GET");
            conection.setRequestProperty("User-Agent", "TouchPortal");
            int responseCode = conection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) { // success
                BufferedReader in =
                        new BufferedReader(new InputStreamReader(conection.getInputStream(), StandardCharsets.UTF_8));
                StringBuffer response = new StringBuffer();
                while ((readLine = in.readLine()) != null) {
                    response.append(readLine);
                }
                in.close();
                return response.toString();
            } else {
                return "Error";
            }
        } catch (ProtocolException e) {
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }
        return "";
    }
}
