/*
 * Sends a list of name/value pairs to one API URL with a blocking Apache HttpClient POST and
 * returns the response body as a string, or null on any failure. HttpClinentAESByte packs the
 * pairs into JSON, encrypts it with AES128Utils under a fixed 16-byte key and decrypts the reply
 * with the same key. HttpClinentJason sends the pairs as a multipart form instead. Both read the
 * URL, pairs and file name set by the constructor, and both block, so callers must run them off
 * the Android main thread.
 */
package com.cyrobex.tdlink.o2.http;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.cyrobex.tdlink.o2.util.AES128Utils;
import com.cyrobex.tdlink.o2.util.FileUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Http connect Model For Post
 *
 */

public class HttpModleForPost {

    private Context ctx;
    private String userId, strMessage, strStatus, isAuthorize;
    private List<NameValuePair> http_activeData;
    private String http_apiUrl;
    private String http_apiTypeName;
    private String http_apiFileName;

    /**
     * Leaves http_apiFileName null; that field is only read when a pair is named "file".
     */
    public HttpModleForPost(Context ctx, String apiUrl, List<NameValuePair> activeData, String api_typeName) {
        this.ctx = ctx;
        this.http_activeData = activeData;
        this.http_apiUrl = apiUrl;
        this.http_apiTypeName = api_typeName;
    }

    public HttpModleForPost(Context ctx, String apiUrl, List<NameValuePair> activeData, String api_file_Name, String api_typeName) {
        this.ctx = ctx;
        this.http_activeData = activeData;
        this.http_apiUrl = apiUrl;
        this.http_apiTypeName = api_typeName;
        this.http_apiFileName = api_file_Name;
    }


    /**
     * Returns the decrypted reply text, or null when the response has no entity or anything
     * throws.
     */
    public String HttpClinentAESByte() {

        try {

            String retSrc = null;

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(http_apiUrl);

            JSONObject json = new JSONObject();
            Map<String, String> maps = new HashMap<String, String>();
            // JSONObject.accumulate turns repeated names into a JSON array, while the map keeps
            // only the last value for a name, so the Gson fallback can differ for duplicate keys.
            for (int i = 0; i < http_activeData.size(); i++) {
                if (http_activeData.get(i).getName().equalsIgnoreCase("file")) {


                    // A "file" value that is not valid Base64 makes decode throw, and the method
                    // then returns null. Otherwise the JSON still carries the Base64 text itself.
                    byte[] bytes_file = Base64.decode(http_activeData.get(i).getValue(), Base64.DEFAULT);
                    ByteArrayBody byteArrayBody = new ByteArrayBody(bytes_file, http_apiFileName);
                    json.accumulate(http_activeData.get(i).getName(), http_activeData.get(i).getValue());
                    maps.put(http_activeData.get(i).getName(), http_activeData.get(i).getValue());

                } else {
                    json.accumulate(http_activeData.get(i).getName(), http_activeData.get(i).getValue());
                    maps.put(http_activeData.get(i).getName(), http_activeData.get(i).getValue());
                }

            }

            String json_data = null;
            // If serializing the JSON fails, the event is written to the BLE connection log with
            // the API type name, and the pairs are serialized from the map with Gson instead.
            try {
                json_data = json.toString();
                Log.e("json_data", json_data);
            } catch (Exception ec) {

                FileUtils.BLEConnectLog(ctx, "Exception OOM Http AESByte " + http_apiTypeName);


                Gson gson = new GsonBuilder().create();
                json_data = gson.toJson(maps);
            }

            // The same key encrypts the request and decrypts the reply, so both ends must share
            // it.
            byte[] _key = new byte[]{
                    'p', 'l', 'a', 'c', 'e', 'h', 'o', 'l',
                    'd', 'e', 'r', '_', 'k', 'e', 'y', '0'
            };


            // 設置Header
            httpPost.addHeader("x-encryption", "aes-128");

            // 設置傳送資料
            ByteArrayEntity postData = new ByteArrayEntity(AES128Utils.doEncrypt(_key, json_data));
            postData.setContentType("application/json; charset=UTF-8");

            httpPost.setEntity(postData);
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getEntity() != null) {

                // The reply body is read fully as bytes and decrypted with the same key before
                // being returned.
                retSrc = AES128Utils.doDecrypt(_key, EntityUtils.toByteArray(response.getEntity()));
                Log.e("retSrc", retSrc);

                return retSrc;
            } else {
                return null;
            }

        } catch (IOException e) {
            // I/O failures return null without logging, unlike the other exceptions caught below.
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            String strMessage = Log.getStackTraceString(ex);
            Log.e("Exception", strMessage);
            return null;
        }
    }


    /**
     * Sends each pair as a multipart part. A "file" pair (name compared ignoring case) becomes a
     * Base64-decoded binary part named with http_apiFileName, and every other pair becomes a UTF-8
     * text part. The reply is returned as UTF-8 text, or null.
     */
    public String HttpClinentJason() {

        try {

            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(http_apiUrl);

            MultipartEntity mltiEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

            for (int i = 0; i < http_activeData.size(); i++) {
                if (http_activeData.get(i).getName().equalsIgnoreCase("file")) {

                    byte[] bytes_file = Base64.decode(http_activeData.get(i).getValue(), Base64.DEFAULT);
                    ByteArrayBody byteArrayBody = new ByteArrayBody(bytes_file, http_apiFileName);
                    mltiEntity.addPart(http_activeData.get(i).getName(), byteArrayBody);
                } else {
                    mltiEntity.addPart(http_activeData.get(i).getName(), new StringBody(http_activeData.get(i).getValue(), Charset.forName("UTF-8")));
                }


            }

            httpPost.setEntity(mltiEntity);
            HttpResponse response = httpClient.execute(httpPost);
            if (response.getEntity() != null) {
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            } else {
                return null;
            }

        } catch (IOException e) {
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            String strMessage = Log.getStackTraceString(ex);
            Log.e("Exception", strMessage);
            return null;
        }
    }

}
