/*
 * Client for the 6.5-era Spotfire web endpoints. It authenticates with NT credentials. Where the
 * server redirects to its ASP.NET login page, it also posts that page's form, and the session then
 * lives in the shared cookie store. Library search and folder listing post small JSON bodies to
 * AJAX services and map the JSON replies with Jackson. Data connections are described and streamed
 * through GET requests with URL-encoded ids and parameters. login or getVersion must run first,
 * because only they build httpClient through initClient.
 */
package com.brirenex.spotfire;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.brirenex.spotfire.library.DataConnectionInfo;
import com.brirenex.spotfire.library.FolderInfoResult;
import com.brirenex.spotfire.library.LibraryObject;
import com.brirenex.spotfire.library.SearchResult;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class SpotfireClient6 extends SpotfireAbstractClient {

    public final static String SPOTFIRE_LOGIN_PAGE = "Login.aspx";

    public final static String SPOTFIRE_AJAX_SEARCH = "Services/LibraryService60.asmx/search";

    public final static String SPOTFIRE_AJAX_FOLDER_INFO = "Services/LibraryService60.asmx/folderInfo";

    /**
     * The path or id is appended directly after the = of this query string.
     */
    public final static String SPOTFIRE_GET_CONNECTION_INFO = "Services/DataAccessDataConnectionService65.ashx?GetInfoFor=";

    public final static String SPOTFIRE_GET_CONNECTION_DATA = "Services/DataAccessDataConnectionService65.ashx?GetDataFor=";

    /**
     * Builds the client only once; later calls keep the existing client, so credentials changed
     * after the first call are not picked up.
     */
    @Override
    public void initClient() {
        if (httpClient == null) {
            CredentialsProvider credsProvider = new BasicCredentialsProvider();
            // NT credentials for any host, realm and scheme, with no workstation or domain given.
            credsProvider.setCredentials(
                    AuthScope.ANY,
                    new NTCredentials(getUsername(), getPassword(), null, null));

            // Installing the shared cookieStore lets login detect the auth cookie and lets later
            // requests carry the session.
            httpClient = HttpClientBuilder.create().setDefaultCookieStore(cookieStore).setDefaultCredentialsProvider(credsProvider).build();
            context = HttpClientContext.create();
            context.setCredentialsProvider(credsProvider);
        }
    }

    @Override
    public void login() throws Exception {
        initClient();

        // First request to the base URL; its outcome decides whether the credentials alone were
        // enough or the form login is needed.
        HttpGet httpMethod = new HttpGet(composeUrl(""));
        HttpResponse response = httpClient.execute(httpMethod, context);
        String responseString = getResponseBody(response);

        if (response.getStatusLine() != null && response.getStatusLine().getStatusCode() == 401) {
            throw new Exception("Invalid username or password.");
        } else {
            // Redirects followed on the GET are recorded in the context. If the last one does not
            // lead to Login.aspx, the session is treated as logged in. With no redirect at all,
            // the form login below still runs.
            List<URI> redirections = context.getRedirectLocations();
            if (redirections != null && redirections.size() > 0) {
                URI uri = redirections.get(redirections.size() - 1);
                if (!uri.getPath().contains(SPOTFIRE_LOGIN_PAGE)) {
                    return;
                }
            }
        }

        // An ASP.NET postback must carry the hidden validation and view-state values from the page
        // just served, so both are scraped from it and echoed back in the form.
        String __EVENTVALIDATION = findFieldValue("__EVENTVALIDATION", responseString);
        String __VIEWSTATE = findFieldValue("__VIEWSTATE", responseString);

        HttpPost httpPostMethod = new HttpPost(getUrl() + SPOTFIRE_LOGIN_PAGE);
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

        nameValuePairs.add(new BasicNameValuePair("__LASTFOCUS", ""));
        nameValuePairs.add(new BasicNameValuePair("__EVENTTARGET", ""));
        nameValuePairs.add(new BasicNameValuePair("__EVENTARGUMENT", ""));
        nameValuePairs.add(new BasicNameValuePair("__EVENTVALIDATION", __EVENTVALIDATION));
        nameValuePairs.add(new BasicNameValuePair("__VIEWSTATE", __VIEWSTATE));
        nameValuePairs.add(new BasicNameValuePair("ctl00$content$userNameTextBox", getUsername()));
        nameValuePairs.add(new BasicNameValuePair("ctl00$content$passwordTextBox", getPassword()));
        nameValuePairs.add(new BasicNameValuePair("ctl00$content$offsetMinutesHidden", "-120"));
        nameValuePairs.add(new BasicNameValuePair("ctl00$content$logOnButton", "Log in"));

        httpPostMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

        response = httpClient.execute(httpPostMethod, context);
        responseString = getResponseBody(response);

        // Success is judged only by the .ASPXAUTH cookie appearing in the shared store; the reply
        // body is not inspected.
        for (Cookie c : cookieStore.getCookies()) {
            if (c.getName().equals(".ASPXAUTH")) {
                return;
            }
        }

        throw new Exception("Invalid username or password.");
    }

    /**
     * Posts the query as JSON with AJAX headers and maps the reply to SearchResult, ignoring
     * unknown fields. Failures propagate as exceptions.
     */
    @Override
    public List<LibraryObject> search(String name) throws Exception {
        HttpPost httpPostMethod = new HttpPost(composeUrl(SPOTFIRE_AJAX_SEARCH));
        httpPostMethod.setHeader("Accept", "application/json");
        httpPostMethod.setHeader("X-Requested-With", "XMLHttpRequest");
        httpPostMethod.setHeader("Content-Type", "application/json; charset=UTF-8");

        ByteArrayEntity entity = new ByteArrayEntity(searchRequest(name).getBytes(Charset.forName("UTF-8")));
        httpPostMethod.setEntity(entity);

        HttpResponse response = httpClient.execute(httpPostMethod, context);
        String responseString = getResponseBody(response);

        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        SearchResult searchResult = mapper.readValue(responseString, SearchResult.class);

        return searchResult.getResult();
    }

    /**
     * The search request body, also sent by the 7.5 client.
     */
    protected String searchRequest(String name) {
        // escape a JSON string to be used
        // in a search query
        String quotedName = new String(JsonStringEncoder.getInstance().quoteAsString(name));
        // At most 10 hits of the four listed types are requested.
        return "{\"pathId\": \"00000000-0000-0000-0000-000000000000\", \"searchQuery\":\"" + quotedName +
                "\",\"maxResults\":10,\"types\":[\"spotfire.folder\",\"spotfire.dxp\",\"spotfire.query\",\"spotfire.sbdf\"]}";
    }

    /**
     * Unlike search, any failure here is printed and turned into a null result, so callers must
     * handle null.
     */
    @Override
    public FolderInfoResult folderInfo(String id, List<String> objectTypes) throws Exception {
        try {
            HttpPost httpPostMethod = new HttpPost(composeUrl(SPOTFIRE_AJAX_FOLDER_INFO));
            httpPostMethod.setHeader("Accept", "application/json");
            httpPostMethod.setHeader("X-Requested-With", "XMLHttpRequest");
            httpPostMethod.setHeader("Content-Type", "application/json; charset=UTF-8");

            String jsonRequest = folderInfoRequest(id, objectTypes);

            ByteArrayEntity entity = new ByteArrayEntity(jsonRequest.getBytes(Charset.forName("UTF-8")));
            httpPostMethod.setEntity(entity);

            HttpResponse response = httpClient.execute(httpPostMethod, context);
            String responseString = getResponseBody(response);

            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // With UNWRAP_ROOT_VALUE, Jackson expects the result inside a single top-level wrapper
            // property and maps that property's contents.
            mapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, true);
            return mapper.readValue(responseString, FolderInfoResult.class);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The folderInfo request body, also sent by the 7.5 client.
     */
    protected String folderInfoRequest(String id, List<String> objectTypes) {
        // escape the folder id before putting it into the JSON request
        String quotedId = id == null ? null : new String(JsonStringEncoder.getInstance().quoteAsString(id));
        String jsonRequest = "{\"folderId\": \"" + quotedId + "\", \"types\":[ ";
        // A null list means the four default types. Type names are written unescaped. For a list
        // holding only spotfire.dxp, the body ends "types":[ "spotfire.dxp"]}, and an empty list
        // gives an empty array.
        if (objectTypes == null) {
            objectTypes = new ArrayList<String>();
            objectTypes.add("spotfire.folder");
            objectTypes.add("spotfire.dxp");
            objectTypes.add("spotfire.query");
            objectTypes.add("spotfire.sbdf");
        }

        boolean first = true;
        for (String s : objectTypes) {
            if (!first) {
                jsonRequest += ",";
            }

            jsonRequest += "\"" + s + "\"";
            first = false;
        }
        jsonRequest += "]}";
        return jsonRequest;
    }

    /**
     * Plain concatenation that relies on setUrl having added the trailing slash.
     */
    protected String composeUrl(String postfix) {
        return getUrl() + postfix;
    }

    @Override
    public DataConnectionInfo getConnectionInfo(String path) throws Exception {
        // The path is URL-encoded as a single query value, and the response status is not checked
        // before mapping.
        HttpGet httpGetMethod = new HttpGet(composeUrl(SPOTFIRE_GET_CONNECTION_INFO) + URLEncoder.encode(path, "UTF8"));
        httpGetMethod.setHeader("Accept", "application/json");

        HttpResponse response = httpClient.execute(httpGetMethod, context);
        String responseString = getResponseBody(response);

        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        return mapper.readValue(responseString, DataConnectionInfo.class);
    }

    @Override
    public InputStream getConnectionData(String libraryId, Map<String, Object> parameters) throws Exception {
        // build the query string with parameters

        StringBuilder queryString = new StringBuilder();
        // Each key adds a leading &, so the result attaches directly after the library id. A
        // collection repeats the key once per value: region with N and S gives &region=N&region=S.
        // Any other value gives &key=value through paramToString. The order follows the map's
        // iteration order.
        for (String key : parameters.keySet()) {
            Object obj = parameters.get(key);
            queryString.append("&");

            if (obj instanceof Collection) {
                Collection c = (Collection) obj;
                boolean firstValue = true;
                for (Object v : c) {
                    if (!firstValue) {
                        queryString.append("&");
                    }
                    queryString.append(URLEncoder.encode(key, "UTF8"));
                    queryString.append("=");
                    queryString.append(URLEncoder.encode(paramToString(v), "UTF8"));
                    firstValue = false;
                }
            } else {
                queryString.append(URLEncoder.encode(key, "UTF8"));
                queryString.append("=");
                queryString.append(URLEncoder.encode(paramToString(obj), "UTF8"));
            }
        }
        String qs = queryString.toString();
        // An empty collection adds only its &. When it is the last entry, this step removes the
        // dangling &.
        if (qs.endsWith("&")) {
            qs = qs.substring(0, qs.length() - 1);
        }

        // No separator is added between the encoded id and qs, because qs already starts with &
        // when any parameters exist.
        HttpGet httpGetMethod = new HttpGet(composeUrl(SPOTFIRE_GET_CONNECTION_DATA) + URLEncoder.encode(libraryId, "UTF8") + qs);
        HttpResponse response = httpClient.execute(httpGetMethod, context);

        // Any status other than 200 is an error; its body is consumed so the connection goes
        // back to the pool. The caller owns the returned stream and must close it.
        if (response.getStatusLine().getStatusCode() != 200) {
            EntityUtils.consume(response.getEntity());
            throw new Exception("The server encountered an error in producing the data.");
        }

        // A 200 response with no entity yields null rather than a stream.
        if (response.getEntity() == null) {
            return null;
        }

        return response.getEntity().getContent();
    }
}
