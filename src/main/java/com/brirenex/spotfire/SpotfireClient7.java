package com.brirenex.spotfire;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brirenex.spotfire.library.FolderInfoResult;
import com.brirenex.spotfire.library.LibraryObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Client for the Java based 7.5 server, which uses a form login and REST library services, both
 * guarded by an XSRF token. Connection info and data come from the same handlers as in 6.5, under
 * the web player.
 */
public class SpotfireClient7 extends SpotfireClient6 {

    /**
     * These service paths are appended directly to getUrl(), with no separator added between them.
     */
    public final static String SPOTFIRE_LOGIN = "sf_security_check";

    public final static String SPOTFIRE_REST_SEARCH = "rest/library/search";

    public final static String SPOTFIRE_REST_FOLDER_INFO = "rest/library/folderInfo";

    /**
     * Ends in a slash because composeUrl appends the postfix right after it.
     */
    public final static String SPOTFIRE_WEB_PLAYER = "wp/";

    /**
     * The cookie that holds the token. post sends its value back in the X-XSRF-TOKEN header.
     */
    public final static String XSRF_TOKEN = "XSRF-TOKEN";

    /**
     * Requests the base URL, which sets the XSRF-TOKEN cookie, keeps the cookies in the cookies map
     * and posts the credentials with that token. A rejected login throws "Invalid credentials".
     */
    @Override
    public void login() throws Exception {
        initClient();

        // This first GET is what gets the XSRF-TOKEN cookie set, and the login post below needs
        // that cookie.
        HttpResponse response = httpClient.execute(new HttpGet(getUrl()), context);
        getResponseBody(response);
        // post reads the token from the cookies map, not from cookieStore, so the cookies are
        // copied here. Without this, the login post and every library call go out without
        // X-XSRF-TOKEN.
        for (Cookie c : cookieStore.getCookies()) {
            cookies.put(c.getName(), c.getValue());
        }

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("sf_username", getUsername()));
        nameValuePairs.add(new BasicNameValuePair("sf_password", getPassword()));
        // post throws through checkStatusLine when the server rejects the form, so the debug line
        // is reached only after an accepted login.
        post(SPOTFIRE_LOGIN, new UrlEncodedFormEntity(nameValuePairs));
        log.debug("Logged in to " + getUrl() + " as " + getUsername());
    }

    /**
     * Sends the same request as the 6.5 search; the answer is a plain list.
     */
    @Override
    public List<LibraryObject> search(String name) throws Exception {
        String responseString = post(SPOTFIRE_REST_SEARCH, jsonEntity(searchRequest(name)));
        // mapper() skips unknown properties, so each item keeps only what LibraryObject maps.
        return mapper().readValue(responseString, new TypeReference<List<LibraryObject>>() { });
    }

    /**
     * Sends the same request as the 6.5 folderInfo; the answer has no "d" wrapper. Unlike 6.5,
     * failures reach the caller.
     */
    @Override
    public FolderInfoResult folderInfo(String id, List<String> objectTypes) throws Exception {
        String responseString = post(SPOTFIRE_REST_FOLDER_INFO, jsonEntity(folderInfoRequest(id, objectTypes)));
        return mapper().readValue(responseString, FolderInfoResult.class);
    }

    /**
     * The data connection handlers live under the web player.
     */
    @Override
    protected String composeUrl(String postfix) {
        // For example, composeUrl("X") gives getUrl() + "wp/X".
        return getUrl() + SPOTFIRE_WEB_PLAYER + postfix;
    }

    /**
     * Posts with the XSRF token from the cookies map and returns the body, after checkStatusLine.
     */
    private String post(String service, HttpEntity entity) throws Exception {
        HttpPost httpPostMethod = new HttpPost(getUrl() + service);
        httpPostMethod.setHeader("Accept", "application/json");
        httpPostMethod.setHeader("X-Requested-With", "XMLHttpRequest");
        // When the cookie is absent, no header is sent.
        if (cookies.containsKey(XSRF_TOKEN)) {
            httpPostMethod.setHeader("X-XSRF-TOKEN", cookies.get(XSRF_TOKEN));
        }
        httpPostMethod.setEntity(entity);

        HttpResponse response = httpClient.execute(httpPostMethod, context);
        // The body is read before checkStatusLine, which may throw, so even a failed call has read
        // its response.
        String responseString = getResponseBody(response);
        checkStatusLine(response);
        return responseString;
    }

    private ByteArrayEntity jsonEntity(String json) {
        // The bytes and the declared charset must agree, and both are UTF-8.
        ByteArrayEntity entity = new ByteArrayEntity(json.getBytes(Charset.forName("UTF-8")));
        entity.setContentType("application/json; charset=UTF-8");
        return entity;
    }

    private ObjectMapper mapper() {
        ObjectMapper mapper = new ObjectMapper();
        // Answers may carry more fields than the library classes map. Those fields are skipped
        // instead of failing the read. A new mapper is built on each call.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }
}
