/*
 * Fetches key-value data from a Vault server over HTTPS with certificate login. Each
 * getKeyValuesFromVault call posts a login to the cert auth path with the SSL context and reads
 * the client token from the reply. It then GETs the tracer store path with that token and returns
 * the inner data object as a map. The context comes either from a new DynamicStoreProvider or from
 * the caller. The get and post helpers accept only HTTP 200.
 */
package com.salesforce.monitoring.common.security;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.naming.ServiceUnavailableException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class VaultStoreProvider {

  static int PORT = 443;
  static String PROTOCOL_HTTPS = "https";
  static String LOGIN_URL = "/v1/auth/cert/login";
  static String VAULT_URL = "/v1/kv/data/tracer/";
  static String LOGIN_PAYLOAD_NAME = "name";
  static String VAULT_AUTH = "auth";
  static String VAULT_CLIENT_TOKEN = "client_token";
  static String VAULT_DATA = "data";

  private static final Logger logger =
          LoggerFactory.getLogger(VaultStoreProvider.class);


  /**
   * Build the https base URL for the given server name
   */
  private static URL validateServerUrl(String serverUrl) throws Exception {
    try {
      return new URL(PROTOCOL_HTTPS, serverUrl, PORT, "");
    } catch (MalformedURLException e) {
      throw new Exception("Failed to construct URL with serverName: " + serverUrl, e);
    }
  }

  /**
   * Retrieve the key values from Vault
   */
  public static Map<String, Object> getKeyValuesFromVault(String serverUrl, String storeName, DynamicStoreProperties dynamicStoreProps) throws Exception {
    URL url = validateServerUrl(serverUrl);
    String loginUrl = url.toString() + LOGIN_URL;
    // A fresh provider per call builds a new dynamic key store each time; its client certificate
    // is what the cert login authenticates.
    DynamicStoreProvider store = new DynamicStoreProvider(dynamicStoreProps);
    SSLContext context = store.getSslContext();

    WebTarget target = createWebTarget(loginUrl, context);
    JsonObject jsonObj = new JsonObject();
    jsonObj.addProperty(LOGIN_PAYLOAD_NAME, "kv_tracer-rw");

    String response = post(target, jsonObj.toString());
    // The login reply must hold auth.client_token. A missing key makes Gson return null, and the
    // chained call then throws a NullPointerException.
    String token = JsonParser.parseString(response).getAsJsonObject()
            .get(VAULT_AUTH)
            .getAsJsonObject()
            .get(VAULT_CLIENT_TOKEN)
            .getAsString();

    String vaultUrl = url.toString() + VAULT_URL + storeName;
    String data = get(vaultUrl, token, context);
    // The key-values sit two levels down, under data.data, so both levels are unwrapped.
    JsonObject dataObject = JsonParser.parseString(data).getAsJsonObject()
            .get(VAULT_DATA)
            .getAsJsonObject()
            .get(VAULT_DATA)
            .getAsJsonObject();

    // Gson maps JSON numbers to Double here because the map values are untyped.
    return new Gson().fromJson(dataObject.toString(), HashMap.class);
  }

  /**
   * Runs the same flow as the overload above, but with a context from the caller; a null context
   * makes the client use the default SSL setup.
   */
  public static Map<String, Object> getKeyValuesFromVault(String serverUrl, String storeName, SSLContext context) throws Exception {
    URL url = validateServerUrl(serverUrl);
    String loginUrl = url.toString() + LOGIN_URL;
    WebTarget target = createWebTarget(loginUrl, context);
    JsonObject jsonObj = new JsonObject();
    jsonObj.addProperty(LOGIN_PAYLOAD_NAME, "kv_tracer-rw");

    String response = post(target, jsonObj.toString());
    String token = JsonParser.parseString(response).getAsJsonObject()
            .get(VAULT_AUTH)
            .getAsJsonObject()
            .get(VAULT_CLIENT_TOKEN)
            .getAsString();

    String vaultUrl = url.toString() + VAULT_URL + storeName;
    String data = get(vaultUrl, token, context);
    JsonObject dataObject = JsonParser.parseString(data).getAsJsonObject()
            .get(VAULT_DATA)
            .getAsJsonObject()
            .get(VAULT_DATA)
            .getAsJsonObject();

    return new Gson().fromJson(dataObject.toString(), HashMap.class);
  }
  /**
   * Perform GET call with necessary headers
   */
  public static String get(String url, String token, SSLContext sslContext) throws ServiceUnavailableException {
    // The GET trusts the server through the same SSL context as the login; the token is the
    // credential Vault checks.
    WebTarget target = createWebTarget(url, sslContext);
    Invocation.Builder builder = target.request(MediaType.APPLICATION_JSON);

    builder.header("X-Vault-Token", token);

    Response response = null;
    try {
      response = builder.get();
    } catch (ProcessingException e) {
      throw e;
    }
    // Only 200 counts as success; any other status, including other 2xx codes, raises
    // ServiceUnavailableException.
    if (response.getStatus() != 200) {
      throw new ServiceUnavailableException("Server returned response: " + response.getStatus());
    }

    return response.readEntity(String.class);
  }

  /**
   * Builds a new JAX-RS client per call with the JVM default hostname verifier. On failure it logs
   * and returns null, which makes the callers' target.request throw a NullPointerException.
   */
  private static WebTarget createWebTarget(String serverUrl, SSLContext sslContext)
  {
    try {
      Client client;

      if (sslContext != null) {
        client = ClientBuilder.newBuilder()
                .sslContext(sslContext)
                .hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .build();

      } else {
        client = ClientBuilder.newBuilder()
                .hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
                .build();
      }

      return client.target(serverUrl);

    } catch (Exception ex) {
      logger.error("unable to create webTarget Object", ex);
    }

    return null;
  }

  /**
   * POST call
   */
  public static String post(WebTarget target, String jsonRequest) throws Exception {
    // Sends the JSON text as the body and returns the reply body as a string once the status and
    // media-type checks pass.
    Invocation.Builder builder = target.request(MediaType.APPLICATION_JSON);

    Response response = null;
    try {
      response = builder.post(Entity.json(jsonRequest));
    } catch (ProcessingException e) {
      throw e;
    }

    logger.debug("response.getStatus(): " + response.getStatus());

    if (response.getStatus() != 200) {
      throw new ServiceUnavailableException("Server returned response: " + response.getStatus());
    }

    MediaType mt = response.getMediaType();
    logger.debug("response.getMediaType(): " + mt);

    // The media type string must equal application/json exactly, so a reply with parameters such
    // as a charset fails this check.
    if (!mt.toString().equals(MediaType.APPLICATION_JSON)) {
      throw new Exception("Invalid Media Type:" +  mt);
    }

    return response.readEntity(String.class);
  }
}
