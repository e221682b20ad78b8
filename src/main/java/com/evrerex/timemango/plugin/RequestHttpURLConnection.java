/*
 * Sends form parameters as a URL-encoded UTF-8 POST body to a given address and returns the whole
 * response body as one string. The single method builds the body from the ContentValues and writes
 * it. It returns null when the status is not 200 or when the URL or I/O fails, and the connection
 * is disconnected on every path.
 */
package com.evrerex.timemango.plugin;

import android.content.ContentValues;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class RequestHttpURLConnection {
    public String request(String _url, ContentValues _params) {

        URL url = null;
        HttpURLConnection urlConn = null;
        StringBuffer sbParams = new StringBuffer();

        // A null map yields an empty body, so the POST is still sent, just with no parameters.
        if (_params == null)
            sbParams.append("");
        else {

            boolean isAnd = false;

            String key;

            String value;



            // Keys and values are each percent-encoded with Uri.encode and joined as key=value
            // pairs in valueSet order, giving a body such as id=id1&pw=123.
            for (Map.Entry<String, Object> param : _params.valueSet()) {

                key = param.getKey();
                value = param.getValue().toString();


                if (isAnd)
                    sbParams.append("&");

                sbParams.append(Uri.encode(key)).append("=").append(Uri.encode(value));



                // Once the first pair is written, isAnd switches on, so every later pair is
                // prefixed with an ampersand; with a single pair no separator is ever needed.
                if (!isAnd)
                    if (_params.size() >= 2)

                        isAnd = true;
            }
        }

        try {
            url = new URL(_url);


            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("POST");
            urlConn.setRequestProperty("Accept-Charset", "UTF-8");

            urlConn.setRequestProperty("Context_Type", "application/x-www-form-urlencoded;cahrset=UTF-8");

            String strParams = sbParams.toString(); //sbParams에 정리한 파라미터들을 스트링으로 저장. 예)id=id1&pw=123;
            OutputStream os = urlConn.getOutputStream();
            os.write(strParams.getBytes("UTF-8")); // 출력 스트림에 출력.
            os.flush();
            os.close(); // 출력 스트림을 닫고 모든 시스템 자원을 해제한다.


            if (urlConn.getResponseCode() != HttpURLConnection.HTTP_OK)

                return null;



            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8")); //문자열 셋 세팅
            String line;
            String page = "";

            // readLine strips line terminators, so a multi-line response comes back joined with no
            // separators.
            while ((line = reader.readLine()) != null){

                page += line;
            }
            return page;

        } catch (MalformedURLException e) { // for URL.
            e.printStackTrace();

        } catch (IOException e) {

            e.printStackTrace();

        } finally {

            // Runs after success, after a non-200 early return and after a caught exception, so
            // the connection is released in each case.
            if (urlConn != null)

                urlConn.disconnect();
        }

        return null;
    }
}
