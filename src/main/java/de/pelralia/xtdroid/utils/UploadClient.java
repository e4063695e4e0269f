/*
 * Builds a multipart form POST of files and sends it once with Basic authentication taken from
 * RestClient's static login name and password. The order is: construct, call addFile for each
 * file, then call execute with the URL. execute clears the builder and client in its finally
 * block, so each instance serves one upload. The result is the response body on success, a fixed
 * message for certain HTTP codes, the exception message on failure, or null otherwise.
 */
package de.pelralia.xtdroid.utils;

import com.android.vending.licensing.util.Base64;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadClient {
    private OkHttpClient httpClient;
    private MultipartBody.Builder requestBuilder;

    public String execute(String url) {
        String result;
        try {
            MultipartBody body = this.requestBuilder.build();
            // Joined as "name:password" and Base64-encoded into the header; getBytes uses the
            // platform's default charset.
            String credentials = RestClient.loginName + ":" + RestClient.password;
            Request.Builder builder = new Request.Builder();
            builder.header("Authorization", "Basic " + Base64.encode(credentials.getBytes()));
            builder.url(url);
            builder.method("POST", body);
            Request request = builder.build();
            String requestText = "" + request;
            Response response = this.httpClient.newCall(request).execute();
            String responseText = "" + response;
            int code;
            // networkResponse is null when no network call was made. The code then defaults to
            // 200, which matches none of the error messages below.
            if (response.networkResponse() != null) {
                code = response.networkResponse().code();
            } else {
                code = 200;
            }
            // isSuccessful covers codes 200 to 299. Unsuccessful codes other than 404, 408, 503
            // and 409 give null.
            if (response.isSuccessful()) {
                if (response.body() != null) {
                    result = response.body().string();
                } else {
                    result = null;
                }
            } else if (code == 404) {
                result = "Invalid URL or Server not available, please try again";
            } else if (code == 408) {
                result = "Connection timeout, please try again";
            } else if (code == 503) {
                result = "Invalid URL or Server is not responding, please try again";
            } else if (code == 409) {
                result = "Upload: Filesize does not match. transfer corrupt.";
            } else {
                result = null;
            }
            // close releases the connection; reading the body with string() has already consumed
            // it.
            response.close();
        } catch (Exception ex) {
            ex.getMessage();
            // The message can itself be null, so callers may get null here too.
            result = ex.getMessage();
        } finally {
            // the builder and client are released after a single upload
            this.requestBuilder = null;
            if (this.httpClient != null) {
                this.httpClient = null;
            }
            System.gc();
        }
        return result;
    }

    /**
     * The media type comes from the file's ending, case-sensitive and without a dot: "a.pdf" gives
     * application/pdf, "a.png" gives image/png, and "a.PDF" gives image/jpeg. Calling this after
     * execute throws, because the builder is gone.
     */
    public void addFile(String name, String path, String fileName) {
        MediaType mediaType = MediaType.parse(path.endsWith("pdf") ? "application/pdf"
                : path.endsWith("png") ? "image/png" : "image/jpeg");
        this.requestBuilder.addFormDataPart(name, fileName, RequestBody.create(mediaType, new File(path)));
    }

    /**
     * Package-private. FORM makes the body multipart/form-data, and any exception from building
     * the client is rethrown unchecked.
     */
    UploadClient() {
        (this.requestBuilder = new MultipartBody.Builder()).setType(MultipartBody.FORM);
        OkHttpClient client;
        try {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            client = clientBuilder.build();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        this.httpClient = client;
    }
}
