package com.telvator.bfglib.bfgreporting;

import android.text.TextUtils;
import android.util.Log;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgURLConcreteConnectionProvider;
import com.telvator.bfglib.bfgutils.bfgURLConnection;
import com.telvator.bfglib.bfgutils.bfgURLConnectionInterface;
import com.telvator.bfglib.bfgutils.bfgURLConnectionListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Sends the reporting requests to the reporting service (setting reporting_service). Every
 * request is kept in the settings before it goes out and is dropped only once the service
 * answered it with a 2xx code, so a request that fails, or that a run could not finish, is sent
 * again with the next one, in this run or a later one.
 */
public class bfgReportingQueue implements bfgURLConnectionListener {

    private static final String TAG = "bfgReportingQueue";

    private static final String REPORTING_SERVER = "https://sdkreporting.telvator.com";
    private static final String LOG_SESSION_URL = "VAR_SERVER/3/session.php?";
    private static final String SURVEY_URL = "VAR_SERVER/3/survey.php?played=VAR_PLAYED&recommend=VAR_RECOMMEND&reviewed=VAR_REVIEWED&comments=VAR_COMMENTS&";

    // Setting that keeps the requests not yet answered, as URLs still holding VAR_SERVER
    private static final String KEPT_REQUESTS_SETTING = "reporting_queue";

    private bfgURLConcreteConnectionProvider mConnectionProvider;
    // Requests on their way, and the response code each one got
    private Hashtable<bfgURLConnectionInterface, String> mSentRequests = new Hashtable<bfgURLConnectionInterface, String>();
    private Hashtable<bfgURLConnectionInterface, Integer> mResponseCodes = new Hashtable<bfgURLConnectionInterface, Integer>();

    public bfgReportingQueue(bfgURLConcreteConnectionProvider connectionProvider) {
        mConnectionProvider = connectionProvider;
    }

    // Sends the current session data (if any was logged) and every request kept before it
    public void sendLogSessionData() {
        Hashtable<String, Object> sessionData = bfgReporting.sharedInstance().sessionEventData;
        if (sessionData != null && !sessionData.isEmpty()) {
            StringBuilder request = new StringBuilder(LOG_SESSION_URL);
            for (Map.Entry<String, Object> entry : sessionData.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Vector) {
                    value = TextUtils.join(", ", (Vector<?>) value);
                }
                request.append(encode(entry.getKey())).append('=').append(encode(value.toString())).append('&');
            }
            keepRequest(request.toString());
        }
        sendKeptRequests();
    }

    public void sendSurveyData(String played, String recommend, String reviewed, String comments) {
        String request = SURVEY_URL
                .replace("VAR_PLAYED", encode(played))
                .replace("VAR_RECOMMEND", encode(recommend))
                .replace("VAR_REVIEWED", encode(reviewed))
                .replace("VAR_COMMENTS", encode(comments));
        keepRequest(request);
        sendKeptRequests();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value != null ? value : "", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private static Vector<String> keptRequests() {
        return new Vector<String>(bfgSettings.getStringVector(KEPT_REQUESTS_SETTING, new Vector<String>()));
    }

    private static void storeKeptRequests(Vector<String> requests) {
        bfgSettings.set(KEPT_REQUESTS_SETTING, requests.isEmpty() ? null : requests);
        bfgSettings.write();
    }

    private static void keepRequest(String request) {
        Vector<String> requests = keptRequests();
        requests.add(request);
        storeKeptRequests(requests);
    }

    // Sends each kept request that is not already on its way, oldest first
    private void sendKeptRequests() {
        Vector<String> toSend = keptRequests();
        for (String request : mSentRequests.values()) {
            toSend.remove(request);
        }
        for (String request : toSend) {
            bfgURLConnection connection = mConnectionProvider.makeURLConnection(
                    bfgUtils.standardizeGetURL("reporting_service", REPORTING_SERVER, request), this);
            mSentRequests.put(connection, request);
            connection.start();
        }
    }

    @Override
    public void connection(bfgURLConnectionInterface con, int responseCode) {
        mResponseCodes.put(con, responseCode);
    }

    @Override
    public void connection(bfgURLConnectionInterface con, byte[] responseData) {
    }

    @Override
    public void connection(bfgURLConnectionInterface con, String responseString) {
    }

    @Override
    public void connectionDidFinishLoading(bfgURLConnectionInterface con) {
        String request = mSentRequests.remove(con);
        Integer responseCode = mResponseCodes.remove(con);
        if (request == null) {
            return;
        }
        if (responseCode != null && responseCode >= 200 && responseCode < 300) {
            Vector<String> requests = keptRequests();
            requests.remove(request);
            storeKeptRequests(requests);
        } else {
            Log.w(TAG, "Reporting request failed (" + responseCode + "), kept to be sent again");
        }
    }
}
